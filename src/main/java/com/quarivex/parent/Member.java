/*
 * Holds one family member read from the sync JSON, with its devices and per-feature switches kept
 * as org.json objects. withRole builds the list from a stored sync string. setFunction and
 * getFunctionValue write and read the same functions object that getFunctions returns, so changes
 * through one show through the others.
 */
package com.quarivex.parent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Member {
    private final int id;
    private final String avatar;
    private final String name;
    /**
     * The only field that can change after construction, through setRole.
     */
    private int role;
    private final String pair_code;
    private final JSONArray devices;
    private final JSONObject functions;

    public Member(
            int id,
            String avatar,
            String name,
            int role,
            String pair_code,
            JSONArray devices,
            JSONObject functions) {
        this.id = id;
        this.avatar = avatar;
        this.name = name;
        this.role = role;
        this.pair_code = pair_code;
        this.devices = devices;
        this.functions = functions;
    }

    /**
     * put replaces any existing value for the name. A JSONException is logged, and the functions
     * object is not changed by this call.
     */
    public void setFunction(String functionName, int functionState) {
        try {
            this.functions.put(functionName, functionState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true: a missing or non-numeric entry reads as on, and only 0 reads as off.
     * Example: {"x":2} gives true, {"x":0} gives false, {} gives true.
     */
    public boolean getFunctionValue(String functionName) {
        boolean value = true;
        try {
            int v = this.functions.getInt(functionName);
            if (v == 0)
                value = false;
        } catch (JSONException ignored) { }

        return value;
    }

    public String getAvatar() {
        return avatar;
    }



    public JSONArray getDevices() {
        return devices;
    }

    public JSONObject getFunctions() {
        return functions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPair_code() {
        return pair_code;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * The members of a family sync (as SharedPrefManager's sync cache holds it) that have this
     * role. A missing cache gives none; malformed JSON keeps those read before it.
     */
    static List<Member> withRole(String syncCache, int role) {
        List<Member> members = new ArrayList<>();
        if (syncCache != null) {
            try {
                JSONArray rcMembers = new JSONObject(syncCache).getJSONArray("members");
                for (int i = 0; i < rcMembers.length(); i++) {
                    JSONObject rcMember = rcMembers.getJSONObject(i);
                    // Every member's role is read. A matching member missing any other key throws
                    // and ends the scan, keeping the members added before it.
                    if (rcMember.getInt("role") == role) {
                        members.add(new Member(
                                rcMember.getInt("id"),
                                rcMember.getString("avatar"),
                                rcMember.getString("name"),
                                rcMember.getInt("role"),
                                rcMember.getString("pair_code"),
                                rcMember.getJSONArray("devices"),
                                rcMember.getJSONObject("functions")
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return members;
    }
}
