package com.quarivex.parent;

/**
 * A weekly report the backend has ready for a member. Its page is shown in a web view, at the
 * address getUri() gives with the family GUID appended.
 */
public class WeeklyReport {

    private int id;
    private String name;

    public WeeklyReport(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The report page's address, ending in "guid=" so that the caller appends the GUID. */
    public String getUri() {
        return RetrofitClient.getBaseUrl() + "parent/weekly_report?id=" + id + "&guid=";
    }
}
