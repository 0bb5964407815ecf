/*
 * Holds one location record (longitude, latitude, radius and an added_at time), set once at
 * construction in final fields and read back through getters.
 */
package com.quarivex.parent;

class GPSLogItem {

    private final double strLongitude;  //경도
    private final double strLatitude;  //위도
    private final int radius;

    private final Long added_at;

    public GPSLogItem(int deviceId, int memberId, double strLongitude, double strLatitude, int radius, Long added_at) {
        this.strLongitude = strLongitude;
        this.strLatitude = strLatitude;
        this.radius = radius;

        this.added_at = added_at;
    }


    /**
     * added_at is a boxed Long that is returned unchanged, so it can be null.
     */
    public Long getAdded_at() {
        return added_at;
    }

    public int getRadius() {
        return radius;
    }

    public double getStrLatitude() {
        return strLatitude;
    }

    public double getStrLongitude() {
        return strLongitude;
    }
}
