/*
 * Keeps the app's settings and cached server data in one private SharedPreferences file, reached
 * through a single instance that is created lazily. Each reader opens the same named file with
 * MODE_PRIVATE and returns a fixed default for a missing key. Each writer stores its value with
 * apply(), which changes the in-memory copy at once and writes to disk in the background. A few
 * keys are built by appending a member ID or a package name, and the sync-cache setters also
 * record the save time. storeToken sends a changed push token through RetrofitClient and records
 * it, plus any returned GUID, only after a 200 answer. setMemberSyncCache copies the member's
 * alarms array into its own key and then calls MyAlarmManager.setAlarms.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each constant below is the exact key under which a value lives in the preferences file. Renaming
 * a string does not move data already saved under the old key, so that data silently falls back to
 * the getter's default.
 */
public class SharedPrefManager {

    /**
     * The name of the backing preferences file. Changing it makes every getter start from its
     * default, since the old file is no longer opened.
     */
    private static final String SHARED_PREF_NAME = "com.quarivex.parent.prefs";
    private final static String FCM_TOKEN = "fcmtoken";
    private final static String GUID = "guid";
    private final static String USER_EMAIL = "user_email";
    private final static String APP_STATUS = "appStatus";
    private final static String SYNC_CACHE = "sync_cache";
    private final static String SYNC_STAMP = "sync_stamp";
    /**
     * Used as a prefix with the member ID appended and no separator, so member 7 is cached under
     * "member_sync_cache7".
     */
    private final static String MEMBER_SYNC_CACHE = "member_sync_cache";
    /**
     * Built the same way as MEMBER_SYNC_CACHE, so member 7's save time sits under
     * "member_sync_stamp7".
     */
    private final static String MEMBER_SYNC_STAMP = "member_sync_stamp";
    /**
     * Serves as both the field name read from the member sync JSON and the preference key under
     * which the extracted array is kept.
     */
    private final static String ALARMS = "alarms";
    private final static String LAST_MEMBER_VIEW = "member_last_viewed";
    private final static String KID_SYNC_CACHE = "kid_sync_cache";
    private final static String KID_SYNC_STAMP = "kid_sync_stamp";
    private final static String HAS_UNREAD_SOS = "has_unread_sos";

    /**
     * This key and KID_LIMIT_USED are written together by setKidLimitUsed and read back together
     * by getKidLimitUsed.
     */
    private final static String KID_LIMIT_STAMP = "kid_limit_stamp";
    private final static String KID_LIMIT_USED = "kid_limit_used";

    private final static String APP_LOG_DEVICE = "app_log_device";
    private final static String APP_LOG_DATE = "app_log_date";
    private final static String APP_LOG_APP = "app_log_app";
    private final static String APP_LOG_TYPE = "app_log_type";
    private final static String INTERNET_LOG_TYPE = "internet_log_type";
    private final static String INTERNET_LOG_DATE = "internet_log_date";

    private final static String APP_LAUNCH_MODE = "app_launch_mode";
    private final static String APP_FIRST_LAUNCH = "app_first_launch";
    private final static String APP_GRACE_START = "app_grace_start";
    /**
     * Ends in an underscore because a package name is appended, giving keys such as
     * "app_launch_flag_a.b.c", one per package.
     */
    private final static String APP_LAUNCH_FLAG = "app_launch_flag_";
    private final static String APP_MODE_DAYS_LEFT = "app_mode_days_left";

    private final static String WELCOME_DISCOUNT_STAMP = "welcome_discount_stamp";
    private final static String WELCOME_DISCOUNT_SHOWN = "welcome_discount_shown";

    private final static String LAST_GEOFENCE = "last_geofence";

    private final static String LAST_DEVICE_VIEW = "device_last_viewed";
    private final static String MEMBER_FORCE_REFRESH = "member_force_refresh";

    private final static String PKGS = "pkgs";
    private final static String CURRENT_PIN = "current_pin";
    private final static String PIN_CHECK_STAMP = "pin_check_stamp";
    private final static String PIN_AUTH_FLAG = "pin_auth_flag";
    private final static String PIN_KID_FLAG = "pin_kid_flag";
    private final static String BIOMETRIC_ALLOWED = "biometric_allowed";
    private final static String PIN_CHECK_LOGIN_STAMP = "pin_check_login_stamp";
    private final static String PIN_CHECK_LOGIN_TIMES = "pin_check_login_times";

