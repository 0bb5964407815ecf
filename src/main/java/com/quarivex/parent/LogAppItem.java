/*
 * A mutable record of one app's usage: its id, name, icon file name, total time, and a progress
 * value that starts at 0 and is set later. Items sort by progress through compareTo, smallest
 * first in natural order.
 */
package com.quarivex.parent;

class LogAppItem implements Comparable<LogAppItem> {

    private int app_id;
    private Long timeframe;
    private String name;
    private String avatar;
    private Integer progress;

    public LogAppItem(int app_id, String name, String avatar, Long timeframe) {
        this.app_id = app_id;
        this.name = name;
        this.avatar = avatar;
        this.timeframe = timeframe;

        progress = 0;
    }

    @Override
    public int compareTo(LogAppItem o) {
        // Both progress values must be non-null. This holds unless setProgress was given null.
        return this.getProgress().compareTo(o.getProgress());
    }

    public int getApp_id() {
        return app_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public Integer getProgress() {
        return progress;
    }

    public Long getTimeframe() {
        return timeframe;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setTimeframe(Long timeframe) {
        this.timeframe = timeframe;
    }
}
