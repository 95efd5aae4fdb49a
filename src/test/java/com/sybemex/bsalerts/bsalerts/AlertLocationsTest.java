/*
 * Robolectric tests of the locations screen, on a phone layout and on a large-land tablet layout,
 * with every result checked against what the server now holds for the subscriber. Each test logs
 * in through AlertsTestHelper and drives views by clicks. It then waits on the main looper with
 * await or settle before reading server state through labels or serverLocation. Address lookups
 * are answered from entries put into GeocoderShadow.places. The Contacts provider below feeds the
 * contact picker two fixed rows, and each test's server and places map are torn down afterwards.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class, GeocoderShadow.class})
public class AlertLocationsTest {

    @After
    public void tearDown() {
        // stop shuts the server down and resets two static UniversalSettings fields that a test
        // may have changed.
        stop();
        // places is static, so an address entry put by one test would otherwise still answer
        // lookups in the next.
        GeocoderShadow.places.clear();
    }

    /** Idles until the progress dialog the screen showed is gone. */
    static void settle() {
        // await idles the looper between checks, so background work and its callbacks get to run.
        // A screen that never raised a progress dialog passes at once.
        await(AlertLocationsTest::settled);
    }

    static boolean settled() {
        // getLatestDialog is null before any dialog is shown, and null instanceof gives false, so
        // that case counts as settled too. A dismissed progress dialog also counts.
        return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private static ListView list(Activity a) {
        ListView lv = a.findViewById(R.id.locations_listview);
        // populateItems lays the rows out, so findViewById and the shadow's text lookups can reach
        // them. Each call after a change refreshes what the test sees.
        shadowOf(lv).populateItems();
        return lv;
    }

    @Test
    public void phoneLocations() throws Exception {
        NotificationsManager m = loggedIn();
        // Home is put on the server before the screen is built, so the first load already lists
        // it.
        addLocation(m, "Home", 36.16, -86.78);
        ActivityController<AlertsContainerActivity> c = Robolectric.buildActivity(AlertsContainerActivity.class).setup();
        AlertsContainerActivity a = c.get();
        ((CheckBox) list(a).findViewById(R.id.current_loc_checkbox)).performClick();
        // Ticking current-location adds a server location labelled mobile. settle waits for its
        // progress dialog so that labels reads the finished state.
        settle();
        assertTrue(labels(m).contains("mobile"));
        ListView lv = list(a);
        // The count is 2 here and becomes 3 once Work is added below, so each saved location adds
        // one entry.
        assertEquals(2, lv.getAdapter().getCount());
        assertNotNull(shadowOf(lv).findItemContainingText("Home"));
        assertTrue(((CheckBox) lv.findViewById(R.id.current_loc_checkbox)).isChecked());
        ((CheckBox) lv.findViewById(R.id.current_loc_checkbox)).performClick();
        settle();
        // Unticking the same checkbox removes the mobile location again.
        assertFalse(labels(m).contains("mobile"));

        list(a).findViewById(R.id.add_location_button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        // The same intent is handed back in receiveResult below, so the screen can match the
        // result to this request code.
        assertEquals(282, add.requestCode);
        // Must be in place before the form submits, because the address typed below is 37203.
        GeocoderShadow.places.put("37203", new double[] {36.16, -86.78});
        // The form is built from the very intent the list started, so it runs as it would when
        // launched for a result.
        AlertsAddLocationActivity form = Robolectric.buildActivity(AlertsAddLocationActivity.class, add.intent).setup().get();
        ((EditText) form.findViewById(R.id.location_name_field)).setText("Work");
        ((EditText) form.findViewById(R.id.address_field)).setText("37203");
        form.findViewById(R.id.add_location_button).performClick();
        // The form finishes only after its add call, so waiting on isFinishing makes the labels
        // check below reliable.
        await(form::isFinishing);
        assertTrue(labels(m).contains("Work"));
        // The container is paused before the result arrives and resumed after, the order a real
        // return from another activity follows. The result raises the add-location popup from
        // StringManager.
        c.pause();
        shadowOf(a).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(StringManager.getInstance(a).addLocationPopupMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        c.resume();
        // The list reloads after resume on the looper, so the third entry is awaited rather than
        // read at once.
        await(() -> list(a).getAdapter().getCount() == 3);

        lv = list(a);
        // A click on the row itself, not its delete icon, starts the edit form with the row's
        // StnLocation in the location extra.
        shadowOf(lv).performItemClick(shadowOf(lv).findIndexOfItemContainingText("Home"));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AlertsAddLocationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Home", ((StnLocation) edit.getSerializableExtra("location")).getName());

        shadowOf(lv).findItemContainingText("Home").findViewById(R.id.location_delete).performClick();
        settle();
        // The list must equal exactly Work, which also confirms that mobile stayed removed.
        assertEquals(List.of("Work"), labels(m));
        assertNull(shadowOf(list(a)).findItemContainingText("Home"));
    }

    // Sets the text and returns the field, so a caller can send an editor action to it, as done on
    // the address field.
    private static EditText field(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    /** Starts the tablet screen and waits for the form's map, which it retries to get every second. */
    private static AlertsContainerActivity tablet(boolean removeInbox) {
        // With removeInbox true the container leaves out the Inbox tab, as
        // theHostsSwitchesAndRemoveInboxTakeEffect asserts.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlertsContainerActivity.class).putExtra("removeInbox", removeInbox);
        AlertsContainerActivity a = Robolectric.buildActivity(AlertsContainerActivity.class, i).setup().get();
        // idleFor moves the looper clock forward instead of only draining ready tasks, so delayed
        // retries actually run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /** The form's Done button (the list header's add button has the same id). */
    private static void done(Activity a) {
        ((View) a.findViewById(R.id.locations_details_map).getParent()).findViewById(R.id.add_location_button).performClick();
        // Waits out any progress dialog that Done raised before the caller reads toasts, the list
        // or the server.
        settle();
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletForm() throws Exception {
        NotificationsManager m = loggedIn();
        AlertsContainerActivity a = tablet(true);
        GeocoderShadow.places.put("37203", new double[] {36.16, -86.78});
        // Registers Contacts under the contacts authority, so the picked contact URI resolves to
        // its rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        a.findViewById(R.id.contacts_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Contacts.query ignores its arguments, so this URI gets the same two rows whatever its
        // path.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        assertFalse(Contacts.cursors.isEmpty());
        // Every cursor the screen opened must be closed once the result is handled. The list is
        // static and is not cleared in tearDown.
        for (Cursor c : Contacts.cursors) {
            assertTrue(c.isClosed());
        }
        // The name comes from display_name, and the address from the postal row's data1.
        assertEquals("Mom", ((EditText) a.findViewById(R.id.location_name_field)).getText().toString());
        assertEquals("37203", ((EditText) a.findViewById(R.id.address_field)).getText().toString());
        // Only the ending of the phone row's 5550100 is checked, so any formatting the screen
        // applies still passes.
        assertTrue(((EditText) a.findViewById(R.id.phone_field)).getText().toString().endsWith("0100"));

        field(a, R.id.location_name_field, "Cabin");
        GeocoderShadow.places.put("37902", new double[] {35.96, -83.92});
        // Setting text sends no editor action, so the Next key press is dispatched by hand after
        // 37902 has an entry.
        field(a, R.id.address_field, "37902").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        field(a, R.id.phone_field, "555-0101");
        a.findViewById(R.id.ivImage).performClick();
        // Tapping the image opens a chooser, and item 1 starts the pick activity whose result is
        // delivered below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult photo = shadowOf(a).getNextStartedActivityForResult();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver has no data for this URI unless a supplier is registered. It streams
        // the app's home.png drawable, from a path relative to the directory the tests run in.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(image, () -> {
            try {
                return new FileInputStream("src/main/res/drawable/home.png");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(a).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The add-photo hint is hidden once a picked image has been loaded.
        assertEquals(View.GONE, a.findViewById(R.id.addPhotoTextView).getVisibility());
        done(a);
        // location_value lists longitude before latitude, so the 37902 entry {35.96, -83.92}
        // appears as [-83.92,35.96].
        assertTrue(serverLocation(m, "Cabin").get("location_value").getAsString().contains("[-83.92,35.96]"));
        StnLocation cabin = m.getLocationWithName("Cabin");
        assertEquals("555-0101", cabin.getPhone());
        assertNotNull(cabin.getImage(a));
        assertNotNull(shadowOf((ListView) a.findViewById(R.id.locations_listview)).findItemContainingText("Cabin"));

        field(a, R.id.location_name_field, "Lake cabin");
        // Done on the same form with a changed name edits Cabin rather than adding. The popup says
        // Location Updated, and the server holds only Lake cabin.
        done(a);
        assertEquals("Location Updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of("Lake cabin"), labels(m));
        // After the header's add button the form no longer carries a location, so a name alone is
        // refused with the specify-location toast.
        list(a).findViewById(R.id.add_location_button).performClick();
        field(a, R.id.location_name_field, "Lake");
        done(a);
        assertEquals("Please specify a location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletFormNeedsNameMarkerAndNewName() throws Exception {
        NotificationsManager m = loggedIn();
        addLocation(m, "Home", 36.16, -86.78);
        AlertsContainerActivity a = tablet(false);
        // On an empty form the name is checked first.
        done(a);
        assertEquals("Please enter a location name", ShadowToast.getTextOfLatestToast());
        field(a, R.id.location_name_field, "Home");
        done(a);
        // With a name but no marker, the location check fails next.
        assertEquals("Please specify a location", ShadowToast.getTextOfLatestToast());
        View map = ((ViewGroup) a.findViewById(R.id.locations_details_map)).getChildAt(0);
        // An ACTION_UP at (10, 10) on the map's first child places a marker. A lone up event, with
        // no down before it, is enough.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        done(a);
        // Home was added before the screen opened, so the name check refuses it last, and the
        // server still holds only Home.
        assertEquals("Location name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Home"), labels(m));
    }

    // Registered under ContactsContract.AUTHORITY by tabletForm. It answers every query with the
    // same two data rows and records each cursor so the test can check they were closed.
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test sees cursors from whichever provider instance Robolectric built. It
         * grows by one per query.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // data1 carries the phone number or the postal address, depending on the row's
            // mimetype.
            MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1", "mimetype", "photo_uri"});
            c.addRow(new Object[] {"Mom", "5550100", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, null});
            c.addRow(new Object[] {"Mom", "37203", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, null});
            cursors.add(c);
            return c;
        }

        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
