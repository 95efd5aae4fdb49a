/*
 * Runs the app's start-up path once and prints the text of each shown TextView on three screens:
 * splash, main, then alerts. Before the splash starts, the advertisement service is bound to an
 * instance made here, and the masterServer preference points at the AdConfigServer stub. The test
 * waits for AdvertisementService.adsSetUp before building MainActivity. Both stub servers are
 * stopped in finally, even if a screen fails.
 */
package com.telsavio.gridview.app;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavia.android.ModuleClasses.Advertisements.AdvertisementService;
import com.sybemex.bsalerts.bsalerts.AlertsContainerActivity;
import com.sybemex.bsalerts.bsalerts.AlertsTestHelper;
import com.telsavio.stubs.AdConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app against both stand-in servers and prints each screen: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdvertisementService svc = Robolectric.setupService(AdvertisementService.class);
        // Robolectric does not create services on bindService. The service is set up here and its
        // binder registered for that component, so a bind to it receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdvertisementService.class), svc.onBind(null));
        // commit writes the preference at once, before the splash can read it.
        app.getSharedPreferences("enter2", Context.MODE_PRIVATE).edit().putString("masterServer", AdConfigServer.start()).commit();
        AlertsTestHelper.start();
        try {
            Activity splash = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
            await(() -> AdvertisementService.adsSetUp);
            Activity main = show(Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get());
            main.findViewById(R.id.openAlerts).performClick();
            show(Robolectric.buildActivity(AlertsContainerActivity.class, next(main)).setup().get());
        } finally {
            AdConfigServer.stop();
            AlertsTestHelper.stop();
        }
    }

    private static Intent next(Activity a) {
        // Unlike getNextStartedActivity, peek leaves the intent queued.
        return shadowOf(a).peekNextStartedActivity();
    }

    private static Activity show(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        texts(a.getWindow().getDecorView());
        return a;
    }

    private static void texts(View v) {
        // isShown is also false when an ancestor is hidden, so a hidden subtree is skipped along
        // with all its children.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i));
    }
}
