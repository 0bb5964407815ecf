/*
 * Tests the family screens and FCMService against the server started by TestApp. ParentActivity
 * lists the family's parents with their devices, MemberAdd adds or edits a member and saves it to
 * the server, and MemberView with the two add wizards adds a kid. Each test checks both the
 * screens and what serverMembers() then reads from the server's sync. row() polls a RecyclerView
 * until a name shows, since the lists fill only after network work, and confirm() presses the
 * positive button of the latest AlertDialog. The FCM tests feed messages straight into
 * onMessageReceived and onNewToken, then read the posted notifications or the server's stored
 * token.
 */
package com.quarivex.parent;

import static com.quarivex.parent.OnboardingTest.assertOpens;
import static com.quarivex.parent.OnboardingTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.messaging.RemoteMessage;
import com.quarivex.parent.server.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The family list of parents (ParentActivity, MemberAdd), adding and editing a kid from the dashboard, and the family alerts of FCMService. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    /**
     * Static so startServer and stopServer share it. newTokenIsStoredAndSent replaces it with a
     * restarted server, and stopServer then stops that one.
     */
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

    /** The members on the server: name → member. */
    private JSONObject serverMembers() throws JSONException {
        // Fetches the family sync and indexes sync.members by name; if two members share a name,
        // the later one in the array replaces the earlier.
        JSONArray members = TestApp.json(RetrofitClient.getInstance().getApi().sync(prefs.getGUID(), "token", "UTC", 1))
                .getJSONObject("sync").getJSONArray("members");
        JSONObject byName = new JSONObject();
        for (int i = 0; i < members.length(); i++)
            byName.put(members.getJSONObject(i).getString("name"), members.getJSONObject(i));
        return byName;
    }

    /** The row of the list whose name view shows this text, once it is there. */
    private static View row(RecyclerView list, String name) {
        // A one-element array lets the lambda hand the match back, since a lambda can't assign a
        // local variable.
        View[] found = new View[1];
        TestApp.await(() -> {
            // The scan runs again on each poll and keeps the last matching child; await returns
            // once a match has been stored.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.name);
                if (text.getText().toString().equals(name))
                    found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void familyListShowsTheParentsAndCopiesSharesAndShowsPairCode() throws JSONException {
        // The Parent member's pair_code is read from the server first, to compare with the
        // clipboard, the share text and the QR dialog below.
        String code = serverMembers().getJSONObject("Parent").getString("pair_code");
        ParentActivity activity = Robolectric.buildActivity(ParentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.membersView);
        View parent = row(list, "Parent");
        // Only the Parent row is listed, with one device in its nested devices list.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) parent.findViewById(R.id.devicesView)).getAdapter().getItemCount());

        parent.findViewById(R.id.pair_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.nn333), ShadowToast.getTextOfLatestToast());

        parent.findViewById(R.id.imageButton3).performClick();
        // imageButton3 starts a chooser. The share intent itself is wrapped in the chooser's
        // EXTRA_INTENT, and its text is string nn319 formatted with the pair code.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.nn319, code), share.getStringExtra(Intent.EXTRA_TEXT));

        parent.findViewById(R.id.imageButton4).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        // imageButton4 shows a dialog whose ImageView has been given a drawable.
        assertNotNull(((ImageView) qr.findViewById(R.id.idIVQrcode)).getDrawable());
    }

    /** Picks a small JPEG in the photo picker MemberAdd opens from its avatar. */
    private static void pickAvatar(Activity activity) throws IOException {
        // Writes a real 64 by 64 JPEG with ImageIO so the picked image can be decoded.
        File file = File.createTempFile("avatar", ".jpg");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", file);
        activity.findViewById(R.id.avatarView).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Answers the picker that the avatar click started with RESULT_OK and the file's URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void addEditAndRemoveParentsFromTheList() throws Exception {
        ActivityController<ParentActivity> family = Robolectric.buildActivity(ParentActivity.class).setup();
        ParentActivity activity = family.get();
        RecyclerView list = activity.findViewById(R.id.membersView);
        activity.findViewById(R.id.fab).performClick();
        MemberAdd add = Robolectric.buildActivity(MemberAdd.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Adding a parent keeps linear_layout hidden; the kid edit in
        // dashboardAddsAKidAndEditsItsFunctions shows it.
        assertEquals(View.GONE, add.findViewById(R.id.linear_layout).getVisibility());
        EditText name = add.findViewById(R.id.editTextName);
        // Saving through the action_settings menu item with no name puts error nn098 on the name
        // field and stays on MemberAdd.
        shadowOf(add).clickMenuItem(R.id.action_settings);
        assertEquals(add.getString(R.string.nn098), name.getError().toString());
        name.setText("Dad");
        pickAvatar(add);
        shadowOf(add).clickMenuItem(R.id.action_settings);
        assertOpens(ParentActivity.class, started(add));
        JSONObject dad = serverMembers().getJSONObject("Dad");
        // Dad is saved with role 1 and a non-empty avatar from the picked JPEG.
        assertEquals(1, dad.getInt("role"));
        assertTrue(dad.getString("avatar").length() > 0);

        // Pausing and resuming ParentActivity reloads the list so the new Dad row appears.
        family.pause().resume();
        row(list, "Dad").findViewById(R.id.imageButton).performClick();
        MemberAdd edit = Robolectric.buildActivity(MemberAdd.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.editTextName)).setText("Papa");
        // An image that can't be read is left out, and the rest is saved.
        edit.findViewById(R.id.avatarView).performClick();
        // missing.jpg does not exist, so the picked image can't be read, yet the save still goes
        // through.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("missing.jpg"))));
        shadowOf(edit).clickMenuItem(R.id.action_settings);
        assertOpens(ParentActivity.class, started(edit));
        // Editing keeps the member's id and role 1; only the name changes, from Dad to Papa.
        assertEquals(dad.getInt("id"), serverMembers().getJSONObject("Papa").getInt("id"));
        assertEquals(1, serverMembers().getJSONObject("Papa").getInt("role"));

        family.pause().resume();
        row(list, "Papa").findViewById(R.id.imageButton2).performClick();
        confirm();
        // After confirming, the list falls back to its one Parent row while the kid Anna stays on
        // the server, so only Papa was removed.
        TestApp.await(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(serverMembers().has("Papa"));
        assertTrue(serverMembers().has("Anna"));
    }

    @Test
    public void dashboardAddsAKidAndEditsItsFunctions() throws Exception {
        MemberView dashboard = Robolectric.buildActivity(MemberView.class).setup().get();
        // The wizard chain runs in order. AddWizard1Activity takes the name. AddWizard2Activity
        // shows a code in textView4, which TestApp.pairKidPhone pairs with. Its button then
        // returns to MemberView.
        shadowOf(dashboard).clickMenuItem(R.id.action_add_kid);
        Intent next = started(dashboard);
        assertOpens(AddWizard1Activity.class, next);
        AddWizard1Activity wizard1 = Robolectric.buildActivity(AddWizard1Activity.class, next).setup().get();
        assertTrue(wizard1.getSupportActionBar().isShowing());
        ((EditText) wizard1.findViewById(R.id.editTextName)).setText("Ben");
        wizard1.findViewById(R.id.btn_parent).performClick();
        next = started(wizard1);
        AddWizard2Activity wizard2 = Robolectric.buildActivity(AddWizard2Activity.class, next).setup().get();
        TestApp.pairKidPhone(((TextView) wizard2.findViewById(R.id.textView4)).getText().toString());
        wizard2.findViewById(R.id.btn_parent).performClick();
        assertOpens(MemberView.class, started(wizard2));
        int ben = serverMembers().getJSONObject("Ben").getInt("id");
        // The new kid becomes the last member id, so the dashboard built next edits Ben through
        // action_edit_kid.
        assertEquals(ben, prefs.getLastMemberID());

        dashboard = Robolectric.buildActivity(MemberView.class).setup().get();
        TestApp.settle();
        shadowOf(dashboard).clickMenuItem(R.id.action_edit_kid);
        MemberAdd edit = Robolectric.buildActivity(MemberAdd.class, started(dashboard)).setup().get();
        assertEquals("Ben", ((EditText) edit.findViewById(R.id.editTextName)).getText().toString());
        // For a kid, the function switches in linear_layout are visible, unlike in the parent add.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linear_layout).getVisibility());
        ((MaterialSwitch) edit.findViewById(R.id.switch1)).setChecked(false);
        ((MaterialSwitch) edit.findViewById(R.id.switch10)).setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.action_settings);
        assertOpens(MemberView.class, started(edit));

        // Ben keeps his id and role 0. The two switches turned off read 0 in fnc_app_blocker and
        // fnc_remind, fnc_st_limit stays 1, and functions holds nine keys.
        JSONObject saved = serverMembers().getJSONObject("Ben");
        assertEquals(ben, saved.getInt("id"));
        assertEquals(0, saved.getInt("role"));
        assertEquals(ben, prefs.getLastMemberID());
        JSONObject functions = saved.getJSONObject("functions");
        assertEquals(0, functions.getInt("fnc_app_blocker"));
        assertEquals(0, functions.getInt("fnc_remind"));
        assertEquals(1, functions.getInt("fnc_st_limit"));
        assertEquals(9, functions.length());
    }

    @Test
    public void renameAndRemoveAParentsPhone() throws Exception {
        ParentActivity activity = Robolectric.buildActivity(ParentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.membersView);
        RecyclerView devices = row(list, "Parent").findViewById(R.id.devicesView);
        // Once row() has found Parent, the phone is child 0 of its nested devices list.
        View device = devices.getChildAt(0);
        device.findViewById(R.id.imageButton).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextMin)).setText("Tablet");
        rename.findViewById(R.id.button1).performClick();
        // Waits for the dialog to close and for the family sync cache to hold the quoted JSON
        // string "Tablet"; the quotes stop a longer name that contains Tablet from matching.
        TestApp.await(() -> !rename.isShowing() && prefs.getSyncCache().contains("\"Tablet\""));
        assertEquals("Tablet", serverMembers().getJSONObject("Parent").getJSONArray("devices").getJSONObject(0).getString("name"));

        // Parent's row and its devices list are found afresh after the refresh, then the device by
        // its new name.
        View renamed = row(row(list, "Parent").findViewById(R.id.devicesView), "Tablet");
        renamed.findViewById(R.id.imageButton2).performClick();
        confirm();
        // Removal is done once the cache no longer holds the "Tablet" string; the server then
        // lists no device for Parent.
        TestApp.await(() -> !prefs.getSyncCache().contains("\"Tablet\""));
        assertEquals(0, serverMembers().getJSONObject("Parent").getJSONArray("devices").length());
    }

    private static Notification push(FCMService service, int type, String payload) {
        // Delivers a data message with msg_type and payload straight to onMessageReceived. It then
        // returns the notification posted under an id equal to the type, or null when none was
        // posted.
        service.onMessageReceived(new RemoteMessage.Builder("parent@fcm")
                .addData("msg_type", String.valueOf(type)).addData("payload", payload).build());
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(type);
    }

    @Test
    @Config(qualifiers = "w400dp-h3000dp")
    public void pushMessagesBecomeAlertsThatOpenTheDashboard() {
        FCMService service = Robolectric.setupService(FCMService.class);
        String name = "{\"name\":\"Anna\"}";
        // Each row holds the message type, its payload JSON, the expected title string and the
        // expected text. For example, type 7 with direction "1" gives nn335 and with direction "0"
        // gives nn336, both formatted with Anna and School, while type 4 reads kid_name and
        // local_name instead of name.
        Object[][] cases = {
                {2, name, R.string.nn308, service.getString(R.string.nn309, "Anna")},
                {3, name, R.string.nn143, service.getString(R.string.nn302, "Anna")},
                {4, "{\"kid_name\":\"Anna\",\"local_name\":\"Home\"}", R.string.nn310, service.getString(R.string.nn311, "Anna", "Home")},
                {5, name, R.string.nn312, service.getString(R.string.nn313, "Anna")},
                {6, name, R.string.nn314, service.getString(R.string.nn315, "Anna")},
                {7, "{\"name\":\"Anna\",\"zone_name\":\"School\",\"direction\":\"1\"}", R.string.nn334, service.getString(R.string.nn335, "Anna", "School")},
                {7, "{\"name\":\"Anna\",\"zone_name\":\"School\",\"direction\":\"0\"}", R.string.nn334, service.getString(R.string.nn336, "Anna", "School")},
                {8, "{}", R.string.nn345, service.getString(R.string.nn346)},
                {11, "{}", R.string.nn432, service.getString(R.string.nn433)},
                {19, "{}", R.string.nn490, service.getString(R.string.nn489)},
                {20, "{}", R.string.nn553, service.getString(R.string.nn554)},
                {21, "{}", R.string.nn555, service.getString(R.string.nn556)},
                {22, "{}", R.string.nn557, service.getString(R.string.nn558)},
                {23, "{}", R.string.nn559, service.getString(R.string.nn560)},
        };
        for (Object[] c : cases) {
            Notification n = push(service, (int) c[0], (String) c[1]);
            // Every alert here uses the nn050 channel, and its tap intent opens MemberView
            // carrying msg_type back as a string.
            assertEquals(service.getString(R.string.nn050), n.getChannelId());
            assertEquals(service.getString((int) c[2]), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(c[3], n.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertOpens(MemberView.class, tap);
            assertEquals(String.valueOf(c[0]), tap.getStringExtra("msg_type"));
        }
        // The SOS alert opens a dashboard whose SOS card shows it.
        MemberView dashboard = Robolectric.buildActivity(MemberView.class, shadowOf(push(service, 3, name).contentIntent).getSavedIntent()).setup().get();
        TestApp.settle();
        assertEquals(View.VISIBLE, MemberViewTest.card(dashboard, 10).findViewById(R.id.i_2).getVisibility());

        // Types without an alert, and a payload that lacks its key, post nothing.
        assertNull(push(service, 1, name));
        assertNull(push(service, 13, name));
        assertNull(push(service, 99, name));
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A type 2 payload without the name key posts no alert.
        assertNull(push(service, 2, "{}"));
    }

    @Test
    public void newTokenIsStoredAndSent() {
        FCMService service = Robolectric.setupService(FCMService.class);
        // A token that could not be sent is sent when it comes again.
        server.stop();
        service.onNewToken("token-2");
        TestApp.settle();
        // The static field now points at the restarted server, and the family is set up again on
        // it before the same token arrives a second time.
        server = TestApp.startServer();
        TestApp.familyWithKid(prefs);
        String guid = prefs.getGUID();
        service.onNewToken("token-2");
        // Waits until the server holds token-2 for the current GUID, so a token that comes again
        // is still sent; the token is also kept in prefs, and the GUID is unchanged.
        TestApp.await(() -> "token-2".equals(server.token(guid)));
        TestApp.settle();
        assertEquals("token-2", prefs.getToken());
        assertEquals(guid, prefs.getGUID());
    }
}
