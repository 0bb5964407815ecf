/*
 * Holds one notification as plain mutable fields set by a nine-argument constructor and exposed
 * through getter and setter pairs, with no checks or derived values. Notifications builds each
 * instance from one entry of the cached "notifications" JSON array, takes memberId from the
 * activity instead of from the entry, and passes the resulting list to NotificationAdapter.
 */
package com.quarivex.parent;

public class NotificationItem {

    private int id;
    private int memberId;
    /**
     * Device link for the entry. Notifications keeps only items whose guidId is 0 or matches an id
     * in the cached devices array, so any other value found here had a device name when the list
     * was loaded.
     */
    private int guidId;
    /**
     * Boxed, so the constructor and setter accept null; Notifications fills it from
     * getLong("time_added").
     */
    private Long timeAdded;
    private int msgType;
    private String msgTitle;
    private String msgBody;
    private int showMark;
    private String msgTitleArgs;

    public NotificationItem(int id,
                            int memberId,
                            int guidId,
                            Long timeAdded,
                            int msgType,
                            String msgTitle,
                            String msgBody,
                            int showMark,
                            String msgTitleArgs) {
        this.id = id;
        this.memberId = memberId;
        this.guidId = guidId;
        this.timeAdded = timeAdded;
        this.msgType = msgType;
        this.msgTitle = msgTitle;
        this.msgBody = msgBody;
        this.showMark = showMark;
        this.msgTitleArgs = msgTitleArgs;
    }

    public int getGuidId() {
        return guidId;
    }

    public int getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public String getMsgTitleArgs() {
        return msgTitleArgs;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getShowMark() {
        return showMark;
    }

    public Long getTimeAdded() {
        return timeAdded;
    }

    public void setGuidId(int guidId) {
        this.guidId = guidId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public void setMsgTitleArgs(String msgTitleArgs) {
        this.msgTitleArgs = msgTitleArgs;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setTimeAdded(Long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public void setShowMark(int showMark) {
        this.showMark = showMark;
    }
}
