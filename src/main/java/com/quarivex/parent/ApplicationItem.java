/*
 * Holds one app's fixed id, name, icon name and new marker, plus a mutable flag and changed
 * marker. Those start from the constructor's flag and false, and ApplicationAdapter's switch sets
 * them. AppUsageAppLog uses id 0 as a not-found sentinel.
 */
package com.quarivex.parent;

class ApplicationItem {
    private final int id;
    private final String name;
    private Boolean flag;
    /**
     * Set to true by any switch toggle and never reset within this class.
     */
    private Boolean isChanged;
    private final String avatar;
    private final Boolean inNew;

    public ApplicationItem(int id, String name, Boolean flag, String avatar, Boolean inNew) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.flag = flag;
        this.inNew = inNew;
        this.isChanged = false;
    }

    public String getAvatar() {
        return avatar;
    }

    public Boolean getChanged() {
        return isChanged;
    }

    public Boolean getFlag() {
        return flag;
    }

    public int getId() {
        return id;
    }

    public Boolean getInNew() {
        return inNew;
    }

    public String getName() {
        return name;
    }

    public void setChanged(Boolean changed) {
        isChanged = changed;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }
}
