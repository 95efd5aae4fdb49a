/*
 * Tests of AlertsContainerActivity. It shows SettingsFragment while alerts are off and switches to
 * AlertsContainerFragment with its tabs once the settings switch logs in. The cases are enabling,
 * enabling after a recreate, a failed enable, and the UniversalSettings switches with removeInbox.
 * The last case turns alerts off from SettingsActivity and shows the tabs refusing taps until the
 * manager logs in again. tearDown resets the three static UniversalSettings flags that one test
 * sets.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class AlertsContainerActivityTest {

    @After
    public void tearDown() {
        stop();
        UniversalSettings.centerToolbarTitleText = false;
        UniversalSettings.backButtonAlertsContainer = false;
        UniversalSettings.darkBlueTabSelector = false;
    }

    private static String tabs(AppCompatActivity a) {
        TabWidget w = ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < w.getTabCount(); i++) {
            // Each label is followed by a space and the end is trimmed, so three tabs read Inbox
            // Locations Preferences.
            s.append(((TextView) w.getChildTabViewAt(i).findViewById(R.id.textView)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    private static Object shown(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment);
    }

    @Test
    public void switchingAlertsOnShowsTheTabs() throws Exception {
        NotificationsManager m = start();
        // A device token without a login, so the activity opens on the settings fragment.
        m.setDeviceToken("device-token");
        AppCompatActivity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        assertTrue(shown(a) instanceof SettingsFragment);
        ((SwitchCompat) a.findViewById(R.id.settings_alerts_switch)).performClick();
        await(() -> shown(a) instanceof AlertsContainerFragment);
        assertTrue(m.isLoggedIn());
        assertEquals("active", AlertsServer.subscriber(m.getSubscriptionId()).get("status").getAsString());
        assertEquals("Inbox Locations Preferences", tabs(a));
    }

    @Test
    public void afterARecreateSwitchingAlertsOnStillShowsTheTabs() throws Exception {
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        // recreate builds a new activity instance before the switch is used. get returns that new
        // instance.
        AppCompatActivity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().recreate().get();
        ((SwitchCompat) a.findViewById(R.id.settings_alerts_switch)).performClick();
        await(() -> shown(a) instanceof AlertsContainerFragment);
        // Once the tabs show, the settings switch is no longer in the layout.
        assertNull(a.findViewById(R.id.settings_alerts_switch));
        assertEquals("Inbox Locations Preferences", tabs(a));
    }

    @Test
    public void aFailedEnableShowsAnErrorAndStaysLoggedOut() throws Exception {
        NotificationsManager m = start();
        // A wrong shared secret makes the enable request fail.
        m.setSharedSecret("wrong-secret");
        AppCompatActivity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        SwitchCompat s = (SwitchCompat) a.findViewById(R.id.settings_alerts_switch);
        s.performClick();
        // Waits until the progress dialog has given way to the next dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("There was a problem enabling alerts.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(m.isLoggedIn());
        // The switch falls back to off, matching the logged-out state.
        assertFalse(s.isChecked());
        assertTrue(shown(a) instanceof SettingsFragment);
    }

    @Test
    public void theHostsSwitchesAndRemoveInboxTakeEffect() throws Exception {
        loggedIn();
        UniversalSettings.centerToolbarTitleText = true;
        UniversalSettings.backButtonAlertsContainer = true;
        UniversalSettings.darkBlueTabSelector = true;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlertsContainerActivity.class).putExtra("removeInbox", true);
        AppCompatActivity a = Robolectric.buildActivity(AlertsContainerActivity.class, i).setup().get();
        assertEquals("Locations Preferences", tabs(a));
        ActionBar bar = a.getSupportActionBar();
        assertEquals(a.getTitle(), ((TextView) bar.getCustomView().findViewById(R.id.toolbar_title)).getText());
        // Only three display bits are compared: the custom view and home-as-up on, the plain title
        // off.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE));
        TabWidget w = ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget();
        assertEquals(R.drawable.container_tab_indicator_dark, shadowOf(w.getChildTabViewAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void turningAlertsOffInSettingsDisablesTheTabs() throws Exception {
        NotificationsManager m = loggedIn();
        ActivityController<AlertsContainerActivity> c = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        // The Settings menu item starts SettingsActivity. The container is then paused and
        // stopped, as when another activity covers it.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.settings));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        c.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SwitchCompat s = (SwitchCompat) settings.findViewById(R.id.settings_alerts_switch);
        assertTrue(s.isChecked());
        s.performClick();
        await(() -> !m.isLoggedIn());
        assertFalse(s.isChecked());
        assertEquals("inactive", AlertsServer.subscriber(m.getSubscriptionId()).get("status").getAsString());
        // Brings the container back after alerts were turned off in settings.
        c.restart().resume();
        TabHost tabs = (TabHost) c.get().findViewById(android.R.id.tabhost);
        int current = tabs.getCurrentTab();
        // With alerts off, a tap on Preferences leaves the current tab unchanged.
        tap(tabs.getTabWidget().getChildTabViewAt(2));
        assertEquals(current, tabs.getCurrentTab());
        assertTrue(run(m::activeAndRegister));
        // After logging in again, a pause and resume let the container see the new state, and the
        // same tap now selects tab 2.
        c.pause().resume();
        tap(tabs.getTabWidget().getChildTabViewAt(2));
        assertEquals(2, tabs.getCurrentTab());
    }

    private static void tap(View v) {
        // A down and up pair goes through touch handling, which performClick would skip. The
        // looper is idled afterwards so the tab change lands before the check.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
