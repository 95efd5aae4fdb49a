/*
 * Launcher that prepares shared state and then hands off to MainActivity. It stores the default ad
 * parameters, binds the ad service through the shared connection, starts loading the ad JSON, and
 * gives the alerts manager its key, secret and GCM project number from string resources. Only
 * after all of that does it start MainActivity.
 */
package com.telsavio.gridview.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brasavia.android.ModuleClasses.Advertisements.AdvertisementParser;
import com.brasavia.android.ModuleClasses.Advertisements.AdvertisementService;
import com.sybemex.bsalerts.bsalerts.NotificationsManager;
import com.telsavio.SharedVariables;

import java.util.HashMap;

/**
 * The launcher. It stays open under MainActivity: the service is bound, and the ad JSON loaded,
 * with this activity as the context.
 */
public class SplashActivity extends AppCompatActivity {

    private static SplashActivity instance;
    public HashMap<String, String> defaultParams = new HashMap<>();

    public static SplashActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        defaultParams.put("pa1", getString(R.string.pSetup));
        defaultParams.put("layoutSubStyle", getString(R.string.layoutSubStyle));
        // This assigns the activity's own map rather than a copy, so later puts on defaultParams
        // are also seen through SharedVariables.DefaultParams.
        SharedVariables.DefaultParams = defaultParams;
        // BIND_AUTO_CREATE creates the service if it is not running; the Messenger reaches
        // SharedVariables only later, through onServiceConnected.
        bindService(new Intent(this, AdvertisementService.class), SharedVariables.mServiceConnection, Context.BIND_AUTO_CREATE);
        new AdvertisementParser(this).loadAdvertismentJSON();
        NotificationsManager alerts = NotificationsManager.getInstance(this);
        alerts.setAppKey(getString(R.string.alertsAppKey));
        alerts.setSharedSecret(getString(R.string.alertsSharedSecret));
        alerts.setGcmProjectNumber(getString(R.string.alertsGcmProjectNumber));
        // No finish() follows, so this activity stays on the back stack under MainActivity.
        startActivity(new Intent(this, MainActivity.class));
    }
}
