/*
 * Callback that receives a city, a state and a postal code.
 */
package com.sybemex.bsalerts.bsalerts;

public interface LocationMetadataCompletionHandler {
    void handle(String city, String state, String postalCode);
}
