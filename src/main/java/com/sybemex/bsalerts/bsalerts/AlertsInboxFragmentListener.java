/*
 * Callback raised when an alert is picked, passing that alert.
 */
package com.sybemex.bsalerts.bsalerts;

public interface AlertsInboxFragmentListener {
    void selectedAlert(Alert alert);
}
