/*
 * Turns the main screen's volume knob with synthetic touch events after App.connected. Each test
 * checks the knob value, the model's Main gain and the gain App.dp reports. The finger's position
 * is kept as an angle and turned in 10 degree moves, so the knob sees a continuous drag. The
 * second test takes the model offline during a turn and checks that a later turn is still sent.
 */
package com.obsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.standin.App;
import com.obsarel.standin.Dp680;
import com.obsarel.view.RotatView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The volume knob on the main screen, connected to the stand-in DP680. */
@RunWith(RobolectricTestRunner.class)
public class KnobTest {
    private RotatView knob;
    private int angle;

    @After
    public void end() throws Exception {
        App.finish();
    }

    /** The finger at the angle (degrees clockwise from 3 o'clock) on the knob. */
    private void finger(int action) {
        // The finger sits on a circle of radius one third of the knob's width around its centre.
        // For example, angle 90 puts it r below the centre, since screen y grows downward.
        float r = knob.getWidth() / 3f;
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                knob.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(angle)),
                knob.getHeight() / 2f + r * (float) Math.sin(Math.toRadians(angle)), 0));
    }

    /** Turns the finger to the angle in 10 degree moves. */
    private void turnTo(int to) {
        while (angle != to) {
            // Moves in steps of 10 toward the target. The angle starts at 0, so a target that is
            // not a multiple of 10 would never be reached and the loop would not end.
            angle += Integer.signum(to - angle) * 10;
            finger(MotionEvent.ACTION_MOVE);
        }
    }

    private void grab() {
        App.connected();
        knob = App.main.get().findViewById(R.id.kob_rotat);
        angle = 0;
        finger(MotionEvent.ACTION_DOWN);
    }

    @Test
    public void turningSetsTheMainGainAndSendsIt() {
        grab();
        turnTo(60);
        assertEquals(-3.6f, knob.getValue(), 0);
        assertEquals(knob.getValue(), CsysMess.Dm.GainList.get("Main").Gain.Value, 0);
        // The new gain must reach the device within 1 s while the finger is still down.
        assertTrue(App.until(() -> App.dp.gain(Dp680.MAIN) == -3.6f, 1000));
        // Turning far past either end pins the value: 230 degrees gives the maximum 0, and -230
        // gives the minimum -40, both in the model too.
        turnTo(230);
        assertEquals(0f, knob.getValue(), 0);
        turnTo(-230);
        assertEquals(-40f, knob.getValue(), 0);
        assertEquals(-40f, CsysMess.Dm.GainList.get("Main").Gain.Value, 0);
        finger(MotionEvent.ACTION_UP);
        // After the finger lifts, the device must end up at -40 within 3 s.
        assertTrue(App.until(() -> App.dp.gain(Dp680.MAIN) == -40f, 3000));
    }

    @Test
    public void afterAnOfflineSpellTurningSendsAgain() {
        grab();
        CsysMess.Dm.Online = false;
        turnTo(20);
        // A fixed 400 ms wait with the model offline, since the condition never holds.
        App.until(() -> false, 400);
        CsysMess.Dm.Online = true;
        turnTo(40);
        float now = knob.getValue();
        // The value after coming back online must reach the device within 1 s.
        assertTrue(App.until(() -> App.dp.gain(Dp680.MAIN) == now, 1000));
    }
}
