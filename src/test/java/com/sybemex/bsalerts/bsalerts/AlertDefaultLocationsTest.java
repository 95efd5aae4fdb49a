/*
 * Robolectric tests of the alerts container with UniversalSettings.defaultLocationsLayout turned
 * on. Locations are added by typing in the search box and tapping the first result, then switched
 * off and on, checked and deleted through the row controls. After each step the manager's labels
 * are compared with the expected list. Because the setting is static, setUp turns it on and
 * tearDown turns it off after stopping the shared helpers.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertLocationsTest.settle;
import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class AlertDefaultLocationsTest {

    @Before
    public void setUp() {
        UniversalSettings.defaultLocationsLayout = true;
    }

    @After
    public void tearDown() {
        stop();
        UniversalSettings.defaultLocationsLayout = false;
    }

    private static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        // populateItems lays out the adapter's current rows, so counts and text lookups see the
        // latest data rather than stale children.
        shadowOf(lv).populateItems();
        return lv;
    }

    /** Types into the search box and picks the first result. */
    private static void pick(Activity a, String text) {
        EditText search = a.findViewById(R.id.searchview);
        search.requestFocus();
        // A two-letter prefix is set before the full text, so the box goes through a partial query
        // as it would while typing.
        search.setText(text.substring(0, 2));
        search.setText(text);
        await(() -> list(a, R.id.location_search_listview).getCount() > 0);
        // While search results are listed, the default-locations header must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.default_locations_header).getVisibility());
        shadowOf(list(a, R.id.location_search_listview)).performItemClick(0);
        settle();
    }

    private static View row(Activity a, String name) {
        return shadowOf(list(a, R.id.listview)).findItemContainingText(name);
    }

    @Test
    public void searchAddSwitchCheckDelete() throws Exception {
        NotificationsManager m = loggedIn();
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        pick(a, "Nash");
        // Picking Nash adds Nashville, TN, and the saved-locations list becomes visible again.
        assertEquals(List.of("Nashville, TN"), labels(m));
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview).getVisibility());

        ((SwitchCompat) row(a, "Nashville").findViewById(R.id.alert_switch)).setChecked(false);
        settle();
        // Switching the row off drops the location from labels, but the row stays in the list with
        // its switch off.
        assertEquals(List.of(), labels(m));
        assertFalse(((SwitchCompat) row(a, "Nashville").findViewById(R.id.alert_switch)).isChecked());
        ((SwitchCompat) row(a, "Nashville").findViewById(R.id.alert_switch)).setChecked(true);
        settle();
        assertEquals(List.of("Nashville, TN"), labels(m));

        ListView lv = list(a, R.id.listview);
        shadowOf(lv).performItemClick(shadowOf(lv).findIndexOfItemContainingText("Nashville"));
        // Tapping the row, rather than the switch, marks the location checked and shows the row's
        // checkmark.
        assertTrue(m.getLocationWithName("Nashville, TN").isChecked());
        assertEquals(View.VISIBLE, row(a, "Nashville").findViewById(R.id.checkmark).getVisibility());

        row(a, "Nashville").findViewById(R.id.location_delete).performClick();
        settle();
        // The delete button removes the location both from the manager and from the list.
        assertEquals(List.of(), labels(m));
        assertNull(row(a, "Nashville"));
    }

    @Test
    public void aSwitchedOffLocationStaysOffWhileTheListIsLaidOutAgain() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        addLocation(m, "Work", 36.15, -86.77);
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        ((SwitchCompat) row(a, "Work").findViewById(R.id.alert_switch)).setChecked(false);
        ListView lv = a.findViewById(R.id.listview);
        // Each pass forces every row to rebind, and passes repeat until pending work settles, so a
        // rebind that turned the switch back on would make the checks below fail.
        await(() -> {
            ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
            shadowOf(lv).populateItems();
            return AlertLocationsTest.settled();
        });
        assertEquals(List.of("Home"), labels(m));
        assertFalse(((SwitchCompat) row(a, "Work").findViewById(R.id.alert_switch)).isChecked());
    }

    @Test
    public void pickedNameIsAddedOnceAndAtMostEight() throws Exception {
        NotificationsManager m = loggedIn();
        // Seven existing locations plus one pick reach the limit of eight.
        for (int i = 0; i < 7; i++) {
            addLocation(m, "Place " + i, 36, -86);
        }
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        pick(a, "Memphis");
        // Picking the same name again must not add a duplicate, so the count stays at eight.
        pick(a, "Memphis");
        assertEquals(8, labels(m).size());
        // A further pick past eight shows the maximum-locations dialog and adds nothing.
        pick(a, "Dallas");
        assertEquals("You've reached your maximum number of locations.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(labels(m).contains("Dallas, TX"));
    }
}
