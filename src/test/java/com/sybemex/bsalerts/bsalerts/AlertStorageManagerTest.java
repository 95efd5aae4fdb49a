/*
 * Tests that alerts kept by AlertStorageManager in SharedPreferences can be read back after a
 * restart, and when the stored JSON is partly damaged. The first test fetches an alert from the
 * server and reads it after restart() drops the singletons. The second writes three alerts, edits
 * the saved text, and reads them with a fresh manager.
 */
package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.bsalerts.stubs.AlertsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertStorageManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void retrievedAlertsSurviveARestart() throws Exception {
        NotificationsManager m = loggedIn();
        try {
            addLocation(m, "Home", 36.16, -86.78);
            // The alert is issued just beside Home, so retrieveAlerts records Home among its
            // location names.
            String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
            assertTrue(run((ok, fail) -> m.retrieveAlerts(ctx, ok, fail)));
            // restart nulls the singleton, so getInstance below rebuilds from saved preferences
            // rather than memory.
            restart();
            Alert alert = AlertStorageManager.getInstance(ctx).getAlertById(id);
            assertEquals("Take shelter", alert.getMessage());
            assertEquals("TOR", alert.getCode());
            assertEquals(List.of("Home"), alert.getLocationNames());
            assertEquals(3.5f, alert.getBti(), 0);
        } finally {
            stop();
        }
    }

    @Test
    public void aStoredListGsonCannotReadIsRepairedFieldByField() {
        // A new instance, not the singleton; it writes to the same preferences file that is read
        // below.
        AlertStorageManager storage = new AlertStorageManager(ctx);
        for (String id : List.of("n1", "n2", "n3")) {
            Alert alert = new Alert();
            alert.setAlertId(id);
            alert.setMessage("Hail " + id);
            alert.setCode("SVR");
            alert.setIssueDate(new Date(1451747045000L));
            alert.setLocationNames(List.of("Home"));
            alert.setBti(2.5f);
            alert.setRead(true);
            storage.updateAlertOrAdd(alert);
        }
        SharedPreferences sp = ctx.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        String stored = sp.getString("alerts", "");
        // Each quoted id marks where that alert's JSON starts, which splits the text into n1, n2
        // and n3 sections.
        int second = stored.indexOf("\"n2\""), third = stored.indexOf("\"n3\"");
        // n2's BTI is spoilt; n3's date is one Date cannot read, and n3 is left out
        sp.edit().putString("alerts", stored.substring(0, second) + stored.substring(second, third).replace("2.5", "\"n/a\"")
                + stored.substring(third).replaceAll("\"e\":\"[^\"]*\"", "\"e\":\"2 janv. 2016 15:04:05\"")).commit();
        List<Alert> alerts = new AlertStorageManager(ctx).getAlerts();
        // n1 and n2 are kept in order, and n3 is dropped.
        assertEquals(2, alerts.size());
        for (Alert alert : alerts) {
            assertEquals("Hail " + alert.getAlertId(), alert.getMessage());
            assertEquals("SVR", alert.getCode());
            assertEquals(new Date(1451747045000L), alert.getIssueDate());
            assertEquals(List.of("Home"), alert.getLocationNames());
        }
        assertEquals(List.of("n1", "n2"), List.of(alerts.get(0).getAlertId(), alerts.get(1).getAlertId()));
        // Only n1's BTI and read flag are checked, since n2's BTI was the spoilt field.
        assertEquals(2.5f, alerts.get(0).getBti(), 0);
        assertTrue(alerts.get(0).isRead());
    }
}
