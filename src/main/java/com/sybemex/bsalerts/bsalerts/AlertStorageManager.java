/*
 * Keeps the received alerts in memory as one list and stores the whole list as a JSON string under
 * a single SharedPreferences key. A shared instance loads the list when it is built, and
 * updateAlertOrAdd and deleteAlert rewrite the stored string through save after every change.
 * Loading tries Gson first; if that parse fails, repairBrokenJson rebuilds what it can field by
 * field. A private helper can replace the list with generated sample alerts tied to sample
 * locations.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertStorageManager {

    /**
     * Lazily makes the shared instance from the first context passed; contexts passed on later
     * calls are ignored.
     */
    public static AlertStorageManager getInstance(Context context) {

        if (sharedAlertStorageManager == null) {
            sharedAlertStorageManager = new AlertStorageManager(context);
        }
        return sharedAlertStorageManager;
    }

    private static AlertStorageManager sharedAlertStorageManager = null;
    private Context context;
    private ArrayList<Alert> alerts;

    /**
     * Public, so a caller can also build a separate instance that loads its own copy of the list
     * and shares no state with the one from getInstance.
     */
    public AlertStorageManager(Context context) {

        this.context = context;
        load();
    }

    /**
     * Builds five sample locations, stores them through NotificationsManager and reloads it, then
     * makes 30 alerts naming those locations, replacing the current list and saving it.
     */
    private void makeFakeAlerts() {
        ArrayList<Alert> alerts = new ArrayList<>();

        StnLocation l2 = new StnLocation("New York");
        l2.setLat(40.7127);
        l2.setLng(-74.0059);
        l2.setUuid("cmjsdanffbhbhbvfhvbhfvb");
        l2.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.apple), context);
        l2.setPhone("555010199");

        StnLocation l3 = new StnLocation("Boston");
        l3.setLat(42.3601);
        l3.setLng(-71.0589);
        l3.setPhone("5550100199");
        l3.setUuid("fsandhjbdhbdfshbhsdbhfdsbh");
        l3.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.briefcase), context);

        StnLocation l4 = new StnLocation("Albany");
        l4.setLat(42.6525);
        l4.setLng(-73.7572);
        l4.setUuid("dsnjdnjssdfsdfad");
        l4.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.home), context);

        StnLocation l5 = new StnLocation("Hartford");
        l5.setLat(41.7627);
        l5.setLng(-72.6743);
        l5.setUuid("sdfasdnasdb");

        StnLocation l6 = new StnLocation("Syracuse");
        l6.setLat(43.0469);
        l6.setLng(-76.1444);
        l6.setUuid("dsfajsdbfshdbhsdbhabh");
        l6.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.school), context);

        NotificationsManager nm = NotificationsManager.getInstance(context);
        nm.getLocations().put(l6.getName(), l6);
        nm.getLocations().put(l5.getName(), l5);
        nm.getLocations().put(l4.getName(), l4);
        nm.getLocations().put(l3.getName(), l3);
        nm.getLocations().put(l2.getName(), l2);
        nm.save();
        nm.load();

        // The first 20 alerts get an issue date at most 8 × 3600 ms before now (rand is 0 to 8).
        // The last 10 are set 8 days back: 60·60·24·8 seconds, times 1000 for milliseconds.
        for (int i = 0; i < 30; i++) {
            Alert alert = new Alert();

            if (i < 20) {
                int rand  = (int) ((Math.random() * 9) + 0);
                alert.setIssueDate(new Date(new Date().getTime() - rand * 3600));
            } else {
                alert.setIssueDate(new Date(new Date().getTime() - 60L * 60 * 24 * 8 * 1000));
            }

            ArrayList<StnLocation> locations = new ArrayList<>(NotificationsManager.getInstance(context).getLocations().values());
            StnLocation location = null;
            if (locations != null && locations.size() > 0) {
                location = locations.get(0);
            }

            ArrayList<String> locationNames = new ArrayList<>();

            if (location != null) {
                locationNames.add(location.getName());
            }
            // Every alert names the first location. i = 3 or 9 also adds the second, while
            // multiples of 4 (0, 4, 8, 12…) add all the others; the i % 4 != 0 test keeps i = 12
            // from adding the second location twice.
            if (locations.size() > 2 && i % 3 == 0 && i % 4 != 0) {
                locationNames.add(locations.get(1).getName());
            }
            if (i % 4 == 0) {

                for (int ii = 1; ii < locations.size(); ii++) {
                    locationNames.add(locations.get(ii).getName());
                }

                Log.e("!", "!");
            }
            alert.setLocationNames(locationNames);

            // i = 0, 3, 6… get a bti of 0; the rest get i + 0.5, so i = 1 gives 1.5.
            if (i % 3 == 0) {
                alert.setBti(0f);
            } else {
                alert.setBti(i + .5f);
            }
            alert.setAlertId("dafsad" + i);
            alerts.add(alert);

        }
        this.alerts = alerts;
        save();
    }

    /**
     * Writes the entire list each time, so the cost grows with the number of alerts. commit writes
     * synchronously, and its result is only logged.
     */
    public void save() {
        SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(this.alerts, new TypeToken<ArrayList<Alert>>() {}.getType());
        editor.putString("alerts", jsonString);
        boolean success = editor.commit();
        Log.e("", "Save (AlertStorageManager): " + (success ? "worked" : "failed"));
    }
    /**
     * Starts from an empty list, so a string that is not a JSON array at all gives no alerts. Each
     * element is read under the keys "a" to "h", and only entries that pass the check below are
     * kept.
     */
    private void repairBrokenJson(String alertsJson) {
        this.alerts = new ArrayList<>();
        JSONArray json = null;
        try {
            json = new JSONArray(alertsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject alertData = null;

                try {
                    alertData = (JSONObject) json.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (alertData != null) {
                    Alert alert = new Alert();
                    // Fields are set in order, and the first missing or mistyped key, or a date
                    // that Date cannot read, stops the rest. The partly filled alert is still kept
                    // if its id and issue date were read, as the inbox sorts and shows alerts by
                    // that date.
                    try {
                        alert.setAlertId(alertData.getString("a"));
                        alert.setMessage(alertData.getString("b"));
                        alert.setCode(alertData.getString("c"));
                        alert.setIssueDate(new Date(alertData.getString("e")));

                        ArrayList<String> locationNames = new ArrayList<>();
                        JSONArray locationNamesData = alertData.getJSONArray("g");
                        for (int x = 0; x < locationNamesData.length(); x++) {
                            locationNames.add( (String) locationNamesData.get(x) );
                        }
                        alert.setLocationNames(locationNames);

                        alert.setBti( (float) alertData.getDouble("f"));
                        alert.setRead(alertData.getBoolean("h"));
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // Lookups and replacements in this class match on the alert id, so an entry
                    // without one is dropped.
                    if (alert.getAlertId() != null && alert.getAlertId().length() > 0 && alert.getIssueDate() != null) {
                        alerts.add(alert);
                    }

                }
            }
        }
    }

    /**
     * If the stored string is absent or empty, the result is a fresh empty list. A syntax or
     * number error from Gson sends the same string to repairBrokenJson.
     */
    public void load() {

        SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        String alertsJson = sp.getString("alerts", "");

        if (alertsJson != null && alertsJson.length() != 0) {
            Log.e("!!!ALERTS", alertsJson);
            Gson gson = new Gson();

            try {
                this.alerts = gson.fromJson(alertsJson, new TypeToken<ArrayList<Alert>>() {}.getType());
            } catch (JsonSyntaxException | NumberFormatException e) {
                // Fall back to reading the stored alerts field by field
                repairBrokenJson(alertsJson);
            }
        } else {
            this.alerts = new ArrayList<Alert>();
        }
    }

    /**
     * Matches by alert id. The first match is replaced in place: the new alert is inserted at i,
     * which pushes the old one to i + 1, and that entry is then removed, so the order is kept.
     * With no match, the alert is appended. Either way the list is saved.
     */
    public void updateAlertOrAdd(Alert alert) {

        boolean alreadyInList = false;
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).getAlertId().equals(alert.getAlertId())) {
                alreadyInList = true;
                alerts.add(i, alert);
                alerts.remove(i + 1);
                break;
            }
        }

        if (!alreadyInList) {
            alerts.add(alert);
        }
        save();
    }

    /**
     * Removes only the first alert with a matching id, and saves even when nothing matched.
     */
    public void deleteAlert(Alert alert) {
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).getAlertId().equals(alert.getAlertId())) {
                alerts.remove(i);
                break;
            }
        }
        save();
    }

    /**
     * Scans the list in order and returns the first alert with an equal id, or null when none
     * matches.
     */
    public Alert getAlertById(String id) {
        for (Alert alert : alerts) {
            if (alert.getAlertId().equals(id)) {
                return alert;
            }
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy; changes made through it are stored only when save
     * is next called.
     */
    public List<Alert> getAlerts() {
        return this.alerts;
    }
}
