/*
 * Drives the parent app's onboarding screens under Robolectric against a local server that
 * TestApp.startServer starts once for the class and stopClass stops after the last test. Each test
 * starts from TestApp.prefs() and a signed-out FirebaseAuth. It then clicks through MainActivity,
 * LoginWizard5 and the add-kid wizards, building each next activity from the Intent the previous
 * one started. Shared helpers read the Snackbar text, wait for a started Intent, and perform the
 * agree and sign-in steps. Pausing and resuming MainActivity makes it route again from the stored
 * app status and family.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.auth.FirebaseAuth;
import com.quarivex.parent.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** First launch, sign-in, first kid and pairing; a second parent joining; routing on launch. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Shared by every test in the class; started in startServer before the first test and stopped
     * in stopServer after the last.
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

    @Before
    public void setUp() {
        prefs = TestApp.prefs();
        // Signing out before each test keeps an earlier test's session from changing how the next
        // launch routes.
        FirebaseAuth.getInstance().signOut();
    }

    static String snackbar(Activity activity) {
        // Idling the main looper first runs posted work, so a Snackbar shown by a click is in the
        // view tree; the helper returns null when no snackbar text view exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for the next screen the activity starts. */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the Intent it polled. TestApp.await repeats
        // the lambda until getNextStartedActivity gives non-null, since the next screen may start
        // only after asynchronous work.
        TestApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names because the Intent's component holds the target activity's name,
        // not its Class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Agrees on the start screen and returns the sign-in screen it opens. */
    private LoginWizard5 agree(MainActivity main) {
        ((MaterialSwitch) main.findViewById(R.id.switch2)).setChecked(true);
        // The switch must be checked before this click: the first test shows that clicking without
        // it shows a snackbar and starts no screen.
        main.findViewById(R.id.btn_parent).performClick();
        // Read right after the click rather than through started, because this path is expected to
        // have started LoginWizard5 by the time performClick returns.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertOpens(LoginWizard5.class, login);
        return Robolectric.buildActivity(LoginWizard5.class, login).setup().get();
    }

    private static void signIn(LoginWizard5 login, String email) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // Login is complete once LoginWizard5 finishes itself, so the wait is on isFinishing
        // rather than on a started screen.
        TestApp.await(login::isFinishing);
    }

    @Test
    public void newParentCreatesFamilyAddsKidAndPairsPhone() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        main.findViewById(R.id.btn_parent).performClick();
        assertEquals(main.getString(R.string.nn344), snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        signIn(agree(main), "new@example.com");
        // A first sign-in with a new email leaves app status 1, the same value newFamily stores
        // for a first parent.
        assertEquals(1, prefs.getAppStatus());

        // Back on the start screen the family has no kid yet.
        start.pause().resume();
        // Resuming re-runs MainActivity's routing; with a family but no kid, it opens
        // AddWizard1Activity.
        Intent next = started(main);
        assertOpens(AddWizard1Activity.class, next);
        AddWizard1Activity wizard1 = Robolectric.buildActivity(AddWizard1Activity.class, next).setup().get();
        EditText name = wizard1.findViewById(R.id.editTextName);
        wizard1.findViewById(R.id.btn_parent).performClick();
        // An empty name is refused with the nn098 error on the name field.
        assertEquals(wizard1.getString(R.string.nn098), name.getError().toString());
        name.setText("Anna");
        wizard1.findViewById(R.id.btn_parent).performClick();
        next = started(wizard1);
        assertOpens(AddWizard2Activity.class, next);

        AddWizard2Activity wizard2 = Robolectric.buildActivity(AddWizard2Activity.class, next).setup().get();
        String code = ((TextView) wizard2.findViewById(R.id.textView4)).getText().toString();
        // The pairing code appears in two text views. The shared text uses it with spaces removed,
        // so "AB 12" would be sent as "AB12".
        assertEquals(code, ((TextView) wizard2.findViewById(R.id.textView1)).getText().toString());
        assertNotNull(((ImageView) wizard2.findViewById(R.id.idIVQrcode)).getDrawable());
        wizard2.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the share Intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(wizard2).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(wizard2.getString(R.string.nn305, code.replace(" ", "")), share.getStringExtra(Intent.EXTRA_TEXT));

        wizard2.findViewById(R.id.btn_parent).performClick();
        // Before the kid's phone is paired, continuing only shows a snackbar. After
        // TestApp.pairKidPhone(code), the same click opens MemberView.
        TestApp.await(() -> snackbar(wizard2) != null);
        assertEquals(wizard2.getString(R.string.nn360), snackbar(wizard2));
        TestApp.pairKidPhone(code);
        wizard2.findViewById(R.id.btn_parent).performClick();
        assertOpens(MemberView.class, started(wizard2));
    }

    @Test
    public void secondParentJoinsWithParentsCode() throws JSONException {
        // Builds a family with one kid through TestApp and returns that kid's id for the later
        // routing check.
        int kid = TestApp.familyWithKid(prefs);
        String code = null;
        JSONArray members = new org.json.JSONObject(prefs.getSyncCache()).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            // The join code is the pair_code of a member whose role is 1; if several members
            // match, the last one read wins.
            if (members.getJSONObject(i).getInt("role") == 1)
                code = members.getJSONObject(i).getString("pair_code");
        }
        // The second parent's phone: a new install.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarivex.parent.prefs", 0).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();

        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        LoginWizard5 login = agree(start.get());
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        login.findViewById(R.id.btn_join).performClick();
        TestApp.await(login::isFinishing);
        // Joining with a code leaves app status 2, unlike the 1 set when a sign-in creates a new
        // family.
        assertEquals(2, prefs.getAppStatus());

        start.pause().resume();
        assertOpens(MemberView.class, started(start.get()));
        // Routing to MemberView stores the shown kid as the last member id.
        assertEquals(kid, prefs.getLastMemberID());
    }

    @Test
    public void signingInAgainKeepsTheFamily() {
        int kid = TestApp.familyWithKid(prefs);
        // Kept so the test can check that signing in again reuses the same family guid and email.
        String guid = prefs.getGUID(), email = prefs.getUserEmail();
        // The sign-in lapsed on this phone.
        FirebaseAuth.getInstance().signOut();
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // With a family stored but no sign-in, launch opens LoginWizard5 directly, skipping the
        // agree switch.
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertOpens(LoginWizard5.class, next);
        signIn(Robolectric.buildActivity(LoginWizard5.class, next).setup().get(), email);
        assertEquals(guid, prefs.getGUID());
        start.pause().resume();
        assertOpens(MemberView.class, started(start.get()));
        assertEquals(kid, prefs.getLastMemberID());

        // A new install signing in with the same email finds the same family.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarivex.parent.prefs", 0).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        start = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(agree(start.get()), email);
        start.pause().resume();
        assertOpens(MemberView.class, started(start.get()));
        assertEquals(kid, prefs.getLastMemberID());
    }

    /**
     * Builds a fresh MainActivity and returns the first Intent it started, or null; asynchronous
     * routing is not waited for.
     */
    private Intent launch() {
        return shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
    }

    /**
     * Sets up a family through the API, bypassing the screens. It signs in, fetches a guid,
     * creates the family, and stores the guid with app status 1.
     */
    private void newFamily(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        String guid;
        try {
            // execute() runs the call on the test thread; an IO failure fails the test as an
            // AssertionError.
            guid = RetrofitClient.getInstance().getApi().getGUID("token").execute().body().getGuid();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        TestApp.json(RetrofitClient.getInstance().getApi().createFamily(guid, email, "Parent", "{}"));
        prefs.setGUID(guid);
        prefs.setAppStatus(1);
    }

    @Test
    public void launchRoutesByStatusAndFamily() throws JSONException {
        // Activated but signed out: sign in first, and come back here.
        prefs.setAppStatus(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(LoginWizard5.class, shadowOf(main).getNextStartedActivity());
        // Stays open so it can route again once sign-in returns.
        assertFalse(main.isFinishing());

        // A kid without a phone: the pairing screen for that kid, with no way back here.
        newFamily("ben@example.com");
        int kid = TestApp.addKid(prefs, "Ben").getInt("rcode");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(AddWizard2Activity.class, started(main));
        assertEquals(kid, prefs.getLastMemberID());
        assertTrue(main.isFinishing());

        // A second parent in a family without kids waits for the first parent.
        newFamily("wait@example.com");
        // Status 2 marks a joining parent. With no kid in the family yet, launch shows the nn356
        // toast instead of a screen.
        prefs.setAppStatus(2);
        // The returned Intent is ignored; the toast comes after the server reply, so the test
        // waits for it.
        launch();
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.nn356), ShadowToast.getTextOfLatestToast());

        // An unknown family resets the app to its first launch.
        prefs.setGUID("unknown");
        prefs.setAppStatus(1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reset shows as app status 0 and a cleared sync cache. settle lets pending work
        // finish before checking that no screen was opened.
        TestApp.await(() -> prefs.getAppStatus() == 0);
        assertNull(prefs.getSyncCache());
        TestApp.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
