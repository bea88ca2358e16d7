package com.obsarel.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.obsarel.dp680.R;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp680.MainActivity;
import com.obsarel.view.ConnectActivity;
import com.obsarel.view.RotatView;
import com.ralletix.videoglasses.bluetooth.BluetoothLeService;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Android's part for the app under Robolectric, and no more: Bluetooth on with LE,
 * BluetoothLeService bound, MainActivity launched, the ConnectActivity it asks for started and
 * its result handed back. A stand-in DP680 is in range. Used by StartApp and the tests.
 */
public class App {
    public static Dp680 dp;
    public static ActivityController<MainActivity> main;
    public static ActivityController<ConnectActivity> connect;
    private static Intent asked;

    /** Starts the app, up to MainActivity asking for the connect screen, with a DP680 in range. */
    public static void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        dp = new Dp680("00:11:22:33:44:55");
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the ConnectActivity that MainActivity asked for last. */
    public static ConnectActivity openConnect() {
        asked = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        connect = Robolectric.buildActivity(ConnectActivity.class, asked).setup();
        return connect.get();
    }

    /** Once the connect screen has finished, hands its result back to MainActivity. */
    public static void closeConnect() {
        ShadowActivity shadow = shadowOf(connect.get());
        connect.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(asked, shadow.getResultCode(), shadow.getResultIntent());
        until(() -> true, 0);
    }

    /** Opens the connect screen and waits until it has connected and closed, then hands back. */
    public static void connect() {
        openConnect();
        assertTrue("connected", until(() -> connect.get().isFinishing(), 30000));
        closeConnect();
    }

    public static void connected() {
        launch();
        connect();
    }

    /** Runs what ends the process, with the exit refused: true if it tried to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable run) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            run.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Runs the main looper, the DP680 advertising, until done holds; false after ms. */
    public static boolean until(BooleanSupplier done, int ms) {
        for (int waited = 0; ; waited += 10) {
            dp.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (waited >= ms) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Ends the app and clears the process-wide state it leaves, for the next start in this JVM. */
    public static void finish() throws Exception {
        try {
            if (connect != null && !connect.get().isDestroyed()) {
                connect.pause().stop().destroy();
            }
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            // A command still waiting for its answer would mark the next start's model offline.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("SendCmd Thread")) {
                    thread.join(6000);
                }
            }
            MainActivity.ActList.clear();
            CsysMess.Bopt = null;
            Field instance = BluetoothLeServiceManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The drawable resource a view shows as its background. */
    public static int look(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** What the main screen shows: input source, presets ([selected]), Main or Sub, volume, mute. */
    public static String screen() {
        MainActivity m = main.get();
        StringBuilder s = new StringBuilder("Input source: ");
        s.append(look(m.findViewById(R.id.btn_bt)) == R.drawable.btn_style_selected ? "BT" : "AC");
        s.append("\nPresets:");
        for (int id : new int[] {R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7}) {
            Button preset = m.findViewById(id);
            boolean on = look(preset) == R.drawable.btn_style_selected;
            s.append(on ? " [" : " ").append(preset.getText()).append(on ? "]" : "");
        }
        boolean sub = look(m.findViewById(R.id.btn_sub)) == R.drawable.btn_style_bass_selected;
        s.append("\nVolume: ").append(sub ? "Sub " : "Main ")
                .append(String.format(Locale.US, "%.1f dB", ((RotatView) m.findViewById(R.id.kob_rotat)).getValue()));
        s.append("\nMute: ").append(look(m.findViewById(R.id.btn_mute)) == R.drawable.btn_style_mute ? "on" : "off");
        return s.toString();
    }
}
