/*
 * Robolectric tests that build the usage screens, run pending work with TestApp.settle, lay out
 * their RecyclerViews at a fixed size so rows are bound, and then read row text, click cards and
 * follow each started Intent to the next screen. One server is shared by the whole class. Before
 * each test, prefs gets a family with a kid. Tests reshape what the screens show by rewriting that
 * kid's member sync cache, a JSON object holding app_log, site_log, apps and weekly_rep.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarivex.parent.server.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App usage (AppUsageActivity, AppUsageAppLog, AppUsageDetailsLog) and internet usage (InternetUsageActivity, InternetUsageLog). */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    private static StandInServer server;
    private SharedPrefManager prefs;
    /**
     * Id returned by TestApp.familyWithKid; it is the key for prefs.getMemberSyncCache and
     * setMemberSyncCache.
     */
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

    /**
     * Lays the list out at 1080 by 5000 pixels so the adapter binds its rows.
     * findViewHolderForAdapterPosition returns null for a row that was not laid out, and text and
     * open would then throw. Call it again after any change to the data or the spinner so the new
     * rows get laid out.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /**
     * Throws if the row is not bound or the view with that id is not a TextView.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /**
     * TestApp.settle runs after the selection so callers read the screen the new choice leads to.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        TestApp.settle();
    }

    /** Clicks a row's card and builds the screen it starts. */
    private static <T extends Activity> T open(Activity from, RecyclerView list, int row, Class<T> screen) {
        // Robolectric only records a started activity. The Intent is taken back from the shadow,
        // its target class is checked, and the screen is built from that same Intent so its extras
        // reach it.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.card).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void appUsageShowsSessionsDailyTotalsAppsAndWeeklyReport() throws JSONException {
        AppUsageActivity usage = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
        TestApp.settle();

        // The seed's sessions: three today (squeezed into the hours since midnight), then one a day
        // 1, 2, 4 and 9 days ago; yesterday's is 45 minutes of YouTube.
        RecyclerView sessionList = list(usage);
        // Seven is the seed's three sessions today plus one on each of four earlier days.
        assertEquals(7, sessionList.getAdapter().getItemCount());
        // Rows bound again from the bottom up, as when scrolling back, keep their date lines.
        String[] times = new String[7];
        for (int i = 0; i < 7; i++) times[i] = text(sessionList, i, R.id.time);
        // With no item animator, notifyItemChanged rebinds the same holder in place. Idling the
        // main looper runs the layout that does the rebinding, so each check sees the freshly
        // bound row.
        sessionList.setItemAnimator(null);
        for (int i = 6; i >= 0; i--) {
            sessionList.getAdapter().notifyItemChanged(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(times[i], text(sessionList, i, R.id.time));
        }

        select(usage, R.id.spinner1, 1);
        RecyclerView days = list(usage);
        // Five rows: today plus the four earlier days with a session. Row 1 is yesterday, whose 45
        // minutes show as H:MM:SS.
        assertEquals(5, days.getAdapter().getItemCount());
        assertEquals("0:45:00", text(days, 1, R.id.timeframe));

        AppUsageAppLog apps = open(usage, days, 1, AppUsageAppLog.class);
        RecyclerView appList = list(apps);
        assertEquals(1, appList.getAdapter().getItemCount());
        assertEquals("YouTube", text(appList, 0, R.id.name));
        assertEquals("0:45:00", text(appList, 0, R.id.timeframe));

        RecyclerView sessions = list(open(apps, appList, 0, AppUsageDetailsLog.class));
        assertEquals(1, sessions.getAdapter().getItemCount());
        assertEquals("0:45:00", text(sessions, 0, R.id.duration));

        select(usage, R.id.spinner1, 2);
        WebView web = usage.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The report id comes from the first weekly_rep entry. The expected URL is base URL +
        // parent/weekly_report?id=<id>&guid=<GUID>.
        int report = new JSONObject(prefs.getMemberSyncCache(kid)).getJSONArray("weekly_rep").getJSONObject(0).getInt("id");
        assertEquals(RetrofitClient.getBaseUrl() + "parent/weekly_report?id=" + report + "&guid=" + prefs.getGUID(),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void usageLogsWithoutTheirDayOrCacheAndAPageWithoutAScheme() throws JSONException {
        // No day picked yet: the app logs go back to the overview.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(AppUsageAppLog.class, AppUsageDetailsLog.class)) {
            // Built with no Intent, so no day reaches the screen.
            Activity log = Robolectric.buildActivity(screen).setup().get();
            assertTrue(log.isFinishing());
            assertEquals(AppUsageActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        }

        // A visited page without a scheme, which no app opens, is tapped without a crash.
        JSONObject cache = new JSONObject(prefs.getMemberSyncCache(kid));
        String dev = cache.getJSONObject("site_log").keys().next();
        // Unix seconds one day back, e.g. 1,000,000,000,000 ms becomes 1,000,000,000 − 86,400 =
        // 999,913,600.
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        // Uses the first app's id so the page is counted; the last test shows that pages of an
        // unknown app id are left out.
        cache.getJSONObject("site_log").getJSONArray(dev).put(new JSONObject()
                .put("app_id", cache.getJSONArray("apps").getJSONObject(0).getInt("id")).put("url", "example.org/page").put("time_start", yesterday));
        prefs.setMemberSyncCache(kid, cache.toString());
        InternetUsageActivity internet = Robolectric.buildActivity(InternetUsageActivity.class).setup().get();
        TestApp.settle();
        // The new page lands at row 1 of yesterday's list, after the seeded one.
        RecyclerView pages = list(open(internet, list(internet), 1, InternetUsageLog.class));
        assertEquals("example.org/page", text(pages, 1, R.id.name));
        // With checkActivities(true), Robolectric throws when an Intent matches no activity, so
        // the click below fails the test if the app starts such an Intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();

        // With a day picked but no readable member cache, the lists stay empty.
        AppUsageActivity usage = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
        TestApp.settle();
        select(usage, R.id.spinner1, 1);
        // This open is what picks the day. The screens built below get no Intent of their own.
        open(usage, list(usage), 1, AppUsageAppLog.class);
        prefs.setMemberSyncCache(kid, "");
        assertNull(list(Robolectric.buildActivity(AppUsageAppLog.class).setup().get()).getAdapter());
        assertNull(list(Robolectric.buildActivity(InternetUsageLog.class).setup().get()).getAdapter());
    }

    @Test
    public void internetUsageOpensADayAndItsPages() {
        InternetUsageActivity usage = Robolectric.buildActivity(InternetUsageActivity.class).setup().get();
        TestApp.settle();

        RecyclerView days = list(usage);
        assertEquals(2, days.getAdapter().getItemCount());
        // On this screen the timeframe field holds a count of pages rather than a duration.
        assertEquals("2", text(days, 0, R.id.timeframe));

        InternetUsageLog sites = open(usage, days, 1, InternetUsageLog.class);
        RecyclerView entries = list(sites);
        assertEquals(1, entries.getAdapter().getItemCount());
        assertEquals("https://scratch.mit.edu/", text(entries, 0, R.id.name));
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = shadowOf(sites).getNextStartedActivity();
        // Tapping a page starts ACTION_VIEW with the stored URL as data.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://scratch.mit.edu/", page.getDataString());

        select(usage, R.id.spinner1, 2);
        days = list(usage);
        InternetUsageLog videos = open(usage, days, 0, InternetUsageLog.class);
        entries = list(videos);
        assertEquals(1, entries.getAdapter().getItemCount());
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A video entry opens as a YouTube search, with spaces in the query encoded as %20.
        assertEquals("https://www.youtube.com/results?search_query=Volcano%20eruption%20explained",
                shadowOf(videos).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownAppsAreLeftOutAndTheWeeklyViewFallsBackWithoutReports() throws Exception {
        // A local kid read from prefs.getLastMemberID shadows the field here.
        int kid = prefs.getLastMemberID();
        org.json.JSONObject cache = new org.json.JSONObject(prefs.getMemberSyncCache(kid));
        String dev = cache.getJSONObject("app_log").keys().next();
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        // A 600-second session under app id 99, which the screens leave out.
        cache.getJSONObject("app_log").getJSONArray(dev).put(new org.json.JSONObject()
                .put("app_id", 99).put("time_start", yesterday).put("time_end", yesterday + 600));
        cache.getJSONObject("site_log").getJSONArray(dev).put(new org.json.JSONObject()
                .put("app_id", 99).put("url", "https://unknown.example/").put("time_start", yesterday));
        cache.remove("weekly_rep");
        prefs.setMemberSyncCache(kid, cache.toString());
        // The saved view type is set to 2 while the cache has no weekly_rep.
        prefs.setAppUsageType(2);

        AppUsageActivity usage = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
        TestApp.settle();
        // Without reports, the spinner offers two choices.
        assertEquals(2, ((Spinner) usage.findViewById(R.id.spinner1)).getAdapter().getCount());
        // Seven rows is the unchanged session count, so the session for id 99 is not listed.
        assertEquals(7, list(usage).getAdapter().getItemCount());

        InternetUsageActivity internet = Robolectric.buildActivity(InternetUsageActivity.class).setup().get();
        TestApp.settle();
        // Yesterday still counts one page, so the page for id 99 is not counted.
        assertEquals("1", text(list(internet), 1, R.id.timeframe));
    }
}
