package com.sybemex.bsalerts.bsalerts;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost code run in place of Robolectric's ShadowTabHost: @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
