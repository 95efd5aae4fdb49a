// Stand-in for Google Play services location's LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The stand-in serves every priority from both platform providers.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }
}
