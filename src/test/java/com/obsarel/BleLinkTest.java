/*
 * Drives the Bluetooth LE link under Robolectric through App. Frames written with
 * BluetoothLeServiceManager reach App.dp, and its replies fill the model in CsysMess.Dm. A dropped
 * link, an unanswered heartbeat and Bluetooth switched off must each leave the model offline, with
 * MainActivity asking for the connect screen again. The last test checks that the writer threads
 * of BleOpt and BluetoothWriter, and ThreadExecutor, do not miss a wake-up. Tests depend on
 * App.finish to clear the static CsysMess fields and the manager singleton, which outlive a test
 * in the same JVM.
 */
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
import com.ralletix.videoglasses.bluetooth.BluetoothWriter;
import com.ralletix.videoglasses.bluetooth.ThreadExecutor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth LE link, and what the app does when the link or the device goes away. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * Runs after every test, passed or failed, so the next test gets new activities, no
     * CsysMess.Bopt and a new manager singleton.
     */
    @After
    public void end() throws Exception {
        App.finish();
    }

    /**
     * Peeking leaves the request in place, so App.openConnect can still take it afterwards.
     */
    private static boolean asksToConnect() {
        return shadowOf(App.main.get()).peekNextStartedActivityForResult() != null;
    }

    @Test
    public void framesGoOutAndRepliesComeBack() {
        App.launch();
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The same singleton also goes into CsysMess.ManagerBle; App.finish clears the singleton's
        // mInstance field after the test.
        BluetoothLeServiceManager link = CsysMess.ManagerBle = BluetoothLeServiceManager.getInstance();
        // The list is copy-on-write because the listener may be called on another thread while
        // App.until polls the list from the test thread.
        link.addBluetoothEventListener(statuses::add);
        assertTrue(link.connectBluetooth(App.dp.device.getAddress()));
        // App.until idles the main looper every 10 ms for up to 5 s until status 640 has been
        // reported, before anything is written.
        assertTrue(App.until(() -> statuses.contains(640), 5000));
        // BleOpt's onDataChanged parses incoming frames into the DevMess it is given, so replies
        // end up in CsysMess.Dm.
        CsysMess.Bopt = new BleOpt(link, CsysMess.Dm);
        CsysMess.Bopt.Listener();
        // The request is kept so it can be compared byte for byte with the first frame the device
        // received.
        byte[] ask = SerializeUtil.SeriGetPreset(CsysMess.Dm, (short) 8);
        link.writeCmd(ask);
        // The reply has been parsed once Dm.PresetFlag holds 8 entries.
        assertTrue(App.until(() -> CsysMess.Dm.PresetFlag.length == 8, 5000));
        assertArrayEquals(ask, App.dp.received.get(0));
        // Dropping the link with code 0 must make the listener report status 66.
        App.dp.drop(0);
        assertTrue(App.until(() -> statuses.contains(66), 5000));
    }

    @Test
    public void heartbeatEverySixSecondsAndOfflineWithoutAnswer() {
        App.connected();
        long start = System.currentTimeMillis();
        // Frames with byte 10 equal to 4 are heartbeats. The first one must come within 8 s, and
        // the check below needs more than 5 s to have passed, so it is not sent right at connect.
        assertTrue(App.until(() -> App.dp.received.stream().anyMatch(f -> f[10] == 4), 8000));
        assertTrue(System.currentTimeMillis() - start > 5000);
        // With answering off the device stays silent, so an unanswered heartbeat must mark the
        // model offline and bring the connect request back within 9 s.
        App.dp.answering = false;
        assertTrue(App.until(BleLinkTest::asksToConnect, 9000));
        assertFalse(CsysMess.Dm.Online);
    }

    /**
     * Three ways to lose the device, each followed by a fresh App.connect: a drop with code 0, a
     * drop with code 133, and an adapter STATE_OFF broadcast.
     */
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

    @Test
    public void anUnansweredBroadcastHoldsNoLaterCommandBack() {
        App.launch();
        // The device ignores the first frame the connect screen sends, so that command gets no
        // answer.
        App.dp.answering = false;
        App.openConnect();
        assertTrue(App.until(() -> !App.dp.received.isEmpty(), 5000));
        // A fixed 5.5 s wait with the looper running, since the condition never holds; answering
        // stays off throughout.
        App.until(() -> false, 5500);
        App.dp.answering = true;
        // A later broadcast written through Bopt must still go out and get its answer, which lets
        // the connect screen finish within 10 s.
        CsysMess.Bopt.Write(SerializeUtil.SeriBroadcast((short) 3));
        assertTrue(App.until(() -> App.connect.get().isFinishing(), 10000));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Queues a command while the writer thread is between its empty poll and its wait. */
    private static void queuedAtTheWait(Object writer, Object queue, Runnable enable, Runnable write) throws Exception {
        // Both writer types keep their thread in a private field named writerThread.
        Thread thread = (Thread) field(writer, "writerThread");
        // Holding the queue's monitor stops the writer thread from entering its wait on the queue,
        // so it parks as BLOCKED at exactly that point.
        synchronized (queue) {
            enable.run();
            long end = System.currentTimeMillis() + 2000;
            // Spins in 1 ms steps until the thread is BLOCKED, and fails after 2 s.
            while (thread.getState() != Thread.State.BLOCKED) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
            // The command is queued while the writer is still blocked. Once the monitor is
            // released, the writer must find the command instead of sleeping past it.
            write.run();
        }
    }

    /**
     * Polls every 5 ms and returns false once ms have passed. Unlike App.until, it neither runs
     * the main looper nor advertises.
     */
    private static boolean within(int ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aWakeUpJustBeforeTheWaitIsNotLost() throws Exception {
        // A BleOpt with no link and no model; only its queue and writer thread are used.
        BleOpt opt = new BleOpt(null, null);
        opt.init();
        opt.StartWriterThread();
        queuedAtTheWait(opt, opt.queue, () -> opt.setEnableWrite(true), () -> opt.Write(new byte[12]));
        // The queue empties only if the writer woke up for the command.
        assertTrue(within(2000, opt.queue::isEmpty));
        opt.ShutDown();

        BluetoothWriter writer = new BluetoothWriter(null);
        writer.startup();
        Queue<?> queue = (Queue<?>) field(writer, "queue");
        queuedAtTheWait(writer, queue, () -> writer.setEnableWrite(true), () -> writer.write(new byte[12]));
        assertTrue(within(2000, queue::isEmpty));
        writer.shutdown();

        // The first task keeps the pool busy while waitRead and notifyWrite are called. After the
        // task is released, a later task must still run within 2 s.
        ThreadExecutor pool = new ThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch after = new CountDownLatch(1);
        pool.submit(() -> busy.await(2, TimeUnit.SECONDS));
        pool.waitRead();
        pool.notifyWrite();
        busy.countDown();
        pool.submit(after::countDown);
        assertTrue(after.await(2, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
