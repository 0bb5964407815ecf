/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), because its map
 * needs Google Play services and a renderer, which are absent here. Nothing is drawn: MapView hands
 * its GoogleMap to OnMapReadyCallback, and the GoogleMap keeps markers, circles, lines, the camera
 * and the map-click listener for tests to read.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final List<Circle> onMap;

    /** Made by GoogleMap.addCircle; onMap is the map's list of circles, which remove() leaves. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.onMap = onMap;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        onMap.remove(this);
    }
}
