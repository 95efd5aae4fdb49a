/*
 * Tapping openAlerts in MainActivity must start AlertsContainerActivity, and that activity,
 * launched with the same intent, must open on SettingsFragment. AlertsTestHelper.start runs at the
 * beginning of the test and stop after it.
 */
package com.telsavio.gridview.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sybemex.bsalerts.bsalerts.AlertsContainerActivity;
import com.sybemex.bsalerts.bsalerts.AlertsTestHelper;
import com.sybemex.bsalerts.bsalerts.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        AlertsTestHelper.stop();
    }

    @Test
    public void alertsButtonOpensAlertsScreen() throws Exception {
        AlertsTestHelper.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.openAlerts).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call would
        // not return it again.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertsContainerActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed on, so the activity sees its launch extras.
        AlertsContainerActivity alerts = Robolectric.buildActivity(AlertsContainerActivity.class, next).setup().get();
        assertTrue(alerts.getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment) instanceof SettingsFragment);
    }
}
