/*
 * Exercises MainActivity's input source, preset, mute, Main/Sub, plus/minus and back controls
 * after a connect. Tests check the buttons' backgrounds, the model in CsysMess.Dm and the state
 * App.dp ends up in. sent counts the frames the device received, leaving out heartbeats.
 * nothingSentSince uses it to prove a click sent nothing, waiting 500 ms first so that a late
 * frame would still be counted.
 */
package com.obsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.standin.App;
import com.obsarel.standin.Dp680;
import com.obsarel.view.RotatView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's controls, connected to the stand-in DP680. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void end() throws Exception {
        App.finish();
    }

    static View view(int id) {
        return App.main.get().findViewById(id);
    }

    /** Frames the device got, heartbeats left out. */
    static long sent() {
        // Frames with byte 10 equal to 4 are heartbeats, sent on their own schedule, so counting
        // them would make before/after comparisons unreliable.
        return App.dp.received.stream().filter(f -> f[10] != 4).count();
    }

    static void nothingSentSince(long before) {
        // A fixed 500 ms with the looper running, so that a frame sent by mistake has time to
        // arrive before the count is compared.
        App.until(() -> false, 500);
        assertEquals(before, sent());
    }

    @Test
    public void inputSourceSwitchesOnTheDevice() {
        App.connected();
        view(R.id.btn_ac).performClick();
        assertEquals(R.drawable.btn_style_selected, App.look(view(R.id.btn_ac)));
        assertEquals(R.drawable.btn_style_normal, App.look(view(R.id.btn_bt)));
        // AC must set the first word of the device's INPUT module to 0, and BT must set it to 1.
        assertTrue(App.until(() -> App.dp.modules.get(Dp680.INPUT)[0] == 0, 3000));
        view(R.id.btn_bt).performClick();
        assertEquals(R.drawable.btn_style_selected, App.look(view(R.id.btn_bt)));
        assertEquals(R.drawable.btn_style_normal, App.look(view(R.id.btn_ac)));
        assertTrue(App.until(() -> App.dp.modules.get(Dp680.INPUT)[0] == 1, 3000));
        // Clicking BT again while it is already selected must send nothing.
        long before = sent();
        view(R.id.btn_bt).performClick();
        nothingSentSince(before);
    }

    @Test
    public void aPresetTapSelectsAndRecallsIt() {
        App.connected();
        view(R.id.btn_6).performClick();
        assertEquals(R.drawable.btn_style_selected, App.look(view(R.id.btn_6)));
        assertEquals(R.drawable.btn_style_normal, App.look(view(R.id.btn_4)));
        // btn_6 makes 6 the boot preset, both in the model and on the device.
        assertEquals(6, CsysMess.Dm.getBootPreset());
        assertTrue(App.until(() -> App.dp.bootPreset == 6, 3000));
    }

    @Test
    public void muteSwitchesOnTheDeviceAndOfflineOnlyOnScreen() {
        App.connected();
        View mute = view(R.id.btn_mute);
        mute.performClick();
        assertEquals(R.drawable.btn_style_mute, App.look(mute));
        assertTrue(App.until(() -> App.dp.modules.get(Dp680.MAIN)[1] == 1, 3000));
        mute.performClick();
        assertEquals(R.drawable.btn_style_voice, App.look(mute));
        assertTrue(App.until(() -> App.dp.modules.get(Dp680.MAIN)[1] == 0, 3000));
        // Offline, a click still flips the button and sets the model's Mute to 1, but nothing goes
        // to the device.
        CsysMess.Dm.Online = false;
        long before = sent();
        mute.performClick();
        assertEquals(R.drawable.btn_style_mute, App.look(mute));
        assertEquals(1, CsysMess.Dm.GainList.get("Main").Gain.Mute);
        nothingSentSince(before);
    }

    @Test
    public void mainAndSubSwitchTheKnob() {
        App.connected();
        RotatView knob = (RotatView) view(R.id.kob_rotat);
        // Sub switches the knob to a -12 minimum with value -4, and Main brings back the -40
        // minimum and -12.5.
        view(R.id.btn_sub).performClick();
        assertEquals(R.drawable.btn_style_bass_selected, App.look(view(R.id.btn_sub)));
        assertEquals(-12f, knob.getMinValue(), 0);
        assertEquals(-4f, knob.getValue(), 0);
        view(R.id.btn_main).performClick();
        assertEquals(R.drawable.btn_style_bass_selected, App.look(view(R.id.btn_main)));
        assertEquals(-40f, knob.getMinValue(), 0);
        assertEquals(-12.5f, knob.getValue(), 0);
    }

    @Test
    public void withoutASubChannelSubStaysOnMain() {
        App.launch();
        // OUT4's first word is set to 3 before connecting. Sub then only shows NoSubText, and Main
        // stays selected with its -40 minimum.
        App.dp.modules.put(Dp680.OUT4, new int[] {3});
        App.connect();
        view(R.id.btn_sub).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NoSubText),
                ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_style_bass_selected, App.look(view(R.id.btn_main)));
        assertEquals(-40f, ((RotatView) view(R.id.kob_rotat)).getMinValue(), 0);
    }

    @Test
    public void plusAndMinusStepTheGainAndRepeatWhileHeld() {
        App.connected();
        RotatView knob = (RotatView) view(R.id.kob_rotat);
        View inc = view(R.id.btn_inc);
        // One minus click steps the gain by 0.1, from -12.5 to -12.6.
        view(R.id.btn_dec).performClick();
        assertEquals(-12.6f, knob.getValue(), 0);
        assertTrue(App.until(() -> App.dp.gain(Dp680.MAIN) == -12.6f, 3000));
        // A long click repeats for about 550 ms. After the up event, the value must be at least
        // three steps higher at -12.3 and then stay unchanged over a further 300 ms.
        inc.performLongClick();
        App.until(() -> false, 550);
        inc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        App.until(() -> false, 100);
        float held = knob.getValue();
        assertTrue(held >= -12.3f);
        App.until(() -> false, 300);
        assertEquals(held, knob.getValue(), 0);
        assertTrue(App.until(() -> App.dp.gain(Dp680.MAIN) == held, 3000));
        // At the maximum of 0, a plus click changes nothing and sends nothing.
        knob.setValue(knob.getMaxValue());
        long before = sent();
        inc.performClick();
        assertEquals(0f, knob.getValue(), 0);
        nothingSentSince(before);
    }

    @Test
    public void backTwiceExits() {
        App.launch();
        App.openConnect();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the toast. The second makes MainActivity try to end the
        // process, which App.exits refuses.
        App.main.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ExitText),
                ShadowToast.getTextOfLatestToast());
        assertFalse(App.main.get().isFinishing());
        assertTrue(App.exits(() -> App.main.get().onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(App.main.get().isFinishing());
    }
}
