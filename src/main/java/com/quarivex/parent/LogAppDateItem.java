/*
 * Stores one usage interval in epoch milliseconds and works out its length, in whole seconds, once
 * at construction.
 */
package com.quarivex.parent;

class LogAppDateItem {

    private final Long timeFrom;
    private final Long timeTo;
    private final Long duration;

    public LogAppDateItem(Long timeFrom, Long timeTo) {
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        // Integer division truncates, so an interval from 1000 to 62500 ms gives 61 seconds.
        duration = (timeTo - timeFrom) / 1000;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getTimeFrom() {
        return timeFrom;
    }

    public Long getTimeTo() {
        return timeTo;
    }
}
