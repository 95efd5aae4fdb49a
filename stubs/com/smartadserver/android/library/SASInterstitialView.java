// Stand-in for the SmartAdServer SDK's SASInterstitialView: an empty view.
package com.smartadserver.android.library;

import android.content.Context;
import android.view.View;

public class SASInterstitialView extends View {
    public SASInterstitialView(Context context) {
        super(context);
    }
}
