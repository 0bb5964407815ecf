/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), because its map
 * needs Google Play services and a renderer, which are absent here. Nothing is drawn: MapView hands
 * its GoogleMap to OnMapReadyCallback, and the GoogleMap keeps markers, circles, lines, the camera
 * and the map-click listener for tests to read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Bounds move the camera to their centre and keep the zoom, as there is no screen to fit. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), null);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds.getCenter(), null);
    }
}
