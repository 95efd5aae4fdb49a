/*
 * Robolectric test of the inbox on a large landscape screen, run with RealTabHost so the real
 * TabHost code handles tab clicks. The test issues two tornado alerts near two locations, opens
 * the first tab, waits for the alerts and works the list-and-details pane. Selecting a row fills
 * the details, marks alerts read and shows one map marker. Sharing sends plain text until a
 * Pictures folder exists and then sends a PNG snapshot; deleting both alerts shows the tablet
 * welcome text.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}, qualifiers = "large-land")
public class TabletInboxTest {

    @After
    public void tearDown() {
        stop();
    }

    // Throws ClassCastException if the view with this id is not a TextView.
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedAlertFillsDetailsPane() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78).setPhone("555-0100");
        AlertsServer.issueAlert("TOR", 36.2, -86.8, 2.5, "Take cover");
        addLocation(m, "Lake", 35.96, -83.92);
        AlertsServer.issueAlert("TOR", 35.97, -83.93, 2.5, "Take cover");
        Activity a = Robolectric.buildActivity(AlertsContainerActivity.class).setup().get();
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        AlertStorageManager storage = AlertStorageManager.getInstance(a);
        // Alerts reach storage in the background. Idling the main looper afterwards lets the list
        // take them in before its rows are built.
        await(() -> storage.getAlerts().size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.listview);
        // populateItems makes the ListView create its row views, so rows can be found by their
        // text.
        shadowOf(list).populateItems();
        int row = shadowOf(list).findIndexOfItemContainingText("Home");
        // No row is selected yet, so the details pane is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.inbox_details_layout).getVisibility());

        // Lake is tapped first and Home last, so the details below must follow the last tap.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Lake"));
        shadowOf(list).performItemClick(row);
        Fragment inbox = ((AlertsContainerActivity) a).getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment).getChildFragmentManager().findFragmentByTag("inbox");
        // markers is a private field of GoogleMap, read through reflection. A count of 1 means the
        // map shows only the selected alert, not both.
        Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        assertEquals(1, ((List<?>) f.get(((SupportMapFragment) inbox.getChildFragmentManager().findFragmentById(R.id.map)).getMap())).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inbox_details_layout).getVisibility());
        assertEquals("Home", text(a, R.id.alert_details_location_title));
        assertTrue(text(a, R.id.alert_details_message_text_view).contains("Tornado Warning"));
        assertTrue(storage.getAlerts().get(0).isRead());
        assertEquals(View.GONE, a.findViewById(R.id.phone_details).getVisibility());

        // without a Pictures folder the snapshot can't be written, and the text goes alone
        a.findViewById(R.id.share_details).performClick();
        // The share is finished on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is a chooser; the actual share intent is in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Creating the Pictures folder under external storage lets the next share write
        // screenshot.png there.
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/screenshot.png");
        png.getParentFile().mkdirs();
        a.findViewById(R.id.share_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(Uri.fromFile(png), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Decoding the file shows that a real image was written, not only a Uri.
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tornado Warning"));

        a.findViewById(R.id.delete_details).performClick();
        // The row positions change after a delete, so the rows are built again before Lake's row
        // is looked up.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Lake"));
        a.findViewById(R.id.delete_details).performClick();
        assertEquals(0, storage.getAlerts().size());
        View empty = a.findViewById(R.id.no_alert_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no alerts left, the empty layout shows the tablet form of the welcome text.
        assertEquals(a.getString(R.string.welcome_inbox_tablet_text), ((TextView) empty.findViewById(R.id.no_alerts_text_view)).getText().toString());
    }
}
