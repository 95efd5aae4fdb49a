/*
 * Holds one alert received as JSON (Gson reads the short keys given by each SerializedName) and
 * derives display data from it. Its location names are resolved against the locations held by
 * NotificationsManager. The resolved locations are then used to find phones, build a
 * comma-separated list, pick an image, and choose between singular and plural wording. Time
 * helpers compare the issue and expiry dates with the current clock. getMessageText combines the
 * alert type title, the location wording and the times into either HTML or plain text, taking its
 * phrases from StringManager.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alert implements Serializable {
    @SerializedName("a") private String alertId;
    /**
     * Defaults to 0, which getMessageText treats as no value, leaving the BTI phrase out of the
     * plain-text message.
     */
    @SerializedName("f") private float bti = 0f;
    @SerializedName("b") private String message;
    @SerializedName("h") private boolean read = false;
    @SerializedName("c") private String code;
    @SerializedName("e") private Date issueDate;
    /**
     * These two fields carry no SerializedName, so Gson uses the field names themselves as JSON
     * keys.
     */
    private Date expireDate;
    private String noticeText;
    /**
     * Each entry is compared by equals against StnLocation.getName() of the locations held by
     * NotificationsManager.
     */
    @SerializedName("g") private List<String> locationNames;

    public String getNoticeText() {
        return noticeText;
    }

    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public float getBti() {
        return bti;
    }

    public void setBti(float bti) {
        this.bti = bti;
    }

    public List<String> getLocationNames() {
        return locationNames;
    }

    public void setLocationNames(List<String> locationNames) {
        this.locationNames = locationNames;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * True when at least one resolved location has a non-null, non-empty phone string.
     */
    public boolean associatedLocationHasPhone(Context context) {
        return getLocationsWithPhone(context).size() > 0 ?  true : false;
    }

    public List<StnLocation> getLocationsWithPhone(Context context) {
        List<StnLocation> locations = getLocations(context);
        List<StnLocation> phoneLocs = new ArrayList<StnLocation>();
        for (StnLocation l : locations) {
            if (l.getPhone() != null && l.getPhone().length() > 0) {
                phoneLocs.add(l);
            }
        }
        return phoneLocs;
    }

    /**
     * Walks every location known to NotificationsManager and keeps those whose name appears in
     * locationNames, so the result follows the manager's iteration order, not the order of
     * locationNames. A null or empty name list, or names with no matching location, give an empty
     * list rather than null.
     */
    public List<StnLocation> getLocations(Context context) {
        ArrayList<StnLocation> alertLocations;
        if (locationNames != null && locationNames.size() != 0) {
            Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();
            alertLocations = new ArrayList<StnLocation>();
            for (StnLocation l : locations) {
                // A name repeated in locationNames still adds its location only once, because the
                // loop runs over the locations and not over the names.
                if (locationNames.contains(l.getName())) {
                    alertLocations.add(l);
                }
            }
        } else {
            alertLocations = new ArrayList<StnLocation>();
        }
        return alertLocations;
    }

    /**
     * With resolved locations "Home" and "Office" this yields "Home, Office"; with none it yields
     * an empty string.
     */
    public String getLocationsListString(Context context) {
        List<StnLocation> locations = getLocations(context);
        String delim = "";
        String listString = "";
        for (StnLocation l : locations) {
            listString = listString + delim + l.getName();
            delim = ", ";
        }
        return listString;
    }

    /**
     * Only the first name in locationNames is looked up. The result is null when that name matches
     * no known location.
     */
    public StnLocation getLocation(Context context) {
        if (locationNames == null || locationNames.size() == 0) {
            return null;
        }

        Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();
        String locationName = locationNames.get(0);
        for (StnLocation l : locations) {
            if (l.getName().equals(locationName)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Delivers the image of the first resolved location that BitmapManager reports as stored,
     * through that location's own loader. When no location has an image, the callback is called at
     * once with the bundled default bitmap.
     */
    public void getFirstLocationImage(final Context context, final ImageCompletionHandler completion) {
        List<StnLocation> locations = getLocations(context);
        for (StnLocation l : locations) {
            if (BitmapManager.hasImage(l.getUuid(), context)) {
                l.getImageWithCompletion(context, completion);
                return;
            }
        }
        completion.handle(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.default_loc));
    }

    /**
     * Same choice as the callback version, but the bitmap is returned directly from
     * StnLocation.getImage.
     */
    public Bitmap getFirstLocationImage(final Context context) {
        List<StnLocation> locations = getLocations(context);
        for (StnLocation l : locations) {
            if (BitmapManager.hasImage(l.getUuid(), context)) {
                return l.getImage(context);
            }
        }
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.default_loc);
    }

    public String getFormattedTimeAgoString() {
        // A minimum resolution of 0 lets the platform pick the finest unit, so the text reads like
        // "5 minutes ago", measured from the issue date to now.
        return (String) DateUtils.getRelativeTimeSpanString(getIssueDate().getTime(), new Date().getTime(), 0);

    }

    public boolean isOlderThan24Hours() {
        if (issueDate != null) {
            // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in long arithmetic. An
            // alert issued 25 hours ago returns true, and one issued 23 hours ago returns false.
            return (issueDate.getTime() < (new Date().getTime() - 24l * 60l * 60l * 1000l));
        } else {
            return false;
        }
    }

    public boolean isExpired() {
        if (expireDate != null) {
            // An alert expires only once the current time is strictly past expireDate; with no
            // expiry date it never counts as expired.
            return (expireDate.getTime() < (new Date().getTime()));
        } else {
            return false;
        }
    }

    /**
     * Takes the first location in the manager's collection, not one of this alert's own locations,
     * and looks up this alert's code in that location's subscription map. The result is null when
     * there are no locations, no subscription map, or no entry for the code.
     */
    public AlertType getAlertType(Context context) {
        Collection<StnLocation> locations = NotificationsManager.getInstance(context).getLocations().values();
        StnLocation location = null;
        if (locations.size() > 0) {
            // Which location counts as first depends on the iteration order of the manager's
            // location collection.
            location = (StnLocation) locations.toArray()[0];
        }

        if (location != null && location.getSubscriptions() != null) {
            return location.getSubscriptions().get(code);
        } else {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessageText(Context context, boolean html) {
        // Gives month/day/year, a 12-hour clock with AM/PM, and the time-zone name. Locale.US
        // keeps those markers in English whatever the device language is.
        String format = "MM/dd/yyyy h:mm a zzz";

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // The date is formatted in the device's current default time zone.
        sdf.setTimeZone(tz);
        String longFormDateString = sdf.format(getIssueDate());

        AlertType alertType = getAlertType(context);
        String alertTypeTitle = "";
        if (alertType != null && alertType.getAlertTitle(context) != null) {
            alertTypeTitle = alertType.getAlertTitle(context);
        }

        String singleSection = StringManager.getInstance(context).singleLocationText;
        String multipleSections = StringManager.getInstance(context).multipleLocationText;
        String thisLocString;
        // More than one resolved location selects the plural phrase; zero or one selects the
        // singular phrase.
        if (getLocations(context).size() > 1) {
            thisLocString = multipleSections;
        } else {
            thisLocString = singleSection;
        }
        boolean isEnglish = false;
        if (Locale.getDefault().getLanguage().equals("en")) {
            isEnglish = true;
        } else {
            isEnglish = false;
        }
        String content;
        if (html) {
            // HTML form: the type title is bold and coloured, and the relative time appears only
            // when the device language is English, otherwise as an empty bold span. The long-form
            // date always follows the "at" phrase.
            content = StringManager.getInstance(context).alertDetailsAText + "<b><font color=#4ABEE6>" + alertTypeTitle + "</font></b>" + " " +
                    StringManager.getInstance(context).wasIssuedForText + thisLocString + " " + "<b><font color=#828282>"
                    + (getFormattedTimeAgoString() != null && isEnglish ? getFormattedTimeAgoString() : "") + "</font></b>  " +
                    StringManager.getInstance(context).atTextAlertDetails + ((longFormDateString != null) ? longFormDateString : "");
        } else {
            // Plain form: English devices get the relative time and other languages get the
            // long-form date, with the BTI phrase and value appended only when bti is non-zero.
            if (getBti() != 0) {
                content = StringManager.getInstance(context).alertDetailsAText + alertTypeTitle + " " +
                        StringManager.getInstance(context).wasIssuedForText + thisLocString + " " + (isEnglish ? getFormattedTimeAgoString() : longFormDateString) +
                        StringManager.getInstance(context).alertShareWithBTIText + getBti();
            } else {
                content = StringManager.getInstance(context).alertDetailsAText + alertTypeTitle + " " +
                        StringManager.getInstance(context).wasIssuedForText + thisLocString + " " + (isEnglish ? getFormattedTimeAgoString() : longFormDateString);
            }
        }

        return content;
    }
}
