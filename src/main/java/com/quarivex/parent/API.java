/*
 * Declares the app's HTTP calls to its backend as a Retrofit service interface, which the
 * activities reach through RetrofitClient.getInstance().getApi(). Most calls carry the family guid
 * stored by SharedPrefManager; the parent-side reads and writes sit under "parent/" and shared
 * setup calls under "generic/". Form-encoded POSTs send their @Field values in the request body,
 * GETs send @Query values in the URL, and the two member save calls send multipart bodies. Callers
 * run the returned Call with enqueue and handle the reply on the callback.
 */
package com.quarivex.parent;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Methods typed Call<APIGeneric> need the client's converter to map the JSON reply onto
 * APIGeneric. Methods typed Call<ResponseBody> hand the raw body to the caller, who reads it once
 * with string() and parses it with JSONObject, as both wizard activities do.
 */
public interface API {
    /**
     * Takes only a token, so it can run before any guid exists; the guid comes back in the
     * APIGeneric reply.
     */
    @FormUrlEncoded
    @POST("generic/get_guid")
    Call<APIGeneric> getGUID(
            @Field("token") String token
    );

    /**
     * Sends device_type as a plain int form field and device_data as an opaque string, both passed
     * through unchanged.
     */
    @FormUrlEncoded
    @POST("generic/pair_device")
    Call<ResponseBody> pairDevice(
            @Field("guid") String guid,
            @Field("code") String code,
            @Field("device_type") int device_type,
            @Field("device_name") String device_name,
            @Field("device_data") String device_data
    );

    @FormUrlEncoded
    @POST("generic/create_family")
    Call<ResponseBody> createFamily(
            @Field("guid") String guid,
            @Field("email") String email,
            @Field("name") String name,
            @Field("device_data") String device_data
    );

    /**
     * fdow is a boxed Integer, so a caller can pass null and Retrofit then leaves that query
     * parameter out of the URL.
     */
    @GET("parent/sync")
    Call<ResponseBody> sync(
            @Query("guid") String guid,
            @Query("token") String token,
            @Query("tz") String tz,
            @Query("fdow") Integer fdow
    );

    /**
     * AddWizard2Activity reads "code", "new_pkg" and "sync" from this reply and counts the entries
     * of sync.devices.
     */
    @GET("parent/sync_member")
    Call<ResponseBody> syncMember(
            @Query("guid") String guid,
            @Query("member_id") int member_id,
            @Query("date") String date,
            @Query("token") String token,
            @Query("app_version") int app_version
    );

    @FormUrlEncoded
    @POST("generic/settoken")
    Call<APIGeneric> setToken(
            @Field("guid") String guid,
            @Field("token") String token
    );

    @FormUrlEncoded
    @POST("parent/notifications_read")
    Call<APIGeneric> notificationsRead(
            @Field("guid") String guid,
            @Field("member_id") int member_id
    );

    /**
     * Every argument, including the int mode, duration and timeout values, travels as a form field
     * in the POST body.
     */
    @FormUrlEncoded
    @POST("parent/dm_set")
    Call<ResponseBody> dmSet(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("mode") int mode,
            @Field("duration") int duration,
            @Field("message") String message,
            @Field("date") String date,
            @Field("timeout") int timeout
    );

    @FormUrlEncoded
    @POST("parent/support")
    Call<ResponseBody> support(
            @Field("guid") String guid,
            @Field("email") String email,
            @Field("message") String message
    );

    @FormUrlEncoded
    @POST("parent/device_rename")
    Call<APIGeneric> deviceRename(
            @Field("guid") String guid,
            @Field("id") int id,
            @Field("name") String name
    );

    @FormUrlEncoded
    @POST("parent/device_remove")
    Call<APIGeneric> deviceRemove(
            @Field("guid") String guid,
            @Field("id") int id
    );

