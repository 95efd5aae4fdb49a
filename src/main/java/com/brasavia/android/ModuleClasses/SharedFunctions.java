/*
 * Static helpers for the ad code. sendAdvertismentMessage posts a what code and a string to the
 * messenger in SharedVariables. The banner methods fill or clear the MainActivity banner view, but
 * only while that activity is the one named. getMasterServer reads a stored server setting and
 * falls back to a resource default.
 */
package com.brasavia.android.ModuleClasses;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.brasavia.android.ModuleClasses.Advertisements.AdvertisementNativeBanner;
import com.telsavio.SharedVariables;
import com.telsavio.gridview.app.MainActivity;
import com.telsavio.gridview.app.R;

public class SharedFunctions {

    public static void sendAdvertismentMessage(int what, String value) {
        // The value is bundled under "UpdatedValue". Any failure of send, including a null
        // mService, is only logged, so the message is dropped.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("UpdatedValue", value);
        msg.setData(data);
        try {
            SharedVariables.mService.send(msg);
        } catch (Exception e) {
            Log.d("D", "Ad Service Debug message " + what + " not sent e = " + e);
        }
    }

    // The stored "masterServer" setting, else the string resource.
    public static String getMasterServer(Context context) {
        return context.getSharedPreferences("enter2", Context.MODE_PRIVATE).getString("masterServer", context.getString(R.string.masterServer));
    }

    // The banner place of the activity whose class name is activeActivity, or null.
    private static ViewGroup bannerPlace(String activeActivity) {
        MainActivity main = MainActivity.getInstance();
        // Compares simple class names, so activeActivity must be a name such as "MainActivity",
        // not a fully qualified class name.
        if (main == null || !main.getClass().getSimpleName().equals(activeActivity))
            return null;
        return (ViewGroup) main.findViewById(R.id.adBanner);
    }

    // A banner the configuration does not name (null) renders nothing.
    public static void renderNativeBannerFromService(AdvertisementNativeBanner banner, String activeActivity) {
        ViewGroup place = bannerPlace(activeActivity);
        if (place == null || banner == null)
            return;
        // Clearing first means a repeated render leaves one banner. showAdvertiement() still runs
        // when createView returns null.
        place.removeAllViews();
        View view = banner.createView(place.getContext());
        if (view != null)
            place.addView(view);
        banner.showAdvertiement();
    }

    public static void hideNativeBannerFromService(AdvertisementNativeBanner banner, String activeActivity) {
        ViewGroup place = bannerPlace(activeActivity);
        if (place != null)
            place.removeAllViews();
    }
}
