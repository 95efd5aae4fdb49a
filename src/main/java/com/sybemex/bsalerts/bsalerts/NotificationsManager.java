/*
 * Keeps a shared manager that registers the device with a remote alert service, tracks watched
 * locations with their alert-type flags, and saves that state as a single JSON string in shared
 * preferences. Each server call signs its URL with HMAC-SHA1 over the access key, the path and a
 * seconds timestamp. It runs on a background RequestTask and answers through success and failure
 * handlers. Calls need an order: provision a key, register to get the subscriber id that most
 * paths embed, then activate. An invalid-key reply makes a call fetch a new key pair and rerun
 * itself. Location fixes move the mobile location, and notices fill the alert store.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles for the Google Play services client: connection callbacks, connection-failure
 * listener and location listener. The same instance therefore both starts location updates in
 * onConnected and receives each fix in onLocationChanged. All state lives in instance fields. The
 * static instance from getInstance is the one other classes share, though the constructor is
 * public and can build separate managers.
 */
public class NotificationsManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String kLogTag = "BSAlerts";
    /**
     * Read by RequestTask. When true, each request logs its method and full URL, the key names of
     * its body (never the values) and the status of a 200 reply.
     */
    private static final boolean kLogRequests = true;

    /**
     * Reserved location name whose coordinates follow the device. onLocationChanged, initLocation,
     * enabledCurrentLocation, getNonMobileLocations and the phase-1 migration all test for it.
     */
    public static String kMobileLocationName = "mobile";
    /**
     * Server error code meaning the access key is no longer valid. RequestTask turns a non-200
     * reply carrying it into the body {"error_code":N} instead of null, and accessKeyPurged
     * compares against it to start key regeneration.
     */
    public static long kINVALID_ACCESS_KEY_ERROR_CODE = 800103;

    /**
     * Set once by getInstance and never cleared, so the first caller's application context is used
     * for the life of the process.
     */
    private static NotificationsManager sharedNotificationManger = null;

    /**
     * Context used for shared preferences, the GCM instance and the location client. getInstance
     * passes the application context; a direct constructor call stores whatever it is given.
     */
    private Context application;

    /**
     * Push registration id from GCM, filled asynchronously by getGCMToken. register and ping send
     * it, and ping does nothing while it is null.
     */
    private String deviceToken;
    /**
     * Subscriber id from the register reply. Almost every resource path is built as "subscriber/"
     * plus this id, so those calls need register to have succeeded first.
     */
    private String subscriptionId;
    private String appKey;
    /**
     * Set to true before the request by initLocation, updateLocation, the server branch of
     * deleteLocation, updateSubscriptions, updateNewLanguageCode and deactivate. In this class
     * only setDirty and loadManager change it otherwise. It is saved with the rest of the state.
     */
    private boolean dirty;
    /**
     * Last language code the server accepted: "es", or null for the default.
     * checkIfLanguageHasChanged compares the device value against it, and register sets it from
     * the device before sending.
     */
    private String languageCode;

    /**
     * Open secret sent as open_shared_key_secret when provisioning an access key pair.
     */
    private String sharedSecret;
    /**
     * Current access key. It is the path segment after the base URL in every signed subscriber
     * call and the key part of each signed string.
     */
    private String sharedAccessKey;
    /**
     * Secret paired with sharedAccessKey. Setting it through setSharedAccessKeySecret rebuilds
     * mac, which signs every subscriber request.
     */
    private String sharedAccessKeySecret;
    /**
     * GCM sender id. setGcmProjectNumber stores it and starts a token fetch at once.
     */
    private String gcmProjectNumber;
    /**
     * True after activate succeeds and false after deactivate succeeds. enabledCurrentLocation and
     * checkIfLanguageHasChanged do nothing while it is false, and ping reports it as active or
     * inactive.
     */
    private boolean loggedIn = false;
    /**
     * Watched locations keyed by name. The key is expected to equal the location's own name:
     * initLocation and migration insert by name, and updateLocation moves an entry when the name
     * changes. The mobile location lives here under kMobileLocationName.
     */
    private HashMap<String, StnLocation> locations;
    /**
     * Maps alert code to subscribed flag. It is copied from the representative location each time
     * updateSubscriptions runs, and applied to every location that initLocation creates
     * afterwards, so a new location starts with the last pushed choices.
     */
    private HashMap<String, Boolean> defaultSubscriptions;

    /**
     * Key pair of the older account, set only during migrateFromPhase1ToPhase2 and used by the
     * phase-1 calls. Neither field is in NotificationManagerData, so they are not saved.
     */
    private String oldSharedAccessKey;
    private String oldSharedAccessKeySecret;

    /**
     * Base for all subscriber calls. The access key, a slash and the resource follow it, then "?"
     * and the signature query.
     */
    private String secureAlertsUrl;
    private String alertsUrl;
    /**
     * Base for the phase-1 account calls, signed with getFullSigPhase1 under the old key pair.
     */
    private String phase1AlertsUrl;
    /**
     * Contains the literal placeholder {appkey}, which both provisioning methods replace with
     * appKey before posting.
     */
    private String authUrl;
    /**
     * Base for the place search in searchLocations, which signs with getLocationsSig rather than
     * getFullSig.
     */
    private String locationsUrl;
    /**
     * Reverse-geocoding query prefix. getLocationMetadataForLatLon appends "lat,lon" directly,
     * with no signature.
     */
    private String reverseGeocodeUrl;

    /**
     * HMAC-SHA1 keyed with sharedAccessKeySecret. getFullSig, getLocationsSig and updateAccessKeys
     * call doFinal on it, so a secret must have been set, by provisioning or load, before any
     * signed call. doFinal also resets the instance for its next use.
     */
    private Mac mac = null;
    /**
     * HMAC-SHA1 keyed with the old secret, built by setOldSharedAccessKeySecret and used only by
     * getFullSigPhase1.
     */
    private Mac phase1Mac = null;

    /**
     * Created once by requestLocationUpdates. Connection results arrive in onConnected and
     * onConnectionFailed.
     */
    private GoogleApiClient locationClient;
    private LocationRequest locationRequest;
    /**
     * Latest fix from onLocationChanged. It is kept even when no mobile location exists, so
     * initLocation can place a newly created mobile location at once.
     */
    private Location currentLocation;

    /**
     * Queue filled by addDefaultLocation and drained from the front by addAllDefaultLocation. It
     * is not saved.
     */
    private ArrayList<DefaultLocation> defaultLocations;


    /**
     * Random id made once per class load: a 36-character UUID string with its four hyphens
     * removed, leaving 32 hex digits. appId returns it and provisioning sends it as "context", so
     * each process start provisions under a new value.
     */
    static final String uuid = UUID.randomUUID().toString().replaceAll("-","");
    /**
     * Standard base64 alphabet, filled by the static block below. Indexes 0-25 are A-Z, 26-51 are
     * a-z, 52-61 are 0-9, 62 is '+' and 63 is '/'.
     */
    private static final char[] base64chars = new char[64];
    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; ++c) {
            base64chars[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; ++c) {
            base64chars[i++] = c;
        }
        for (char c = '0'; c <= '9'; ++c) {
            base64chars[i++] = c;
        }
        base64chars[62] = '+';
        base64chars[63] = '/';
    }
    /**
     * Copy of the standard alphabet with '-' and '_' at 62 and 63. This is the URL- and
     * filename-safe base64 variant, so signatures carry no '+' or '/' that a query string would
     * need escaped.
     */
    private static final char[] urlSafeChars;
    static {
        urlSafeChars = Arrays.copyOf(base64chars, 64);
        urlSafeChars[62] = '-';
        urlSafeChars[63] = '_';
    }


    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Lazily builds the shared manager from the context's application context, so an activity
     * passed here is not held. Later calls ignore ctx and return the same object. The first call
     * has side effects: the constructor loads saved state, may push a language change and connects
     * the location client.
     */
    public static NotificationsManager getInstance(Context ctx) {
        if (sharedNotificationManger == null) {
            sharedNotificationManger = new NotificationsManager(ctx.getApplicationContext());
        }
        return sharedNotificationManger;
    }

    /**
     * Prints to standard error; only initMac uses it.
     */
    private static void printError(Exception e) {
        System.err.println(e);
    }

    /**
     * Sets the service base URLs and empty maps, then loads saved state and starts location
     * updates. The maps must exist before load, because load leaves them untouched when nothing
     * was saved.
     */
    public NotificationsManager(Context ctx) {


        this.application = ctx;

        defaultLocations = new ArrayList<DefaultLocation>();

        phase1AlertsUrl = "https://mobile.velocityweather.com/v1/";

        authUrl = "https://secure.velocityweather.com/v1/{appkey}/sharedkey";

        alertsUrl = "http://alerts-v2.velocityweather.com/v2/";
        secureAlertsUrl = "https://alerts-v2.velocityweather.com/v2/";

        locationsUrl = "https://api.velocityweather.com/v1/";

        reverseGeocodeUrl = "https://maps.google.com/maps/api/geocode/json?sensor=false&latlng=";

        locations = new HashMap<String, StnLocation>();

        defaultSubscriptions = new HashMap<String, Boolean>();

        // load may replace the maps and keys from saved JSON and, when already logged in, sends a
        // language update. Because it runs first, the restored locations, including any mobile
        // one, are in place before the first fix can arrive.
        this.load();
        this.requestLocationUpdates();

    }

    /**
     * Empties the queue only; locations already created stay in the map and on the server.
     */
    public void removeAllDefaultLocations() {
        defaultLocations.clear();
    }

    /**
     * Only queues the entry; nothing is sent until addAllDefaultLocation runs.
     */
    public void addDefaultLocation(String name, double lat, double lon) {
        DefaultLocation dl = new DefaultLocation();
        dl.name = name;
        dl.lat = lat;
        dl.lon = lon;
        defaultLocations.add(dl);
    }

    /**
     * Creates the queued default locations on the server one at a time. It takes the head, removes
     * it, calls initLocation and, on success, calls itself for the rest. Example: with three
     * queued, three creations run in sequence and success fires after the third, or at once when
     * the queue is empty. The first failure ends the chain and calls failure; later entries stay
     * queued.
     */
    public void addAllDefaultLocation(final CompletionHandler success, final CompletionHandler failure) {

        if (defaultLocations == null || defaultLocations.size() == 0) {
            if (success != null) {
                success.handle();
            }
            return;
        }

        // The head's name and position are copied into a new StnLocation, flagged as a default one
        // before creation.
        DefaultLocation dl = defaultLocations.get(0);

        StnLocation loc = new StnLocation(dl.name);
        loc.setLat(dl.lat);
        loc.setLng(dl.lon);
        loc.setIsDefault(true);

        // Removed before the request, so after a failure the queue no longer holds this entry and
        // a new run starts with the next one.
        defaultLocations.remove(0);

        this.initLocation(loc, new CompletionHandler() {
            @Override
            public void handle() {
                NotificationsManager.this.addAllDefaultLocation(success, failure);
            }
        }, failure);
    }





    /**
     * Turns the device-following location on or off, only while logged in. Enabling when none
     * exists creates it at 0,0; initLocation replaces that with the latest fix when one is known,
     * and otherwise 0,0 marks the next fix as the first. Disabling goes through deleteLocation
     * when the location has an id, or just drops it from the map when it never got one; nothing is
     * saved in that second case.
     */
    public void enabledCurrentLocation(boolean enabled) {
        if (!loggedIn) {
            return;
        }
        StnLocation loc = getLocationWithName(kMobileLocationName);
        if (enabled && loc == null) {
            loc = new StnLocation(kMobileLocationName);
            loc.setLat(0);
            loc.setLng(0);
            // Null handlers, so the outcome of creating the mobile location is not reported to
            // anyone.
            this.initLocation(loc, null, null);
        } else if (!enabled && loc != null) {
            if (loc.getUuid() != null && loc.getUuid().length() != 0) {
                this.deleteLocation(loc, true, null, null);
            } else {
                locations.remove(loc.getName());
            }
        }

    }

    /**
     * Changes the flag on every location's alert type with this code and saves, without any server
     * request. updateSubscriptions is what sends flags to the server.
     */
    public void setAlertTypeEnabled(String atCode, boolean enabled) {
        for (StnLocation loc : locations.values()) {
            for (AlertType type : loc.getSubscriptions().values()) {
                if (type.getCode().equals(atCode)) {
                    type.setSubscribed(enabled);
                }
            }
        }
        this.save();
    }


    /**
     * Builds and connects the location client only once. connect returns at once, and onConnected
     * requests updates when the connection is ready.
     */
    private void requestLocationUpdates() {

        if (this.locationClient == null) {
            this.locationClient = new GoogleApiClient.Builder(application)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            this.locationClient.connect();
        }
    }

    /**
     * Great-circle distance in meters by the haversine formula on a sphere of the given radius.
     * Example: from (10, 20) to (10.01, 20), dLat is 0.0001745 rad and the longitude term is zero.
     * c is then about 0.0001745, and d is 6378.137 x 0.0001745, about 1.113 km, so 1113 m, enough
     * to pass the 500 m check in onLocationChanged.
     */
    private double distanceBetweenLatLon( double lat1, double lon1, double lat2, double lon2) {
        double R = 6378.137; // Radius of earth in KM
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        // a is the squared half-chord. It adds sin² of half the latitude change to cos lat1 times
        // cos lat2 times sin² of half the longitude change, with every angle turned to radians by
        // pi/180.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        // c is the central angle in radians; the atan2 form of sqrt(a) and sqrt(1-a) keeps
        // precision for very small distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d * 1000; // meters
    }


    /**
     * Records every fix, then moves the mobile location if there is one. A mobile location at
     * exactly 0,0 is treated as not yet placed and takes the first fix without a distance check.
     * The new position is written into the location before the PUT, and the PUT has null handlers,
     * so later distances are measured from it whatever the reply.
     */
    @Override
    public void onLocationChanged(Location newLocation) {

        this.currentLocation = newLocation;

        // Looked up by map key, unlike getLocationWithName, which compares each location's own
        // name.
        StnLocation mobileLoc = locations.get(kMobileLocationName);

        if (mobileLoc == null) {
            return;
        }

        boolean isInitialUpdate = false;
        // 0,0 is the placeholder position enabledCurrentLocation gives a newly created mobile
        // location.
        if (mobileLoc.getLat() == 0 && mobileLoc.getLng() == 0) {
            isInitialUpdate = true;
        }

        double distance = 0;
        if (!isInitialUpdate) {
            // Measured from the position last written into the mobile location, not from the
            // previous fix.
            distance = distanceBetweenLatLon(mobileLoc.getLat(), mobileLoc.getLng(), newLocation.getLatitude(), newLocation.getLongitude());
        }

        // The first reading is always sent. Later readings are sent only after 500 m or more of
        // movement from the position last sent.
        if (isInitialUpdate || distance >= 500) {
            mobileLoc.setLat(newLocation.getLatitude());
            mobileLoc.setLng(newLocation.getLongitude());
            this.updateLocation(mobileLoc, null, null);
        }
    }

    /**
     * Once connected, asks for low-power fixes about every 5 x 60 x 1000 = 300000 ms, that is five
     * minutes. They are delivered to onLocationChanged on this same object.
     */
    @Override
    public void onConnected(Bundle bundle) {
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        this.locationRequest.setInterval(5 * 60 * 1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                this.locationClient, this.locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Only logs. locationClient stays set, so requestLocationUpdates will not build another
     * client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(kLogTag, "Current Location : onConnectionFailed");
    }


    public void setOldSharedAccessKey(String oldSharedAccessKey) {
        this.oldSharedAccessKey = oldSharedAccessKey;
    }

    /**
     * Also rebuilds phase1Mac from the secret, so getFullSigPhase1 can sign only after this runs;
     * migrateFromPhase1ToPhase2 calls it first.
     */
    public void setOldSharedAccessKeySecret(String oldSharedAccessKeySecret) {
        this.oldSharedAccessKeySecret = oldSharedAccessKeySecret;
        phase1Mac = initMac(oldSharedAccessKeySecret);
    }

    /**
     * Writes the persisted state as one Gson string under "notification_manager" in the app's
     * private preferences. The snapshot refers to the live location and default-subscription maps,
     * so their current contents are written. commit writes synchronously on the calling thread,
     * and its result is only logged.
     */
    public void save() {
        SharedPreferences mPrefs = application.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(new NotificationManagerData(this), new TypeToken<NotificationManagerData>() {}.getType());

        editor.putString("notification_manager", json);
        boolean result = editor.commit();

        Log.e("", "Save (NotificationManager): " + (result == true ? "worked" : "failed"));
    }

    /**
     * Reads the string written by save and copies it back through loadManager. When nothing can be
     * parsed into data, the current fields stay as they are. The language check runs afterwards so
     * that a locale change since the last save reaches the server, but only when the restored
     * state is logged in.
     */
    public void load() {

        SharedPreferences mPrefs = application.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        String json = mPrefs.getString("notification_manager", "");
        Gson gson = new Gson();
        NotificationManagerData data = gson.fromJson(json, new TypeToken<NotificationManagerData>() {}.getType());
        if (data != null) {
            data.loadManager(this);
        }

        this.checkIfLanguageHasChanged();
    }

    /**
     * Registers with GCM on a background thread, since register blocks on the network, and stores
     * the token on the main thread in onPostExecute. Nothing happens without a project number. An
     * IOException yields null and the previous token stays. The new token is not saved here, only
     * by a later save.
     */
    private void getGCMToken() {

        if (this.gcmProjectNumber == null || this.gcmProjectNumber.length() == 0) {
            return;
        }

        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(application);

        final NotificationsManager manager = this;

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            private boolean accountCreated = false;

            @Override
            protected String doInBackground(Void... params) {

                String msg = null;
                try {
                    String senderId = NotificationsManager.this.gcmProjectNumber;
                    msg = gcm.register(senderId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String deviceToken) {
                if (deviceToken != null) {
                    manager.setDeviceToken(deviceToken);
                }
            }
        };
        task.execute();

    }

    public String getSharedAccessKeySecret() {
        return sharedAccessKeySecret;
    }

    /**
     * A null secret is stored but leaves the previous mac in place. Any other value rebuilds mac,
     * so later signatures use it.
     */
    public void setSharedAccessKeySecret(String sharedAccessKeySecret) {
        this.sharedAccessKeySecret = sharedAccessKeySecret;
        if (sharedAccessKeySecret != null) {
            mac = initMac(sharedAccessKeySecret);
        }
    }

    public String getSharedAccessKey() {
        return sharedAccessKey;
    }

    public void setSharedAccessKey(String sharedAccessKey) {
        this.sharedAccessKey = sharedAccessKey;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    /**
     * Returns a new list of all locations except the mobile one. The list belongs to the caller,
     * but its StnLocation objects are the manager's own.
     */
    public List<StnLocation> getNonMobileLocations() {

        ArrayList<StnLocation> result = new ArrayList<StnLocation>();
        result.addAll(locations.values());
        StnLocation mobileLocation = getLocationWithName(kMobileLocationName);
        if (mobileLocation != null) {
            // The mobile object came from the same map, so remove finds it in the copied list by
            // equality.
            result.remove(mobileLocation);
        }

        return result;
    }

    /**
     * The live map, not a copy: changes through it alter what the manager sends and what save
     * writes.
     */
    public HashMap<String, StnLocation> getLocations() {
        return locations;
    }

    /**
     * Builds an HMAC-SHA1 instance keyed with the string's bytes in the platform default charset.
     * Any exception is printed and null is returned, so the signing methods that use mac depend on
     * this succeeding.
     */
    private Mac initMac(String key) {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");

        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(keySpec);
            return m;
        } catch (NoSuchAlgorithmException e) {
            printError(e);
        } catch (InvalidKeyException e) {
            printError(e);
        } catch (Exception e) {
            printError(e);
        }

        return null;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getSecureAlertsUrl() {
        return secureAlertsUrl;
    }

    public void setSecureAlertsUrl(String secureAlertsUrl) {
        this.secureAlertsUrl = secureAlertsUrl;
    }

    public String getAlertsUrl() {
        return alertsUrl;
    }

    public void setAlertsUrl(String alertsUrl) {
        this.alertsUrl = alertsUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getPhase1AlertsUrl() {
        return phase1AlertsUrl;
    }

    public void setPhase1AlertsUrl(String phase1AlertsUrl) {
        this.phase1AlertsUrl = phase1AlertsUrl;
    }

    public void setLocationsUrl(String locationsUrl) {
        this.locationsUrl = locationsUrl;
    }

    public void setReverseGeocodeUrl(String reverseGeocodeUrl) {
        this.reverseGeocodeUrl = reverseGeocodeUrl;
    }


    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    /**
     * Stores the sender id and immediately starts an asynchronous token fetch; getGCMToken returns
     * at once for a null or empty id.
     */
    public void setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        this.getGCMToken();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Changes the flag only in memory; activate and deactivate also save it.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Compares each location's own name rather than the map key and returns the first match, or
     * null. With key and name kept equal, this finds the same entry a map lookup would.
     */
    public StnLocation getLocationWithName(String name) {
        Collection<StnLocation> locations = this.getLocations().values();
        for (StnLocation loc: locations) {
            if (loc.getName().equals(name)) {
                return loc;
            }
        }

        return null;

    }


    /**
     * Adds base64 padding as %3D, the percent-encoded '=', so the padded value can sit in a query
     * string. The count is 4 minus the length mod 4. For a 20-byte HMAC-SHA1 digest the encoder
     * gives 27 characters; 27 mod 4 is 3, so one %3D is appended. The final throw cannot run,
     * since a length mod 4 is always 0 to 3.
     */
    private static String urlSafeFixPadding(String s) {
        if (s == null) {
            return null;
        }
        switch (s.length() % 4) {
            case 0: return s;
            case 1: return s + "%3D%3D%3D";
            case 2: return s + "%3D%3D";
            case 3: return s + "%3D";
        }
        throw new IllegalStateException();
    }

    /**
     * Same padding rule with a literal '=': the 27 characters of a 20-byte digest get one '=' to
     * make 28.
     */
    private static String fixPadding(String s) {
        if (s == null) {
            return null;
        }
        switch (s.length() % 4) {
            case 0: return s;
            case 1: return s + "===";
            case 2: return s + "==";
            case 3: return s + "=";
        }
        throw new IllegalStateException();
    }

    /**
     * Encodes len bytes starting at offs into base64 characters of the given alphabet, without
     * padding. The output length is (len x 4 + 2) / 3, so 20 bytes give 82 / 3 = 27. Each pass
     * reads three bytes, treating missing ones as zero, and writes up to four characters. The
     * length checks drop characters that would encode only that zero fill.
     */
    private static char[] base64encode(byte[] arr, int offs, int len, char[] chars) {
        int len43 = ((len * 4) + 2) / 3;
        char[] out = new char[len43];
        int intOff = offs;
        int outOff = 0;
        int end = intOff + len;
        while (intOff < end) {
            // & 0xff turns the signed byte into 0-255, so the right shifts below bring in zeros
            // rather than copies of the sign bit.
            int i0 = arr[intOff] & 0xff;
            int i1 = (intOff + 1 < len ? arr[intOff+1] : 0) & 0xff;
            int i2 = (intOff + 2 < len ? arr[intOff+2] : 0) & 0xff;
            intOff += 3;

            // Splits 24 bits into four 6-bit indexes. o0 is the top 6 bits of byte 0; o1 is its
            // low 2 bits with the top 4 of byte 1; o2 is the low 4 of byte 1 with the top 2 of
            // byte 2; o3 is the low 6 of byte 2.
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;

            out[outOff++] = chars[o0];
            out[outOff++] = chars[o1];
            // For the last group of a 20-byte input, bytes 18 and 19 are real and the third is
            // zero fill. o0 to o2 bring the output to 27 characters, and o3 is skipped.
            if (outOff < out.length) out[outOff++] = chars[o2];
            if (outOff < out.length) out[outOff++] = chars[o3];
        }
        return out;
    }
    /**
     * Picks the alphabet and the padding style together. URL-safe uses '-', '_' and %3D; the
     * standard form uses '+', '/' and '='.
     */
    private String base64encode(byte[] b, boolean urlSafe) {
        if (urlSafe) {
            return urlSafeFixPadding(String.valueOf(base64encode(b, 0, b.length, urlSafeChars)));
        }
        return fixPadding(String.valueOf(base64encode(b, 0, b.length, base64chars)));
    }


    /**
     * Signature for the place-search service: an HMAC of "<key>:<seconds>", returned as a query
     * fragment. Example: key K at time 1000 signs "K:1000" and returns "ts=1000&sig=" followed by
     * the URL-safe digest. Seconds come from integer division of the millisecond clock.
     */
    private String getLocationsSig() {

        long time = new Date().getTime() / 1000;
        String plain = String.format(Locale.US, "%1$s:%2$s", sharedAccessKey, time);

        byte[] digest = mac.doFinal(plain.getBytes());

        String sig = base64encode(digest, true);

        return String.format(Locale.US, "ts=%1$d&sig=%2$s", time, sig);
    }



    /**
     * Signs a three-line string: the word GET, the path "/v2/<key>/<resource>", and the query.
     * With the empty params every call here passes, the query line is just "ts=<seconds>". So key
     * K, resource "subscriber/" and time 1000 give "GET\n/v2/K/subscriber/\nts=1000". The method
     * line is always GET, whatever HTTP method the caller sends. Key and mac come from the
     * arguments, so updateAccessKeys can sign with a pair not yet stored.
     */
    private String getFullSig(String resource, String params, String keyOverride, Mac macOverride) {

        long time = new Date().getTime() / 1000;
        // Format positions: 1 is the method, 2 the key, 3 the resource, 4 the params and 5 the
        // time. The first pattern leaves out %4$s, so params does not appear in it.
        String fmt = params == "" ? "%1$s\n/v2/%2$s/%3$s\nts=%5$d" : "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d" ;
        String plain = String.format(Locale.US, fmt, "GET", keyOverride, resource, params, time);

        byte[] digest = macOverride.doFinal(plain.getBytes());

        String sig = base64encode(digest, true);

        return String.format(Locale.US, "ts=%1$d&sig=%2$s", time, sig);
    }

    /**
     * Same signed string and encoding as the four-argument form, using the stored key and mac.
     */
    private String getFullSig(String resource, String params) {

        long time = new Date().getTime() / 1000;
        String fmt = params == "" ? "%1$s\n/v2/%2$s/%3$s\nts=%5$d" : "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d" ;
        String plain = String.format(Locale.US, fmt, "GET", sharedAccessKey, resource, params, time);

        byte[] digest = mac.doFinal(plain.getBytes());

        String sig = base64encode(digest, true);

        return String.format(Locale.US, "ts=%1$d&sig=%2$s", time, sig);
    }


    /**
     * Phase-1 variant whose path has no /v2 prefix. Key K and resource "saftnet/accounts/7" at
     * time 1000 sign "GET\n/K/saftnet/accounts/7\nts=1000", using phase1Mac and the old key.
     */
    private String getFullSigPhase1(String resource, String params) {

        long time = new Date().getTime() / 1000;
        String fmt = params == "" ? "%1$s\n/%2$s/%3$s\nts=%5$d" : "%1$s\n/%2$s/%3$s\n%4$s&ts=%5$d" ;
        String plain = String.format(Locale.US, fmt, "GET", oldSharedAccessKey, resource, params, time);

        byte[] digest = phase1Mac.doFinal(plain.getBytes());

        String sig = base64encode(digest, true);

        return String.format(Locale.US, "ts=%1$d&sig=%2$s", time, sig);
    }

    /**
     * The per-process id; provisioning sends it as the request context.
     */
    private String appId() {
        return uuid;
    }




    /**
     * Returns "es" when the system locale string starts with "es", so "es" and "es_MX" both map to
     * "es", and null otherwise, which stands for the server's default language. It reads the
     * system configuration, not the app's own resources.
     */
    private String getLanguageCodeFromDevice() {

        String newLanguageCode = null;

        Locale current = Resources.getSystem().getConfiguration().locale;
        if (current.toString().startsWith("es")) {
            newLanguageCode = "es";
        }

        return newLanguageCode;
    }

    /**
     * Pushes the device language when it differs from the stored code, and only while logged in.
     * The test is true when exactly one side is null, or both are set and unequal. Stored null
     * with device "es" sends "es"; stored "es" with device null sends an empty string; null and
     * null send nothing. After the server accepts, the subscription list is fetched again, and
     * every outcome is only logged.
     */
    public void checkIfLanguageHasChanged() {

        if (!loggedIn) {
            return;
        }

        String newLanguageCode = this.getLanguageCodeFromDevice();

        final NotificationsManager manager = this;
        if ((newLanguageCode == null) != (languageCode == null) || (newLanguageCode != null && languageCode != null && !newLanguageCode.equals(languageCode) )) {
            this.updateNewLanguageCode(newLanguageCode, new CompletionHandler() {
                @Override
                public void handle() {

                    manager.getSubscriptions(new CompletionHandler() {
                        @Override
                        public void handle() {
                            Log.e(kLogTag, "Language Update: Succeeded in updating subscriptions");
                        }
                    }, new CompletionHandler() {
                        @Override
                        public void handle() {
                            Log.e(kLogTag, "Language Update: Failed to update subscriptions");
                        }
                    });


                }
            }, new CompletionHandler() {
                @Override
                public void handle() {
                    Log.e(kLogTag, "Failed to update language on server");
                }
            });
        }
    }



    /**
     * Posts the open secret and the per-process context to the auth URL and hands the returned key
     * and secret to success without storing them. This lets generateAndUpdateNewAccessKeys move
     * the subscriber to the new pair before switching. A missing "key" or "secret" reaches the
     * handler as null; an unparsable or failed reply calls failure.
     */
    public void provisionAccessKeysWithoutSetting(final AccessKeysCompletionHandler success, final CompletionHandler failure) {

        String url = this.authUrl.replace("{appkey}", this.appKey);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("open_shared_key_secret", this.sharedSecret);
        data.put("context", this.appId());


        RequestTask request = new RequestTask("POST", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    String sharedAccessKey = null;
                    try {
                        sharedAccessKey = (String)json.get("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String sharedAccessKeySecret = null;
                    try {
                        sharedAccessKeySecret = (String)json.get("secret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (success != null) {
                        success.handle(sharedAccessKey, sharedAccessKeySecret);
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }



    /**
     * Same request as provisionAccessKeysWithoutSetting, but stores the returned pair, rebuilding
     * mac, and saves before calling success. It is the first step for a device that has no key
     * yet, before register.
     */
    public void provisionAccessKeys(final CompletionHandler success, final CompletionHandler failure) {

        String url = this.authUrl.replace("{appkey}", this.appKey);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("open_shared_key_secret", this.sharedSecret);
        data.put("context", this.appId());

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("POST", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    String sharedAccessKey = null;
                    try {
                        sharedAccessKey = (String)json.get("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String sharedAccessKeySecret = null;
                    try {
                        sharedAccessKeySecret = (String)json.get("secret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A missing "secret" gives null here, which setSharedAccessKeySecret stores
                    // while keeping the previous mac.
                    manager.setSharedAccessKey(sharedAccessKey);
                    manager.setSharedAccessKeySecret(sharedAccessKeySecret);

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }


    /**
     * True only when the reply's error_code equals the invalid-key code and UniversalSettings
     * allows regeneration. When regeneration is disabled, the same code calls the app's
     * purgedKeyHandler, if any, and returns false. A null reply, or one without error_code (the
     * normal case), also returns false after printing the JSONException.
     */
    private boolean accessKeyPurged(JSONObject json) {
        if (json != null) {
            long code = -1;
            try {
                code = json.getLong("error_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (code == kINVALID_ACCESS_KEY_ERROR_CODE && !UniversalSettings.disableAccessKeyRegenerate) {
                return true;
            } else if (code == kINVALID_ACCESS_KEY_ERROR_CODE && UniversalSettings.disableAccessKeyRegenerate) {
                if (UniversalSettings.purgedKeyHandler != null) {
                    UniversalSettings.purgedKeyHandler.purgeAccessKey();
                }
                return false;
            }
        }
        return false;
    }


    /**
     * Replaces the access key in two steps. First a new pair is provisioned without being stored.
     * Then updateAccessKeys sends it to the server, signed with the new pair and proving the old
     * key. Only when that PUT returns JSON are the fields swapped and saved. A failure in either
     * step goes to failure, and callers pass a retry of themselves as success.
     */
    public void generateAndUpdateNewAccessKeys(final CompletionHandler success, final CompletionHandler failure) {

        this.provisionAccessKeysWithoutSetting(new AccessKeysCompletionHandler() {
            @Override
            public void handle(String newAccessKey, String newAccessKeySecret) {

                NotificationsManager.this.updateAccessKeys(newAccessKey, newAccessKeySecret, new CompletionHandler() {
                    @Override
                    public void handle() {
                        if (success != null) {
                            success.handle();
                        }
                    }
                }, new CompletionHandler() {
                    @Override
                    public void handle() {
                        if (failure != null) {
                            failure.handle();
                        }
                    }
                });

            }
        }, new CompletionHandler() {
            @Override
            public void handle() {
                if (failure != null) {
                    failure.handle();
                }
            }
        });

    }




    /**
     * Creates the subscriber for this device. It posts the push token, delivery type GCM, the app
     * key, an empty location list and the device language, signed over "subscriber/". The reply's
     * subscriber_id becomes subscriptionId, and each returned location whose label matches a local
     * map key gets that location_id. A key from provisioning is needed first; on an invalid key
     * the method regenerates it and registers again.
     */
    public void register(final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        // The device language is stored before the request, so it stays set even if registration
        // fails.
        languageCode = this.getLanguageCodeFromDevice();

        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("delivery_token", this.deviceToken);
        data.put("delivery_type","GCM");
        data.put("application_appkey", this.appKey);
        // An empty list, so the subscriber starts with no locations; initLocation adds them
        // afterwards.
        data.put("locations", new ArrayList<String>());
        if (languageCode != null) {
            data.put("language_code", languageCode);
        }

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("POST", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    failure.handle();
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Checked first because the invalid-key reply is also JSON. The retry calls
                // register again with the same handlers once the new key is in place.
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.register(success, failure);
                        }
                    }, failure);
                } else if (json != null) {
                    JSONObject subscriber = null;
                    try {
                        subscriber = json.getJSONObject("subscriber");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (subscriber != null) {


                        try {
                            // A missing subscriber_id leaves the previous subscriptionId, and
                            // success still runs.
                            manager.subscriptionId = (String)subscriber.get("subscriber_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONArray locations = null;
                        try {
                            locations = subscriber.getJSONArray("locations");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (locations != null) {
                            for (int i=0; i < locations.length(); ++i) {
                                JSONObject locationData = null;
                                try {
                                    locationData = locations.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String label = null;
                                try {
                                    label = (String) locationData.get("label");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Returned locations are matched by label against the map keys;
                                // labels without a local entry are ignored.
                                StnLocation loc = manager.locations.get(label);
                                if (loc != null) {
                                    try {
                                        loc.setUuid((String) locationData.get("location_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        NotificationsManager.this.save();

                        if (success != null) {
                            success.handle();
                        }

                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();

    }




    /**
     * Moves the subscriber to a new key pair. The URL carries the new key and a signature made
     * with a mac built from the new secret. old_access_key is the HMAC of the current key string
     * under the current mac, so the current key and mac must be set. Any JSON reply counts as
     * success: the new key is stored, the secret goes through the setter to rebuild mac, and the
     * state is saved.
     */
    public void updateAccessKeys(final String newAccessKey, final String newAccessKeySecret, final CompletionHandler success, final CompletionHandler failure) {

        Mac newMac = this.initMac(newAccessKeySecret);

        String resource = "subscriber/" + this.subscriptionId;
        String url = this.secureAlertsUrl + newAccessKey + "/" + resource + "?" + this.getFullSig(resource, "", newAccessKey, newMac);

        byte[] digest = mac.doFinal(this.sharedAccessKey.getBytes());
        // Standard base64 made URL-safe by swapping '/' for '_' and '+' for '-', but the padding
        // stays '=': a 20-byte digest gives 27 characters plus one '='. This differs from
        // base64encode(..., true), which pads with %3D.
        String oldKeyEnc =  this.base64encode(digest, false).replace("/", "_").replace("+", "-");


        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("old_access_key", oldKeyEnc);

        final NotificationsManager manager = this;


        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                JSONObject json = null;
                if (result != null) {
                    try {
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (json != null) {

                    manager.sharedAccessKey = newAccessKey;
                    manager.setSharedAccessKeySecret(newAccessKeySecret);

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();

    }



    /**
     * Reverse-geocodes a point to city, state and postal code with a plain AsyncTask and
     * HttpClient; the call carries no access key or signature. Any non-200 status or I/O error
     * gives null and so failure. Results are scanned in order, and the first one with both a city
     * and a state wins. A result entry that is not an object ends the scan with failure.
     */
    public void getLocationMetadataForLatLon(double lat, double lon, final LocationMetadataCompletionHandler success, final CompletionHandler failure) {

        final String url = this.reverseGeocodeUrl + lat + "," + lon;


        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpClient httpclient = new DefaultHttpClient();
                String responseString = null;

                HttpGet request;
                try {
                    request = new HttpGet(url);
                    HttpResponse response = httpclient.execute(request);
                    StatusLine statusLine = response.getStatusLine();

                    if(statusLine.getStatusCode() == 200){

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        responseString = out.toString();
                        out.close();
                    } else {
                        response.getEntity().getContent().close();
                        throw new IOException(statusLine.getReasonPhrase());
                    }

                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
                return responseString;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                if (response == null || response.length() == 0) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    JSONArray results = null;
                    try {
                        results = json.getJSONArray("results");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (results != null) {

                        for (int i=0; i < results.length(); ++i) {
                            JSONObject data = null;
                            try {
                                data = results.getJSONObject(i);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (data == null) {
                                if (failure != null) {
                                    failure.handle();
                                }
                                return;
                            }
                            JSONArray addressComps = null;
                            try {
                                addressComps = data.getJSONArray("address_components");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (addressComps != null) {

                                String city = null;
                                String state = null;
                                String postalCode = null;
                                String neighborhood = null;

                                for (int k=0; k < addressComps.length(); ++k) {

                                    JSONObject component = null;
                                    try {
                                        component = addressComps.getJSONObject(k);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (component != null) {

                                        String type = null;
                                        String value = null;
                                        try {
                                            // types is an array in the reply; getString returns
                                            // its JSON text, so contains tests that text, for
                                            // example ["locality","political"] contains
                                            // "locality". The else-if order decides which field a
                                            // component fills when its text matches more than one
                                            // name.
                                            type = component.getString("types");
                                            value = component.getString("long_name");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (type != null && value != null) {

                                            if (type.contains("administrative_area_level_1")) {
                                                state = value;
                                            } else if (type.contains("locality")) {
                                                city = value;
                                            } else if (type.contains("postal_code")) {
                                                postalCode = value;
                                            } else if (type.contains("neighborhood")) {
                                                neighborhood = value;
                                            }
                                        }
                                    }
                                }

                                // A result without a locality still gives a city when it has a
                                // neighborhood: with state set and neighborhood "Centro", the city
                                // becomes "Centro".
                                if (city == null) {
                                    city = neighborhood;
                                }

                                if (city != null && state != null) {
                                    // success is called without a null check, unlike failure, so
                                    // callers must supply it.
                                    success.handle(city, state, postalCode);
                                    return;
                                }
                            }

                        }
                        if (failure != null) {
                            failure.handle();
                        }

                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        task.execute();

    }



    /**
     * Sets the subscriber status to active. Success needs a reply with a "subscriber" key, after
     * which loggedIn is set and saved. A missing key makes get throw, which leaves hasSubscription
     * false but json still set. The invalid-key body {"error_code":N} therefore still reaches
     * accessKeyPurged and triggers regeneration and a retry.
     */
    public void activate(final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + this.subscriptionId;
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("status","active");

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                boolean hasSubscription = false;
                try {
                    json = new JSONObject(result);
                    if (json.get("subscriber") != null) {
                        hasSubscription = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.activate(success, failure);
                        }
                    }, failure);
                } else if (json != null && hasSubscription) {
                    manager.setLoggedIn(true);
                    manager.save();

                    if (success != null) {
                        success.handle();
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();

    }



    /**
     * Sends a new language code, with null going out as an empty string. The code is stored in
     * languageCode only after a reply containing "subscriber". An invalid-key reply regenerates
     * the key and resends the same code.
     */
    public void updateNewLanguageCode(final String newLanguageCode, final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + this.subscriptionId;
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        dirty = true;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("language_code", newLanguageCode != null ? newLanguageCode : "");

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                boolean hasSubscription = false;
                try {
                    json = new JSONObject(result);
                    if (json.get("subscriber") != null) {
                        hasSubscription = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.updateNewLanguageCode(newLanguageCode, success, failure);
                        }
                    }, failure);
                } else if (json != null && hasSubscription) {
                    manager.languageCode = newLanguageCode;

                    manager.save();

                    if (success != null) {
                        success.handle();
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }


    /**
     * Sets the subscriber status to inactive. After a reply containing "subscriber", it clears
     * loggedIn and saves. Locations, keys and the subscriber id are kept, so a later
     * activeAndRegister takes the activate-only path.
     */
    public void deactivate(final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + this.subscriptionId;
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        dirty = true;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("status","inactive");

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                boolean hasSubscription = false;
                try {
                    json = new JSONObject(result);
                    if (json.get("subscriber") != null) {
                        hasSubscription = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.deactivate(success, failure);
                        }
                    }, failure);
                } else if (json != null && hasSubscription) {
                    manager.setLoggedIn(false);

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }



    /**
     * Builds the body for one location. location_value is a GeoJSON Point string with longitude
     * first, as GeoJSON orders it: lat 19.5 and lng -99.1 give "coordinates": [-99.1,19.5]. active
     * is the string "true"; updateLocation and ping remove it before sending.
     */
    private HashMap<String, Object> locationHashMap(StnLocation location) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("active", "true");
        result.put("label", location.getName());
        result.put("location_type", "geojson");

        String locationValue = "{\"type\": \"Point\",\"coordinates\": [" + location.getLng() + "," + location.getLat() + "]}";
        result.put("location_value", locationValue);

        return result;
    }


    /**
     * Representative location whose alert types stand for all. It is the first in map iteration
     * order that has a server id and, when UniversalSettings.defaultLocationsLayout is on, is also
     * enabled. HashMap order is unspecified, so with several candidates any one may be chosen.
     * Returns null when none qualifies.
     */
    public StnLocation getActivateLocation() {
        StnLocation loc = null;

        for (StnLocation l: locations.values()) {
            if (l.getUuid() != null && (!UniversalSettings.defaultLocationsLayout || l.isEnabled())) {
                loc = l;
                break;
            }
        }

        return loc;
    }



    /**
     * Fetches the subscription profile of the representative location and builds one AlertType per
     * entry, keyed by alert code. The same new map is then given to every location's
     * setSubscriptions. Each field is read on its own, so a missing field leaves only that setter
     * uncalled. With no location that has an id, failure runs without a request. The result is
     * saved only when a success handler was given.
     */
    public void getSubscriptions(final CompletionHandler success, final CompletionHandler failure) {

        StnLocation loc = getActivateLocation();
        if (loc == null) {
            if (failure != null) {
                failure.handle();
            }
            return;
        }

        // The path ends with the representative location's server id.
        String resource = "subscriber/" + subscriptionId + "/locations/subscriptions/" + loc.getUuid();
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.getSubscriptions(success, failure);
                        }
                    }, failure);
                } else if (json != null) {
                    JSONArray subscriptions = null;
                    try {
                        JSONObject subProfile = json.getJSONObject("subscription_profile");
                        subscriptions = subProfile.getJSONArray("subscriptions");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (subscriptions != null) {

                        HashMap<String, AlertType> subTypes = new HashMap<String, AlertType>();
                        for (int i=0; i < subscriptions.length(); ++i) {
                            JSONObject data = null;
                            try {
                                data = subscriptions.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (data != null) {
                                AlertType type = new AlertType();
                                try {
                                    type.setCode(data.getString("alert_type_xid"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    type.setAlertTitle(data.getString("description"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    type.setDescription(data.getString("long_description"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    type.setUuid(data.getString("alert_type_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    type.setSubscribed(data.getBoolean("is_subscribed"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // The server sends is_mutable; the stored flag is its
                                    // negation.
                                    type.setImmutable(!data.getBoolean("is_mutable"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    type.setCategory(data.getString("category"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Keyed by code, so if two entries share a code only the later one
                                // is kept.
                                subTypes.put(type.getCode(), type);
                            }
                        }

                        for(StnLocation l : manager.locations.values()) {
                            l.setSubscriptions(subTypes);
                        }

                        if (success != null) {
                            NotificationsManager.this.save();

                            success.handle();
                        }
                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();

    }



    /**
     * Lists each alert type as {alert_type_id, is_subscribed}; a null location, or one without
     * subscriptions, gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> makeSubscriptionArray(StnLocation location) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        if (location != null && location.getSubscriptions() != null) {
            for (AlertType a: location.getSubscriptions().values())
            {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("alert_type_id", a.getUuid());
                data.put("is_subscribed", new Boolean(a.isSubscribed()));
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Brings the device to an active subscriber from whatever it already has. With a key and a
     * subscriber id it only activates; with a key alone it registers, then activates; with neither
     * it provisions, registers, then activates. Each step runs only after the previous one
     * succeeds, and any failure goes straight to failure. When already logged in it fails at once,
     * so the failure handler must be non-null.
     */
    public void activeAndRegister(final CompletionHandler success, final CompletionHandler failure) {

        if (this.isLoggedIn()) {
            failure.handle();
            return;
        }

        if (this.getSharedAccessKey() != null && this.getSubscriptionId() != null) {

            this.activate(success, failure);

        } else if (this.getSharedAccessKey() != null) {

            this.register(new CompletionHandler() {
                @Override
                public void handle() {
                    NotificationsManager.this.activate(success, failure);
                }
            }, failure);

        } else {

            this.provisionAccessKeys(new CompletionHandler() {
                @Override
                public void handle() {
                    NotificationsManager.this.register(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.activate(success, failure);
                        }
                    }, failure);
                }
            }, failure);
        }

    }


    /**
     * Flag list taken from the representative location.
     */
    private ArrayList<HashMap<String, Object>> makeSubscriptionArray()
    {
        StnLocation loc = this.getActivateLocation();
        return makeSubscriptionArray(loc);
    }



    /**
     * Pushes subscription flags for every enabled location. The flag list is built once from the
     * representative location, and the same list is sent for each enabled location's id, so all of
     * them get identical flags. Before sending, the representative's flags are copied into
     * defaultSubscriptions, whatever the reply.
     */
    public void updateSubscriptions(final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + subscriptionId + "/locations/subscriptions";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        dirty = true;

        ArrayList<HashMap<String, Object>> subsData = this.makeSubscriptionArray();

        ArrayList<Object> locationsData = new ArrayList<Object>();
        for (StnLocation l : locations.values()) {
            // Disabled locations are left out of the push.
            if (l.isEnabled()) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("location_id", l.getUuid());
                data.put("subscriptions", subsData);
                locationsData.add(data);
            }
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("subscription_profiles",locationsData);

        StnLocation activateLocation = this.getActivateLocation();
        if (activateLocation != null) {
            // This snapshot is what initLocation later applies to newly created locations.
            for (String typeCode: activateLocation.getSubscriptions().keySet()) {
                AlertType type = activateLocation.getSubscriptions().get(typeCode);
                boolean enabled = type.isSubscribed();
                defaultSubscriptions.put(typeCode, new Boolean(enabled));
            }
        }

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {

                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.updateSubscriptions(success, failure);
                        }
                    }, failure);

                } else if (json != null) {

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }

            }
        };
        request.execute();
    }


    /**
     * Copies one type's subscribed flag onto the same code in every location, then pushes all
     * flags with updateSubscriptions.
     */
    public void updateSubscriptions(AlertType type, final CompletionHandler success, final CompletionHandler failure) {

        for (StnLocation loc : locations.values()) {
            for (AlertType at : loc.getSubscriptions().values()) {
                if (at.getCode().equals(type.getCode())) {
                    at.setSubscribed(type.isSubscribed());
                }
            }
        }
        this.updateSubscriptions(success, failure);
    }


    /**
     * Removes (delete true) or disables (delete false) a location. An already disabled location is
     * never sent to the server: with delete it is dropped from the map and saved, and without
     * delete nothing changes. An enabled one is deleted on the server in both cases. After a JSON
     * reply it is then removed from the map or marked disabled, and saved. Example: enabled "Home"
     * with delete false sends DELETE and keeps "Home" in the map as disabled.
     */
    public void deleteLocation(final StnLocation location, final boolean delete, final CompletionHandler success, final CompletionHandler failure) {

        if (delete && !location.isEnabled()) {

            locations.remove(location.getName());

            this.save();

            if (success != null) {
                success.handle();
            }
            return;

        } else if (!location.isEnabled() && !delete) {
            if (success != null) {
                success.handle();
            }
            return;

        }

        String resource = "subscriber/" + subscriptionId + "/locations/" + location.getUuid();
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        dirty = true;

        RequestTask request = new RequestTask("DELETE", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.deleteLocation(location, delete, success, failure);
                        }
                    }, failure);
                } else if (json != null) {

                    if (delete) {
                        locations.remove(location.getName());
                    } else {
                        location.setIsEnabled(false);
                    }

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }
                } else {
                    failure.handle();
                }
            }
        };
        request.execute();

    }



    /**
     * Place returned by searchLocations. displayName joins city and state when both are non-empty,
     * as in "Springfield, IL". Otherwise it falls back to the city, then to the state, which may
     * be null or empty.
     */
    public class SearchLocation {
        public double lon;
        public double lat;
        public String city;
        public String state;

        public String displayName() {
            if (city != null && city.length() > 0 && state != null && state.length() > 0) {
                return city + ", " + state;
            } else if (city != null && city.length() > 0) {
                return city;
            } else {
                return state;
            }
        }

    }

    /**
     * Receives the search results, which may be an empty list.
     */
    public interface LocationSearchCompletionHandler {
        public void handle(List<SearchLocation> locations);
    }


    /**
     * Searches places by name, or by digits such as a postal code. The term is URL-encoded first.
     * An all-digit encoded term such as "78701" uses the address endpoint with location=; anything
     * else uses the city endpoint with name=, so "12 34" (encoded "12+34") goes to the city
     * search. Each result with at least two coordinates becomes a SearchLocation. A reply without
     * geocode or data calls failure; an empty data array gives success with an empty list.
     */
    public void searchLocations(String searchTerm, final LocationSearchCompletionHandler success, final CompletionHandler failure) {

        String escapedString = searchTerm;
        try {
            escapedString = URLEncoder.encode(searchTerm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = this.locationsUrl + this.sharedAccessKey + "/reports/geocode/city.json?name=" + escapedString + "&" + this.getLocationsSig();

        if (escapedString.matches("[0-9]+")) {
             url = this.locationsUrl + this.sharedAccessKey + "/reports/geocode/address.json?location=" + escapedString + "&" + this.getLocationsSig();
        }

        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Log.e("RESP: ", String.valueOf(result));

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {

                    JSONObject geocode = null;
                    try {
                        geocode = json.getJSONObject("geocode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ArrayList<SearchLocation> locations = new ArrayList<SearchLocation>();
                    if (geocode != null) {
                        JSONArray data = null;
                        try {
                            data = geocode.getJSONArray("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (data != null) {
                            for (int i=0; i < data.length(); ++i) {

                                JSONObject d = null;
                                try {
                                    d = data.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (d != null) {
                                    SearchLocation l = new SearchLocation();
                                    try {
                                        l.city = d.getString("city");
                                        // If city is missing, the exception also skips state; the
                                        // entry is still kept when it has coordinates.
                                        l.state = d.getString("state");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    JSONArray coords = null;
                                    try {
                                        coords = d.getJSONArray("coordinates");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // coordinates are read as [lon, lat]: index 1 is the latitude
                                    // and index 0 the longitude. Entries with fewer than two are
                                    // dropped.
                                    if (coords != null && coords.length() > 1) {
                                        try {
                                            l.lat = coords.getDouble(1);
                                            l.lon = coords.getDouble(0);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        locations.add(l);
                                    }
                                }
                            }
                        } else {
                            if (failure != null) {
                                failure.handle();
                            }
                            return;
                        }
                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                        return;
                    }

                    if (success != null) {
                        success.handle(locations);
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();

    }




    /**
     * Sends a location's label and geometry to its server id, then fixes the map key. It finds the
     * entry with the same id and, if that key differs from the current name, moves it. Example: a
     * location renamed from "Home" to "House" is removed under "Home" and stored under "House". If
     * no entry has that id, the map is left as is. The state is saved after any JSON reply.
     */
    public void updateLocation(final StnLocation location, final CompletionHandler success, final CompletionHandler failure) {
        String resource = "subscriber/" + subscriptionId + "/locations/" + location.getUuid();
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        HashMap<String, Object> data = locationHashMap(location);
        // Updates carry only label, location type and geometry.
        data.remove("active");

        dirty = true;

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.updateLocation(location, success, failure);
                        }
                    }, failure);
                } else if (json != null) {

                    String oldName = null;
                    Set<String> names = NotificationsManager.this.locations.keySet();
                    // Scans the keys for the entry holding the same server id, since the
                    // location's name may already have changed.
                    for (String n : names) {
                        // A location without an id (one whose creation failed) matches none.
                        String uuid = NotificationsManager.this.locations.get(n).getUuid();
                        if (uuid != null && uuid.equals(location.getUuid())) {
                            oldName = n;
                            break;
                        }
                    }

                    if (oldName != null) {
                        if (!oldName.equals(location.getName())) {
                            NotificationsManager.this.locations.remove(oldName);
                        }

                        NotificationsManager.this.locations.put(location.getName(), location);
                    }

                    NotificationsManager.this.save();

                    if (success != null) {
                        success.handle();
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }

            }
        };
        request.execute();

    }


    /**
     * Downloads the subscriber's notices and merges each one into the alert store: an existing
     * alert with the notice id is updated, otherwise a new one is made. Notices lacking an alert
     * object or an id are skipped. Only fields present in the reply are written, except location
     * names and bti, which are always set. Success follows after the whole list; a reply without
     * notices fails.
     */
    public void retrieveAlerts(final Context ctx, final CompletionHandler success, final CompletionHandler failure) {
        String resource = "subscriber/" + subscriptionId + "/notices";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");


        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);


                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.retrieveAlerts(ctx, success, failure);
                        }
                    }, failure);
                } else if (json != null) {

                    JSONArray notices = null;
                    try {
                        notices = json.getJSONArray("notices");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (notices == null) {
                        if (failure != null) {
                            failure.handle();
                        }
                        return;
                    }

                    for (int i=0; i < notices.length(); ++i) {

                        JSONObject data = null;
                        try {
                            data = notices.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (data != null) {

                            JSONObject alertData = null;
                            try {
                                alertData = data.getJSONObject("alert");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (alertData == null) {
                                continue;
                            }

                            String alertId = null;
                            try {
                                alertId = data.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (alertId == null) {
                                continue;
                            }
                            // getAlertById gives the stored alert to update in place, or null, in
                            // which case a new Alert with this id is made.
                            Alert alert = AlertStorageManager.getInstance(ctx).getAlertById(alertId);
                            if (alert == null) {
                                alert = new Alert();
                                alert.setAlertId(alertId);
                            }


                            String noticeText = null;
                            try {
                                noticeText = data.getString("content");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (noticeText != null) {
                                alert.setMessage(noticeText);
                            }

                            String alertCode = null;
                            try {
                                alertCode = alertData.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (alertCode != null) {
                                alert.setCode(alertCode);
                            }

                            String issueTime = null;
                            try {
                                issueTime = alertData.getString("issue_time");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (issueTime != null) {
                                // issue_time gets " GMT" appended so the Z pattern reads it as
                                // UTC. A value that does not fit "yyyy-MM-dd'T'HH:mm:ss" leaves
                                // the date unset.
                                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
                                Date date = null;
                                try {
                                    date = formatter.parse(issueTime + " GMT");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (date != null) {
                                    alert.setIssueDate(date);
                                }
                            }

                            // The same variable is reused for expire_time, which is parsed the
                            // same way.
                            issueTime = null;
                            try {
                                issueTime = alertData.getString("expire_time");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (issueTime != null) {
                                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
                                Date date = null;
                                try {
                                    date = formatter.parse(issueTime + " GMT");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (date != null) {
                                    alert.setExpireDate(date);
                                }
                            }


                            JSONArray locData = null;
                            try {
                                locData = alertData.getJSONArray("locations");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ArrayList<String> locs = new ArrayList<String>();
                            if (locData != null) {
                                for (int k=0; k < locData.length(); ++k) {

                                    String loc = null;
                                    try {
                                        loc = locData.getString(k);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (loc != null) {
                                        locs.add(loc);
                                    }
                                }
                            }
                            // Always set, so the alert's names are replaced, with an empty list
                            // when the notice has none.
                            alert.setLocationNames(locs);

                            JSONObject templateData = null;
                            try {
                                templateData = alertData.getJSONObject("template_values");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (templateData != null) {
                                // A missing bti still reaches setBti, with 0.
                                double intensity = 0;
                                try {
                                    intensity = templateData.getDouble("bti");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                alert.setBti((float)intensity);

                                String templateNotice = null;
                                try {
                                    templateNotice = templateData.getString("notice_text");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (templateNotice != null) {
                                    alert.setNoticeText(templateNotice);
                                }

                            }


                            // Handed to the store once per notice, after all fields are set.
                            AlertStorageManager.getInstance(ctx).updateAlertOrAdd(alert);

                        }
                    }

                    if (success != null) {
                        success.handle();
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }

            }
        };
        request.execute();
    }





    /**
     * Makes the local map match the server's location list, then refreshes subscriptions. Entries
     * are matched by id: a known id is updated from the data, an unknown one is added under its
     * label, and a local location whose id the server did not return is removed. Example: local A
     * (id u1), B (u2) and mobile (no id), server u1 and u3: A is updated, an entry for u3 is
     * added, B is removed and mobile stays.
     */
    public void retrieveLocations(final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + subscriptionId + "/locations";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.retrieveLocations(success, failure);
                        }
                    }, failure);
                } else if (json != null) {

                    JSONArray locArray = null;
                    try {
                        locArray = json.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (locArray != null) {

                        // Ids held locally before the sync. A null id is a valid HashMap key here,
                        // and since locationForUuid never matches null, locations without ids
                        // survive the cleanup.
                        HashMap<String, String> orgLocationIds = new HashMap<String, String>();
                        for (StnLocation oldLoc : locations.values()) {
                            orgLocationIds.put(oldLoc.getUuid(), "");
                        }


                        for (int idx=0; idx < locArray.length(); ++idx) {

                            JSONObject locData = null;
                            try {
                                locData = locArray.getJSONObject(idx);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String label = null;
                            try {
                                label = locData.getString("label");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String uuid = null;
                            try {
                                uuid = locData.getString("location_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Matched by server id, not by label.
                            StnLocation l = locationForUuid(uuid);

                            if (l != null) {
                                l.updateWithData(locData);
                            } else {
                                // A new entry is keyed by label, so a local location with the same
                                // label but another id is replaced in the map.
                                l = new StnLocation(label);
                                l.updateWithData(locData);
                                locations.put(label, l);
                            }

                            // Marks this id as returned, using the id read back from l after
                            // updateWithData.
                            if (orgLocationIds.get(l.getUuid()) != null) {
                                orgLocationIds.remove(l.getUuid());
                            }
                        }

                        // delete any locations which are currently cached but were not returned back from the server

                        for (String uuid: orgLocationIds.keySet()) {
                            StnLocation l = locationForUuid(uuid);
                            if (l != null) {
                                locations.remove(l.getName());
                            }
                        }

                        NotificationsManager.this.save();

                        // The sync is saved before this request, so it persists even if fetching
                        // subscriptions fails; success fires only after subscriptions are
                        // refreshed.
                        getSubscriptions(success, failure);

                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }

            }
        };
        request.execute();

    }






    /**
     * Linear scan; the first match wins if ids repeat. A location without an id matches none.
     */
    public StnLocation locationForUuid(String uuid) {

        for (StnLocation stnLoc : locations.values()) {
            if (stnLoc.getUuid() != null && stnLoc.getUuid().equals(uuid)) {
                return stnLoc;
            }
        }

        return null;
    }




    /**
     * Creates one location on the server. When its id comes back, it stores the location under its
     * name, marks it enabled and saves. It then fetches subscriptions and, when
     * defaultSubscriptions holds flags, copies them onto the matching codes of this location and
     * pushes them with updateSubscriptions. success runs only after that whole chain; a failure in
     * any step calls failure even though the location was already created.
     */
    public void initLocation(final StnLocation location, final CompletionHandler success, final CompletionHandler failure) {

        String resource = "subscriber/" + subscriptionId + "/locations";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        dirty = true;

        // The mobile location takes the latest fix before the POST when one is known; otherwise it
        // keeps the position it was given.
        if (location.getName().equals(kMobileLocationName) && currentLocation != null) {
            location.setLat(currentLocation.getLatitude());
            location.setLng(currentLocation.getLongitude());
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> locs = new ArrayList<HashMap<String, Object>>();
        locs.add(this.locationHashMap(location));
        data.put("locations", locs);

        final StnLocation finalLocation = location;

        final NotificationsManager manager = this;

        RequestTask request = new RequestTask("POST", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accessKeyPurged(json)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void handle() {
                            NotificationsManager.this.initLocation(location, success, failure);
                        }
                    }, failure);
                } else if (json != null) {

                    JSONArray locations = null;
                    try {
                        locations = json.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (locations != null && locations.length() > 0) {

                        JSONObject locationData = null;
                        try {
                            // Only the first returned location is read, matching the single
                            // location sent.
                            locationData = locations.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (locationData != null) {
                            String uuid = null;
                            try {
                                uuid = (String)locationData.get("location_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (uuid != null) {
                                finalLocation.setUuid(uuid);
                                manager.locations.put(finalLocation.getName(), finalLocation);
                                finalLocation.setIsEnabled(true);

                                NotificationsManager.this.save();

                                manager.getSubscriptions(new CompletionHandler() {
                                    @Override
                                    public void handle() {

                                        // With no saved flags, the server's flags for the new
                                        // location stay as fetched.
                                        if (defaultSubscriptions.size() == 0) {
                                            if (success != null) {
                                                success.handle();
                                            }
                                            return;
                                        }

                                        for (String key : finalLocation.getSubscriptions().keySet()) {
                                            AlertType at = finalLocation.getSubscriptions().get(key);
                                            if (defaultSubscriptions.get(key) != null) {
                                                at.setSubscribed(defaultSubscriptions.get(key));
                                            }
                                        }

                                        updateSubscriptions(success, failure);

                                    }
                                }, failure);


                            } else {
                                if (failure != null) {
                                    failure.handle();
                                }
                            }

                        } else {
                            if (failure != null) {
                                failure.handle();
                            }
                        }
                    } else {
                        if (failure != null) {
                            failure.handle();
                        }
                    }

                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }





    /**
     * Reads the old account's flags. Every top-level key other than accessKey, saftnetId and
     * active is taken as an alert code whose integer value 1 means enabled, so {"X":1,"Y":0} gives
     * X on and Y off. A key whose value is not an integer is skipped.
     */
    private void getLegacySubscriptions(String oldSubscriptionId, final LegacySubscriptionsCompletionHandler success, final CompletionHandler failure) {

        String resource = "saftnet/accounts/" + oldSubscriptionId;
        String url = this.phase1AlertsUrl + this.oldSharedAccessKey + "/" + resource + "?" + this.getFullSigPhase1(resource, "");

        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {

                    ArrayList<LegacySubscriptionsCompletionHandler.LegacySubscription> subscriptions = new ArrayList<LegacySubscriptionsCompletionHandler.LegacySubscription>();

                    Iterator<String> keys = json.keys();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        if (key.equals("accessKey") || key.equals("saftnetId") || key.equals("active")) {
                            continue;
                        }
                        LegacySubscriptionsCompletionHandler.LegacySubscription s = new LegacySubscriptionsCompletionHandler.LegacySubscription();
                        s.code = key;

                        try {
                            s.enabled = json.getInt(key) == 1;
                            subscriptions.add(s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (success != null) {
                        success.handle(subscriptions);
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }



    /**
     * Copies the legacy on/off flags onto the first location's alert types, gives that map to
     * every location and pushes it. With no location in the map there is nothing to copy, and
     * success runs at once. Codes the legacy account lacks keep their current flag.
     */
    private void migrateLegacySubscriptions(String oldSubscriptionId, final CompletionHandler success, final CompletionHandler failure) {

        this.getLegacySubscriptions(oldSubscriptionId, new LegacySubscriptionsCompletionHandler() {
            @Override
            public void handle(List<LegacySubscription> subscriptions) {

                Collection<StnLocation> locs = NotificationsManager.this.locations.values();
                // Without a location there are no alert types to copy the flags onto.
                if (locs.isEmpty()) {
                    if (success != null) {
                        success.handle();
                    }
                    return;
                }
                // toArray()[0] takes the first value in HashMap iteration order, which is
                // unspecified, so with several locations any one may supply the alert types.
                HashMap<String, AlertType> subs = ((StnLocation) locs.toArray()[0]).getSubscriptions();
                for (AlertType t : subs.values()) {
                    boolean enabled = t.isSubscribed();
                    for (LegacySubscription s : subscriptions) {
                        if (t.getCode().equals(s.code)) {
                            enabled = s.enabled;
                            break;
                        }
                    }
                    t.setSubscribed(enabled);
                }

                for (StnLocation l : locs) {
                    l.setSubscriptions(subs);
                }

                NotificationsManager.this.updateSubscriptions(success, failure);

            }
        }, failure);
    }


    /**
     * Reads the old account's locations from a top-level JSON array. Each object gives name, lat
     * and lon; when one is missing, the fields after it are not read, but the entry is still
     * added.
     */
    private void getLegacyLocations(String oldSubscriptionId, final LegacyLocationsCompletionHandler success, final CompletionHandler failure) {
        String resource = "saftnet/accounts/" + oldSubscriptionId + "/locations";
        String url = this.phase1AlertsUrl + this.oldSharedAccessKey + "/" + resource + "?" + this.getFullSigPhase1(resource, "");

        RequestTask request = new RequestTask("GET", url, null) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                JSONArray json = null;
                try {
                    json = new JSONArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    ArrayList<LegacyLocationsCompletionHandler.LegacyLocation> locations = new ArrayList<LegacyLocationsCompletionHandler.LegacyLocation>();
                    for (int i=0; i < json.length(); ++i) {
                        JSONObject data = null;
                        try {
                            data = json.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (data != null) {
                            LegacyLocationsCompletionHandler.LegacyLocation loc = new LegacyLocationsCompletionHandler.LegacyLocation();
                            try {
                                loc.name = data.getString("location");
                                loc.lat = data.getDouble("lat");
                                loc.lon = data.getDouble("lon");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            locations.add(loc);

                        }
                    }
                    if (success != null) {
                        success.handle(locations);
                    }
                } else {
                    if (failure != null) {
                        failure.handle();
                    }
                }
            }
        };
        request.execute();
    }



    /**
     * Reports the full local state: push token, status from loggedIn, app key, language, and every
     * location with its id, geometry and flags. It returns without a request until both the
     * subscriber id and the token exist. The only reaction to the reply is on an invalid key: a
     * new key is made and ping runs again. All other outcomes, including a failed regeneration,
     * are ignored.
     */
    public void ping() {
        if (subscriptionId == null || deviceToken == null) {
            return;
        }

        String resource = "subscriber/" + subscriptionId + "/ping";
        String url = this.secureAlertsUrl + this.sharedAccessKey + "/" + resource + "?" + this.getFullSig(resource, "");

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("delivery_token", this.deviceToken);
        data.put("delivery_type", "GCM");
        data.put("status", loggedIn ? "active" : "inactive" );
        data.put("application_appkey", this.appKey);
        if (languageCode != null) {
            data.put("language_code", languageCode);
        }

        ArrayList<HashMap<String, Object>> locs = new ArrayList<HashMap<String, Object>>();
        for (StnLocation l : this.locations.values()) {
            // Unlike updateSubscriptions, each location sends its own flags here.
            HashMap<String, Object> location = locationHashMap(l);
            location.remove("active");
            location.put("location_id", l.getUuid());
            location.put("subscriptions", this.makeSubscriptionArray(l));
            locs.add(location);
        }
        data.put("locations", locs);


        RequestTask request = new RequestTask("POST", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (accessKeyPurged(json)) {
                        generateAndUpdateNewAccessKeys(new CompletionHandler() {
                            @Override
                            public void handle() {
                                NotificationsManager.this.ping();
                            }
                        }, new CompletionHandler() {
                            @Override
                            public void handle() {
                            }
                        });
                    }
                }

            }
        };
        request.execute();
    }



    /**
     * Marks the old account inactive by sending active 0. Any non-null reply counts as success
     * without its content being read, and the success handler must be non-null.
     */
    private void deactivateLegacySubscription(String oldSubscriptionId, final CompletionHandler success, final CompletionHandler failure) {
        String resource = "saftnet/accounts/" + oldSubscriptionId + "/status";
        String url = this.phase1AlertsUrl + this.oldSharedAccessKey + "/" + resource + "?" + this.getFullSigPhase1(resource, "");


        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("active", new Integer(0));

        RequestTask request = new RequestTask("PUT", url, data) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {
                    if (failure != null) {
                        failure.handle();
                    }
                    return;
                }

                success.handle();
            }
        };
        request.execute();
    }


    /**
     * Creates legacy locations one by one through initLocation, passing the rest of the list on as
     * a subList. When the list is empty and handleMobileLocation is set, an existing mobile
     * location is deleted through deleteLocation if it has an id, or only dropped from the map if
     * not. Success runs after that.
     */
    private void migrateNextLegacyLocation(final List<LegacyLocationsCompletionHandler.LegacyLocation> legacyLocations, final boolean handleMobileLocation, final CompletionHandler success, final CompletionHandler failure) {

        if (legacyLocations.size() == 0) {
            StnLocation mobileLocaton = getLocationWithName(NotificationsManager.kMobileLocationName);
            if (mobileLocaton != null && mobileLocaton.getUuid() != null && handleMobileLocation) {
                NotificationsManager.this.deleteLocation(mobileLocaton, true, new CompletionHandler() {
                    @Override
                    public void handle() {
                        if (success != null) {
                            success.handle();
                        }
                    }
                }, failure);

            } else if (mobileLocaton != null && handleMobileLocation) {

                locations.remove(NotificationsManager.kMobileLocationName);

                if (success != null) {
                    success.handle();
                }

            } else {

                if (success != null) {
                    success.handle();
                }
            }
            return;
        }

        LegacyLocationsCompletionHandler.LegacyLocation legacyLocation = legacyLocations.get(0);
        // subList views the rest without copying; each step takes a view of the previous view.
        final List<LegacyLocationsCompletionHandler.LegacyLocation> newLegacyLocations = legacyLocations.subList(1, legacyLocations.size());

        // A location without a position is not copied.
        if (legacyLocation.lon == 0 && legacyLocation.lat == 0) {
            this.migrateNextLegacyLocation(newLegacyLocations, handleMobileLocation, success, failure);
            return;
        }

        StnLocation location = new StnLocation(legacyLocation.name);
        location.setLat(legacyLocation.lat);
        location.setLng(legacyLocation.lon);

        // Put in the map before the POST. initLocation puts it again under the same name once the
        // id arrives; on failure it stays in the map without an id.
        locations.put(location.getName(), location);

        this.initLocation(location, new CompletionHandler() {
            @Override
            public void handle() {

                NotificationsManager.this.migrateNextLegacyLocation(newLegacyLocations, handleMobileLocation, success, failure);
            }
        }, failure);

    }


    /**
     * Moves an old account to the new service. It stores the old key pair, makes sure a new access
     * key exists (provisioning one when none is set), then registers and activates. It then
     * migrates: legacy locations are created one by one, the legacy flags are copied and pushed,
     * and the old account is deactivated before success. Any failure stops the chain at that step.
     */
    public void migrateFromPhase1ToPhase2(String oldSubscriptionId, String oldAccessKey, String oldAccessKeySecret, final CompletionHandler success, final CompletionHandler failure) {

        this.setOldSharedAccessKey(oldAccessKey);
        this.setOldSharedAccessKeySecret(oldAccessKeySecret);

        final String oldSId = oldSubscriptionId;
        CompletionHandler migrateLocations = new CompletionHandler() {
            @Override
            public void handle() {

                NotificationsManager.this.getLegacyLocations(oldSId, new LegacyLocationsCompletionHandler() {
                    @Override
                    public void handle(List<LegacyLocation> legacyLocations) {

                        // An old account with no locations goes straight to the flags and
                        // deactivation.
                        if (legacyLocations == null || legacyLocations.size() == 0) {
                            NotificationsManager.this.migrateLegacySubscriptions(oldSId, new CompletionHandler() {
                                @Override
                                public void handle() {
                                    NotificationsManager.this.deactivateLegacySubscription(oldSId, new CompletionHandler() {
                                        @Override
                                        public void handle() {
                                            success.handle();
                                        }
                                    }, failure);
                                }
                            }, failure);

                            return;
                        }

                        // handleMobileLocation is true when the legacy list has a mobile entry at
                        // 0,0. Example: [Home (1, 2), mobile (0, 0)] sets it; the mobile entry is
                        // filtered out, and any current mobile location is removed at the end. A
                        // mobile entry at (3, 4) is copied like any other location.
                        boolean handleMobileLocation = false;
                        for (LegacyLocation l : legacyLocations) {
                            if (l.name.equals(kMobileLocationName)) {
                                if (l.lat == 0 && l.lon == 0) {
                                    handleMobileLocation = true;
                                    break;
                                }
                            }
                        }


                        // Mobile entries are dropped only when handleMobileLocation is set; all
                        // other entries keep their order.
                        ArrayList<LegacyLocation> locations = new ArrayList<LegacyLocation>();
                        for (LegacyLocation l : legacyLocations) {
                            if (l.name.equals(kMobileLocationName)) {
                                if (!handleMobileLocation) {
                                    locations.add(l);
                                }
                            } else {
                                locations.add(l);
                            }
                        }


                        NotificationsManager.this.migrateNextLegacyLocation(locations, handleMobileLocation, new CompletionHandler() {
                            @Override
                            public void handle() {

                                NotificationsManager.this.migrateLegacySubscriptions(oldSId, new CompletionHandler() {
                                    @Override
                                    public void handle() {
                                        NotificationsManager.this.deactivateLegacySubscription(oldSId, new CompletionHandler() {
                                            @Override
                                            public void handle() {
                                                success.handle();
                                            }
                                        }, failure);
                                    }
                                }, failure);


                            }
                        }, failure);
                    }
                }, failure);
            }
        };

        // register runs whether or not subscriptionId is already set, and activate follows it
        // before any location is copied.
        CompletionHandler registerAndActivate = new CompletionHandler() {
            @Override
            public void handle() {
                NotificationsManager.this.register(new CompletionHandler() {
                    @Override
                    public void handle() {
                        NotificationsManager.this.activate(new CompletionHandler() {
                            @Override
                            public void handle() {
                                migrateLocations.handle();
                            }
                        }, failure);
                    }
                }, failure);
            }
        };

        // An existing key is reused; otherwise one is provisioned and saved first.
        if (this.sharedAccessKey != null) {
            registerAndActivate.handle();
        } else {
            this.provisionAccessKeys(new CompletionHandler() {
                @Override
                public void handle() {
                    registerAndActivate.handle();
                }
            }, failure);
        }
    }




    /**
     * Gson-saved snapshot of the manager's persistent fields. The URLs, old key pair, queued
     * default locations and latest fix are not part of it, so after a restart they hold the values
     * the constructor gives them. The constructor copies references, so the maps are the manager's
     * own.
     */
    private class NotificationManagerData implements Serializable {
        private String deviceToken;
        private String subscriptionId;
        private String appKey;
        private boolean dirty;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;
        private String gcmProjectNumber;
        private boolean loggedIn;
        private HashMap<String, StnLocation> locations;
        private HashMap<String, Boolean> defaultSubscriptions;
        private String languageCode;

        public NotificationManagerData(NotificationsManager manager) {
            this.deviceToken = manager.deviceToken;
            this.subscriptionId = manager.subscriptionId;
            this.appKey = manager.appKey;
            this.dirty = manager.dirty;
            this.sharedSecret = manager.sharedSecret;
            this.sharedAccessKey = manager.sharedAccessKey;
            this.sharedAccessKeySecret = manager.sharedAccessKeySecret;
            this.gcmProjectNumber = manager.gcmProjectNumber;
            this.loggedIn = manager.loggedIn;
            this.locations = manager.locations;
            this.defaultSubscriptions = manager.defaultSubscriptions;
            this.languageCode = manager.languageCode;
        }

        /**
         * Restores every field. The secret goes through setSharedAccessKeySecret so mac is
         * rebuilt, and the maps are replaced by the deserialized ones, not merged.
         */
        public void loadManager(NotificationsManager manager) {
            manager.dirty = this.dirty;
            manager.deviceToken = this.deviceToken;
            manager.subscriptionId = this.subscriptionId;
            manager.appKey = this.appKey;
            manager.sharedSecret = this.sharedSecret;
            manager.sharedAccessKey = this.sharedAccessKey;
            manager.setSharedAccessKeySecret(this.sharedAccessKeySecret);
            manager.gcmProjectNumber = this.gcmProjectNumber;
            manager.loggedIn = this.loggedIn;
            manager.locations = this.locations;
            manager.defaultSubscriptions = this.defaultSubscriptions;
            manager.languageCode = this.languageCode;
        }

    }


    /**
     * Runs one HTTP request in the background and hands the body, or null on failure, to
     * onPostExecute on the main thread, which callers override. A non-200 reply whose JSON carries
     * the invalid-key code becomes {"error_code":N}. Any other error status, and any I/O error,
     * yields null.
     */
    class RequestTask extends AsyncTask<Void, Void, String> {

        private HashMap<String, Object> params;
        private String method;
        private String url;

        public RequestTask(String method, String url, HashMap<String, Object> params) {
            this.params = params;
            this.method = method;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... args) {
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;

            if (kLogRequests) {
                Log.d(kLogTag, method + ": " + url);
                if (params != null && params.size() != 0) {
                    // parameter values may carry secrets, so only the keys are logged
                    Log.d(kLogTag, params.keySet().toString());
                }
            }

            HttpUriRequest request;
            try {

                // Any method other than POST, PUT or DELETE is sent as GET.
                if (method.equals("POST")) {
                    request = new HttpPost(url);
                } else if (method.equals("PUT")) {
                    request = new HttpPut(url);
                } else if (method.equals("DELETE")) {
                    request = new HttpDelete(url);
                } else {
                    request = new HttpGet(url);
                }

                // Only POST and PUT requests accept the body through the cast below, so GET and
                // DELETE callers pass null params, as all of them here do.
                if (params != null) {
                    // The map is turned into a JSONObject and sent as UTF-8 text with a JSON
                    // content type.
                    JSONObject json = new JSONObject(params);
                    String jsonString = JsonConversion.jsonObjectToString(json);

                    ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(jsonString, "UTF8"));
                    ((HttpRequestBase) request).setHeader("Content-type", "application/json");
                }

                HttpResponse response = httpclient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                HttpEntity reponseEntity = response.getEntity();

                if(statusLine.getStatusCode() == 200){

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    reponseEntity.writeTo(out);
                    responseString = out.toString();
                    out.close();

                    // An empty 200 body becomes "{}", so callers parse an object and take their
                    // success path.
                    if (responseString == null || responseString.length() == 0) {
                        responseString = "{}";
                    }

                    if (kLogRequests) {
                        // response bodies may carry access key secrets, so only the status is logged
                        Log.d(kLogTag, "Status " + statusLine.getStatusCode());
                    }

                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    reponseEntity.writeTo(out);
                    String errorString = out.toString();
                    out.close();

                    if (errorString != null && errorString.length() != 0) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(errorString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (json != null) {
                            long code = -1;
                            try {
                                code = json.getLong("error_code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only the invalid-key code is passed on; any other error falls
                            // through to the IOException below, and so to null.
                            if (code > 0 && code == NotificationsManager.kINVALID_ACCESS_KEY_ERROR_CODE) {
                                return "{\"error_code\":" + code + "}";
                            }
                        }
                    }

                    // Thrown to reach the shared catch, which leaves responseString null.
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    }


    /**
     * Queued entry for addAllDefaultLocation: a name and a position.
     */
    private class DefaultLocation {
        public double lon;
        public double lat;
        public String name;
    }

}
