/*
 * Checks DeviceMessagesActivity against the server from TestApp: opening it from a device row,
 * listing that device's messages with their states, and sending a new one. setUp only prepares
 * prefs and a family with one kid, and each test builds the activities it needs. open() starts the
 * messages screen from a given intent, and first() reads a view of the top row.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarivex.parent.server.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Messages to a kid's device: the device's messages with their states, and sending one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessagesActivityTest {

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

    /**
     * Measures and lays the list out in a 1080 by 20000 box so RecyclerView creates its row views;
     * i then picks a row by position.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private DeviceMessagesActivity open(Intent intent) {
        return Robolectric.buildActivity(DeviceMessagesActivity.class, intent).setup().get();
    }

    private static String first(DeviceMessagesActivity activity, int id) {
        return text(row(activity.findViewById(R.id.msgView), 0), id);
    }

    @Test
    public void messagesShowWithTheirStatesAndASentOneComesFirst() throws Exception {
        ActivityController<DeviceListActivity> devices = Robolectric.buildActivity(DeviceListActivity.class).setup();
        TestApp.settle();
        // btn_messages on the first device row starts the messages screen; its intent is reused
        // below to open the same device twice.
        row(devices.get().findViewById(R.id.devicesView), 0).findViewById(R.id.btn_messages).performClick();
        Intent next = shadowOf(devices.get()).getNextStartedActivity();
        assertEquals(DeviceMessagesActivity.class.getName(), next.getComponent().getClassName());

        // The device comes with one message, "Dinner at 7", in state Read.
        DeviceMessagesActivity activity = open(next);
        RecyclerView list = activity.findViewById(R.id.msgView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Dinner at 7", first(activity, R.id.content));
        assertEquals("Read", first(activity, R.id.status));

        ((EditText) activity.findViewById(R.id.editTextName)).setText("Come home");
        activity.findViewById(R.id.btn_send).performClick();
        TestApp.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Come home", first(activity, R.id.content));
        assertEquals("Sent", first(activity, R.id.status));
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());

        // Back on the device list, which refreshes, and in again: the server's copy is first.
        devices.pause().resume();
        TestApp.settle();
        activity = open(next);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.msgView)).getAdapter().getItemCount());
        assertEquals("Come home", first(activity, R.id.content));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        // Stores the kid's first device id as the last device, then opens with an empty intent, so
        // the screen has only that stored id to go on.
        prefs.setLastDeviceID(TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid,
                TestApp.today(), "t", 156)).getJSONObject("sync").getJSONArray("devices").getJSONObject(0).getInt("id"));
        DeviceMessagesActivity activity = open(new Intent());
        EditText message = activity.findViewById(R.id.editTextName);
        // Whitespace only is refused: the field gets error nn421, the list keeps its one message,
        // and the server's messages array stays at one.
        message.setText("  ");
        activity.findViewById(R.id.btn_send).performClick();
        TestApp.settle();
        assertEquals(activity.getString(R.string.nn421), message.getError().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.msgView)).getAdapter().getItemCount());
        assertEquals(1, TestApp.json(RetrofitClient.getInstance().getApi().syncMember(prefs.getGUID(), kid,
                TestApp.today(), "t", 156)).getJSONObject("sync").getJSONArray("devices").getJSONObject(0)
                .getJSONArray("messages").length());
    }
}
