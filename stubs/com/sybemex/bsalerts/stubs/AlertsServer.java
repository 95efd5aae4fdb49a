// Stands in for the alerts service that NotificationsManager calls (shared keys, subscribers, locations,
// subscriptions, notices, geocode search, legacy accounts) and for the reverse geocoder it reads.
package com.sybemex.bsalerts.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the whole service in static memory behind one HTTP context and answers with a JSON content
 * type; Fail carries an error's status and body. start() loads the app, alert-type and place
 * tables from tab-separated files under DIR before it serves. A client trades an app key and its
 * open secret at sharedkey for an access key and secret. It then signs subscriber, reports and
 * legacy calls with an HMAC of a request string and a timestamp within 300 seconds of now.
 * Subscribers and locations are JSON objects edited in place, and notices() matches issued alerts
 * to subscribed locations by type code and distance.
 */
public class AlertsServer {

    static final String DIR = "stubs/com/sybemex/bsalerts/stubs/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private static HttpServer server;
    private static List<String[]> apps, types, places;
    /** key -> {secret, appkey} */
    private static final Map<String, String[]> keys = new HashMap<>();
    private static final Set<String> purged = new HashSet<>();
    private static final Map<String, JsonObject> subscribers = new HashMap<>();
    private static final Map<String, String> subscriberKeys = new HashMap<>();
    /** id -> {key, secret, account, locations} */
    private static final Map<String, JsonObject> legacy = new HashMap<>();
    private static final List<JsonObject> alerts = new ArrayList<>();

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    /** Starts on a free loopback port; returns the base URL, e.g. "http://127.0.0.1:4711/". */
    public static synchronized String start() throws IOException {
        apps = table("apps.tsv");
        types = table("alert_types.tsv");
        places = table("places.tsv");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", AlertsServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The tables stay loaded until the next start() reloads them, while every key, subscriber,
     * legacy and alert map is emptied, so one run leaves nothing for the next.
     */
    public static synchronized void stop() {
        server.stop(0);
        keys.clear();
        purged.clear();
        subscribers.clear();
        subscriberKeys.clear();
        legacy.clear();
        alerts.clear();
    }

    /** Makes the server answer every later call with this key by error_code 800103. */
    public static synchronized void purge(String key) {
        purged.add(key);
    }

    public static synchronized JsonObject subscriber(String id) {
        return subscribers.get(id);
    }

    public static synchronized JsonObject legacyAccount(String id) {
        return legacy.get(id).getAsJsonObject("account");
    }

    public static synchronized void addLegacyAccount(String id, String key, String secret, String account, String locations) {
        JsonObject a = new JsonObject();
        a.addProperty("key", key);
        a.addProperty("secret", secret);
        a.add("account", JsonParser.parseString(account));
        a.add("locations", JsonParser.parseString(locations));
        legacy.put(id, a);
    }

    /** Issues an alert of type code at lat, lon; it reaches subscribed locations within 50 km. */
    public static synchronized String issueAlert(String code, double lat, double lon, double bti, String text) {
        return issueAlert(code, lat, lon, bti, text, Instant.now());
    }

    /** As above, issued at the given time; it expires an hour later. */
    public static synchronized String issueAlert(String code, double lat, double lon, double bti, String text, Instant issued) {
        JsonObject a = new JsonObject();
        String id = UUID.randomUUID().toString();
        a.addProperty("id", id);
        a.addProperty("code", code);
        a.addProperty("lat", lat);
        a.addProperty("lon", lon);
        a.addProperty("bti", bti);
        a.addProperty("text", text);
        a.addProperty("issue_time", TIME.format(issued));
        a.addProperty("expire_time", TIME.format(issued.plusSeconds(3600)));
        alerts.add(a);
        return id;
    }

    private static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + name), StandardCharsets.UTF_8)) {
            rows.add(line.split("\t"));
        }
        return rows;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        int status = 200;
        String out;
        try {
            // Routing and the control methods share the class lock, so a request never sees a
            // half-made change from test code on another thread.
            synchronized (AlertsServer.class) {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), q,
                        body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject()).toString();
            }
        } catch (Fail f) {
            status = f.status;
            out = f.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            out = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonElement route(String method, String path, Map<String, String> q, JsonObject in) {
        String[] p = path.substring(1).split("/", -1);
        if (p[0].equals("maps")) {
            String[] ll = q.get("latlng").split(",");
            return reverseGeocode(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        }
        if (p.length == 3 && p[2].equals("sharedkey")) {
            return sharedKey(p[1], in);
        }
        if (p[2].equals("saftnet")) {
            return legacyCall(path, p, q, in);
        }
        String secret = secretOf(p[1]);
        if (p[2].equals("reports")) {
            check(secret, p[1] + ":" + q.get("ts"), q);
            return geocode(p[4], p[4].equals("city.json") ? q.get("name") : q.get("location"));
        }
        check(secret, "GET\n" + path + "\nts=" + q.get("ts"), q);
        if (p.length == 4 && p[3].isEmpty()) {
            JsonObject s = new JsonObject();
            String id = UUID.randomUUID().toString();
            s.addProperty("subscriber_id", id);
            s.addProperty("status", "inactive");
            for (String f : new String[] {"delivery_token", "delivery_type", "application_appkey", "language_code"}) {
                if (in.has(f)) {
                    s.add(f, in.get(f));
                }
            }
            s.add("locations", new JsonArray());
            for (JsonElement l : in.getAsJsonArray("locations")) {
                s.getAsJsonArray("locations").add(newLocation(l.getAsJsonObject()));
            }
            subscribers.put(id, s);
            subscriberKeys.put(id, p[1]);
            return wrap("subscriber", s);
        }
        JsonObject s = subscribers.get(p[3]);
        if (s == null) {
            throw new Fail(404, "{\"error\":\"no subscriber\"}");
        }
        if (p.length == 4 && in.has("old_access_key")) {
            String old = subscriberKeys.get(p[3]);
            // The subscriber moves to the calling key only when old_access_key equals the HMAC of
            // its old key under that key's own secret.
            if (!hmac(keys.get(old)[0], old).equals(in.get("old_access_key").getAsString())) {
                throw new Fail(403, "{\"error\":\"old_access_key does not match\"}");
            }
            subscriberKeys.put(p[3], p[1]);
            return wrap("subscriber", s);
        }
        if (!p[1].equals(subscriberKeys.get(p[3]))) {
            throw new Fail(403, "{\"error\":\"subscriber has another key\"}");
        }
        JsonArray locs = s.getAsJsonArray("locations");
        if (p.length == 4) {
            for (String f : new String[] {"status", "language_code"}) {
                if (in.has(f)) {
                    s.add(f, in.get(f));
                }
            }
            return wrap("subscriber", s);
        }
        if (p[4].equals("ping")) {
            for (String f : new String[] {"delivery_token", "delivery_type", "status", "application_appkey"}) {
                s.add(f, in.get(f));
            }
            s.remove("language_code");
            if (in.has("language_code")) {
                s.add("language_code", in.get("language_code"));
            }
            for (JsonElement e : in.getAsJsonArray("locations")) {
                JsonObject l = e.getAsJsonObject(), mine = l.has("location_id") ? find(locs, l.get("location_id").getAsString()) : null;
                if (mine != null) {
                    mine.add("label", l.get("label"));
                    mine.add("location_value", l.get("location_value"));
                    subscribe(mine, l.getAsJsonArray("subscriptions"));
                }
            }
            return wrap("subscriber", s);
        }
        if (p[4].equals("notices")) {
            return notices(s);
        }
        if (p.length == 5 && method.equals("POST")) {
            JsonArray made = new JsonArray();
            for (JsonElement l : in.getAsJsonArray("locations")) {
                made.add(newLocation(l.getAsJsonObject()));
            }
            locs.addAll(made);
            return wrap("locations", made);
        }
        if (p.length == 5) {
            return wrap("locations", locs);
        }
        if (p[5].equals("subscriptions") && p.length == 6) {
            for (JsonElement e : in.getAsJsonArray("subscription_profiles")) {
                JsonObject profile = e.getAsJsonObject();
                subscribe(location(locs, profile.get("location_id").getAsString()), profile.getAsJsonArray("subscriptions"));
            }
            return in;
        }
        if (p[5].equals("subscriptions")) {
            return wrap("subscription_profile", profile(location(locs, p[6]), s.has("language_code") && s.get("language_code").getAsString().equals("es")));
        }
        JsonObject l = location(locs, p[5]);
        if (method.equals("DELETE")) {
            locs.remove(l);
        } else {
            l.add("label", in.get("label"));
            l.add("location_value", in.get("location_value"));
        }
        return wrap("location", l);
    }

    private static JsonObject wrap(String name, JsonElement e) {
        JsonObject o = new JsonObject();
        o.add(name, e);
        return o;
    }

    private static JsonObject sharedKey(String appKey, JsonObject in) {
        for (String[] app : apps) {
            if (app[0].equals(appKey) && in.has("open_shared_key_secret") && app[1].equals(in.get("open_shared_key_secret").getAsString())) {
                JsonObject o = new JsonObject();
                String key = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                keys.put(key, new String[] {secret, appKey});
                o.addProperty("key", key);
                o.addProperty("secret", secret);
                return o;
            }
        }
        throw new Fail(401, "{\"error\":\"unknown app key or secret\"}");
    }

    private static String secretOf(String key) {
        if (purged.contains(key)) {
            throw new Fail(401, "{\"error_code\":800103}");
        }
        if (!keys.containsKey(key)) {
            throw new Fail(401, "{\"error\":\"unknown access key\"}");
        }
        return keys.get(key)[0];
    }

    /** HMAC-SHA1, URL-safe Base64 with "=" padding. */
    static String hmac(String secret, String plain) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(plain.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void check(String secret, String plain, Map<String, String> q) {
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(q.getOrDefault("ts", "0"));
        if (Math.abs(age) > 300 || !hmac(secret, plain).equals(q.get("sig"))) {
            throw new Fail(401, "{\"error\":\"bad signature\"}");
        }
    }

    private static JsonObject newLocation(JsonObject in) {
        JsonObject l = new JsonObject();
        l.addProperty("location_id", UUID.randomUUID().toString());
        l.add("label", in.get("label"));
        l.add("location_type", in.get("location_type"));
        l.add("location_value", in.get("location_value"));
        l.addProperty("active", true);
        l.addProperty("created", TIME.format(Instant.now()));
        JsonArray subs = new JsonArray();
        for (String[] t : types) {
            JsonObject sub = new JsonObject();
            sub.addProperty("alert_type_id", t[0]);
            sub.addProperty("is_subscribed", t[4].equals("1"));
            subs.add(sub);
        }
        l.add("subscriptions", subs);
        return l;
    }

    private static JsonObject find(JsonArray locs, String id) {
        for (JsonElement e : locs) {
            if (e.getAsJsonObject().get("location_id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject location(JsonArray locs, String id) {
        JsonObject l = find(locs, id);
        if (l == null) {
            throw new Fail(404, "{\"error\":\"no location\"}");
        }
        return l;
    }

    /** Types the data file marks immutable keep their flag. */
    private static void subscribe(JsonObject loc, JsonArray changes) {
        for (JsonElement c : changes) {
            for (JsonElement e : loc.getAsJsonArray("subscriptions")) {
                JsonObject sub = e.getAsJsonObject();
                if (sub.get("alert_type_id").equals(c.getAsJsonObject().get("alert_type_id")) && type(sub)[3].equals("1")) {
                    sub.add("is_subscribed", c.getAsJsonObject().get("is_subscribed"));
                }
            }
        }
    }

    private static String[] type(JsonObject sub) {
        for (String[] t : types) {
            if (t[0].equals(sub.get("alert_type_id").getAsString())) {
                return t;
            }
        }
        throw new IllegalStateException();
    }

    private static JsonObject profile(JsonObject loc, boolean spanish) {
        JsonObject o = new JsonObject();
        JsonArray out = new JsonArray();
        for (JsonElement e : loc.getAsJsonArray("subscriptions")) {
            String[] t = type(e.getAsJsonObject());
            JsonObject sub = new JsonObject();
            sub.addProperty("alert_type_id", t[0]);
            sub.addProperty("alert_type_xid", t[1]);
            sub.addProperty("category", t[2]);
            sub.addProperty("is_mutable", t[3].equals("1"));
            sub.add("is_subscribed", e.getAsJsonObject().get("is_subscribed"));
            sub.addProperty("description", t[spanish ? 7 : 5]);
            sub.addProperty("long_description", t[spanish ? 8 : 6]);
            out.add(sub);
        }
        o.add("location_id", loc.get("location_id"));
        o.add("subscriptions", out);
        return o;
    }

    /** Rough km between two points, good enough at the scale of a town. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        return 111.2 * Math.hypot(lat2 - lat1, (lon2 - lon1) * Math.cos(Math.toRadians(lat1)));
    }

    private static JsonObject notices(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonObject a : alerts) {
            JsonArray names = new JsonArray();
            for (JsonElement e : s.getAsJsonArray("locations")) {
                JsonObject l = e.getAsJsonObject();
                JsonArray c = JsonParser.parseString(l.get("location_value").getAsString()).getAsJsonObject().getAsJsonArray("coordinates");
                boolean subscribed = false;
                for (JsonElement sub : l.getAsJsonArray("subscriptions")) {
                    subscribed |= type(sub.getAsJsonObject())[1].equals(a.get("code").getAsString()) && sub.getAsJsonObject().get("is_subscribed").getAsBoolean();
                }
                if (subscribed && km(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), c.get(1).getAsDouble(), c.get(0).getAsDouble()) <= 50) {
                    names.add(l.get("label"));
                }
            }
            // The current notices only: expire_time has the same fixed-width form as TIME.
            if (names.size() > 0 && a.get("expire_time").getAsString().compareTo(TIME.format(Instant.now())) > 0) {
                JsonObject alert = new JsonObject(), template = new JsonObject(), n = new JsonObject();
                alert.add("code", a.get("code"));
                alert.add("issue_time", a.get("issue_time"));
                alert.add("expire_time", a.get("expire_time"));
                alert.add("locations", names);
                template.add("bti", a.get("bti"));
                template.add("notice_text", a.get("text"));
                alert.add("template_values", template);
                n.add("id", a.get("id"));
                n.add("content", a.get("text"));
                n.add("alert", alert);
                out.add(n);
            }
        }
        return wrap("notices", out);
    }

    private static JsonObject place(String[] pl) {
        JsonObject o = new JsonObject();
        JsonArray c = new JsonArray();
        c.add(Double.parseDouble(pl[4]));
        c.add(Double.parseDouble(pl[3]));
        o.addProperty("city", pl[0]);
        o.addProperty("state", pl[1]);
        o.addProperty("zip", pl[2]);
        o.add("coordinates", c);
        return o;
    }

    /** city.json matches the start of "city state", address.json the zip code. */
    private static JsonObject geocode(String kind, String term) {
        JsonArray data = new JsonArray();
        for (String[] pl : places) {
            if (kind.equals("city.json") ? (pl[0] + " " + pl[1]).toLowerCase().startsWith(term.replace(",", "").toLowerCase()) : pl[2].equals(term)) {
                data.add(place(pl));
            }
        }
        return wrap("geocode", wrap("data", data));
    }

    /** The nearest place within 100 km, as address components. */
    private static JsonObject reverseGeocode(double lat, double lon) {
        String[] best = null;
        double bestKm = 100;
        for (String[] pl : places) {
            double d = km(lat, lon, Double.parseDouble(pl[3]), Double.parseDouble(pl[4]));
            if (d <= bestKm) {
                best = pl;
                bestKm = d;
            }
        }
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        if (best != null) {
            JsonArray comps = new JsonArray();
            String[][] parts = {{best[0], "locality"}, {best[1], "administrative_area_level_1"}, {best[2], "postal_code"}, {"US", "country"}};
            for (String[] part : parts) {
                JsonObject c = new JsonObject();
                JsonArray t = new JsonArray();
                t.add(part[1]);
                t.add("political");
                c.addProperty("long_name", part[0]);
                c.addProperty("short_name", part[0]);
                c.add("types", t);
                comps.add(c);
            }
            results.add(wrap("address_components", comps));
        }
        o.add("results", results);
        o.addProperty("status", best != null ? "OK" : "ZERO_RESULTS");
        return o;
    }

    /** The legacy API signs its path without the "/v1" prefix. */
    private static JsonElement legacyCall(String path, String[] p, Map<String, String> q, JsonObject in) {
        JsonObject a = legacy.get(p[4]);
        if (a == null || !a.get("key").getAsString().equals(p[1])) {
            throw new Fail(404, "{\"error\":\"no account\"}");
        }
        check(a.get("secret").getAsString(), "GET\n" + path.substring(3) + "\nts=" + q.get("ts"), q);
        if (p.length == 5) {
            return a.get("account");
        }
        if (p[5].equals("locations")) {
            return a.get("locations");
        }
        a.getAsJsonObject("account").add("active", in.get("active"));
        return a.get("account");
    }
}
