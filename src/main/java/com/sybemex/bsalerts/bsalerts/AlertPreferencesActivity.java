/*
 * Hosts AlertPreferencesFragment full screen in a FrameLayout built in code. It is locked to
 * portrait when the portrait_only resource flag is true.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.FrameLayout;

public class AlertPreferencesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_preferences);

        // The frame built here, with id preferences_fragment, becomes the content view and is the
        // container the fragment is added to.
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.preferences_fragment);
        setContentView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // After recreation the fragment manager restores the fragment by itself. Adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment newFragment = new AlertPreferencesFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.preferences_fragment, newFragment).commit();
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
