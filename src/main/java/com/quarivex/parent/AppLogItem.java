/*
 * Holds one app usage span: an id, a display name, an avatar value used as a path segment, and
 * start and end timestamps. The fields are final and have no setters, and the adapter reads the
 * timestamps as epoch milliseconds.
 */
package com.quarivex.parent;

class AppLogItem {
    private final int id;
    private final String name;
    private final String avatar;
    private final Long timeFrom;
    private final Long timeTo;

    public AppLogItem(int id, String name, String avatar, Long timeFrom, Long timeTo) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getTimeFrom() {
        return timeFrom;
    }

    public Long getTimeTo() {
        return timeTo;
    }
}
