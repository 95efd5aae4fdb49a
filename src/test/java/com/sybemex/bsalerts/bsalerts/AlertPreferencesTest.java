/*
 * Robolectric tests of the alert-type preferences list. They use it as the third tab of
 * AlertsContainerActivity and also as AlertPreferencesActivity. Tests log in and add a Home
 * location through AlertsTestHelper, then read rows, toggle a type or switch alerts on and off.
 * Each result is checked against the subscription flags or status the server now holds. The tall
 * h2000dp screen lets every row be laid out at once, which shownList depends on. One test
 * overrides it with h300dp to force row reuse.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}, qualifiers = "h2000dp")
public class AlertPreferencesTest {

    @After
    public void tearDown() {
        // The flag is static. If it stayed true, every later test would build the preferences
        // screen with the register switch in it.
        UniversalSettings.addRegisterToggleToPreferences = false;
        stop();
    }

    private static ListView shownList(Activity a) {
        // Nine children is the full list: 3 category headers plus the 3, 2 and 1 types of Severe
        // Weather, Flooding and Winter.
        await(() -> a.findViewById(R.id.listview) != null && ((ListView) a.findViewById(R.id.listview)).getChildCount() == 9);
        return a.findViewById(R.id.listview);
    }

    /** The row showing this alert type title. */
    private static View row(ListView list, String title) {
        // Only laid-out children are searched, so the row must be on screen. A missing title fails
        // with that title as the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.alert_type_title_text_view);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void preferencesTabGroupsTypesTogglesOnServerAndExpands() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        // Child tab 2 is Preferences, the third of Inbox, Locations and Preferences.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ListView list = shownList(a);

        Map<String, Set<String>> groups = new HashMap<>();
        Set<String> group = null;
        // Children come in display order, each header followed by its types, so a type row joins
        // the set of the header above it. group starts null, so the first child must be a header.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView category = list.getChildAt(i).findViewById(R.id.category_text_view);
            if (category != null) {
                groups.put(category.getText().toString(), group = new HashSet<>());
            } else {
                group.add(((TextView) list.getChildAt(i).findViewById(R.id.alert_type_title_text_view)).getText().toString());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Tornado Warning", "Severe Thunderstorm Warning", "Lightning")), groups.get("Severe Weather"));
        assertEquals(new HashSet<>(Arrays.asList("Flash Flood Warning", "Flood Warning")), groups.get("Flooding"));
        assertEquals(new HashSet<>(Arrays.asList("Winter Storm Warning")), groups.get("Winter"));

        View lightning = row(list, "Lightning");
        lightning.findViewById(R.id.alert_type_toggle).performClick();
        // The toggle's server update is asynchronous. The flag is polled by type id, not by title.
        await(() -> subscribed(m, "Home", "3"));

        TextView description = lightning.findViewById(R.id.alert_type_description_text_view);
        assertEquals("Lightning has struck within 10 miles.", description.getText().toString());
        // Clicking the row, rather than its toggle, expands it and shows the description.
        list.performItemClick(lightning, list.indexOfChild(lightning), 0);
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void anExpandedDescriptionStaysWithItsTypeWhenRowsAreReused() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        Activity a = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        // Under h300dp only a few rows fit, so more than one child is awaited rather than nine.
        await(() -> a.findViewById(R.id.listview) != null && ((ListView) a.findViewById(R.id.listview)).getChildCount() > 1);
        ListView list = a.findViewById(R.id.listview);
        // Child 0 is a category header, so child 1 is the first type row.
        View expanded = list.getChildAt(1);
        TextView title = expanded.findViewById(R.id.alert_type_title_text_view);
        String type = title.getText().toString();
        list.performItemClick(expanded, 1, 0);
        // Lets the expansion's posted work finish before scrolling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // the row scrolls off and comes back for another type
        for (int i = 0; i < 30 && type.equals(title.getText().toString()); i++) {
            list.scrollListBy(20);
        }
        // The reused view is still on screen but holds another type, and its description must be
        // hidden. Expansion follows the type, not the view.
        assertNotEquals(-1, list.indexOfChild(expanded));
        assertNotEquals(type, title.getText().toString());
        assertEquals(View.GONE, expanded.findViewById(R.id.alert_type_description_text_view).getVisibility());
        // Back at the top, the original type is child 1 again and comes back expanded.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type, ((TextView) list.getChildAt(1).findViewById(R.id.alert_type_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.alert_type_description_text_view).getVisibility());
    }

    @Test
    public void preferencesActivityShowsTypesOfActivatedLocation() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        Activity a = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        // All nine rows appearing shows that Home's types were loaded.
        shownList(a);
        assertEquals(View.GONE, a.findViewById(R.id.logged_out_message).getVisibility());
    }

    @Test
    public void refusedSubscriptionUpdateShowsErrorDialog() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        Activity a = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        ListView list = shownList(a);
        // Home is the subscriber's first server location here. With it removed, the toggle that
        // follows targets a location the server no longer has.
        AlertsServer.subscriber(m.getSubscriptionId()).getAsJsonArray("locations").remove(0);
        row(list, "Lightning").findViewById(R.id.alert_type_toggle).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("There was a problem updating your subscription.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void registerSwitchActivatesAndDeactivates() throws Exception {
        // Set before the activity is built, so its layout includes the register switch.
        UniversalSettings.addRegisterToggleToPreferences = true;
        // start, not loggedIn: the device has a token but alerts are not active, so the switch
        // begins off and the logged-out message shows.
        NotificationsManager m = start();
        m.setDeviceToken("device-token");
        Activity a = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        SwitchCompat toggle = a.findViewById(R.id.alert_switch);
        TextView label = a.findViewById(R.id.toggle_alerts_text_view);
        assertFalse(toggle.isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.logged_out_message).getVisibility());

        // setChecked runs the switch's listener as a tap would. Logging in finishes
        // asynchronously, hence the await.
        toggle.setChecked(true);
        await(m::isLoggedIn);
        assertEquals("active", AlertsServer.subscriber(m.getSubscriptionId()).get("status").getAsString());
        assertEquals(StringManager.getInstance(a).disableAlertsToggleText, label.getText().toString());
        // opened again while logged in, the switch shows on and sends nothing
        int dialogs = ShadowDialog.getShownDialogs().size();
        Activity again = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.alert_switch)).isChecked());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Switching off is checked the same way, on the server status and on the label text.
        toggle.setChecked(false);
        await(() -> !m.isLoggedIn());
        assertEquals("inactive", AlertsServer.subscriber(m.getSubscriptionId()).get("status").getAsString());
        assertEquals(StringManager.getInstance(a).enableAlertsToggleText, label.getText().toString());
    }
}
