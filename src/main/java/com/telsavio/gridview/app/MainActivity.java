/*
 * Home screen: its button opens the alerts container, and each resume sends the ad service this
 * activity's simple class name as the active activity.
 */
package com.telsavio.gridview.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brasavia.android.ModuleClasses.Advertisements.AdvertisementService;
import com.brasavia.android.ModuleClasses.SharedFunctions;
import com.sybemex.bsalerts.bsalerts.AlertsContainerActivity;

public class MainActivity extends AppCompatActivity {

    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated and never cleared, so getInstance returns the most
        // recently created instance even after it is destroyed.
        instance = this;
        setContentView(R.layout.activity_main);
        findViewById(R.id.openAlerts).setOnClickListener(v -> startActivity(new Intent(this, AlertsContainerActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only the first, so the service learns this activity is active
        // again after returning from the alerts screens.
        SharedFunctions.sendAdvertismentMessage(AdvertisementService.MSG_SET_ACTIVE_ACTIVITY, getClass().getSimpleName());
    }
}
