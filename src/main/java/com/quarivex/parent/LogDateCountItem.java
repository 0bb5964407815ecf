/*
 * Counts the items that fall under one caption. The constructor counts the first item, so
 * itemsTotal starts at 1, and each incrementItemsTotal call adds one more. It also holds a start
 * time and a progress value that starts at 0.
 */
package com.quarivex.parent;

public class LogDateCountItem {

    private Long timeFrom;
    private String caption;
    private Integer itemsTotal;
    private int progress;

    public LogDateCountItem(String caption, Long timeFrom){
        this.caption = caption;
        this.timeFrom = timeFrom;

        itemsTotal = 1;
        progress = 0;
    }

    public void incrementItemsTotal(){
        itemsTotal++;
    }

    public String getCaption() {
        return caption;
    }

    public Integer getItemsTotal() {
        return itemsTotal;
    }

    public int getProgress() {
        return progress;
    }

    public Long getTimeFrom() {
        return timeFrom;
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
}
