package com.quarivex.parent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quarivex.parent.server.StandInServer;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests start from: the app's preference singleton bound to this test's application, the
 * stand-in server on the port of the base_url setting, and a family made through the app's API.
 */
final class TestApp {

    static final int PORT = 8765;

    private TestApp() {
    }

    static SharedPrefManager prefs() {
        try {
            Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Robolectric starts a manifest's providers only when asked, as a phone does at start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Started in @BeforeClass, stopped in @AfterClass. */
    static StandInServer startServer() {
        return StandInServer.start(PORT);
    }

    /** Runs the main looper, where Retrofit posts its answers, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's calls in flight reach the server and their answers run. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject json(retrofit2.Call<ResponseBody> call) {
        try {
            return new JSONObject(call.execute().body().string());
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
    }

    private static RequestBody text(String value) {
        return RequestBody.create(value, MediaType.parse("text/plain"));
    }

    /** A new kid in the signed-in family; returns the member_save reply. */
    static JSONObject addKid(SharedPrefManager prefs, String name) {
        String functions = "{\"fnc_app_blocker\":1,\"fnc_st_limit\":1,\"fnc_schedules\":1,\"fnc_geolocation\":1,"
                + "\"fnc_mode\":1,\"fnc_web\":1,\"fnc_usage\":1,\"fnc_sos\":1,\"fnc_remind\":1}";
        return json(RetrofitClient.getInstance().getApi().memberSave(text(prefs.getGUID()), text("0"), text(name),
                text("0"), text(functions), text(today()), null));
    }

    /** Plays the kid's phone pairing with the kid's code (the stand-in's own call). */
    static void pairKidPhone(String code) {
        try {
            okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(RetrofitClient.getBaseUrl() + "standin/pair_kid")
                    .post(new okhttp3.FormBody.Builder().add("code", code).build()).build()).execute();
            assertTrue(new JSONObject(r.body().string()).getInt("code") != 0);
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A signed-in parent (app status 1) whose family has the kid "Anna" with a paired phone, and
     * the app's caches filled as MainActivity and MemberView fill them. Returns the kid's id.
     */
    static int familyWithKid(SharedPrefManager prefs) {
        try {
            String guid = RetrofitClient.getInstance().getApi().getGUID("token").execute().body().getGuid();
            // An email of its own, since the server joins a known email to that email's family.
            String email = "parent-" + guid.substring(0, 8) + "@example.com";
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
            prefs.setGUID(guid);
            json(RetrofitClient.getInstance().getApi().createFamily(guid, email, "Parent", "Phone"));
            prefs.setUserEmail(email);
            prefs.setAppStatus(1);
            JSONObject saved = addKid(prefs, "Anna");
            int kid = saved.getInt("rcode");
            org.json.JSONArray members = saved.getJSONObject("sync").getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getInt("id") == kid)
                    pairKidPhone(members.getJSONObject(i).getString("pair_code"));
            }
            JSONObject sync = json(RetrofitClient.getInstance().getApi().sync(guid, "token", "UTC", 1));
            prefs.setSyncCache(sync.getJSONObject("sync").toString());
            prefs.setPKGS(sync.getJSONObject("new_pkg").toString());
            JSONObject memberSync = json(RetrofitClient.getInstance().getApi().syncMember(guid, kid, today(), "token", 156));
            prefs.setMemberSyncCache(kid, memberSync.getJSONObject("sync").toString());
            prefs.setLastMemberID(kid);
            return kid;
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
