/*
 * Serializes outgoing characteristic writes through one daemon thread. write wraps the data in a
 * Cmd, puts it on a fair queue of 5000 (blocking when full) and wakes the thread, which takes one
 * command at a time and calls writeCharacteristic on BluetoothLeService. The queue object is also
 * the monitor for waiting, clearing and writing, so shutdown cannot null the service mid-write.
 * startup must be called once after construction; shutdown ends the thread for good.
 */
package com.ralletix.videoglasses.bluetooth;

import android.annotation.SuppressLint;

import com.ralletix.videoglasses.hint.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("DefaultLocale")
public class BluetoothWriter {
    private static final String TAG = "BLEWriter";
    private static final long SLEEP_WRITE_TIME = 2;
    /**
     * Gate for sending: starts false, is cleared after each command is taken, and is set again by
     * setEnableWrite or by a failed write.
     */
    private volatile boolean enableWrite;
    private volatile boolean done;
    private Thread writerThread;
    private int _writeLen = 32;
    private final BlockingQueue<Cmd> queue;
    private BluetoothLeService mBluetoothLeService = null;

    public BluetoothWriter(BluetoothLeService leService) {
        mBluetoothLeService = leService;
        queue = new ArrayBlockingQueue<Cmd>(5000, true);
        init();
    }

    private void init() {
        enableWrite = false;
        done = false;

        writerThread = new Thread() {
            public void run() {
                writeCmd(this);
            }
        };
        writerThread.setName("Bluetooth Writer Thread");
        // Mark as a daemon thread.
        writerThread.setDaemon(true);
    }

    public void setEnableWrite(boolean enableWriteCmd) {
        this.enableWrite = enableWriteCmd;
        LogUtils.d(TAG,
                "set write enable:" + this.enableWrite);
    }

    public void startup() {
        writerThread.start();
    }

    /**
     * done is set before the clear and notify, so a waiting nextPacket wakes, sees it and returns
     * null. The service is nulled under the queue lock, so an in-flight write finishes first.
     */
    public void shutdown() {
        enableWrite = false;
        done = true;
        cleanUp();

        synchronized (queue) {
            mBluetoothLeService = null;
        }
    }

    public void cleanUp() {
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    /**
     * Encodes with the platform default charset and targets UUID_SERVICE rather than BLESERVICE.
     */
    public boolean write(String str) {
        return write(BUUID.UUID_SERVICE, BUUID.UUID_CHAR_WRITE,
                str.getBytes());
    }

    public boolean write(byte[] data) {
        return write(BUUID.BLESERVICE, BUUID.UUID_CHAR_WRITE,
                data);
    }

    public boolean write(String serverUUID, String charUUID, String str) {
        return write(serverUUID, charUUID, str.getBytes());
    }

    /**
     * Always returns true; whether the actual write succeeds is only logged later by the writer
     * thread.
     */
    public boolean write(String serverUUID, String charUUID, byte[] data) {
        Cmd cmd = new Cmd(serverUUID, charUUID, 0, data);
        write(cmd);
        return true;
    }

    private void write(Cmd cmd) {
        try {
            queue.put(cmd);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return;
        }
        // Wakes a nextPacket that is blocked in queue.wait.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Returns null at once when done or disabled, so writeCmd falls back to its 2 ms sleep.
     * Otherwise it polls and waits on the queue while empty; the emptiness check sits under the
     * lock, so write's notify cannot slip in before the wait.
     */
    private Cmd nextPacket() {
        Cmd dataPacket = null;
        while (!done && enableWrite) {
            dataPacket = queue.poll();
            if (dataPacket != null) {
                break;
            }

            try {
                synchronized (queue) {
                    if (queue.isEmpty())
                        queue.wait();
                }
            } catch (InterruptedException ie) {
                // Do nothing
            }
        }

        return dataPacket;
    }

    private void writeCmd(Thread thisThread) {
        // Ends when done is set or writerThread no longer refers to this thread. Taking a command
        // disables writing, so the next one waits for setEnableWrite(true), while a failed write
        // re-enables it at once. A command taken after the service was nulled is discarded.
        while (!done && writerThread == thisThread) {
            Cmd cmd = nextPacket();
            if (cmd != null) {
                enableWrite = false;
                synchronized (queue) {
                    if (mBluetoothLeService != null) {
                        byte[] output = cmd.getData();
                        boolean written = mBluetoothLeService.writeCharacteristic(
                                cmd.getServiceUUID(), cmd.getCharacteristicUUID(), output);
                        if (written) {
                            printWriteOut(output);
                        } else {
                            String log_error = "write data :"
                                    + Printer.byte2HexString(output)
                                    + " failuer!";
                            LogUtils.e(TAG, log_error);
                            enableWrite = true;
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(SLEEP_WRITE_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void printWriteOut(byte[] value) {
        String log = Printer.byte2HexString(value);
        LogUtils.d(TAG, "write data:" + log);
    }
}
