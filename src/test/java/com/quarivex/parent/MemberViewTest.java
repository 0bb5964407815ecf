/*
 * Tests the MemberView dashboard and the screens it opens, each test on a fresh family whose kid
 * is Anna, against a local server started once for the class. Data is placed through direct API
 * calls or server.setFamilyStart. A screen is opened with open(), which waits for its loader to
 * hide, and the asserts read card views, dialogs, toasts and the kid's member sync cache. The tall
 * screen qualifier lets every dashboard card be attached at once, so card() can find each by view
 * type. Billing tests set the static BillingClient.testPurchase flag, which tearDown restores.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.quarivex.parent.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The dashboard: cards, kids, refresh, screen-time adjust, subscription, notifications, tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MemberViewTest {

    /**
     * One hour in milliseconds, used for reminder times and family start offsets.
     */
    private static final long HOUR = 3600000L;
    private static StandInServer server;
    private SharedPrefManager prefs;
    private int kid;

    @BeforeClass
    public static void startServer() {
        server = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        prefs = TestApp.prefs();
        kid = TestApp.familyWithKid(prefs);
    }

    @After
    public void tearDown() {
        // Restores the static flag after each test so the value set by
        // purchaseTheServerRefusesIsReported does not leak into later tests.
        BillingClient.testPurchase = false;
    }

    private static API api() {
        return RetrofitClient.getInstance().getApi();
    }

    /** Starts a screen and waits until its loader hides (its sync has answered). */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume before the loader is
        // watched.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        View loader = a.findViewById(R.id.indeterminateBar);
        TestApp.await(() -> loader.getVisibility() == View.GONE);
        return a;
    }

    /** The dashboard, opened as MainActivity opens it, over the caches of an earlier open. */
    private MemberView dashboard() {
        return open(MemberView.class, null);
    }

    /** The list as the next frame lays it out (the screen is tall enough for every card). */
    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // Idling the main looper lets posted work, such as a pending layout, run before the
        // children are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rv;
    }

    static View card(Activity a, int type) {
        RecyclerView rv = list(a, R.id.cardsView);
        // Searches only attached children, not the adapter, and returns the first child with the
        // matching view type; a card that is not attached is reported as missing.
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h.getItemViewType() == type)
                return h.itemView;
        }
        throw new AssertionError("no card " + type);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View card) {
        // Identifies the status icon by the drawable resource it was created from, such as
        // R.drawable.on_button.
        return shadowOf(((ImageView) card.findViewById(R.id.i_2)).getDrawable()).getCreatedFromResId();
    }

    private static String hm(int minutes) {
        // Formats minutes as hours:minutes with two-digit minutes, e.g. 125 gives 2:05 and 45
        // gives 0:45, but 0 gives 00:00.
        return minutes == 0 ? "00:00" : minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
    }

    private void setLimit() {
        // A daily limit of 2 hours, enabled, with no exception days and no limited apps; the card
        // math below uses its 120 minutes.
        TestApp.json(api().scSave(prefs.getGUID(), kid, "{\"limit\":{\"h\":2,\"m\":0},\"enabled\":1,\"has_exception\":0,"
                + "\"limit_new_apps\":0,\"exception_days\":[0,0,0,0,0,0,0],\"limited_apps\":[]}", TestApp.today()));
    }

    private JSONObject memberCache() throws JSONException {
        // The kid's member sync cache as the app stored it, read for figures the server supplied,
        // such as dl_spent.
        return new JSONObject(prefs.getMemberSyncCache(kid));
    }

    @Test
    public void cardsShowTodaysFiguresAndOpenTheirScreens() throws JSONException {
        setLimit();
        // This mode, set with 0 and 30, makes card type 5 show 0:30 with nn197.
        TestApp.json(api().dmSet(prefs.getGUID(), kid, 0, 30, "", TestApp.today(), 0));
        // The reminder starts one minute from now and lasts one hour, so it is still ahead when
        // counted unless that minute crosses midnight.
        long start = System.currentTimeMillis() + 60000;
        TestApp.json(api().rmSave(prefs.getGUID(), kid, 0, "{\"name\":\"Piano\",\"dStart\":" + start + ",\"dEnd\":" + (start + HOUR)
                + ",\"remind\":0,\"repeat\":0,\"remindMyself\":true,\"remindKid\":true,\"remindOthers\":true,\"allDay\":false}", TestApp.today(), "UTC"));
        MemberView a = dashboard();

        assertEquals("Anna", a.getSupportActionBar().getTitle());
        // Ten cards, of types 1, 2, 3, 4, 5, 7, 8, 10, 11 and 12.
        assertEquals(10, ((RecyclerView) a.findViewById(R.id.cardsView)).getAdapter().getItemCount());
        assertEquals(R.drawable.off_button, icon(card(a, 1)));
        int spent = memberCache().getInt("dl_spent");
        View st = card(a, 2);
        assertEquals("2:00", text(st, R.id.tv_ref1));
        assertEquals(hm(spent), text(st, R.id.tv_ref2));
        assertEquals(hm(120 - spent), text(st, R.id.tv_ref3));
        // Progress is a whole percent of the 120-minute limit: 45 minutes spent gives 45 * 100 /
        // 120 = 37.
        assertEquals(spent * 100 / 120, ((ProgressBar) st.findViewById(R.id.progress)).getProgress());
        assertEquals(R.drawable.off_button, icon(card(a, 3)));
        assertEquals(R.drawable.on_button, icon(card(a, 4)));
        assertEquals(R.drawable.on_button, icon(card(a, 11)));
        assertEquals("0:30 - " + a.getString(R.string.nn197), text(card(a, 5), R.id.status));
        assertEquals("\uD83C\uDF10 2 \uD83D\uDD0D 1 \uD83C\uDFAC 1 ", text(card(a, 7), R.id.status));
        // Today's usage is summed from the cache's app_log for the first device: sessions starting
        // at or after local midnight add end minus start in seconds, and the total is cut to whole
        // minutes for hm.
        long seconds = 0, midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        JSONArray sessions = memberCache().getJSONObject("app_log").getJSONArray("dev" + memberCache().getJSONArray("devices").getJSONObject(0).getInt("id"));
        for (int i = 0; i < sessions.length(); i++)
            if (sessions.getJSONObject(i).getLong("time_start") >= midnight)
                seconds += sessions.getJSONObject(i).getLong("time_end") - sessions.getJSONObject(i).getLong("time_start");
        assertEquals("Today: " + hm((int) (seconds / 60)), text(card(a, 8), R.id.status));
        assertEquals(a.getString(R.string.nn079), text(card(a, 10), R.id.status));
        // The reminder counts for today only if its start falls on today's date; a start pushed
        // past midnight makes the card show nn517 instead.
        boolean today = new SimpleDateFormat("yyyyMMdd").format(new Date(start)).equals(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertEquals(today ? "Reminders left today: 1" : a.getString(R.string.nn517), text(card(a, 12), R.id.status));

        int[] types = {1, 2, 3, 4, 11, 5, 7, 8, 10, 12};
        Class<?>[] screens = {AppBlockActivity.class, STLimitActivity.class, SchedulesActivity.class, GPSReportActivity.class,
                GPSZoneActivity.class, ModeSwitch_activity.class, InternetUsageActivity.class, AppUsageActivity.class,
                SOS_Activity.class, RemindersActivity.class};
        for (int i = 0; i < types.length; i++) {
            // The screen-time card opens its screen from r_1, every other card from a click on the
            // whole card.
            View c = card(a, types[i]);
            (types[i] == 2 ? c.findViewById(R.id.r_1) : c).performClick();
            // getNextStartedActivity removes the intent it returns, so each step sees only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerSwitchesKidAndPullToRefreshSyncs() throws Exception {
        JSONObject saved = TestApp.addKid(prefs, "Ben");
        int ben = saved.getInt("rcode");
        // Storing the sync returned when adding Ben as the family cache lets the drawer list both
        // kids.
        prefs.setSyncCache(saved.getJSONObject("sync").toString());
        MemberView a = open(MemberView.class, null);
        assertEquals("Anna", a.getSupportActionBar().getTitle());

        RecyclerView kids = list(a, R.id.kidsView);
        assertEquals(2, kids.getChildCount());
        assertEquals("Ben", text(kids.getChildAt(1), R.id.kid_name));
        // Tapping Ben records him as the last member and starts a new dashboard for him; with no
        // mode set for Ben, card 5 shows nn198.
        kids.getChildAt(1).performClick();
        assertEquals(ben, prefs.getLastMemberID());
        Intent next = shadowOf(a).getNextStartedActivity();
        MemberView b = open(MemberView.class, next);
        assertEquals("Ben", b.getSupportActionBar().getTitle());
        assertEquals(a.getString(R.string.nn198), text(card(b, 5), R.id.status));

        // The kid's phone is locked elsewhere; pulling down shows it.
        TestApp.json(api().dmSet(prefs.getGUID(), ben, 0, 30, "", TestApp.today(), 0));
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a pull-down gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(b.findViewById(R.id.swiperefresh))).onRefresh();
        // After toast nn324, the mode just set on the server for Ben must show on card 5.
        TestApp.await(() -> b.getString(R.string.nn324).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0:30 - " + b.getString(R.string.nn197), text(card(b, 5), R.id.status));
    }

    @Test
    public void adjustButtonsChangeTodaysLimit() {
        setLimit();
        MemberView a = dashboard();
        View loader = a.findViewById(R.id.indeterminateBar);

        // btnAdj4 adds 15 minutes, so 2:00 becomes 2:15; each adjust waits for the loader to hide
        // before the card is read.
        card(a, 2).findViewById(R.id.btnAdj4).performClick();
        TestApp.await(() -> loader.getVisibility() == View.GONE);
        assertEquals("2:15", text(card(a, 2), R.id.tv_ref1));

        // btnAdj2 takes off 5 minutes, so 2:15 becomes 2:10.
        card(a, 2).findViewById(R.id.btnAdj2).performClick();
        TestApp.await(() -> loader.getVisibility() == View.GONE);
        assertEquals("2:10", text(card(a, 2), R.id.tv_ref1));
    }

    private static Dialog billingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Checking both plans' prices recognises the offer dialog by its content, not only as the
        // latest dialog.
        assertEquals("$2.99", ((TextView) d.findViewById(R.id.price1)).getText().toString());
        assertEquals("$29.99", ((TextView) d.findViewById(R.id.price2)).getText().toString());
        return d;
    }

    @Test
    public void trialDialogOnceADayBeforeTheEndLeadsToTheOffer() {
        // Family started 13 days and 1 hour ago, which brings trial dialog nn285 on opening.
        server.setFamilyStart(prefs.getGUID(), System.currentTimeMillis() - 13 * 24 * HOUR - HOUR);
        MemberView a = dashboard();
        Dialog trial = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.nn285), ((TextView) trial.findViewById(R.id.textView)).getText().toString());

        trial.findViewById(R.id.button1).performClick();
        assertFalse(trial.isShowing());
        Dialog offer = billingDialog();
        // The store answers unpaid: the dialog closes and nothing is sent.
        offer.findViewById(R.id.card2).performClick();
        assertFalse(offer.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.indeterminateBar).getVisibility());

        // A second open on the same day brings no new trial dialog: the latest dialog is still the
        // closed offer.
        dashboard();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void expiredModeLocksCardsAndDeviceButtons() {
        // Twenty days since the family started: dialog nn289 opens, and button2 closes it.
        server.setFamilyStart(prefs.getGUID(), System.currentTimeMillis() - 20 * 24 * HOUR);
        MemberView a = dashboard();
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.nn289), ((TextView) ended.findViewById(R.id.textView)).getText().toString());
        ended.findViewById(R.id.button2).performClick();

        // Each locked card shows nn351 and opens the billing dialog instead of its screen; card 2
        // is clicked through r_1 below.
        for (int type : new int[]{1, 2, 3, 4, 7, 11, 12}) {
            assertEquals(a.getString(R.string.nn351), text(card(a, type), R.id.status));
            assertEquals(View.VISIBLE, card(a, type).findViewById(R.id.status).getVisibility());
            if (type == 2) {
                // On card 2 the lock text must sit below t_2, not over it.
                assertTrue(card(a, 2).findViewById(R.id.status).getTop() >= card(a, 2).findViewById(R.id.t_2).getBottom());
                continue;
            }
            card(a, type).performClick();
            billingDialog().dismiss();
        }
        card(a, 2).findViewById(R.id.r_1).performClick();
        billingDialog().dismiss();
        // Null means none of the eight clicks started a screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a).clickMenuItem(R.id.action_devices);
        DeviceListActivity devices = open(DeviceListActivity.class, shadowOf(a).getNextStartedActivity());
        View row = list(devices, R.id.devicesView).getChildAt(0);
        // On the device list the sound, GPS and messages buttons open the billing dialog in the
        // same way.
        for (int button : new int[]{R.id.btn_sound, R.id.btn_gps, R.id.btn_messages}) {
            row.findViewById(button).performClick();
            billingDialog().dismiss();
        }
        assertNull(shadowOf(devices).getNextStartedActivity());
    }

    @Test
    public void purchaseTheServerRefusesIsReported() {
        // With the flag set the store answers paid, so the purchase goes on to the server, whose
        // refusal shows as toast nn353 followed by (6).
        BillingClient.testPurchase = true;
        MemberView a = dashboard();
        // getPremium opens the plan dialog directly.
        a.getPremium();
        billingDialog().findViewById(R.id.card1).performClick();
        TestApp.await(() -> (a.getString(R.string.nn353) + " (6)").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.indeterminateBar).getVisibility());
    }

    private GiftActivity gift(long startedAgo) {
        // Sets when the family started, opens the dashboard and starts GiftActivity from its gift
        // menu item.
        server.setFamilyStart(prefs.getGUID(), System.currentTimeMillis() - startedAgo);
        MemberView a = dashboard();
        shadowOf(a).clickMenuItem(R.id.action_gift);
        return Robolectric.buildActivity(GiftActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * GiftActivity keeps a Timer in its private mTimer; cancelling it stops its scheduled tasks
     * from running on after the test.
     */
    private static void stopTimer(GiftActivity g) throws ReflectiveOperationException {
        Field timer = GiftActivity.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(g)).cancel();
    }

    @Test
    public void giftShowsHoursAndDiscountAndAnUnpaidPurchaseEnds() throws Exception {
        GiftActivity g = gift(10 * HOUR + 60000);
        // With the family started 10 hours and 1 minute ago, the offer says 38 hours are left.
        assertEquals("This offer ends in 38 hours", text(g.getWindow().getDecorView(), R.id.specialText));
        // The saving text is polled for instead of read at once.
        TestApp.await(() -> "Save 75% with the yearly plan".equals(text(g.getWindow().getDecorView(), R.id.specialInfo)));
        stopTimer(g);

        g.findViewById(R.id.btn_submit).performClick();
        Dialog offer = billingDialog();
        offer.findViewById(R.id.card2).performClick();
        assertFalse(offer.isShowing());
        // An unpaid purchase closes the offer but leaves the gift screen open.
        assertFalse(g.isFinishing());
    }

    @Test
    public void giftHoursEndAtZeroAndTheOfferClosesWhenExpired() throws Exception {
        GiftActivity g = gift(50 * HOUR);
        // After 50 hours the hours left are shown as 0 rather than a negative number.
        assertEquals("This offer ends in 0 hours", text(g.getWindow().getDecorView(), R.id.specialText));
        assertFalse(g.isFinishing());
        stopTimer(g);

        GiftActivity expired = gift(20 * 24 * HOUR);
        // At 20 days the offer has expired and the screen finishes as soon as it opens.
        assertTrue(expired.isFinishing());
        stopTimer(expired);
    }

    @Test
    public void notificationsShowDevicesAndMarksAndAreReportedRead() throws JSONException {
        MemberView a = open(MemberView.class, null);
        shadowOf(a).clickMenuItem(R.id.action_notifications);
        Notifications n = open(Notifications.class, shadowOf(a).getNextStartedActivity());

        RecyclerView rows = list(n, R.id.scView);
        // Two notifications: the first, for Kid's phone, is shown bold, and the second, a pairing
        // message, is not.
        assertEquals(2, rows.getChildCount());
        TextView first = rows.getChildAt(0).findViewById(R.id.notification);
        TextView second = rows.getChildAt(1).findViewById(R.id.notification);
        assertEquals("Kid's phone", text(rows.getChildAt(0), R.id.device));
        assertEquals(n.getString(R.string.nn143), first.getText().toString());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals("Anna's phone is now paired", second.getText().toString());
        assertFalse(second.getTypeface() != null && second.getTypeface().isBold());

        // Polls the server until the first notification's show_mark is 0, showing that opening the
        // screen reported it read; JSONException is wrapped because the lambda cannot throw it.
        TestApp.await(() -> {
            try {
                JSONArray notes = TestApp.json(api().syncMember(prefs.getGUID(), kid, TestApp.today(), "token", 156))
                        .getJSONObject("sync").getJSONArray("notifications");
                return notes.getJSONObject(0).getInt("show_mark") == 0;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tutorialForThisPhoneAndSkipGoesBackToTheDashboard() {
        MemberView a = open(MemberView.class, null);
        shadowOf(a).clickMenuItem(R.id.action_tutorial);
        Intent tutorial = shadowOf(a).getNextStartedActivity();
        // The tutorial intent carries the running SDK level as apiLevel.
        assertEquals(android.os.Build.VERSION.SDK_INT, tutorial.getIntExtra("apiLevel", 0));
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        t.findViewById(R.id.btn_skip).performClick();
        assertEquals(MemberView.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }
}
