/*
 * The constructor loads each text once from its string resource, and getInstance keeps one shared
 * object, so later callers read the same fields without touching resources again. The fields are
 * public and assignable, so changing one changes it for every later reader of the shared object.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;

/**
 * User-facing texts of the alerts screens, read once from string resources into public fields.
 * Several are sentence pieces joined with other text, so their spaces matter.
 */
public class StringManager {
    /**
     * Null until the first getInstance call; after that the texts stay as first loaded, so a later
     * locale change is not picked up while this object lives.
     */
    static StringManager sharedStringManager = null;

    /**
     * Lazily created singleton; only the first caller's context is used.
     */
    public static StringManager getInstance(Context context) {
        if (sharedStringManager == null) {
            sharedStringManager = new StringManager(context);
        }
        return sharedStringManager;
    }

    /**
     * Empty-state messages for the inbox, one for today and one for recent alerts.
     */
    public String youHaveNoAlertsTodayMessage;
    public String youHaveNoAlertsRecentMessage;
    /**
     * Tab labels of the alerts container.
     */
    public String containerTabInboxText;
    public String containerTabLocationsText;
    public String containerTabPreferencesText;
    public String mobileLocationName;
    public String alertShareSubjectText;
    public String alertDetailsAText;
    public String wasIssuedForText;
    public String singleLocationText;
    public String multipleLocationText;
    public String atTextAlertDetails;
    public String alertShareWithBTIText;
    public String alertDefaultLocationsLocationText;
    public String alertDefaultLocationsAlertsText;
    public String searchBoxHintText;
    public String addLocationPopupMessage;
    /**
     * Labels for the alerts switch, one for each state.
     */
    public String disableAlertsToggleText;
    public String enableAlertsToggleText;

    /**
     * Public, so code can also build an unshared instance, for example from another context;
     * getInstance does not return it.
     */
    public StringManager(Context context) {
        youHaveNoAlertsTodayMessage = context.getString(R.string.sm_no_alerts_today);
        youHaveNoAlertsRecentMessage = context.getString(R.string.sm_no_alerts_recent);
        containerTabInboxText = context.getString(R.string.sm_tab_inbox);
        containerTabLocationsText = context.getString(R.string.sm_tab_locations);
        containerTabPreferencesText = context.getString(R.string.sm_tab_preferences);
        mobileLocationName = context.getString(R.string.sm_mobile_location_name);
        alertShareSubjectText = context.getString(R.string.sm_alert_share_subject);
        alertDetailsAText = context.getString(R.string.sm_alert_details_a);
        wasIssuedForText = context.getString(R.string.sm_was_issued_for);
        singleLocationText = context.getString(R.string.sm_single_location);
        multipleLocationText = context.getString(R.string.sm_multiple_locations);
        atTextAlertDetails = context.getString(R.string.sm_at_alert_details);
        alertShareWithBTIText = context.getString(R.string.sm_alert_share_with_bti);
        alertDefaultLocationsLocationText = context.getString(R.string.sm_default_locations_location);
        alertDefaultLocationsAlertsText = context.getString(R.string.sm_default_locations_alerts);
        searchBoxHintText = context.getString(R.string.sm_search_box_hint);
        addLocationPopupMessage = context.getString(R.string.sm_add_location_popup);
        disableAlertsToggleText = context.getString(R.string.sm_disable_alerts_toggle);
        enableAlertsToggleText = context.getString(R.string.sm_enable_alerts_toggle);
    }
}
