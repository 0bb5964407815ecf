package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quarivex.parent.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** App blocking (AppBlockActivity), screen-time limit (STLimitActivity), device mode (ModeSwitch_activity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockLimitModeTest {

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

    private JSONObject stored(String key) throws Exception {
        return SchedulesTest.stored(prefs, kid).getJSONObject(key);
    }

    /** Taps save and waits for the member's dashboard to be opened. */
    private static void saveOpensDashboard(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent[] next = new Intent[1];
        TestApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MemberView.class.getName(), next[0].getComponent().getClassName());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static MaterialSwitch appSwitch(Activity activity, String app) {
        return SchedulesTest.row(activity.findViewById(R.id.appView), app).findViewById(R.id.status);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appBlockingSavesLevelAppsAndBrowsers() throws Exception {
        ActivityController<AppBlockActivity> controller = Robolectric.buildActivity(AppBlockActivity.class).setup();
        AppBlockActivity screen = controller.get();
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(2);
        click(screen, R.id.switch4);
        appSwitch(screen, "Chrome").performClick();
        saveOpensDashboard(screen);

        JSONObject blocker = stored("app_blocker");
        assertEquals(2, blocker.getInt("block_level"));
        assertEquals(1, blocker.getInt("block_browsers"));
        assertEquals("{\"app12\":1}", blocker.getJSONObject("apps").toString());
        // The dashboard reads the cache that the answer replaced.
        assertEquals(blocker.toString(), new JSONObject(prefs.getMemberSyncCache(kid)).getJSONObject("app_blocker").toString());

        // Back from the dashboard, the screen shows what was saved, each app once, the limited one first.
        controller.pause().resume();
        AppBlockActivity again = screen;
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertTrue(((MaterialSwitch) again.findViewById(R.id.switch4)).isChecked());
        RecyclerView apps = again.findViewById(R.id.appView);
        View first = SchedulesTest.row(apps, "Chrome");
        assertEquals(0, apps.getChildAdapterPosition(first));
        assertEquals(5, apps.getAdapter().getItemCount());
        assertTrue(((MaterialSwitch) first.findViewById(R.id.status)).isChecked());
    }

    @Test
    public void screenTimeLimitSavesLimitExceptionNewAppsAndApps() throws Exception {
        ActivityController<STLimitActivity> controller = Robolectric.buildActivity(STLimitActivity.class).setup();
        STLimitActivity screen = controller.get();
        click(screen, R.id.switch4);
        SchedulesTest.pickTime(screen, R.id.linear_layout2, 1, 30);
        click(screen, R.id.switch3);
        ((MaterialButtonToggleGroup) screen.findViewById(R.id.toggleButton)).check(R.id.toggleButton7);
        SchedulesTest.pickTime(screen, R.id.rl_timeWeekend, 4, 5);
        click(screen, R.id.switch2);
        appSwitch(screen, "YouTube").performClick();
        saveOpensDashboard(screen);

        JSONObject limit = stored("screen_limit");
        assertEquals(1, limit.getInt("enabled"));
        assertEquals(1, limit.getInt("has_exception"));
        assertEquals(1, limit.getInt("limit_new_apps"));
        assertEquals("{\"h\":1,\"m\":30}", limit.getJSONObject("limit").toString());
        assertEquals("{\"h\":4,\"m\":5}", limit.getJSONObject("exception_limit").toString());
        // Sunday first: the last button of a Sunday-first week is Saturday.
        assertEquals("[0,0,0,0,0,0,1]", limit.getJSONArray("exception_days").toString());
        assertEquals("{\"app11\":1}", limit.getJSONObject("apps").toString());

        // Back from the dashboard: what was saved, each app once.
        controller.pause().resume();
        STLimitActivity again = screen;
        assertEquals("1:30", text(again, R.id.timeDaily));
        assertEquals("4:05", text(again, R.id.timeWeekend));
        assertEquals(java.util.Collections.singletonList(R.id.toggleButton7),
                ((MaterialButtonToggleGroup) again.findViewById(R.id.toggleButton)).getCheckedButtonIds());
        assertTrue(appSwitch(again, "YouTube").isChecked());
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.appView)).getAdapter().getItemCount());
    }

    @Test
    public void screenTimeLimitNeedsAnExceptionDayAndAnAppWhileOn() throws Exception {
        STLimitActivity screen = Robolectric.buildActivity(STLimitActivity.class).setup().get();
        click(screen, R.id.switch3);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.nn580), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.switch3);
        click(screen, R.id.switch4);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.nn337), ShadowToast.getTextOfLatestToast());
        TestApp.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, stored("screen_limit").getInt("enabled"));

        // Off, the limit may be saved without apps.
        click(screen, R.id.switch4);
        saveOpensDashboard(screen);
    }

    @Test
    public void deviceModeSavesModeDurationAndTimeout() throws Exception {
        ModeSwitch_activity screen = Robolectric.buildActivity(ModeSwitch_activity.class).setup().get();
        // The description follows the stored mode: a new kid's phone has none (1).
        assertEquals(screen.getString(R.string.nn316), text(screen, R.id.tv_mode_description));
        assertEquals(R.id.button2, ((RadioGroup) screen.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        click(screen, R.id.button3);
        SchedulesTest.pickTime(screen, R.id.rl_timeDaily, 0, 45);
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1);
        saveOpensDashboard(screen);

        JSONObject mode = stored("mode");
        assertEquals(2, mode.getInt("mode"));
        assertEquals(45, mode.getInt("time_left"));
        assertEquals(5, mode.getInt("minutes_till_start"));

        // Opened again: the mode, the time left and the start notice.
        ModeSwitch_activity again = Robolectric.buildActivity(ModeSwitch_activity.class).setup().get();
        assertEquals(R.id.button3, ((RadioGroup) again.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertEquals("0:45", text(again, R.id.timeDaily));
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv1).getVisibility());
    }

    @Test
    public void deviceModeRefusesZeroMinutesExceptForNoMode() throws Exception {
        ModeSwitch_activity screen = Robolectric.buildActivity(ModeSwitch_activity.class).setup().get();
        click(screen, R.id.button1);
        SchedulesTest.pickTime(screen, R.id.rl_timeDaily, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.nn444), ShadowToast.getTextOfLatestToast());
        TestApp.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, stored("mode").getInt("mode"));

        // No mode (1) needs no time.
        click(screen, R.id.button2);
        saveOpensDashboard(screen);

        // A save that can't reach the server takes the loader down again.
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        TestApp.settle();
        server = TestApp.startServer();
        assertEquals(screen.getString(R.string.nn374), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.indeterminateBar).getVisibility());
    }
}
