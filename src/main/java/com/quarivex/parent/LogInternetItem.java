package com.quarivex.parent;

/**
 * One internet usage entry: a visited site (with the browser's avatar), a search or a video.
 * event_time is in milliseconds.
 */
public class LogInternetItem {

    private String caption;
    private String app_avatar;
    private long event_time;

    public LogInternetItem(String caption, String app_avatar, long event_time) {
        this.caption = caption;
        this.app_avatar = app_avatar;
        this.event_time = event_time;
    }

    public LogInternetItem(String caption, long event_time) {
        this(caption, "", event_time);
    }

    public String getCaption() {
        return caption;
    }

    public String getApp_avatar() {
        return app_avatar;
    }

    public long getEvent_time() {
        return event_time;
    }
}
