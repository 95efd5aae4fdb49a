package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A place the subscriber gets alerts for. Kept by NotificationsManager under its name, which is
 * also the label sent to the server. uuid is the server's location_id; the image is not a field but
 * lives in BitmapManager under the uuid, so the object stays small for Gson and intents.
 */
public class StnLocation implements Serializable {
    private String name;
    private double lat;
    private double lng;
    private String uuid;
    private String phone;
    private String addressAndZip;
    private boolean enabled;
    private boolean isDefault;
    private boolean checked;
    /**
     * Set only from the server's reply; null for a location not yet read back.
     */
    private Date createDate;
    private HashMap<String, AlertType> subscriptions = new HashMap<String, AlertType>();

    public StnLocation(String name) {
        this.name = name;
    }

    /**
     * Reads one entry of the server's locations list: label, location_id, location_value (the
     * GeoJSON point text, longitude first), active and created (UTC, no zone).
     */
    public void updateWithData(JSONObject data) {
        try {
            name = data.getString("label");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            uuid = data.getString("location_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray coordinates = new JSONObject(data.getString("location_value")).getJSONArray("coordinates");
            lng = coordinates.getDouble(0);
            lat = coordinates.getDouble(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            enabled = data.getBoolean("active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
            createDate = formatter.parse(data.getString("created") + " GMT");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getImage(Context context) {
        return BitmapManager.getImage(uuid, context);
    }

    public void setImage(Bitmap image, Context context) {
        BitmapManager.setImage(uuid, image, context);
    }

    public void getImageWithCompletion(Context context, ImageCompletionHandler handler) {
        BitmapManager.getImageWithCompletion(uuid, context, handler);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddressAndZip() {
        return addressAndZip;
    }

    public void setAddressAndZip(String addressAndZip) {
        this.addressAndZip = addressAndZip;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public HashMap<String, AlertType> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(HashMap<String, AlertType> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
