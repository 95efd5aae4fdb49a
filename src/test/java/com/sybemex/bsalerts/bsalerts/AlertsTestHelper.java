/*
 * Shared test helpers for starting AlertsServer, pointing every NotificationsManager URL at it,
 * and reading what the server holds. They also create logged-in managers and locations, and wait
 * on the main looper. start must run before restart, loggedIn or any server read, because base is
 * set there. run and await turn the manager's handler-based calls into blocking checks. stop ends
 * the server and resets two static UniversalSettings fields.
 */
package com.sybemex.bsalerts.bsalerts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.bsalerts.stubs.AlertsServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/** Starts the stand-in alerts service and points NotificationsManager at it. */
public class AlertsTestHelper {
    public static final String APP_KEY = "demo-app";
    /**
     * Set by start and reused by restart, so a restart keeps talking to the same server.
     */
    public static String base;

    public static NotificationsManager start() throws Exception {
        base = AlertsServer.start();
        return restart();
    }

    /** As after a new process: forgets both singletons, which then load the saved state. */
    public static NotificationsManager restart() throws Exception {
        // The field names must match exactly, or getDeclaredField throws and the test fails.
        reset(NotificationsManager.class, "sharedNotificationManger");
        reset(AlertStorageManager.class, "sharedAlertStorageManager");
        NotificationsManager m = NotificationsManager.getInstance(RuntimeEnvironment.getApplication());
        m.setAuthUrl(base + "v1/{appkey}/sharedkey");
        m.setAlertsUrl(base + "v2/");
        m.setSecureAlertsUrl(base + "v2/");
        m.setPhase1AlertsUrl(base + "v1/");
        m.setLocationsUrl(base + "v1/");
        m.setReverseGeocodeUrl(base + "maps/api/geocode/json?sensor=false&latlng=");
        m.setAppKey(APP_KEY);
        m.setSharedSecret("demo-open-secret");
        return m;
    }

    /** start(), then enables alerts as the settings switch does. */
    public static NotificationsManager loggedIn() throws Exception {
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        // run blocks until a handler fires, and assertTrue fails the test if failure came first.
        assertTrue(run(m::activeAndRegister));
        return m;
    }

    public static StnLocation addLocation(NotificationsManager m, String name, double lat, double lng) {
        StnLocation loc = new StnLocation(name);
        loc.setLat(lat);
        loc.setLng(lng);
        // The location is put on the server before returning, so screens built afterwards load it.
        assertTrue(run((ok, fail) -> m.initLocation(loc, ok, fail)));
        return loc;
    }

    /** Labels of the subscriber's locations on the server, in order. */
    public static List<String> labels(NotificationsManager m) {
        List<String> labels = new ArrayList<>();
        // The subscriber must exist and have a locations array. The order is that of the server's
        // array.
        for (JsonElement l : AlertsServer.subscriber(m.getSubscriptionId()).getAsJsonArray("locations")) {
            labels.add(l.getAsJsonObject().get("label").getAsString());
        }
        return labels;
    }

    public static JsonObject serverLocation(NotificationsManager m, String label) {
        for (JsonElement l : AlertsServer.subscriber(m.getSubscriptionId()).getAsJsonArray("locations")) {
            if (l.getAsJsonObject().get("label").getAsString().equals(label)) {
                return l.getAsJsonObject();
            }
        }
        // Null when no location has the label, so a caller chaining get() on it fails.
        return null;
    }

    /** Server subscription flag of the alert type with this id at the labelled location. */
    public static boolean subscribed(NotificationsManager m, String label, String typeId) {
        // serverLocation must find the label, because its result is used directly. An unknown type
        // id fails with the id as the message.
        for (JsonElement s : serverLocation(m, label).getAsJsonArray("subscriptions")) {
            if (s.getAsJsonObject().get("alert_type_id").getAsString().equals(typeId)) {
                return s.getAsJsonObject().get("is_subscribed").getAsBoolean();
            }
        }
        throw new AssertionError(typeId);
    }

    public static void stop() {
        AlertsServer.stop();
        // Both fields are static and may be changed by a test, so they are restored here for the
        // next one.
        UniversalSettings.disableAccessKeyRegenerate = false;
        UniversalSettings.purgedKeyHandler = null;
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields take null as the target object.
        f.set(null, null);
    }

    /** Idles the main looper until cond holds, for at most 20 s. */
    public static void await(BooleanSupplier cond) {
        // 20000 ms deadline. Each pass idles the looper, then sleeps 5 ms so other threads can
        // make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs a call that takes success and failure handlers; true when success came first. */
    public static boolean run(BiConsumer<CompletionHandler, CompletionHandler> call) {
        Boolean[] result = {null};
        // A one-slot array lets the lambdas write the result. Only the first handler to fire sets
        // it, so success followed by failure still gives true.
        call.accept(() -> result[0] = result[0] == null ? true : result[0], () -> result[0] = result[0] == null ? false : result[0]);
        // The handlers may fire on the looper or on another thread, so the result is polled rather
        // than read at once.
        await(() -> result[0] != null);
        return result[0];
    }
}
