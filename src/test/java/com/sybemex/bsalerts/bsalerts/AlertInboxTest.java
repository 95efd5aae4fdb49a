/*
 * Robolectric tests of the alert inbox and the alert details screen. Before each test a logged-in
 * manager gets one location named Home, and alerts are then issued on the local AlertsServer or
 * stored directly. Each test opens the container on its inbox tab and then reads rows, presses row
 * buttons, ticks the seven-day box or opens details. It checks storage, started intents and shown
 * text. tearDown stops the helpers and resets the two static map settings that one test changes.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class AlertInboxTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private NotificationsManager m;
    private StnLocation home;

    @Before
    public void setUp() throws Exception {
        m = loggedIn();
        // The alerts issued below at 36.17, -86.79 are listed under this location, and its
        // coordinates are the HOME string checked on the map.
        home = addLocation(m, "Home", 36.16, -86.78);
    }

    @After
    public void tearDown() {
        stop();
        UniversalSettings.showMapButtonInAlertDetails = false;
        UniversalSettings.mapButtonHander = null;
    }

    /** Opens the inbox and waits until row holds an alert with this id (or nothing with id null). */
    private ListView inbox(int row, String id) {
        // Must be called before the activity is built so the container starts on the inbox tab.
        AlertsContainerFragment.showInboxOnLoad();
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listview);
        await(() -> {
            Alert alert = ((AlertInboxAdapter) list.getAdapter()).getAlert(row);
            // Also waits for every item to have a laid-out child, so getChildAt can be used for
            // any row afterwards.
            return Objects.equals(alert == null ? null : alert.getAlertId(), id) && list.getChildCount() == list.getCount();
        });
        return list;
    }

    // Home's coordinates in the form ll produces, for comparing map positions as text.
    private static final String HOME = "36.16,-86.78";

    private static String ll(LatLng p) {
        return p.latitude + "," + p.longitude;
    }

    private static String text(ListView list, int row, int id) {
        // Idles first so views updated by posted work show their latest text.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void theInboxShowsRetrievedAlertsUnderToday() {
        String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
        ListView list = inbox(1, id);
        assertEquals("Take shelter", AlertStorageManager.getInstance(ctx).getAlertById(id).getMessage());
        // Four rows: the Today header, the alert, the Recent header and the placeholder saying
        // there are no recent alerts.
        assertEquals(4, list.getCount());
        assertEquals("Today", text(list, 0, R.id.header_title));
        assertEquals("Tornado Warning", text(list, 1, R.id.alert_type_text_view));
        assertEquals("BTI 3.5", text(list, 1, R.id.bti_text_view));
        assertEquals("Home", text(list, 1, R.id.alert_location_text_view));
        // The issue date is shown as relative time, so only its form is checked, not an exact
        // value.
        assertTrue(text(list, 1, R.id.issue_date_text_view).matches("\\d+ (second|minute)s? ago"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.unread_marker).getVisibility());
        assertEquals("Recent", text(list, 2, R.id.header_title));
        assertEquals("You have no recent alerts.", text(list, 3, R.id.no_alerts_text_view));
        TabHost tabs = ((Activity) list.getContext()).findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        // Switching away and back must not add a second inbox view to the tab's container, as the
        // child count of one checks.
        tabs.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) tabs.findViewById(R.id.alerts_inbox_fragment)).getChildCount());
    }

    @Test
    public void rowButtonsShareDialAndDelete() throws Exception {
        home.setPhone("5550101");
        // Two locations with phones make the phone button offer a picker instead of dialling at
        // once.
        addLocation(m, "Office", 36.15, -86.77).setPhone("5550102");
        String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
        ListView list = inbox(1, id);
        Activity a = (Activity) list.getContext();
        View row = list.getChildAt(1);
        row.findViewById(R.id.share_button).performClick();
        // Share starts a chooser; the actual send intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("A Tornado Warning was issued for this location \\d+ (second|minute)s? ago with a BTI of 3.5"));
        row.findViewById(R.id.phone_button).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, picker.getItems().length);
        // The picker's order is not assumed, so the Office entry is found by its label.
        int office = picker.getItems()[0].equals("Office") ? 0 : 1;
        picker.clickOnItem(office);
        assertEquals("tel:5550102", shadowOf(a).getNextStartedActivity().getDataString());
        row.findViewById(R.id.delete_button).performClick();
        assertNull(AlertStorageManager.getInstance(ctx).getAlertById(id));
        // After deleting, the empty Today section shows its placeholder at row 1.
        assertEquals("You have no alerts today.", text(list, 1, R.id.no_alerts_text_view));
    }

    @Test
    public void aReusedRowDropsTheImageOfTheAlertItShowedBefore() {
        String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
        // Four older alerts with no location fill the list below the tornado alert, so scrolling
        // forces a row view to be reused.
        for (int i = 1; i <= 4; i++) {
            Alert plain = new Alert();
            plain.setAlertId("no-location-" + i);
            plain.setIssueDate(new Date(System.currentTimeMillis() - i * 60000));
            AlertStorageManager.getInstance(ctx).updateAlertOrAdd(plain);
        }
        AlertsContainerFragment.showInboxOnLoad();
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listview);
        await(() -> list.getChildCount() > 1 && id.equals(((AlertInboxAdapter) list.getAdapter()).getAlert(1).getAlertId()));
        View row = list.getChildAt(1);
        assertNotNull(((ImageView) row.findViewById(R.id.image_view)).getDrawable());
        // the Today header and this row scroll off, and the row comes back for an alert below
        list.scrollListBy(row.getBottom() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The same view is still a child, so the ListView recycled it for another position.
        assertNotEquals(-1, list.indexOfChild(row));
        int shownAt = list.getFirstVisiblePosition() + list.indexOfChild(row);
        // The position it now shows holds an alert with no location, so any image left in the row
        // would be stale.
        assertNull(((AlertInboxAdapter) list.getAdapter()).getAlert(shownAt).getLocation(ctx));
        assertNull(((ImageView) row.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void theSevenDayBoxDeletesOlderAlertsAndIsRemembered() {
        // The 8-day-old alert is also issued on the server, so a later retrieve could bring it
        // back if the deletion were not remembered.
        String old = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter", Instant.now().minus(Duration.ofDays(8)));
        // Stores one alert 6 days old (d6) and one 8 days old under the server's id.
        for (int days : new int[] {6, 8}) {
            Alert alert = new Alert();
            alert.setAlertId(days == 8 ? old : "d6");
            alert.setIssueDate(new Date(System.currentTimeMillis() - days * 86400000L));
            AlertStorageManager.getInstance(ctx).updateAlertOrAdd(alert);
        }
        ListView list = inbox(4, old);
        // With nothing today, row 1 is the no-alerts placeholder and row 2 holds the seven-day
        // box.
        assertEquals("You have no alerts today.", text(list, 1, R.id.no_alerts_text_view));
        list.getChildAt(2).findViewById(R.id.delete_alerts_checkbox).performClick();
        // Ticking the box deletes the alert older than seven days at once.
        assertNull(AlertStorageManager.getInstance(ctx).getAlertById(old));
        // Reopening the inbox, d6 now sits at row 3 because the old alert is gone.
        list = inbox(3, "d6");
        // A retrieve from the server, which still has the old alert, must not store it again.
        assertTrue(run((ok, fail) -> m.retrieveAlerts(ctx, ok, fail)));
        assertNull(AlertStorageManager.getInstance(ctx).getAlertById(old));
        assertEquals(4, list.getCount());
        // The box is still ticked in the reopened screen, so its state is kept across screens.
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.delete_alerts_checkbox)).isChecked());
    }

    @Test
    public void aTappedAlertOpensItsDetails() throws Exception {
        home.setPhone("5550101");
        UniversalSettings.showMapButtonInAlertDetails = true;
        String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
        ListView list = inbox(1, id);
        // Tapping the alert row starts the details activity, which the test then builds from the
        // started intent.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        AlertDetailsActivity d = Robolectric.buildActivity(AlertDetailsActivity.class, open).setup().get();
        // Opening the details marks the alert read in storage.
        assertTrue(AlertStorageManager.getInstance(ctx).getAlertById(id).isRead());
        assertEquals("Tornado Warning", d.getSupportActionBar().getTitle());
        assertEquals("Home", ((TextView) d.findViewById(R.id.location_name_text_view)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.message_text_view)).getText().toString().startsWith("A Tornado Warning was issued for this location"));
        assertEquals("Take shelter", ((TextView) d.findViewById(R.id.content_message)).getText().toString());
        // GoogleMap keeps its markers in a private markers field, read here by reflection to check
        // the single marker at Home.
        Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        List<Marker> markers = (List<Marker>) f.get(((SupportMapFragment) d.getSupportFragmentManager().findFragmentById(R.id.map)).getMap());
        assertEquals(1, markers.size());
        assertEquals(HOME, ll(markers.get(0).getPosition()));

        // without a Pictures folder the screenshot can't be written, and the text goes alone
        d.findViewById(R.id.share_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/screenshot.png");
        // Creating the Pictures folder lets the second share write the screenshot and send it as a
        // PNG stream instead of plain text.
        png.getParentFile().mkdirs();
        d.findViewById(R.id.share_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
        d.findViewById(R.id.phone_details).performClick();
        assertEquals("tel:5550101", shadowOf(d).getNextStartedActivity().getDataString());

        LatLng[][] shown = {null};
        // With a handler set, the map button passes Home's position to it and then finishes the
        // details screen.
        UniversalSettings.mapButtonHander = positions -> shown[0] = positions;
        d.findViewById(R.id.details_map).performClick();
        assertEquals(1, shown[0].length);
        assertEquals(HOME, ll(shown[0][0]));
        assertTrue(d.isFinishing());
        // A fresh details screen is built from the same intent, because the previous one is
        // finishing.
        d = Robolectric.buildActivity(AlertDetailsActivity.class, open).setup().get();
        // Delete removes the alert from storage and also finishes the screen.
        d.findViewById(R.id.delete_details).performClick();
        assertNull(AlertStorageManager.getInstance(ctx).getAlertById(id));
        assertTrue(d.isFinishing());
    }
}
