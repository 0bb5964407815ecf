/*
 * Mutable data holder for one zone that belongs to a member. It holds a name, a centre point and
 * radius, several on/off switches, a device string, a per-day list and separate start and end
 * hours and minutes. Apart from getters and setters it has no behaviour. Every field except
 * memberId can be changed after construction, and nothing checks ranges or nulls.
 */
package com.quarivex.parent;

import java.util.List;

class ZoneItem {

    private int id;
    /**
     * Final with no setter, so the owning member is fixed for the life of the object.
     */
    private final int memberId;
    /**
     * The Boolean wrappers may hold null. Unboxing a null getter result into a boolean throws
     * NullPointerException.
     */
    private Boolean flag;
    private String name;
    private Boolean autocheckin;
    private Boolean autocheckout;
    private Boolean has_schedule;
    private String devices;
    /**
     * The list is stored and returned as the same reference, so the caller's later changes to it
     * show up here.
     */
    private List<Boolean> days;
    /**
     * Hours and minutes are plain ints with no validation, so a value such as 25 is accepted as
     * is.
     */
    private int hStart;
    private int hEnd;
    private int mStart;
    private int mEnd;
    /**
     * The coordinates are plain doubles.
     */
    private double strLatitude;
    private double strLongitude;
    private int radius;

    /**
     * The parameter order differs from the field order: name comes before flag, and longitude
     * comes before latitude. Passing (latitude, longitude) in that order compiles and silently
     * swaps the two.
     */
    public ZoneItem(int id, int memberId, String name, Boolean flag, Boolean autocheckin, Boolean autocheckout, Boolean has_schedule,
                    double strLongitude, double strLatitude, int radius,
                    String devices, List<Boolean> days,
                    int hStart, int hEnd, int mStart, int mEnd) {
        this.id = id;
        this.memberId = memberId;
        this.name = name;
        this.flag = flag;
        this.autocheckin = autocheckin;
        this.autocheckout = autocheckout;
        this.has_schedule = has_schedule;
        this.strLongitude = strLongitude;
        this.strLatitude = strLatitude;
        this.radius = radius;
        this.devices = devices;
        this.days = days;
        this.hStart = hStart;
        this.hEnd = hEnd;
        this.mStart = mStart;
        this.mEnd = mEnd;
    }

    public Boolean getAutocheckin() {
        return autocheckin;
    }

    public Boolean getAutocheckout() {
        return autocheckout;
    }

    public List<Boolean> getDays() {
        return days;
    }

    public String getDevices() {
        return devices;
    }

    public Boolean getFlag() {
        return flag;
    }

    public Boolean getHas_schedule() {
        return has_schedule;
    }

    public int getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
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

    public int gethEnd() {
        return hEnd;
    }

    public int gethStart() {
        return hStart;
    }

    public int getmEnd() {
        return mEnd;
    }

    public int getmStart() {
        return mStart;
    }

    public void setAutocheckin(Boolean autocheckin) {
        this.autocheckin = autocheckin;
    }

    public void setAutocheckout(Boolean autocheckout) {
        this.autocheckout = autocheckout;
    }

    public void setDays(List<Boolean> days) {
        this.days = days;
    }

    public void setDevices(String devices) {
        this.devices = devices;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public void setHas_schedule(Boolean has_schedule) {
        this.has_schedule = has_schedule;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrLatitude(double strLatitude) {
        this.strLatitude = strLatitude;
    }

    public void setStrLongitude(double strLongitude) {
        this.strLongitude = strLongitude;
    }

    public void sethEnd(int hEnd) {
        this.hEnd = hEnd;
    }

    public void sethStart(int hStart) {
        this.hStart = hStart;
    }

    public void setmEnd(int mEnd) {
        this.mEnd = mEnd;
    }

    public void setmStart(int mStart) {
        this.mStart = mStart;
    }
}
