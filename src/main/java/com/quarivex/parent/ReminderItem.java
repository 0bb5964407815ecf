/*
 * Data holder for one reminder: identity, name, start and end times, repeat settings, reminder
 * targets and two flags for the UI. The constructor fills every field except editAll, which it
 * always starts as true. The other members are plain getters and setters with no checks.
 * ReminderAdapter turns instances into JSON with Gson for intents and view tags, and Gson uses the
 * field names as JSON keys. Renaming a field therefore changes the data exchanged with
 * ReminderAddActivity.
 */
package com.quarivex.parent;

public class ReminderItem {
    /**
     * id and memberId are sent to the remove request; parentId is only stored and returned.
     */
    private int id, parentId, memberId;
    private int repeatEveryN;
    /**
     * Seven per-day flags, numbered 0 to 6. As boxed Booleans they may be null, and the getters
     * return them unchanged.
     */
    private Boolean repeatDay0, repeatDay1, repeatDay2, repeatDay3, repeatDay4, repeatDay5, repeatDay6;
    private Boolean remindMyself, remindKid, remindOthers;
    private String name;
    private Boolean allDay;
    private long dStart, dEnd, repeatEndDate; // epoch time as millisec
    /**
     * ReminderAdapter treats repeat > 0 as a repeating reminder; the other ints are carried
     * without interpretation here.
     */
    private int remind, repeat, repeatEndPoint, repeatEndTimes;
    /**
     * editAll is set by the adapter's scope dialog before editing. isMyself decides whether the
     * adapter shows the edit and remove buttons, and serializes under the key isMyself even though
     * its accessors are named getMyself and setMyself.
     */
    private Boolean editAll, isMyself;

    /**
     * Takes 24 positional arguments, many of the same type, so swapped arguments still compile.
     * Call sites must follow this exact order.
     */
    public ReminderItem(int id, int parentId, int memberId, String name, Boolean allDay, long dStart, long dEnd,
                        int remind, int repeat,int repeatEveryN,
                        Boolean repeatDay0, Boolean repeatDay1, Boolean repeatDay2, Boolean repeatDay3, Boolean repeatDay4, Boolean repeatDay5, Boolean repeatDay6,
                        int repeatEndPoint, long repeatEndDate, int repeatEndTimes, Boolean remindMyself, Boolean remindKid, Boolean remindOthers, Boolean isMyself) {
        this.id = id;
        this.parentId = parentId;
        this.memberId = memberId;
        this.name = name;
        this.allDay = allDay;
        this.dStart = dStart;
        this.dEnd = dEnd;
        this.remind = remind;
        this.repeat = repeat;

        this.repeatEveryN = repeatEveryN;
        this.repeatDay0 = repeatDay0;
        this.repeatDay1 = repeatDay1;
        this.repeatDay2 = repeatDay2;
        this.repeatDay3 = repeatDay3;
        this.repeatDay4 = repeatDay4;
        this.repeatDay5 = repeatDay5;
        this.repeatDay6 = repeatDay6;

        this.repeatEndPoint = repeatEndPoint;
        this.repeatEndDate = repeatEndDate;
        this.repeatEndTimes = repeatEndTimes;

        this.remindMyself = remindMyself;
        this.remindKid = remindKid;
        this.remindOthers = remindOthers;

        // Editing applies to the whole reminder by default. The adapter sets it to false only when
        // the user picks its negative option for a repeating reminder.
        this.editAll = true;
        this.isMyself = isMyself;
    }

    public Boolean getAllDay() { return allDay; }

    public Boolean getEditAll() { return editAll; }

    public int getId() { return id; }

    public int getMemberId() { return memberId; }

    /**
     * Returns the boxed value, which is null if null was passed in.
     */
    public Boolean getMyself() { return isMyself; }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public int getRemind() { return remind; }

    public Boolean getRemindKid() { return remindKid; }

    public Boolean getRemindMyself() { return remindMyself; }

    public Boolean getRemindOthers() { return remindOthers; }

    public int getRepeat() { return repeat; }

    public Boolean getRepeatDay0() {
        return repeatDay0;
    }

    public Boolean getRepeatDay1() {
        return repeatDay1;
    }

    public Boolean getRepeatDay2() {
        return repeatDay2;
    }

    public Boolean getRepeatDay3() {
        return repeatDay3;
    }

    public Boolean getRepeatDay4() {
        return repeatDay4;
    }

    public Boolean getRepeatDay5() {
        return repeatDay5;
    }

    public Boolean getRepeatDay6() {
        return repeatDay6;
    }

    public long getRepeatEndDate() {
        return repeatEndDate;
    }

    public int getRepeatEndPoint() {
        return repeatEndPoint;
    }

    public int getRepeatEndTimes() {
        return repeatEndTimes;
    }

    public int getRepeatEveryN() { return repeatEveryN; }

    public long getdEnd() { return dEnd; }

    public long getdStart() {
        return dStart;
    }

    public void setAllDay(Boolean allDay) { this.allDay = allDay; }

    /**
     * Called by ReminderAdapter just before the item is serialized for ReminderAddActivity.
     */
    public void setEditAll(Boolean editAll) { this.editAll = editAll; }

    public void setId(int id) { this.id = id; }

    public void setMemberId(int memberId) { this.memberId = memberId; }

    public void setMyself(Boolean isMyself) { this.isMyself = isMyself; }

    public void setName(String name) { this.name = name; }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public void setRemindKid(Boolean remindKid) { this.remindKid = remindKid; }

    public void setRemindMyself(Boolean remindMyself) { this.remindMyself = remindMyself; }

    public void setRemindOthers(Boolean remindOthers) { this.remindOthers = remindOthers; }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setRepeatDay0(Boolean repeatDay0) {
        this.repeatDay0 = repeatDay0;
    }

    public void setRepeatDay1(Boolean repeatDay1) {
        this.repeatDay1 = repeatDay1;
    }

    public void setRepeatDay2(Boolean repeatDay2) { this.repeatDay2 = repeatDay2; }

    public void setRepeatDay3(Boolean repeatDay3) { this.repeatDay3 = repeatDay3; }

    public void setRepeatDay4(Boolean repeatDay4) { this.repeatDay4 = repeatDay4; }

    public void setRepeatDay5(Boolean repeatDay5) { this.repeatDay5 = repeatDay5; }

    public void setRepeatDay6(Boolean repeatDay6) { this.repeatDay6 = repeatDay6; }

    public void setRepeatEndDate(long repeatEndDate) {
        this.repeatEndDate = repeatEndDate;
    }

    public void setRepeatEndPoint(int repeatEndPoint) {
        this.repeatEndPoint =repeatEndPoint;
    }

    public void setRepeatEndTimes(int repeatEndTimes) {
        this.repeatEndTimes = repeatEndTimes;
    }

    public void setRepeatEveryN(int repeatEveryN) {
        this.repeatEveryN = repeatEveryN;
    }

    public void setdEnd(long dEnd) {
        this.dEnd = dEnd;
    }

    public void setdStart(long dStart) {
        this.dStart = dStart;
    }
}
