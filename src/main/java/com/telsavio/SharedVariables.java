/*
 * Process-wide static state shared by the app's activities and the advertisement code. It holds
 * the parsed ad list, the default parameters that SplashActivity copies in, and the Messenger of
 * the bound ad service. The single connection object sets that Messenger on connect and clears it
 * on disconnect.
 */
package com.telsavio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.brasavia.android.ModuleClasses.Object.Advertisements;

import java.util.ArrayList;
import java.util.HashMap;

public class SharedVariables {

    public static ArrayList<Advertisements> allAdvertisments = new ArrayList<>();
    public static HashMap<String, String> DefaultParams = new HashMap<>();

    // The bound AdvertisementService's Messenger, null while unbound.
    public static Messenger mService;

    public static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service's binder so callers can post messages to the service through
            // mService.
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
}
