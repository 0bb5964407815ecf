/*
 * Holds one message sent to a device, built from cached sync JSON or added locally after a send.
 * The adapter turns updatedMinutes into an absolute time using the member's sync stamp.
 */
package com.quarivex.parent;

public class DeviceMessage {
    private int id;
    private int member_id;
    private String content;
    private int status;
    /**
     * Minutes before the sync stamp. A locally added message uses 0, so its time equals the stamp.
     */
    private int updatedMinutes;

    public DeviceMessage(int id, int member_id, String content, int status, int updatedMinutes) {
        this.id = id;
        this.member_id = member_id;
        this.content = content;
        this.status = status;
        this.updatedMinutes = updatedMinutes;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public int getMember_id() {
        return member_id;
    }

    public int getStatus() {
        return status;
    }

    public int getUpdatedMinutes() {
        return updatedMinutes;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMember_id(int member_id) {
        this.member_id = member_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdatedMinutes(int updatedMinutes) {
        this.updatedMinutes = updatedMinutes;
    }
}
