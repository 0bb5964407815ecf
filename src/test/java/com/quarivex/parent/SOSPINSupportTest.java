/*
 * Tests the SOS call list, PIN settings and check, and support screens against a StandInServer,
 * each starting from a signed-in family with one paired kid. Screens are built with Robolectric
 * and read through their views; started activities are taken from the shadow and built by the next
 * step, so each test walks one path across screens. Waits use TestApp.await or settle, because
 * server replies arrive on the main looper only when it is idled. The server is shared by all
 * tests in the class, while preferences and the family are rebuilt before each test.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.quarivex.parent.server.StandInServer;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** SOS calls (SOS_Activity, MemberSOSMap), the PIN (PINActivity and the check on every screen) and support. */
@RunWith(RobolectricTestRunner.class)
public class SOSPINSupportTest {

    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static StandInServer server;
    private SharedPrefManager prefs;

    @BeforeClass
    public static void startServer() {
        server = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test gets a fresh preference singleton and a new family, so state left by one test does
     * not reach the next.
     */
    @Before
    public void setUp() {
        prefs = TestApp.prefs();
        TestApp.familyWithKid(prefs);
    }

    /**
     * Looks up the Material snackbar's text view in the window; null means no snackbar is shown
     * yet, which is what the await conditions test for.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Returns the error set on a text field, or null when the field has no error, so assertNull
     * can check that no error is shown.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void sosCallOpensOnAMapWithItsAddress() {
        // Marks an SOS as unread so the test can check that opening the list clears the flag.
        prefs.setUnreadSOS(true);
        SOS_Activity sos = Robolectric.buildActivity(SOS_Activity.class).setup().get();
        RecyclerView calls = sos.findViewById(R.id.callsList);
        // A RecyclerView binds no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would return null.
        calls.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        calls.layout(0, 0, 1080, 2000);
        assertEquals(2, calls.getAdapter().getItemCount());
        assertFalse(prefs.getUnreadSOS());
        View row = calls.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Kid's phone", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Tapping a row's card opens the map for that call.
        row.findViewById(R.id.card).performClick();
        Intent next = shadowOf(sos).getNextStartedActivity();
        assertEquals(MemberSOSMap.class.getName(), next.getComponent().getClassName());

        // The geocoder's answer: one address whose only line is at index 0.
        Address address = new Address(Locale.US);
        address.setCountryName("Germany");
        address.setLocality("Berlin");
        address.setAddressLine(0, "Pariser Platz 1, 10117 Berlin");
        ActivityController<MemberSOSMap> controller = Robolectric.buildActivity(MemberSOSMap.class, next).create();
        // The canned geocoder answer is installed after create() and before start(), so it is in
        // place when the later lifecycle steps look up the address.
        shadowOf((Geocoder) ReflectionHelpers.getField(controller.get(), "geocoder")).setFromLocation(Collections.singletonList(address));
        MemberSOSMap map = controller.start().resume().visible().get();
        // Lets the map and the address lookup finish before the map is read.
        TestApp.settle();

        // The GoogleMap is read from the MapView's private field "map".
        GoogleMap googleMap = ReflectionHelpers.getField((MapView) map.findViewById(R.id.map), "map");
        assertEquals(52.5186, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The circle drawn around the marker has a radius of 20.
        assertEquals(20, googleMap.getCircles().get(0).getRadius(), 1e-9);
        assertEquals("Near Germany, Berlin, Pariser Platz 1, 10117 Berlin (approximate)",
                ((TextView) map.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void pinIsSavedAndAskedForOnEveryScreenAfterFiveIdleMinutes() {
        PINActivity pin = Robolectric.buildActivity(PINActivity.class).setup().get();
        ((TextView) pin.findViewById(R.id.editText)).setText("4321");
        ((CompoundButton) pin.findViewById(R.id.switch1)).setChecked(true);
        ((CompoundButton) pin.findViewById(R.id.switch3)).setChecked(true);
        // The action_settings menu item saves; the reply comes back asynchronously, so the
        // snackbar is awaited.
        shadowOf(pin).clickMenuItem(R.id.action_settings);
        TestApp.await(() -> snackbar(pin) != null);
        assertEquals(pin.getString(R.string.nn481), snackbar(pin));
        assertEquals("4321", prefs.getCurrentPIN());
        assertTrue(prefs.getPINAuthFlag());
        assertTrue(prefs.getBiometricAllowed());

        // Within five minutes a screen opens without the check.
        Activity screen = Robolectric.buildActivity(SOS_Activity.class).setup().get();
        // A null next activity means the screen opened without redirecting to the PIN check.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Back-dates the last check by 300001 ms, one millisecond past 300000 ms (five minutes),
        // so the next screen treats the app as idle.
        prefs.setCheckPINStamp(new Date().getTime() - 300001);
        screen = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
        Intent check = shadowOf(screen).getNextStartedActivity();
        assertEquals(PINCheckActivity.class.getName(), check.getComponent().getClassName());
        // The check screen is told the caller's simple class name so it can send the user back
        // there.
        assertEquals("AppUsageActivity", check.getStringExtra("callerActivity"));

        // The check screen offers the fingerprint too, and takes the new PIN.
        PINCheckActivity pinCheck = Robolectric.buildActivity(PINCheckActivity.class, check).setup().get();
        ((TextView) pinCheck.findViewById(R.id.editText)).setText("4321");
        pinCheck.findViewById(R.id.btn_submit).performClick();
        Intent back = shadowOf(pinCheck).getNextStartedActivity();
        assertEquals(AppUsageActivity.class.getName(), back.getComponent().getClassName());
        // The waiting screen itself comes back, with the extras it was opened with.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masks the intent's flags so only CLEAR_TOP and SINGLE_TOP are compared; any other flags
        // may be set.
        assertEquals(flags, back.getFlags() & flags);
    }

    @Test
    public void pinMustHaveFourDigitsOnlyWhenItIsUsed() {
        PINActivity pin = Robolectric.buildActivity(PINActivity.class).setup().get();
        ((TextView) pin.findViewById(R.id.editText)).setText("432");
        ((CompoundButton) pin.findViewById(R.id.switch2)).setChecked(true);
        shadowOf(pin).clickMenuItem(R.id.action_settings);
        // Settles instead of awaiting, since a rejected PIN shows no snackbar to wait for.
        TestApp.settle();
        // A three-digit PIN with switch2 on is refused on the field itself: no snackbar appears
        // and the kid flag stays off, so nothing was saved.
        assertEquals(pin.getString(R.string.nn482), error(pin, R.id.editText));
        assertNull(snackbar(pin));
        assertFalse(prefs.getPINKidFlag());

        ((CompoundButton) pin.findViewById(R.id.switch2)).setChecked(false);
        // With switch2 off the same three-digit PIN saves, so the four-digit rule applies only
        // while that switch is on.
        shadowOf(pin).clickMenuItem(R.id.action_settings);
        TestApp.await(() -> snackbar(pin) != null);
        assertEquals("432", prefs.getCurrentPIN());

        // A save the server refuses keeps the edit, so leaving still asks.
        String guid = prefs.getGUID();
        // An unknown GUID makes the server refuse the save; the real one is put back once the
        // attempt has settled.
        prefs.setGUID("unknown");
        ((TextView) pin.findViewById(R.id.editText)).setText("5678");
        ((CompoundButton) pin.findViewById(R.id.switch1)).setChecked(true);
        shadowOf(pin).clickMenuItem(R.id.action_settings);
        TestApp.settle();
        prefs.setGUID(guid);
        // The refused save leaves the stored PIN at the last accepted value.
        assertEquals("432", prefs.getCurrentPIN());
        pin.onBackPressed();
        // Back does not finish the screen while the unsaved edit remains.
        assertFalse(pin.isFinishing());
    }

    @Test
    public void supportMessageIsSentAndTheIssuePageAndTutorialsOpen() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // Under app status 1, set by familyWithKid, the second parent's email field is hidden.
        assertEquals(View.GONE, support.findViewById(R.id.editTextEmailWrapper).getVisibility());
        TextView message = support.findViewById(R.id.editTextMessage);
        message.setText("How do I add a second phone?");
        support.findViewById(R.id.btn_submit).performClick();
        TestApp.await(() -> snackbar(support) != null);
        // The confirmation names the signed-in user's email.
        assertEquals(support.getString(R.string.nn565, prefs.getUserEmail()), snackbar(support));
        // The message field is cleared after a successful send.
        assertEquals("", message.getText().toString());

        support.findViewById(R.id.issue_card).performClick();
        Intent issue = shadowOf(support).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), issue.getComponent().getClassName());
        IssueActivity issuePage = Robolectric.buildActivity(IssueActivity.class, issue).setup().get();
        String url = shadowOf((WebView) issuePage.findViewById(R.id.webview)).getLastLoadedUrl();
        // The issue page's URL ends with the family GUID as its query.
        assertTrue(url, url.endsWith("?guid=" + prefs.getGUID()));

        support.findViewById(R.id.tutorials_card).performClick();
        Intent tutorials = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorials.getAction());
        // Tutorials open as an ACTION_VIEW intent whose URL ends in /tutorials, not as an in-app
        // screen.
        assertTrue(tutorials.getDataString().endsWith("/tutorials"));
    }

    @Test
    public void supportNeedsAMessageAndASecondParentsEmail() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // An empty message is refused on the field before anything is sent.
        support.findViewById(R.id.btn_submit).performClick();
        assertEquals(support.getString(R.string.nn569), error(support, R.id.editTextMessage));

        // App status 2 shows the email field on a newly built support screen.
        prefs.setAppStatus(2);
        SupportActivity second = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(View.VISIBLE, second.findViewById(R.id.editTextEmailWrapper).getVisibility());
        ((TextView) second.findViewById(R.id.editTextMessage)).setText("Hello");
        second.findViewById(R.id.btn_submit).performClick();
        // Under status 2, a message alone is not enough; the email field reports its own error.
        assertEquals(second.getString(R.string.nn570), error(second, R.id.editTextEmail));

        ((TextView) second.findViewById(R.id.editTextEmail)).setText("dad@example.com");
        second.findViewById(R.id.btn_submit).performClick();
        TestApp.await(() -> snackbar(second) != null);
        // The confirmation names the entered email instead of the user's own.
        assertEquals(second.getString(R.string.nn565, "dad@example.com"), snackbar(second));
    }
}
