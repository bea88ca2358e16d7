package com.ralletix.videoglasses.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralletix.videoglasses.hint.LogUtils;

import java.util.UUID;

/**
 * Bound service holding the one GATT client. Connection statuses (62 connecting, 60 connected,
 * 640 ready to write, 66 closed, 610 failed) and every value read or notified by the device go
 * out as package-local broadcasts, which ConnectReceiver hands to the manager.
 */
public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";

    private static final String ACTION_CONNECT_STATUS =
            "com.ralletix.videoglasses.action.connectstatus.changed";
    private static final String EXTRA_STATE = "com.ralletix.videoglasses.action.EXTRA_STATE";
    private static final String ACTION_DATA = "com.ralletix.videoglasses.action.ACTION_DATA_INITIATIVE";
    private static final String EXTRA_DATA = "com.ralletix.videoglasses.action.EXTRA_DATA";
    /**
     * The client characteristic configuration descriptor; writing it turns notifications on at the
     * device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 60 from the link coming up until it is lost; otherwise the last status reported.
     */
    public volatile int mConnectionState = 0;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Volatile because the GATT callbacks run on a binder thread, not on the caller's thread.
     */
    private volatile BluetoothGatt mBluetoothGatt = null;
    private String mBluetoothDeviceAddress = null;
    private volatile boolean mAutoReconnect = false;
    private volatile boolean mDisconnectRequested = false;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.d(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            // Only a successful connect starts discovery; notifications come next, in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = 60;
                broadcastUpdate(60);
                // A refused discovery would leave the link up but unusable, so it is closed as a
                // failure.
                if (!gatt.discoverServices()) {
                    closeGatt(gatt, 610);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS
                    || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect reports 66 and any error status reports 610. The client is
                // always closed, so the next connect starts from scratch.
                closeGatt(gatt, status == BluetoothGatt.GATT_SUCCESS ? 66 : 610);
                // Only a loss the app did not ask for is followed by a reconnect.
                if (mAutoReconnect && !mDisconnectRequested) {
                    reconnect();
                }
            }
        }

        /**
         * Turns on notifications of the serial characteristic; the link is usable once the
         * descriptor write is acknowledged.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic =
                    findCharacteristic(gatt, BUUID.UUID_SERVICE, BUUID.CHARACTER_UUID);
            BluetoothGattDescriptor descriptor =
                    characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
            // Fails when the service, characteristic or descriptor is missing, or when
            // notification cannot be enabled locally.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null
                    || !gatt.setCharacteristicNotification(characteristic, true)) {
                LogUtils.e(TAG, "service discovery failed, status:" + status);
                closeGatt(gatt, 610);
                return;
            }
            // setCharacteristicNotification only enables delivery on the phone; the device starts
            // notifying once this value is written.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                closeGatt(gatt, 610);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt(gatt, 610);
                return;
            }
            // The writer is enabled only here, after notifications are on, so replies to the first
            // command are received.
            broadcastUpdate(640);
            BluetoothLeServiceManager.getInstance().setEnableWriteCmd(true);
        }

        /**
         * Re-enables the writer whatever the status, so the next queued command can go.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
            manager.setEnableWriteCmd(true);
            manager.triggerAckChanged(0, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed read is dropped without a broadcast.
                broadcastUpdate(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Below Android 13 the value must be read off the characteristic itself.
            broadcastUpdate(characteristic.getValue());
        }

        /**
         * From Android 13 the notified value comes on its own; the characteristic's value may be
         * a write's meanwhile.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastUpdate(value);
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Closes any previous client and starts a direct connection; the result arrives as a status
     * broadcast.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Only one client at a time, so any previous one is closed first.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = address;
        // Clears an earlier disconnect request, so automatic reconnects work again on this link.
        mDisconnectRequested = false;
        mConnectionState = 62;
        broadcastUpdate(62);
        // false asks for a direct connection rather than waiting for the device to appear.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
                .connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            mConnectionState = 610;
            broadcastUpdate(610);
            return false;
        }
        return true;
    }

    /**
     * The gatt is closed when the disconnect callback arrives; no reconnect follows.
     */
    public void disconnect() {
        // Set before disconnecting, so the disconnect callback does not reconnect.
        mDisconnectRequested = true;
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Connects again to the last address given to connect(); false if there is none.
     */
    public boolean reconnect() {
        if (mBluetoothDeviceAddress == null) {
            return false;
        }
        // Goes through connect, so the old client is closed and 62 is broadcast again.
        return connect(mBluetoothDeviceAddress);
    }

    public void setAutoReconnectEnable(boolean reconnect) {
        mAutoReconnect = reconnect;
    }

    /**
     * False when not connected, when the characteristic is missing, or when the stack refuses the
     * write; onCharacteristicWrite follows a write that was accepted.
     */
    public boolean writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] data) {
        BluetoothGatt gatt = mBluetoothGatt;
        // The state stays 60 during discovery and after 640 is broadcast, so this check only tells
        // whether the link is up.
        BluetoothGattCharacteristic characteristic = gatt == null || mConnectionState != 60
                ? null : findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        // False if the stack is busy with another GATT operation; no onCharacteristicWrite follows
        // then.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * The value arrives through onCharacteristicRead as a data broadcast.
     */
    public void readCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic =
                gatt == null ? null : findCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic != null) {
            // A refused read is not reported, and no broadcast follows.
            gatt.readCharacteristic(characteristic);
        }
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt,
                                                                  String serviceUuid,
                                                                  String characteristicUuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null
                : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Records and reports a lost or failed link and releases the client.
     */
    private void closeGatt(BluetoothGatt gatt, int state) {
        // Closed rather than only disconnected, so the client's resources are released.
        gatt.close();
        // Clears the field only if it still holds this client, so closing a stale client does not
        // drop a newer one.
        if (mBluetoothGatt == gatt) {
            mBluetoothGatt = null;
        }
        mConnectionState = state;
        broadcastUpdate(state);
    }

    private void broadcastUpdate(int state) {
        Intent intent = new Intent(ACTION_CONNECT_STATUS);
        // Limited to this app's package, so other apps do not receive the broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, state);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(byte[] data) {
        Intent intent = new Intent(ACTION_DATA);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }
}
