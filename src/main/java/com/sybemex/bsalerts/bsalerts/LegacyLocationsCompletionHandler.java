/*
 * Callback given a list of legacy locations, each a name with latitude and longitude.
 */
package com.sybemex.bsalerts.bsalerts;

import java.util.List;

public interface LegacyLocationsCompletionHandler {
    void handle(List<LegacyLocation> locations);

    class LegacyLocation {
        public String name;
        public double lat;
        public double lon;
    }
}
