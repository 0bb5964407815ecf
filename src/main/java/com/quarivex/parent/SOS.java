package com.quarivex.parent;

/**
 * One SOS call sent from a kid's phone: when (time_sent, in seconds), from which device and where.
 * It travels to MemberSOSMap as Gson text in the "msg" extra.
 */
public class SOS {

    private int id;
    private int member_id;
    private int guid_id;
    private long time_sent;
    private double longitude;
    private double latitude;
    private int accuracy;
    private String device_name;

    public SOS(int id, int member_id, int guid_id, long time_sent, double longitude, double latitude, int accuracy, String device_name) {
        this.id = id;
        this.member_id = member_id;
        this.guid_id = guid_id;
        this.time_sent = time_sent;
        this.longitude = longitude;
        this.latitude = latitude;
        this.accuracy = accuracy;
        this.device_name = device_name;
    }

    public long getTime_sent() {
        return time_sent;
    }

    /** The name of the device that sent the call. */
    public String getName() {
        return device_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy of the position, in metres. */
    public int getAccuracy() {
        return accuracy;
    }
}
