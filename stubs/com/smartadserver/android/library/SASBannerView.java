// Stand-in for the SmartAdServer SDK's SASBannerView: an empty view.
package com.smartadserver.android.library;

import android.content.Context;
import android.view.View;

public class SASBannerView extends View {
    public SASBannerView(Context context) {
        super(context);
    }
}