    @FormUrlEncoded
    @POST("parent/cs_number_save")
    Call<APIGeneric> csNumberSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("phone_id") int phone_id,
            @Field("phone") String phone
    );

    @FormUrlEncoded
    @POST("parent/cs_number_remove")
    Call<APIGeneric> csNumberRemove(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("phone_id") int phone_id
    );

    @FormUrlEncoded
    @POST("parent/cs_enable")
    Call<APIGeneric> csEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("enabled") int enabled
    );

    @FormUrlEncoded
    @POST("parent/cs_blocker_enable")
    Call<APIGeneric> csBlockerEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("flag") String flag,
            @Field("enabled") int enabled
    );

    /**
     * The sz_ calls share one shape: guid, member_id, zone_id and a date string, with sz_save
     * adding a payload string for the zone data.
     */
    @FormUrlEncoded
    @POST("parent/sz_remove")
    Call<ResponseBody> szRemove(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("zone_id") int zone_id,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/sz_enable")
    Call<ResponseBody> szEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("zone_id") int zone_id,
            @Field("enabled") int enabled,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/sz_save")
    Call<ResponseBody> szSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("zone_id") int zone_id,
            @Field("payload") String payload,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/sos_enable")
    Call<APIGeneric> sosEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("enabled") int enabled
    );

    @FormUrlEncoded
    @POST("parent/sc_save")
    Call<ResponseBody> scSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("payload") String payload,
            @Field("date") String date
    );

    /**
     * Among the calls shown, only this one also sends a timezone field next to the date.
     */
    @FormUrlEncoded
    @POST("parent/rm_save")
    Call<ResponseBody> rmSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("reminder_id") int reminder_id,
            @Field("payload") String payload,
            @Field("date") String date,
            @Field("timezone") String timezone
    );
    /**
     * "all" is an int form field sent alongside the single reminder_id; the calling code decides
     * its value.
     */
    @FormUrlEncoded
    @POST("parent/rm_remove")
    Call<ResponseBody> rmRemove(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("reminder_id") int reminder_id,
            @Field("date") String date,
            @Field("all") int all
    );

    /**
     * Each text part is a RequestBody, which the caller builds with the MultipartBody.FORM media
     * type. A null avatar, as the first wizard step passes, leaves that part out of the request.
     * The JSON reply read by AddWizard1Activity holds code, rcode, message, sync and sync_member.
     */
    @Multipart
    @POST("parent/member_save")
    Call<ResponseBody> memberSave(
            @Part("guid") RequestBody guid,
            @Part("id") RequestBody id,
            @Part("name") RequestBody name,
            @Part("role") RequestBody role,
            @Part("functions") RequestBody functions,
            @Part("date") RequestBody date,
            @Part MultipartBody.Part avatar
    );

    /**
     * Sends only the guid, the member id and the image part, so the avatar can be replaced without
     * resending the member's other fields.
     */
    @Multipart
    @POST("parent/member_avatar_save")
    Call<ResponseBody> memberAvatarSave(
            @Part("guid") RequestBody guid,
            @Part("id") RequestBody id,
            @Part MultipartBody.Part avatar
    );

    @FormUrlEncoded
    @POST("parent/member_remove")
    Call<APIGeneric> memberRemove(
            @Field("guid") String guid,
            @Field("id") int id
    );

    @FormUrlEncoded
    @POST("parent/ab_save")
    Call<ResponseBody> abSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("payload") String payload,
            @Field("date") String date,
            @Field("browser_block") int browser_block
    );

    /**
     * is_auth and is_kid are sent as int form fields next to the pin string.
     */
    @FormUrlEncoded
    @POST("parent/pin_save")
    Call<APIGeneric> PINSave(
            @Field("guid") String guid,
            @Field("pin") String pin,
            @Field("is_auth") int is_auth,
            @Field("is_kid") int is_kid
    );

    /**
     * The sh_ calls mirror the sz_ ones, with schedule_id in place of zone_id.
     */
    @FormUrlEncoded
    @POST("parent/sh_save")
    Call<ResponseBody> shSave(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("schedule_id") int schedule_id,
            @Field("payload") String payload,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/sh_remove")
    Call<ResponseBody> shRemove(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("schedule_id") int schedule_id,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/sh_enable")
    Call<ResponseBody> shEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("schedule_id") int schedule_id,
            @Field("enabled") int enabled,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("parent/set_gps")
    Call<APIGeneric> setGPS(
            @Field("guid") String guid,
            @Field("device_id") int device_id,
            @Field("timeout") int timeout,
            @Field("accuracy") int accuracy
    );

    @FormUrlEncoded
    @POST("parent/set_sound")
    Call<APIGeneric> setSound(
            @Field("guid") String guid,
            @Field("device_id") int device_id,
            @Field("level") int level
    );

    @FormUrlEncoded
    @POST("parent/send_msg")
    Call<APIGeneric> sendMsg(
            @Field("guid") String guid,
            @Field("device_id") int device_id,
            @Field("content") String content
    );

    @FormUrlEncoded
    @POST("parent/gps_enable")
    Call<APIGeneric> gpsEnable(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("device_id") int device_id,
            @Field("enabled") int enabled
    );

    @FormUrlEncoded
    @POST("parent/adjust_st")
    Call<APIGeneric> adjustST(
            @Field("guid") String guid,
            @Field("member_id") int member_id,
            @Field("value") int value,
            @Query("date") String date
    );

    /**
     * Every purchase value, including time and state, is passed as a String field exactly as the
     * caller supplies it.
     */
    @FormUrlEncoded
    @POST("parent/purchase")
    Call<ResponseBody> purchase(
            @Field("guid") String guid,
            @Field("order_id") String order_id,
            @Field("product_id") String product_id,
            @Field("purchase_time") String purchase_time,
            @Field("purchase_state") String purchase_state,
            @Field("purchase_token") String purchase_token
    );
}
