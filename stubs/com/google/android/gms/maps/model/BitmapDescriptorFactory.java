/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), because its map
 * needs Google Play services and a renderer, which are absent here. Nothing is drawn: MapView hands
 * its GoogleMap to OnMapReadyCallback, and the GoogleMap keeps markers, circles, lines, the camera
 * and the map-click listener for tests to read.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
