// Stand-in for Google Play services maps' GoogleMap: markers and a Web Mercator camera over a plain view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds markers in a list and the camera as a target and zoom over a plain view that draws no
 * tiles or markers, unlike Google Maps, so snapshot() captures only that view.
 */
public final class GoogleMap {
    private static final double TILE = 256, MAX_ZOOM = 21;

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private double zoom;
    private OnMapLoadedCallback loadedCallback;

    GoogleMap(View view) {
        this.view = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                OnMapLoadedCallback callback = loadedCallback;
                if (callback != null && v.getWidth() > 0) {
                    loadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
            return;
        }
        double west = x(update.bounds.southwest.longitude), east = x(update.bounds.northeast.longitude);
        double north = y(update.bounds.northeast.latitude), south = y(update.bounds.southwest.latitude);
        target = fromWorld((west + east) / 2, (north + south) / 2);
        // Unlike Google Maps, which throws for a bounds update before layout, this fits against a
        // zero-size view and gives a meaningless zoom.
        double scale = Math.min((view.getWidth() - 2 * update.padding) / (east - west),
                (view.getHeight() - 2 * update.padding) / (south - north)) / TILE;
        zoom = Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
    }

    /**
     * Called once the map view has been laid out, at once if it already has.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (view.getWidth() > 0) {
            callback.onMapLoaded();
        } else {
            loadedCallback = callback;
        }
    }

    /**
     * A tap on the map view reports the position under it.
     */
    public void setOnMapClickListener(final OnMapClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every ACTION_UP counts as a click, drags included, unlike Google Maps.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    double scale = TILE * Math.pow(2, zoom);
                    listener.onMapClick(fromWorld(x(target.longitude) + (event.getX() - v.getWidth() / 2.0) / scale,
                            y(target.latitude) + (event.getY() - v.getHeight() / 2.0) / scale));
                }
                return true;
            }
        });
    }

    /**
     * Draws the map view into a bitmap and answers on the main thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
