package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapUtil {

    /**
     * Adds a marker showing the image scaled to 37 dp square, the size of the location thumbnails.
     * A null image shows default_loc.
     */
    public static Marker placeMarkerAt(double lat, double lng, Bitmap image, GoogleMap map, Context context) {
        if (image == null) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_loc);
        }
        int size = Util.adjustedDpiWidthToPixels(37, context);
        Bitmap icon = Bitmap.createScaledBitmap(image, size, size, true);

        return map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }
}
