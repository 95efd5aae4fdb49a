/*
 * Robolectric shadow for Geocoder whose getFromLocationName returns at most one Address, with a US
 * locale, taken from the places entry whose key equals the name exactly. Any other name gives an
 * empty list, and max is not read.
 */
package com.sybemex.bsalerts.bsalerts;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Answers Geocoder.getFromLocationName from places the test sets (Robolectric has no geocoder)
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * This map is static, so it is shared by every shadow instance and every test. Each value is
     * {latitude, longitude}, and nothing here clears it.
     */
    public static final Map<String, double[]> places = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> list = new ArrayList<>();
        if (places.containsKey(name)) {
            Address a = new Address(Locale.US);
            a.setLatitude(places.get(name)[0]);
            a.setLongitude(places.get(name)[1]);
            list.add(a);
        }
        return list;
    }
}
