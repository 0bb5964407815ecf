/*
 * Holds one schedule entry: a name, per-day flags, start and end times both as ints and as display
 * strings, a list of app entries and an overnight flag. Every field is final, set once in the
 * constructor and only read back through getters; the lists are kept by reference, so later
 * changes made by the caller show through.
 */
package com.quarivex.parent;

import java.util.List;

class KidScheduleItem {

    private final String name;
    private final List<Boolean> days;
    private final int timeStart;
    private final int timeEnd;
    private final List<String> apps;
    private final Boolean overnight;
    private final String strTimeStart;
    private final String strTimeEnd;

    public KidScheduleItem(int scheduleId, String name, List<Boolean> days, int timeStart, int timeEnd, List<String> apps, Boolean overnight, String strTimeStart, String strTimeEnd) {
        this.name = name;
        this.days = days;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.apps = apps;
        this.overnight = overnight;
        this.strTimeStart = strTimeStart;
        this.strTimeEnd = strTimeEnd;
    }

    public List<String> getApps() {
        return apps;
    }

    public List<Boolean> getDays() {
        return days;
    }

    public String getName() {
        return name;
    }

    public Boolean getOvernight() {
        return overnight;
    }

    public String getStrTimeEnd() {
        return strTimeEnd;
    }

    public String getStrTimeStart() {
        return strTimeStart;
    }

    public int getTimeEnd() {
        return timeEnd;
    }

    public int getTimeStart() {
        return timeStart;
    }
}