    private final static String NEXT_ALARM_VIEW = "next_alarm_view";
    private final static String NEXT_ALARM_ID = "next_alarm_id";
    private final static String NEXT_ALARM_MEMBER_ID = "next_alarm_member_id";

    /**
     * Set by the first getInstance call and never replaced, so all callers share one object.
     */
    private static SharedPrefManager mInstance;
    /**
     * Static and package-private; only the constructor assigns it, and every preference access,
     * including the storeToken callback, reads it. Because the constructor runs once, it keeps the
     * context passed to the first getInstance call.
     */
    static Context mCtx;

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance. On
     * later calls the context argument is ignored and the existing instance is returned.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    /**
     * Runs asynchronously: it returns before the server answers, so a getToken call made right
     * after it still sees the previous token.
     */
    public void storeToken(String token) {
        // The token must not be null, since equals is called on it. Only a changed token is
        // sent; the same token again, once the server has taken it, is a no-op.
        if (!token.equals(getToken())) {
            // The request carries whatever GUID is stored at this moment, which is null before any
            // GUID has been saved. The token is saved only when the server answers 200, so a
            // token that could not be sent is sent again on the next call.
            RetrofitClient.getInstance().getApi().setToken(getGUID(), token).enqueue(new Callback<APIGeneric>() {
                // Runs when any HTTP answer arrives, including error statuses, so the status code
                // is checked before anything is saved.
                @Override
                public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                    // Only an exact 200 counts as taken. A 201 or 204 takes the same path as a
                    // failure and leaves both the token and the GUID unchanged.
                    if (response.code() == 200) {
                        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(FCM_TOKEN, token);
                        editor.apply();

                        // The token is already queued for saving at this point, so from here on it
                        // counts as delivered whatever the body holds.
                        APIGeneric thisResponse = response.body();
                        // A nonzero code in the body is taken to mean the answer carries a GUID to
                        // adopt. With code 0, the GUID stored earlier is kept.
                        if (thisResponse.getCode() != 0) {
                            setGUID(thisResponse.getGuid());
                        }
                    }
                }
                // A network or parse failure is dropped without retrying here. Because the token
                // was not stored, the next storeToken call with the same token sends it again.
                @Override
                public void onFailure(Call<APIGeneric> call, Throwable t) {}
            });
        }
    }

    /**
     * Returns null until a storeToken call has received a 200, which is what makes the first token
     * always differ in storeToken.
     */
    public String getToken() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(FCM_TOKEN, null);
    }

    /**
     * Returns null until a GUID is saved, either by a direct setGUID call or by the storeToken
     * callback.
     */
    public String getGUID() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(GUID, null);
    }

    /**
     * Also called from the storeToken callback with the GUID the server returned.
     */
    public void setGUID(String guid) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GUID, guid);
        editor.apply();
    }

    public String getUserEmail() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(USER_EMAIL, null);
    }

    public void setUserEmail(String user_email) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_EMAIL, user_email);
        editor.apply();
    }

    /**
     * Returns 0 when no status was ever saved.
     */
    public int getAppStatus() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_STATUS, 0);
    }

    public void setAppStatus(int status) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_STATUS, status);
        editor.apply();
    }

    /**
     * Raw cached text exactly as stored by setSyncCache, or null when nothing was cached.
     */
    public String getSyncCache() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SYNC_CACHE, null);
    }
    /**
     * Milliseconds since the epoch, taken when setSyncCache last ran. A value of 0 means never
     * cached, so an age computed as now minus this stamp comes out huge and any freshness test
     * fails.
     */
    public long getSyncStamp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(SYNC_STAMP, 0);
    }
    /**
     * The text and its time stamp go through one editor, so they are saved together. Passing null
     * removes the cache key, as SharedPreferences treats putString with null, but the stamp is
     * still set to now.
     */
    public void setSyncCache(String syncCache) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SYNC_CACHE, syncCache);
        editor.putLong(SYNC_STAMP, new Date().getTime());
        editor.apply();
    }

    /**
     * Returns the cache for one member only, read from the key built with its ID, or null when
     * that member was never cached.
     */
    public String getMemberSyncCache(int memberId) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(MEMBER_SYNC_CACHE + memberId, null);
    }
    /**
     * Returns 0 for a member that was never cached, which is the same default as the global stamp.
     */
    public long getMemberSyncStamp(int memberId) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(MEMBER_SYNC_STAMP + memberId, 0L);
    }
    /**
     * Stores one member's cache and save time, then rebuilds the single global alarms entry from
     * that cache alone. Calling it for member 3 after member 7 replaces member 7's alarms with
     * member 3's, or clears them.
     */
    public void setMemberSyncCache(int memberId, String memberSyncCache) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MEMBER_SYNC_CACHE + memberId, memberSyncCache);
        editor.putLong(MEMBER_SYNC_STAMP + memberId, new Date().getTime());
        // Stays null when the cache is null, is not valid JSON, or has no "alarms" field. Writing
        // null then removes the ALARMS key, so alarms from an earlier save never linger.
        String alarms = null;
        if (memberSyncCache != null) {
            try {
                JSONObject obj = new JSONObject(memberSyncCache);
                // The field may be absent. Calling getJSONArray without this check would throw and
                // fall into the catch block anyway.
                if (obj.has(ALARMS)) {
                    JSONArray alarmsArray = obj.getJSONArray(ALARMS);
                    // Re-serializes only the array, for example "[{...},{...}]", so getAlarmsCache
                    // yields text that can be parsed directly as a JSONArray.
                    alarms = alarmsArray.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Queued in the same editor as the cache and stamp, so all three are applied together.
        editor.putString(ALARMS, alarms);
        // apply updates the in-memory preferences right away. Any read made during the setAlarms
        // call below therefore already sees the new values, even before the disk write ends.
        editor.apply();
        // Runs after every save, including when alarms is null, with the context held in mCtx.
        MyAlarmManager myAlarmManager = new MyAlarmManager();
        myAlarmManager.setAlarms(mCtx);
    }
    /**
     * Returns the JSON array text extracted by setMemberSyncCache, or null when the last saved
     * member cache had no usable alarms.
     */
    public String getAlarmsCache() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(ALARMS, null);
    }

    /**
     * Returns 0 when no member ID was ever saved.
     */
    public int getLastMemberID() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(LAST_MEMBER_VIEW, 0);
    }
    public void setLastMemberID(int memberID) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_MEMBER_VIEW, memberID);
        editor.apply();
    }

    /**
     * Returns null until setKidSyncCache has stored something.
     */
    public String getKidSyncCache() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KID_SYNC_CACHE, null);
    }
    /**
     * Same convention as getSyncStamp: milliseconds at the last save, or 0 if never saved.
     */
    public long getKidSyncStamp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(KID_SYNC_STAMP, 0);
    }
    /**
     * As with setSyncCache, the text and the current time are saved together, and a null text
     * removes the cache key while still refreshing the stamp.
     */
    public void setKidSyncCache(String kidSyncCache) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KID_SYNC_CACHE, kidSyncCache);
        editor.putLong(KID_SYNC_STAMP, new Date().getTime());
        editor.apply();
    }

    /**
     * Returns a new two-item list each time: index 0 is the stored date value and index 1 is the
     * amount used, both 0 if never set. After setKidLimitUsed(5, 30), this returns [5, 30].
     */
    public List<Integer> getKidLimitUsed() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        List<Integer> data = new ArrayList<>();
        data.add(sharedPreferences.getInt(KID_LIMIT_STAMP, 0));
        data.add(sharedPreferences.getInt(KID_LIMIT_USED, 0));
        return data;
    }
    /**
     * Both values are plain ints whose meaning is set by the caller; they are stored as given,
     * with no check that the date has changed.
     */
    public void setKidLimitUsed(int currentDate, int currentUsed) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KID_LIMIT_STAMP, currentDate);
        editor.putInt(KID_LIMIT_USED, currentUsed);
        editor.apply();
    }

    /**
     * Returns false when no value was ever saved.
     */
    public boolean getUnreadSOS() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(HAS_UNREAD_SOS, false);
    }

    public void setUnreadSOS(boolean has_unread) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HAS_UNREAD_SOS, has_unread);
        editor.apply();
    }

    /**
     * The stored int is autoboxed into an Integer, so the result is never null and falls back to
     * 0.
     */
    public Integer getAppUsageDevice() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_LOG_DEVICE, 0);
    }

    /**
     * The Integer is unboxed by putInt, so passing null throws NullPointerException before
     * anything is written.
     */
    public void setAppUsageDevice(Integer device) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_LOG_DEVICE, device);
        editor.apply();
    }

    /**
     * Returns an empty string rather than null when nothing was saved, so callers can compare it
     * without a null check.
     */
    public String getAppUsageDate() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(APP_LOG_DATE, "");
    }

    public void setAppUsageDate(String date) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_LOG_DATE, date);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was saved.
     */
    public String getAppUsageApp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(APP_LOG_APP, "");
    }

    public void setAppUsageApp(String app) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_LOG_APP, app);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, autoboxed into an Integer.
     */
    public Integer getAppUsageType() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_LOG_TYPE, 0);
    }

    /**
     * Unboxed by putInt, so a null argument throws NullPointerException.
     */
    public void setAppUsageType(Integer type) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_LOG_TYPE, type);
        editor.apply();
    }

    /**
     * Returns 0 when no mode was ever saved.
     */
    public Integer getLaunchMode() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_LAUNCH_MODE, 0);
    }

    /**
     * Unboxed by putInt, so a null argument throws NullPointerException.
     */
    public void setLaunchMode(Integer mode) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_LAUNCH_MODE, mode);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved; callers can treat 0 as not yet recorded.
     */
    public Long getFirstLaunch() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(APP_FIRST_LAUNCH, 0);
    }

    /**
     * Unboxed by putLong, so a null argument throws NullPointerException.
     */
    public void setFirstLaunch(Long first_launch) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(APP_FIRST_LAUNCH, first_launch);
        editor.apply();
    }

    /**
     * Returns 0 when no start value was ever saved.
     */
    public Long getGraceStart() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(APP_GRACE_START, 0);
    }

    /**
     * Unboxed by putLong, so a null argument throws NullPointerException.
     */
    public void setGraceStart(Long grace_start) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(APP_GRACE_START, grace_start);
        editor.apply();
    }

    /**
     * Reads a separate flag for each package, under the key formed from the prefix and the package
     * name, returning 0 for a package never set.
     */
    public Integer getLaunchFlag(String package_name) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_LAUNCH_FLAG + package_name, 0);
    }

    /**
     * Each package name gets its own key. This adds one preference entry per distinct package and
     * nothing ever removes them here.
     */
    public void setLaunchFlag(String package_name, Integer launch_flag) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_LAUNCH_FLAG + package_name, launch_flag);
        editor.apply();
    }

    /**
     * Defaults to 14 rather than 0, so a fresh install reports 14 before any value is saved.
     */
    public Integer getAppModeDaysLeft() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(APP_MODE_DAYS_LEFT, 14);
    }

    /**
     * Unboxed by putInt, so a null argument throws NullPointerException.
     */
    public void setAppModeDaysLeft(Integer app_mode_days_left) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_MODE_DAYS_LEFT, app_mode_days_left);
        editor.apply();
    }

    /**
     * Returns an empty string when no geofence text was saved.
     */
    public String getLastGeofence() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_GEOFENCE, "");
    }

    public void setLastGeofence(String geofence) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_GEOFENCE, geofence);
        editor.apply();
    }

    /**
     * Returns 0 when no device ID was ever saved.
     */
    public int getLastDeviceID() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(LAST_DEVICE_VIEW, 0);
    }
    public void setLastDeviceID(int deviceID) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LAST_DEVICE_VIEW, deviceID);
        editor.apply();
    }

    /**
     * Returns false until a caller sets the flag; the flag stays set until
     * setMemberForceRefresh(false) is called.
     */
    public boolean getMemberForceRefresh() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(MEMBER_FORCE_REFRESH, false);
    }

    public void setMemberForceRefresh(boolean force) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(MEMBER_FORCE_REFRESH, force);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, autoboxed into an Integer.
     */
    public Integer getInternetUsageType() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(INTERNET_LOG_TYPE, 0);
    }

    /**
     * Unboxed by putInt, so a null argument throws NullPointerException.
     */
    public void setInternetUsageType(Integer type) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(INTERNET_LOG_TYPE, type);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was saved.
     */
    public String getInternetUsageDate() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(INTERNET_LOG_DATE, "");
    }

    public void setInternetUsageDate(String date) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INTERNET_LOG_DATE, date);
        editor.apply();
    }

    /**
     * Kept as one string, with any list structure left to the caller; returns an empty string when
     * unset.
     */
    public String getPKGS() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PKGS, "");
    }

    public void setPKGS(String pkgs) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PKGS, pkgs);
        editor.apply();
    }

    /**
     * Returns an empty string when no PIN was ever stored, so callers see an empty value rather
     * than null.
     */
    public String getCurrentPIN() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CURRENT_PIN, "");
    }

    /**
     * Stored as a plain string in the same private preferences file as all other values.
     */
    public void setCurrentPIN(String current_pin) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_PIN, current_pin);
        editor.apply();
    }

    /**
     * Returns 0 when no check time was ever saved.
     */
    public long getCheckPINStamp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(PIN_CHECK_STAMP, 0);
    }
    public void setCheckPINStamp(long pin_check_stamp) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PIN_CHECK_STAMP, pin_check_stamp);
        editor.apply();
    }

    /**
     * Returns false when the flag was never set.
     */
    public boolean getPINAuthFlag() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PIN_AUTH_FLAG, false);
    }
    public void setPINAuthFlag(boolean pin_auth_flag) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PIN_AUTH_FLAG, pin_auth_flag);
        editor.apply();
    }

    /**
     * Returns false when the flag was never set.
     */
    public boolean getPINKidFlag() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PIN_KID_FLAG, false);
    }
    public void setPINKidFlag(boolean pin_kid_flag) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PIN_KID_FLAG, pin_kid_flag);
        editor.apply();
    }

    /**
     * Returns false unless biometric use was explicitly allowed through the setter.
     */
    public boolean getBiometricAllowed() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(BIOMETRIC_ALLOWED, false);
    }

    public void setBiometricAllowed(boolean biometric_allowed) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(BIOMETRIC_ALLOWED, biometric_allowed);
        editor.apply();
    }

    /**
     * Returns 0 when no login check time was ever saved.
     */
    public long getPINCheckLoginStamp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(PIN_CHECK_LOGIN_STAMP, 0);
    }
    public void setPINCheckLoginStamp(long stamp) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PIN_CHECK_LOGIN_STAMP, stamp);
        editor.apply();
    }

    /**
     * Returns 0 when no count was ever saved; the counter changes only when a caller passes a new
     * total.
     */
    public Integer getPINCheckLoginTimes() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(PIN_CHECK_LOGIN_TIMES, 0);
    }
    /**
     * Stores the total given, without incrementing it here. A null argument throws
     * NullPointerException on unboxing.
     */
    public void setPINCheckLoginTimes(Integer times) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PIN_CHECK_LOGIN_TIMES, times);
        editor.apply();
    }
    /**
     * Defaults to true, unlike the other boolean keys here, so it reads as set until
     * setNextAlarmView(false) is called.
     */
    public boolean getNextAlarmView() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(NEXT_ALARM_VIEW, true);
    }
    public void setNextAlarmView(boolean nextAlarmView) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(NEXT_ALARM_VIEW, nextAlarmView);
        editor.apply();
    }
    /**
     * Returns 0 when no alarm ID was ever saved.
     */
    public int getNextAlarmId() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(NEXT_ALARM_ID, 0);
    }
    public void setNextAlarmId(int nextAlarmId) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NEXT_ALARM_ID, nextAlarmId);
        editor.apply();
    }
    /**
     * Returns 0 when no member ID was ever saved for the next alarm.
     */
    public int getNextAlarmMemberId() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(NEXT_ALARM_MEMBER_ID, 0);
    }
    public void setNextAlarmMemberId(int memberId) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NEXT_ALARM_MEMBER_ID, memberId);
        editor.apply();
    }
}
