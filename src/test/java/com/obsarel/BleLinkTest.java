package com.obsarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.obsarel.ble.BleOpt;
import com.obsarel.dsp.CsysMess;
import com.obsarel.dsp.SerializeUtil;
import com.obsarel.standin.App;
import com.ralletix.videoglasses.bluetooth.BluetoothLeServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth LE link, and what the app does when the link or the device goes away. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @After
    public void end() throws Exception {
        App.finish();
    }

    private static boolean asksToConnect() {
        return shadowOf(App.main.get()).peekNextStartedActivityForResult() != null;
    }

    @Test
    public void framesGoOutAndRepliesComeBack() {
        App.launch();
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        BluetoothLeServiceManager link = CsysMess.ManagerBle = BluetoothLeServiceManager.getInstance();
        link.addBluetoothEventListener(statuses::add);
        assertTrue(link.connectBluetooth(App.dp.device.getAddress()));
        assertTrue(App.until(() -> statuses.contains(640), 5000));
        CsysMess.Bopt = new BleOpt(link, CsysMess.Dm);
        CsysMess.Bopt.Listener();
        byte[] ask = SerializeUtil.SeriGetPreset(CsysMess.Dm, (short) 8);
        link.writeCmd(ask);
        assertTrue(App.until(() -> CsysMess.Dm.PresetFlag.length == 8, 5000));
        assertArrayEquals(ask, App.dp.received.get(0));
        App.dp.drop(0);
        assertTrue(App.until(() -> statuses.contains(66), 5000));
    }

    @Test
    public void heartbeatEverySixSecondsAndOfflineWithoutAnswer() {
        App.connected();
        long start = System.currentTimeMillis();
        assertTrue(App.until(() -> App.dp.received.stream().anyMatch(f -> f[10] == 4), 8000));
        assertTrue(System.currentTimeMillis() - start > 5000);
        App.dp.answering = false;
        assertTrue(App.until(BleLinkTest::asksToConnect, 9000));
        assertFalse(CsysMess.Dm.Online);
    }

    @Test
    public void aLostLinkOpensTheConnectScreenAgain() {
        App.connected();
        App.dp.drop(0);
        assertTrue(App.until(BleLinkTest::asksToConnect, 3000));
        assertFalse(CsysMess.Dm.Online);
        App.connect();
        App.dp.drop(133);
        assertTrue(App.until(BleLinkTest::asksToConnect, 3000));
        assertFalse(CsysMess.Dm.Online);
        App.connect();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(App.until(BleLinkTest::asksToConnect, 3000));
        assertFalse(CsysMess.Dm.Online);
    }
}
