/*
 * Holds one schedule: its id and member id, a name, an enabled flag, a Sunday-first list of active
 * days, start and end hours and minutes, an apps object, and an auto-include setting. The adapter
 * serializes it with Gson into button tags and parses it back from them, so the field names form
 * that JSON.
 */
package com.quarivex.parent;

import java.util.List;

import org.json.JSONObject;

class ScheduleItem {

    /**
     * The remove handler compares the id with the server's "rcode". The member id keys the sync
     * cache in preferences.
     */
    private int id, memberId;
    private String name;
    /**
     * The flag is boxed, but the adapter passes it to setChecked, which takes a primitive, so it
     * must be non-null when bound.
     */
    private Boolean flag;
    /**
     * The adapter reads indices 0 to 6, with Sunday at index 0.
     */
    private List<Boolean> days;
    /**
     * The adapter pads each of these values with a zero when it is below 10.
     */
    private int hStart, hEnd, mStart, mEnd;
    private JSONObject apps;
    private Boolean autoInclude;

    /**
     * The primitive autoInclude is boxed into its field, and the days list is stored as given, not
     * copied.
     */
    public ScheduleItem(int id, int memberId, String name, Boolean flag, List<Boolean> days, int hStart, int hEnd, int mStart, int mEnd, JSONObject apps, boolean autoInclude) {
        this.id = id;
        this.memberId = memberId;
        this.name = name;
        this.flag = flag;
        this.days = days;
        this.hStart = hStart;
        this.hEnd = hEnd;
        this.mStart = mStart;
        this.mEnd = mEnd;
        this.apps = apps;
        this.autoInclude = autoInclude;
    }

    public JSONObject getApps() {
        return apps;
    }

    public Boolean getAutoInclude() {
        return autoInclude;
    }

    public List<Boolean> getDays() {
        return days;
    }

    public Boolean getFlag() {
        return flag;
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

    public void setApps(JSONObject apps) {
        this.apps = apps;
    }

    public void setAutoInclude(Boolean autoInclude) {
        this.autoInclude = autoInclude;
    }

    public void setDays(List<Boolean> days) {
        this.days = days;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setName(String name) {
        this.name = name;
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
