/*
 * Robolectric tests of the push-message path. Each test broadcasts a GCM RECEIVE intent to the
 * app's own package, runs the main looper so the receiver handles it, and then reads what
 * NotificationManager was given. A message extra yields a notification titled with the app name
 * whose tap opens AlertsContainerActivity; no extra yields no notification.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    @Test
    public void pushMessagePostsNotificationOpeningAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers for the action.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Tornado Warning for Home"));
        // Broadcasts are delivered on the main looper; without idling it, no notification would
        // exist yet and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals("Tornado Warning for Home", shadowOf(n).getContentText());
        // getSavedIntent recovers the Intent that the notification's PendingIntent wraps.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AlertsContainerActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aPushWithoutAMessagePostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
