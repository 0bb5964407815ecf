/*
 * Immutable record of one zone event for a member. It holds a zone id, guid_id, an added_at value
 * and a direction code, all fixed in the constructor.
 */
package com.quarivex.parent;

class ZoneItemEvent {

    private final int memberId;
    private final int guid_id;
    private final Long added_at;
    private final int direction;
    private final int safeZoneId;

    /**
     * safeZoneId comes before added_at in the parameters. added_at is a Long and may be null.
     */
    public ZoneItemEvent(int memberId, int guid_id, int safeZoneId, Long added_at, int direction) {
        this.memberId = memberId;
        this.guid_id = guid_id;
        this.safeZoneId = safeZoneId;
        this.added_at = added_at;
        this.direction = direction;
    }

    public Long getAdded_at() {
        return added_at;
    }

    public int getDirection() {
        return direction;
    }

    public int getGuid_id() {
        return guid_id;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getSafeZoneId() {
        return safeZoneId;
    }
}
