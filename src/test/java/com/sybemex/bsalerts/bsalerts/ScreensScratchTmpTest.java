package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensScratchTmpTest {
    @After public void tearDown() { stop(); }

    @Test public void settingsFlow() throws Exception {
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        AlertsContainerActivity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.settings_alerts_switch);
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        await(() -> a.getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment) instanceof AlertsContainerFragment);
        assertTrue(m.isLoggedIn());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("fromAlertsContainerActivity", true)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SwitchCompat sw2 = (SwitchCompat) s.findViewById(R.id.settings_alerts_switch);
        assertTrue(sw2.isChecked());
        sw2.setChecked(false);
        await(() -> !m.isLoggedIn());
        assertFalse(sw2.isChecked());
    }

    @Test public void addFlow() throws Exception {
        NotificationsManager m = loggedIn();
        Address ad = new Address(Locale.US); ad.setLatitude(40.1); ad.setLongitude(-75.2);
        try { System.out.println("GEO=" + new Geocoder(RuntimeEnvironment.getApplication()).getFromLocationName("19103", 5)); } catch (Throwable t) { t.printStackTrace(System.out); }
        Activity a = Robolectric.buildActivity(AlertsAddLocationActivity.class).setup().get();
        a.findViewById(R.id.add_location_button).performClick();
        assertEquals("Please enter a location name", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.location_name_field)).setText("Home");
        ((EditText) a.findViewById(R.id.address_field)).setText("19103");
        a.findViewById(R.id.add_location_button).performClick();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("ADDED_NEW_LOC", false));
        StnLocation home = m.getLocationWithName("Home");
        assertEquals(40.1, home.getLat(), 1e-9);

        Activity b = Robolectric.buildActivity(AlertsAddLocationActivity.class).setup().get();
        ((EditText) b.findViewById(R.id.location_name_field)).setText("Home");
        ((EditText) b.findViewById(R.id.address_field)).setText("19103");
        b.findViewById(R.id.add_location_button).performClick();
        assertEquals("Location name already exists", ShadowToast.getTextOfLatestToast());

        Activity c = Robolectric.buildActivity(AlertsAddLocationActivity.class, new Intent().putExtra("location", home)).setup().get();
        assertEquals("19103", ((EditText) c.findViewById(R.id.address_field)).getText().toString());
        ((EditText) c.findViewById(R.id.location_name_field)).setText("Office");
        c.findViewById(R.id.add_location_button).performClick();
        await(() -> m.getLocationWithName("Office") != null);
        assertNull(m.getLocationWithName("Home"));
    }
}
