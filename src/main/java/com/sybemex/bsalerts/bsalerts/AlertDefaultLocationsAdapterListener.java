/*
 * Callbacks to enable, disable or delete one location from a list.
 */
package com.sybemex.bsalerts.bsalerts;

public interface AlertDefaultLocationsAdapterListener {
    void toggleLocationEnabled(StnLocation location, boolean isEnabled);

    void deleteLocation(StnLocation location);
}
