/*
 * Adds up time for one caption. The total starts as the first interval's length, and
 * incrementTimeTotal adds further amounts.
 */
package com.quarivex.parent;

class LogDateItem {

    private Long timeFrom;
    private Long timeTo;
    private Long timeTotal;
    private String caption;
    private int progress;

    public LogDateItem(String caption, Long timeFrom, Long timeTo){
        this.caption = caption;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;

        // The total uses the same unit as the bounds, and LogDateAdapter treats it as
        // milliseconds. For bounds 0 and 90000, the total starts at 90000.
        timeTotal = (this.timeTo - this.timeFrom);
        progress = 0;
    }

    /**
     * The amount is added to the running total. Calling setTimeFrom or setTimeTo later does not
     * recompute the total.
     */
    public void incrementTimeTotal(Long referenceTime){
        timeTotal += referenceTime;
    }

    public String getCaption() {
        return caption;
    }

    public int getProgress() {
        return progress;
    }

    public Long getTimeFrom() {
        return timeFrom;
    }

    public Long getTimeTo() {
        return timeTo;
    }

    public Long getTimeTotal() {
        return timeTotal;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTimeFrom(Long timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(Long timeTo) {
        this.timeTo = timeTo;
    }
}
