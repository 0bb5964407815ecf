/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), because its map
 * needs Google Play services and a renderer, which are absent here. Nothing is drawn: MapView hands
 * its GoogleMap to OnMapReadyCallback, and the GoogleMap keeps markers, circles, lines, the camera
 * and the map-click listener for tests to read.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> onMap;

    /** Made by GoogleMap.addMarker; onMap is the map's list of markers, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        onMap.remove(this);
    }
}
