/*
 * Robolectric tests of NotificationsManager against the AlertsServer stub, with managers built by
 * AlertsTestHelper (start, or loggedIn for a subscribed one). Calls that take an (ok, fail) pair
 * go through run, and the tests treat its boolean as success; await polls for results produced in
 * the background. Each test then checks what the stub server recorded for the subscriber and its
 * locations. stop runs after every test through tearDown.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {

    /**
     * Runs after each test, including failed ones, so what start set up is always stopped.
     */
    @After
    public void tearDown() {
        stop();
    }

    /**
     * Reads the server's record of this device, looked up by the manager's subscription id.
     */
    private static JsonObject subscriber(NotificationsManager m) {
        return AlertsServer.subscriber(m.getSubscriptionId());
    }

    /** A fix at lat after millis; the updates were asked for every 5 minutes. */
    private static void move(LocationManager lm, double lat, long millis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        // The longitude is fixed, so fixes differ only in latitude; 0.0027 degrees of latitude is
        // about 300 m.
        l.setLongitude(-86.78);
        // The time is in nanoseconds. A step of 300000 ms is the 5-minute interval named in the
        // method's comment.
        l.setElapsedRealtimeNanos(millis * 1000000);
        // Hands the fix to every listener registered on this LocationManager.
        shadowOf(lm).simulateLocation(l);
    }

    @Test
    public void currentLocationIsSentOnFirstFixAndAfter500m() throws Exception {
        NotificationsManager m = loggedIn();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        m.enabledCurrentLocation(true);
        // The mobile location has to exist before the first fix, or the fix would have no location
        // to update.
        await(() -> m.getLocationWithName("mobile") != null);
        // The start of the GeoJSON point the server stores. move always uses -86.78, so only the
        // latitude at the end differs.
        String sent = "{\"type\": \"Point\",\"coordinates\": [-86.78,";

        move(lm, 36.16, 0);
        await(() -> serverLocation(m, "mobile").get("location_value").getAsString().equals(sent + "36.16]}"));
        // 300 m, then 300 m more: only the second, 600 m from the position sent, is sent
        move(lm, 36.1627, 300000);
        // A skipped send leaves nothing to await, so a full request is completed before the server
        // is checked for the unchanged 36.16.
        assertTrue(run(m::getSubscriptions));
        assertEquals(sent + "36.16]}", serverLocation(m, "mobile").get("location_value").getAsString());
        // 36.1654 - 36.16 = 0.0054 degrees, about 600 m from the last sent fix and past 500 m. The
        // previous fix at 36.1627 was only about 300 m away.
        move(lm, 36.1654, 600000);
        await(() -> serverLocation(m, "mobile").get("location_value").getAsString().equals(sent + "36.1654]}"));
    }

    @Test
    public void changedDeviceLanguageIsSentOnStartAndSubscriptionsReloaded() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        // Changes the locale to Spanish (US) for the rest of this test.
        RuntimeEnvironment.setQualifiers("es-rUS");
        // what a start runs; the constructor's own load() would still use the built-in URLs
        m.load();
        // Both conditions are needed: the language code on the subscriber, and the Spanish TOR
        // title, which shows that subscriptions were loaded again in the new language.
        await(() -> subscriber(m).has("language_code") && m.getLocationWithName("Home").getSubscriptions().get("TOR").getAlertTitle(null).equals("Aviso de tornado"));
        assertEquals("es", subscriber(m).get("language_code").getAsString());

        // Clearing dirty and saving, then restarting in the same language, checks that the new
        // manager finds no language change to send.
        m.setDirty(false);
        m.save();
        assertFalse("an unchanged language is not sent again", restart().isDirty());
    }

    @Test
    public void purgedKeyIsRotatedAndTheRequestRerun() throws Exception {
        NotificationsManager m = loggedIn();
        String oldKey = m.getSharedAccessKey();
        // The stub server now refuses the current key as purged.
        AlertsServer.purge(oldKey);
        // By default the manager rotates the purged key and reruns the request, so deactivate
        // succeeds with a new key.
        assertTrue(run(m::deactivate));
        assertNotEquals(oldKey, m.getSharedAccessKey());
        assertEquals("inactive", subscriber(m).get("status").getAsString());

        boolean[] told = {false};
        // With regeneration turned off, a purged key instead calls purgedKeyHandler and the
        // request fails.
        UniversalSettings.disableAccessKeyRegenerate = true;
        UniversalSettings.purgedKeyHandler = () -> told[0] = true;
        AlertsServer.purge(m.getSharedAccessKey());
        assertFalse(run(m::activate));
        assertTrue(told[0]);
    }

    @Test
    public void badSignatureIsRefusedAndTheKeysStay() throws Exception {
        NotificationsManager m = loggedIn();
        String key = m.getSharedAccessKey();
        // Only the local secret changes; the server keeps the original, so the signatures fail.
        m.setSharedAccessKeySecret("not-the-secret");
        assertFalse(run(m::deactivate));
        // the switch to new keys proves the old pair with it, so it is refused too
        assertFalse(run(m::generateAndUpdateNewAccessKeys));
        // The unchanged key and the still-active status show that neither refused request took
        // effect.
        assertEquals(key, m.getSharedAccessKey());
        assertEquals("active", subscriber(m).get("status").getAsString());
    }

    @Test
    public void pingOnResumeSendsTheSubscriberState() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        m.setAlertTypeEnabled("LTG", true);
        // With the manager logged out, only the ping on resume can report the state checked below.
        m.setLoggedIn(false);
        Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        await(() -> subscribed(m, "Home", "3"));
        assertEquals("inactive", subscriber(m).get("status").getAsString());
        assertEquals("device-token", subscriber(m).get("delivery_token").getAsString());
    }

    @Test
    public void defaultLocationsAreCreatedInTurn() throws Exception {
        NotificationsManager m = loggedIn();
        m.addDefaultLocation("Home", 36.16, -86.78);
        m.addDefaultLocation("Work", 35.96, -83.92);
        // addDefaultLocation only queues each default; addAllDefaultLocation creates them on the
        // server, and labels keeps the order they were added.
        assertTrue(run(m::addAllDefaultLocation));
        assertEquals(List.of("Home", "Work"), labels(m));
        assertTrue(m.getLocationWithName("Work").isDefault());
    }

    /**
     * Builds a fresh manager with a device token and a local mobile location, registers legacy
     * account 7 with the given locations on the stub server, and reports whether migration
     * succeeded.
     */
    private static boolean migrate(String legacyLocations) throws Exception {
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        // A mobile location present before migration lets the tests see whether migration keeps or
        // drops it.
        m.getLocations().put("mobile", new StnLocation("mobile"));
        AlertsServer.addLegacyAccount("7", "old-key", "old-secret",
                "{\"accessKey\":\"old-key\",\"saftnetId\":\"7\",\"active\":1,\"LTG\":1,\"SVR\":0}", legacyLocations);
        return run((ok, fail) -> m.migrateFromPhase1ToPhase2("7", "old-key", "old-secret", ok, fail));
    }

    @Test
    public void migrationCopiesTheLegacyAccountThenDeactivatesIt() throws Exception {
        // a location without a position (Cabin) is not copied
        assertTrue(migrate("[{\"location\":\"Home\",\"lat\":36.16,\"lon\":-86.78},{\"location\":\"mobile\",\"lat\":0,\"lon\":0},{\"location\":\"Cabin\",\"lat\":0,\"lon\":0}]"));
        NotificationsManager m = NotificationsManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(m.isLoggedIn());
        assertEquals(List.of("Home"), labels(m));
        assertTrue(subscribed(m, "Home", "3"));
        assertFalse(subscribed(m, "Home", "2"));
        // After its data is copied, the legacy account must end inactive on the server.
        assertEquals(0, AlertsServer.legacyAccount("7").get("active").getAsInt());
        // a legacy mobile location that never had a position drops the current one
        assertNull(m.getLocationWithName("mobile"));
    }

    @Test
    public void aLegacyAccountWithoutLocationsOnAnEmptyDeviceIsStillDeactivated() throws Exception {
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        AlertsServer.addLegacyAccount("7", "old-key", "old-secret", "{\"accessKey\":\"old-key\",\"saftnetId\":\"7\",\"active\":1,\"LTG\":1}", "[]");
        // Even with no locations to copy and no local mobile location, migration succeeds and
        // turns the legacy account off.
        assertTrue(run((ok, fail) -> m.migrateFromPhase1ToPhase2("7", "old-key", "old-secret", ok, fail)));
        assertEquals(0, AlertsServer.legacyAccount("7").get("active").getAsInt());
    }

    @Test
    public void aLocationWithoutAnIdDoesNotStopRetrievingOrUpdating() throws Exception {
        NotificationsManager m = loggedIn();
        StnLocation home = addLocation(m, "Home", 36.16, -86.78);
        // as migration leaves a location whose creation failed
        m.getLocations().put("Cabin", new StnLocation("Cabin"));
        // Both calls must succeed despite Cabin. Afterwards Cabin no longer appears in labels, and
        // Home is the same object under its new name.
        assertTrue(run(m::retrieveLocations));
        home.setName("House");
        assertTrue(run((ok, fail) -> m.updateLocation(home, ok, fail)));
        assertEquals(List.of("House"), labels(m));
        assertSame(home, m.getLocationWithName("House"));
    }

    @Test
    public void legacyMobileLocationWithAPositionIsCopied() throws Exception {
        assertTrue(migrate("[{\"location\":\"mobile\",\"lat\":36.16,\"lon\":-86.78}]"));
        NotificationsManager m = NotificationsManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(List.of("mobile"), labels(m));
        assertNotNull(m.getLocationWithName("mobile").getUuid());
    }

    @Test
    public void reverseGeocodingGivesCityStateAndZip() throws Exception {
        NotificationsManager m = start();
        String[] found = new String[3];
        // The callback gets city, state and zip, and calling ok from it is what makes run report
        // success.
        assertTrue(run((ok, fail) -> m.getLocationMetadataForLatLon(36.17, -86.79, (city, state, zip) -> {
            found[0] = city;
            found[1] = state;
            found[2] = zip;
            ok.handle();
        }, fail)));
        assertArrayEquals(new String[] {"Nashville", "TN", "37203"}, found);
        // For 0,0 the test expects fail to be called, so run returns false.
        assertFalse(run((ok, fail) -> m.getLocationMetadataForLatLon(0, 0, (city, state, zip) -> ok.handle(), fail)));
    }

    @Test
    public void gcmProjectNumberGetsADeviceToken() throws Exception {
        NotificationsManager m = start();
        m.setGcmProjectNumber("1234");
        // Registration runs in the background, so the token is awaited rather than checked at
        // once.
        await(() -> m.getDeviceToken() != null);
    }

    @Test
    public void stateSurvivesARestart() throws Exception {
        NotificationsManager m = loggedIn();
        StnLocation home = addLocation(m, "Home", 36.16, -86.78);
        Context app = RuntimeEnvironment.getApplication();
        home.setImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), app);
        // The image is written in the background; it is awaited so the restart below finds it on
        // disk.
        await(() -> BitmapManager.hasImage(home.getUuid(), app));
        // restart gives a new manager built from the saved state.
        NotificationsManager again = restart();
        assertNotSame(m, again);
        assertTrue(again.isLoggedIn());
        assertEquals(m.getSharedAccessKey(), again.getSharedAccessKey());
        assertEquals(home.getUuid(), again.getLocationWithName("Home").getUuid());
        assertTrue(again.getLocationWithName("Home").getSubscriptions().get("TOR").isSubscribed());
        // the saved secret signs again
        assertTrue(run(again::retrieveLocations));
        // loading the photo from its file leaves no file open
        Field cache = BitmapManager.class.getDeclaredField("bitmapCache");
        cache.setAccessible(true);
        // On Linux, /proc/self/fd lists the descriptors this process has open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            cache.set(null, null);
            assertNotNull(BitmapManager.getImage(home.getUuid(), app));
            assertTrue(BitmapManager.hasImage(home.getUuid(), app));
        }
        // Thirty reads that each leaked one descriptor would add 30, past the allowed 9.
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }
}
