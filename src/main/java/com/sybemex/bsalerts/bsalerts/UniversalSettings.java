package com.sybemex.bsalerts.bsalerts;

import com.google.android.gms.maps.model.LatLng;

/**
 * Switches and handlers the host app sets before showing the alerts screens. All switches are off
 * and both handlers unset by default.
 */
public class UniversalSettings {
    public static boolean addRegisterToggleToPreferences = false;
    public static boolean backButtonAlertsContainer = false;
    public static boolean centerToolbarTitleText = false;
    public static boolean customPreferenceArrows = false;
    public static boolean darkBlueTabSelector = false;
    public static boolean defaultLocationsLayout = false;
    public static boolean disableAccessKeyRegenerate = false;
    public static boolean showMapButtonInAlertDetails = false;
    public static boolean switchesOnPreferencesCell = false;

    public static MapButtonHandler mapButtonHander = null;
    public static PurgedKeyHandler purgedKeyHandler = null;

    public interface MapButtonHandler {
        void showMapAtLatLon(LatLng[] positions);
    }

    /**
     * Told when the server rejects the access key while disableAccessKeyRegenerate is set.
     */
    public interface PurgedKeyHandler {
        void purgeAccessKey();
    }
}
