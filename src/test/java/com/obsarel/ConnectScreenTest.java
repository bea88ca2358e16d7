/*
 * Checks how MainActivity starts and how ConnectActivity behaves under Robolectric, with App
 * playing the system and a DP680 in range. Each test starts with App.launch, opens the connect
 * screen that MainActivity asked for, and drives it with clicks, touches, key events or looper
 * time. App.closeConnect hands the result back to MainActivity. The helpers read resource strings,
 * view text, the adapter's LE scan callbacks, and the round button's private word by reflection.
 */
package com.obsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp680.MainActivity;
import com.obsarel.standin.App;
import com.obsarel.view.ConnectActivity;
import com.obsarel.view.MyProgressBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The app's start and its connect screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    @After
    public void end() throws Exception {
        App.finish();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(int id) {
        return ((TextView) App.main.get().findViewById(id)).getText().toString();
    }

    /**
     * Advances the paused main looper's clock and runs the messages due in that span without real
     * waiting. Unlike App.until, it does not call App.dp.advertise.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The adapter counts as scanning while at least one LE scan callback is registered with it.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** The round button's look, its word and whether it is loading. */
    private static String button(MyProgressBar bar) throws Exception {
        // _text is private in MyProgressBar, so it is read by reflection.
        Field word = MyProgressBar.class.getDeclaredField("_text");
        word.setAccessible(true);
        // Joins background resource id, word and loading flag with spaces, so one string
        // comparison checks all three.
        return App.look(bar) + " " + word.get(bar) + " " + bar.isLoading();
    }

    @Test
    public void theMainScreenLoadsItsTablesAndAsksToConnect() {
        App.launch();
        // The two tables MainActivity loads at start: 7 module rows and 15 default rows.
        assertEquals(7, CsysMess.ModuleTable.GetRows().size());
        assertEquals(15, CsysMess.DefaultTable.GetRows().size());
        assertEquals(string(R.string.InSourceText), text(R.id.txt_input));
        assertEquals(string(R.string.PresetsText), text(R.id.txt_preset));
        assertEquals(string(R.string.VolumeText), text(R.id.btn_main));
        assertEquals(string(R.string.SubText), text(R.id.btn_sub));
        // MainActivity must already have asked for ConnectActivity; openConnect takes that pending
        // request.
        assertEquals(ConnectActivity.class.getName(), App.openConnect().getComponentName().getClassName());
    }

    @Test
    public void connectingReadsTheDeviceOntoTheMainScreen() {
        App.launch();
        App.openConnect();
        // Connecting covers scanning and reading the device, so up to 30 s is allowed.
        assertTrue(App.until(() -> App.connect.get().isFinishing(), 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(App.connect.get()).getResultCode());
        App.closeConnect();
        assertTrue(CsysMess.Dm.Online);
        // App.screen brackets the selected preset, so Pop is selected here and Main shows -12.5
        // dB.
        assertEquals("Input source: BT\nPresets: Rock Jazz [Pop] Vocal Club Movie\nVolume: Main -12.5 dB\nMute: off",
                App.screen());
    }

    @Test
    public void theRoundButtonStopsAndStartsTheScan() throws Exception {
        App.launch();
        MyProgressBar bar = App.openConnect().findViewById(R.id.pBar);
        String idle = R.drawable.circlebtn_normal + " " + string(R.string.ConnectText) + " false";
        // The first click leaves the button idle with no scan running, and the second starts the
        // scan and the loading look.
        bar.performClick();
        assertEquals(idle, button(bar));
        assertFalse(scanning());
        bar.performClick();
        assertEquals(R.drawable.circlebtn_pressed + " " + string(R.string.ConnectingText) + " true", button(bar));
        assertTrue(scanning());
        // Ten seconds of looper time end the scan without a click and return the button to idle.
        idleFor(10);
        assertEquals(idle, button(bar));
        assertFalse(scanning());
    }

    @Test
    public void holdingTheRoundButtonFiveSecondsClosesItOffline() {
        App.launch();
        MyProgressBar bar = App.openConnect().findViewById(R.id.pBar);
        // A press released after 4 s must not close the screen, but a fresh press held for 5 s
        // must.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(4);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idleFor(2);
        assertFalse(App.connect.get().isFinishing());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(5);
        assertTrue(App.connect.get().isFinishing());
        App.closeConnect();
        // Closing this way leaves the model offline while MainActivity stays open.
        assertFalse(CsysMess.Dm.Online);
        assertFalse(App.main.get().isFinishing());
    }

    @Test
    public void backTwiceClosesTheApp() {
        App.launch();
        ConnectActivity screen = App.openConnect();
        // The same KeyEvent serves both presses, and the first only shows the exit toast.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(string(R.string.ExitText), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press finishes with result code 3. Handing that result to MainActivity tries
        // to end the process, which App.exits refuses and reports.
        assertEquals(3, shadowOf(screen).getResultCode());
        assertTrue(App.exits(App::closeConnect));
        assertTrue(App.main.get().isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToSwitchItOnThenScans() {
        App.launch();
        // With scanning not always available and the adapter off, the screen must ask for
        // Bluetooth to be enabled and not scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity screen = App.openConnect();
        IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertFalse(scanning());
        // Android's dialog covers the screen, switches Bluetooth on and answers.
        App.connect.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        App.connect.resume();
        // After resuming with Bluetooth on, the screen scans and connects, and finishes within 30
        // s.
        assertTrue(App.until(screen::isFinishing, 30000));
    }
}
