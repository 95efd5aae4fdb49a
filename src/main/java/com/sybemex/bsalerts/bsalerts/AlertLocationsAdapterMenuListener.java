/*
 * Callbacks to delete by index, toggle the current-location checkbox, or add a location.
 */
package com.sybemex.bsalerts.bsalerts;

public interface AlertLocationsAdapterMenuListener {
    void deleteAtIndex(int index);

    void changedCurrentLocationCheckbox(boolean on);

    void addNewLocationLandscape();
}
