/*
 * Process-wide singleton that owns the binding to BluetoothLeService and the reader and writer
 * built on it. Binding starts in the constructor. When the service connects, a fresh
 * ThreadExecutor, BluetoothReader and BluetoothWriter are created; they are torn down again on
 * disconnect or unbind. Outgoing commands go through writeCmd to the writer's queue. Incoming
 * bytes arrive via readBluetoothData and reach data listeners on the reader thread, while
 * ConnectReceiver feeds status codes to triggerStatusChanged. Most public methods synchronize on
 * the manager, so listener callbacks run while that lock is held.
 */
package com.ralletix.videoglasses.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralletix.videoglasses.base.BaseApplication;
import com.ralletix.videoglasses.hint.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeServiceManager {

    private static BluetoothLeServiceManager mInstance = null;
    /**
     * Cleared on disconnect and unbind; isConnected reads the service's state instead of this
     * flag.
     */
    boolean mBleConnected = false;
    /**
     * Set only when the connection callback arrives, not when bindService is called; bindService
     * and unBindService both test it.
     */
    boolean isBindService = false;
    private ThreadExecutor threadPool = null;
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothWriter bleWriter = null;
    private BluetoothReader bleReader = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.e(BluetoothLeService.TAG,
                    "onServiceDisconnected");
            // Takes the manager lock so teardown cannot interleave with a synchronized writeCmd or
            // connect call that is using the same service.
            synchronized (BluetoothLeServiceManager.this) {
                stopReadAndWrite();
                mBluetoothLeService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.e(BluetoothLeService.TAG,
                    "onServiceConnected");
            isBindService = true;
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Reader and writer start before initialize runs; if initialize fails, unBindService
            // stops them again and drops the binding.
            startReadAndWrite();
            if (!mBluetoothLeService.initialize()) {
                unBindService();
                isBindService = false;
            }
        }
    };

    private Context mContext = null;
    private List<BluetoothEventListener> mBluetoothEventListeners = new ArrayList<>();
    private List<BluetoothDataChangedListener> mBluetoothDataChangedListeners = new ArrayList<>();

    /**
     * Private: obtain the manager through getInstance. Binding starts at once with the application
     * context, so it is not tied to any activity.
     */
    private BluetoothLeServiceManager() {
        mContext = BaseApplication.getAppContext();
        bindService();
    }

    public static synchronized BluetoothLeServiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothLeServiceManager();
        }
        return mInstance;
    }

    public final synchronized void initBleService() {
        bindService();
    }

    /**
     * Returns true without reconnecting when already connected, false while the service is not yet
     * bound, and otherwise the service's connect result.
     */
    public final synchronized boolean connectBluetooth(String macAddr) {
        if (isConnected())
            return true;

        return mBluetoothLeService != null && mBluetoothLeService.connect(macAddr);
    }

    public final synchronized void setAutoReconnectEnable(boolean reconnect) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setAutoReconnectEnable(reconnect);
        }
    }

    /**
     * Turns auto-reconnect back on before asking the service to reconnect; returns false when
     * unbound.
     */
    public final synchronized boolean reconnectBluetooth() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setAutoReconnectEnable(true);
            return mBluetoothLeService.reconnect();
        }
        return false;
    }

    /**
     * With actively true, the whole binding is dropped (which also stops reader and writer) and
     * disconnect is not called on the service. With false, only the link is disconnected, and the
     * binding, reader and writer are kept.
     */
    public final synchronized void disconnectBluetooth(boolean actively) {
        if (mBluetoothLeService != null && !actively) {
            mBluetoothLeService.disconnect();
        }
        if (actively) {
            unBindService();
        }
        mBleConnected = false;
    }

    /**
     * Connected only while the bound service reports state 60, the same value that
     * ReadCharacteristic and triggerStatusChanged test for.
     */
    public boolean isConnected() {
        return mBluetoothLeService != null && mBluetoothLeService.mConnectionState == 60;
    }

    public boolean isEnableWrite() {
        return isConnected() && bleWriter != null;
    }

    /**
     * write command to ble device
     */
    public final synchronized void writeCmd(String data) {
        // While disconnected or before the writer exists, the command is dropped with a log line
        // rather than queued.
        if (!isEnableWrite()) {
            LogUtils.d("BLEWriter", "can't write cmd!");
        } else {
            bleWriter.write(data);
        }
    }

    /**
     * Same gate as above, but the bytes go to BUUID.BLESERVICE, whereas the String overload goes
     * to BUUID.UUID_SERVICE.
     */
    public final synchronized void writeCmd(byte[] data) {
        if (!isEnableWrite()) {
            LogUtils.d("BLEWriter", "can't write cmd!");
        } else {
            bleWriter.write(data);
        }
    }

    /**
     * Sends to a caller-chosen characteristic under BUUID.BLESERVICE.
     */
    public final synchronized void writeCmd(String characteristic, byte[] data) {
        if (!isEnableWrite()) {
            LogUtils.d("BLEWriter", "can't write cmd!");
        } else {
            bleWriter.write(BUUID.BLESERVICE, characteristic, data);
        }
    }

    /**
     * A new writer starts disabled and disables itself again after each successful write. This
     * must therefore be called with true before each queued command can be sent.
     */
    public void setEnableWriteCmd(boolean enable) {
        if (bleWriter != null) {
            bleWriter.setEnableWrite(enable);
        } else {
            LogUtils.d(BluetoothLeService.TAG,
                    "blewriter is null,can not set wirte enable");
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously in
     * mServiceConnection.
     */
    private synchronized void bindService() {
        if (!isBindService) {
            Intent bindIntent = new Intent();
            bindIntent.setClass(mContext, BluetoothLeService.class);
            mContext.bindService(bindIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void unBindService() {
        // Unbinds only when bound and the service is found running by its class name. Reader,
        // writer and flags are reset in every case, so a later bindService can bind again.
        boolean isServiceRunning = Util.isServiceRunning(mContext, "com.ralletix.videoglasses.bluetooth.BluetoothLeService");

        if (isBindService && isServiceRunning) {
            mContext.unbindService(mServiceConnection);
        }
        stopReadAndWrite();
        isBindService = false;
        bleWriter = null;
        mBleConnected = false;
    }

    /**
     * Because stopReadAndWrite runs first, each call replaces the pool, reader and writer. The new
     * writer is tied to the current mBluetoothLeService, and its thread starts here.
     */
    private void startReadAndWrite() {
        stopReadAndWrite();

        if (threadPool == null) {
            threadPool = new ThreadExecutor();
        }

        if (bleReader == null) {
            bleReader = new BluetoothReader(threadPool);
        }

        if (bleWriter == null) {
            bleWriter = new BluetoothWriter(mBluetoothLeService);
            bleWriter.startup();
            LogUtils.d(BluetoothLeService.TAG,
                    "Writer is startUP!");
        }
    }

    /**
     * Stops the reader and the writer's thread and queue first, then the pool via shutdownNow,
     * which discards reads still queued.
     */
    private void stopReadAndWrite() {
        if (bleReader != null) {
            bleReader.shutdown();
            bleReader = null;
        }

        if (bleWriter != null) {
            bleWriter.shutdown();
            bleWriter = null;
        }

        shutdown();
    }

    private void shutdown() {
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }

    /**
     * read bluetooth data
     */
    public void ReadCharacteristic(String readSvrUUID, String readCharUUID) {
        // The request is ignored without notice unless the service reports state 60.
        if (mBluetoothLeService != null && mBluetoothLeService.mConnectionState == 60) {
            mBluetoothLeService.readCharacteristic(readSvrUUID, readCharUUID);
        }
    }

    public void addBluetoothEventListener(BluetoothEventListener listener) {
        if (listener != null) {
            // Each list has its own lock, separate from the manager lock, so registering is not
            // blocked by a dispatch beyond the brief copy. Null is ignored; a listener added twice
            // is called twice.
            synchronized (mBluetoothEventListeners) {
                mBluetoothEventListeners.add(listener);
            }
        }
    }

    public void removeBluetoothEventListener(BluetoothEventListener listener) {
        if (listener != null) {
            synchronized (mBluetoothEventListeners) {
                mBluetoothEventListeners.remove(listener);
            }
        }
    }

    public void addBluetoothDataChangedListener(BluetoothDataChangedListener listener) {
        if (listener != null) {
            synchronized (mBluetoothDataChangedListeners) {
                mBluetoothDataChangedListeners.add(listener);
            }
        }
    }

    public void removeBluetoothDataChangedListener(BluetoothDataChangedListener listener) {
        if (listener != null) {
            synchronized (mBluetoothDataChangedListeners) {
                mBluetoothDataChangedListeners.remove(listener);
            }
        }
    }

    /**
     * Hands raw bytes to the reader for asynchronous dispatch; they are dropped while no reader
     * exists, as before the service connects.
     */
    void readBluetoothData(byte[] data) {
        if (bleReader != null) {
            bleReader.readData(data);
        }
    }

    /**
     * Statuses 60, 610 and 611 only change the log line; every status, these included, is
     * forwarded to all event listeners.
     */
    final synchronized void triggerStatusChanged(int status) {
        if (status == 60) {
            LogUtils.d(BluetoothLeService.TAG,
                    "init Writer and Reader");
        } else if (status == 610 ||
                status == 611) {
            LogUtils.d(BluetoothLeService.TAG,
                    "destory Writer and Reader");
        }

        // Listeners are copied under the list lock and called from the copy, so a listener may
        // remove itself during its callback without disturbing the loop.
        BluetoothEventListener[] listeners = null;
        synchronized (mBluetoothEventListeners) {
            listeners = new BluetoothEventListener[mBluetoothEventListeners.size()];
            mBluetoothEventListeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onBluetoothConnectEvent(status);
        }
    }

    /**
     * Reached from the reader thread with cmd 0 for every incoming packet; listeners receive the
     * raw bytes unparsed.
     */
    final synchronized void triggerOtherDataChanged(int cmd,
                                                    byte[] data) {
        LogUtils.e(BluetoothLeService.TAG, "triggerOtherDataChanged" + cmd);

        BluetoothDataChangedListener[] listeners = null;
        synchronized (mBluetoothDataChangedListeners) {
            listeners = new BluetoothDataChangedListener[mBluetoothDataChangedListeners
                    .size()];
            mBluetoothDataChangedListeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onDataChanged(cmd, data);
        }
    }

    /**
     * cmd is not passed on; listeners only receive status.
     */
    final synchronized void triggerAckChanged(int cmd, int status) {
        BluetoothDataChangedListener[] listeners = null;
        synchronized (mBluetoothDataChangedListeners) {
            listeners = new BluetoothDataChangedListener[mBluetoothDataChangedListeners
                    .size()];
            mBluetoothDataChangedListeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onAckChanged(status);
        }
    }
}
