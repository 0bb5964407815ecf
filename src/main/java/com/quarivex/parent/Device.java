/*
 * Holds one device as a plain data object, with no logic beyond getters and a few setters. The
 * short constructor leaves every status field at Java's default (0 or false). The long constructor
 * first delegates to the short one and then copies the reported status. Setters exist only for the
 * values a screen changes locally: the GPS flag, the changed mark, ring, notify, GPS timeout and
 * GPS accuracy.
 */
package com.quarivex.parent;

/**
 * One kid's phone. The short constructor is for lists that only need the name and GPS flag; the
 * long one holds the status the phone last reported. Plain fields, as the edit button passes a
 * device through Gson.
 */
public class Device {

    private int id;
    private int memberId;
    private String name;
    /**
     * Stored as an int, not a boolean: 1 means on and 0 means off, which is how DeviceGPSAdapter
     * reads and writes it.
     */
    private int gps_enabled;
    /**
     * Neither constructor sets this, so every new Device starts with false until setChanged is
     * called.
     */
    private boolean changed;

    private int stateTimeout;
    private boolean stateGPS;
    private boolean stateOverlay;
    private boolean stateAdmin;
    private int stateBattery;
    private int stateRing;
    private int stateNotify;
    private int stateGPSTimeout;
    private int stateGPSAccuracy;
    private boolean stateAS;
    private boolean stateNotifications;
    private int currentAppVersion;
    private int notifiedAppVersion;

    /**
     * Objects built this way return 0 or false from every status getter. For example,
     * getStateBattery gives 0 and getStateGPS gives false.
     */
    public Device(int id, int memberId, String name, int gps_enabled) {
        this.id = id;
        this.memberId = memberId;
        this.name = name;
        this.gps_enabled = gps_enabled;
    }

    public Device(int id, int memberId, String name, int gps_enabled, int stateTimeout,
                  boolean stateGPS, boolean stateOverlay, boolean stateAdmin, int stateBattery,
                  int stateRing, int stateNotify, int stateGPSTimeout, int stateGPSAccuracy,
                  boolean stateAS, boolean stateNotifications, int currentAppVersion,
                  int notifiedAppVersion) {
        // Delegating keeps the four identity fields set in one place for both constructors.
        this(id, memberId, name, gps_enabled);
        this.stateTimeout = stateTimeout;
        this.stateGPS = stateGPS;
        this.stateOverlay = stateOverlay;
        this.stateAdmin = stateAdmin;
        this.stateBattery = stateBattery;
        this.stateRing = stateRing;
        this.stateNotify = stateNotify;
        this.stateGPSTimeout = stateGPSTimeout;
        this.stateGPSAccuracy = stateGPSAccuracy;
        this.stateAS = stateAS;
        this.stateNotifications = stateNotifications;
        this.currentAppVersion = currentAppVersion;
        this.notifiedAppVersion = notifiedAppVersion;
    }

    /**
     * DeviceGPSAdapter gives its entry for the kid's own phone the id 0, so 0 here does not always
     * mean a listed device.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGPSEnabled() {
        return gps_enabled;
    }

    public void setGps_enabled(int gps_enabled) {
        this.gps_enabled = gps_enabled;
    }

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Minutes since the phone last reported. */
    public int getStateTimeout() {
        return stateTimeout;
    }

    public boolean getStateGPS() {
        return stateGPS;
    }

    public boolean getStateOverlay() {
        return stateOverlay;
    }

    public boolean getStateAdmin() {
        return stateAdmin;
    }

    public int getStateBattery() {
        return stateBattery;
    }

    public int getStateRing() {
        return stateRing;
    }

    public void setStateRing(int stateRing) {
        this.stateRing = stateRing;
    }

    public int getStateNotify() {
        return stateNotify;
    }

    public void setStateNotify(int stateNotify) {
        this.stateNotify = stateNotify;
    }

    public int getStateGPSTimeout() {
        return stateGPSTimeout;
    }

    public void setStateGPSTimeout(int stateGPSTimeout) {
        this.stateGPSTimeout = stateGPSTimeout;
    }

    public int getStateGPSAccuracy() {
        return stateGPSAccuracy;
    }

    public void setStateGPSAccuracy(int stateGPSAccuracy) {
        this.stateGPSAccuracy = stateGPSAccuracy;
    }

    public boolean getStateAS() {
        return stateAS;
    }

    public boolean getStateNotifications() {
        return stateNotifications;
    }

    public int getCurrentAppVersion() {
        return currentAppVersion;
    }

    public int getNotifiedAppVersion() {
        return notifiedAppVersion;
    }
}
