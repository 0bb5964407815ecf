/*
 * Checks PINCheckActivity's lockout with the stored PIN set to "1234". Three wrong entries each
 * show an error. A fourth entry is refused even when it is right. Once the lock stamp is moved
 * back past five minutes, the right PIN opens the screen named in the callerActivity extra.
 */
package com.quarivex.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PINCheckActivityTest {

    private SharedPrefManager prefs;

    @Before
    public void setUp() {
        prefs = TestApp.prefs();
        prefs.setCurrentPIN("1234");
    }

    private PINCheckActivity open() {
        // callerActivity names the screen opened after a right PIN; here it is IssueActivity,
        // which the last assertion expects.
        Intent intent = new Intent().putExtra("callerActivity", "IssueActivity");
        return Robolectric.buildActivity(PINCheckActivity.class, intent).setup().get();
    }

    private void submit(PINCheckActivity activity, String pin) {
        ((TextView) activity.findViewById(R.id.editText)).setText(pin);
        ((Button) activity.findViewById(R.id.btn_submit)).performClick();
    }

    @Test
    public void threeWrongPinsLockForFiveMinutes() {
        PINCheckActivity activity = open();
        TextView pin = activity.findViewById(R.id.editText);
        for (int i = 0; i < 3; i++) {
            submit(activity, "0000");
            assertEquals(activity.getString(R.string.nn484), pin.getError().toString());
        }

        // Locked: even the right PIN is refused.
        submit(activity, "1234");
        assertEquals(activity.getString(R.string.nn486), pin.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Five minutes later the right PIN opens the calling screen.
        prefs.setPINCheckLoginStamp(new Date().getTime() - 300001);
        submit(activity, "1234");
        assertEquals(IssueActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
