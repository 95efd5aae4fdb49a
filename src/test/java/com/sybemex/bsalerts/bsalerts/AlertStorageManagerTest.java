package com.sybemex.bsalerts.bsalerts;

import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.*;
import static org.junit.Assert.*;

import android.content.Context;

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
            String id = AlertsServer.issueAlert("TOR", 36.17, -86.79, 3.5, "Take shelter");
            assertTrue(run((ok, fail) -> m.retrieveAlerts(ctx, ok, fail)));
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
        String stored = "[{\"a\":\"n1\",\"b\":\"Hail\",\"c\":\"SVR\",\"e\":\"Jan 2, 2016 3:04:05 PM\",\"f\":2.5,\"g\":[\"Home\"],\"h\":true,\"bti\":\"n/a\"},"
                + "{\"b\":\"no id\"}]";
        ctx.getSharedPreferences("com.sybemex.bsalerts.bsalerts", 0).edit().putString("alerts", stored).commit();
        List<Alert> alerts = new AlertStorageManager(ctx).getAlerts();
        assertEquals(1, alerts.size());
        Alert alert = alerts.get(0);
        assertEquals("n1", alert.getAlertId());
        assertEquals("Hail", alert.getMessage());
        assertEquals("SVR", alert.getCode());
        assertEquals(new Date("Jan 2, 2016 3:04:05 PM"), alert.getIssueDate());
        assertEquals(List.of("Home"), alert.getLocationNames());
        assertEquals(2.5f, alert.getBti(), 0);
        assertTrue(alert.isRead());
    }
}
