/*
 * Runs a BluetoothAdapter LE scan and forwards each found device to a ScanCallback. The
 * constructor disables scanning when the device lacks BLE support or an adapter, and startScan
 * also makes sure the manager's service is bound. Results are delivered on the UI thread when the
 * context is an Activity, otherwise on whichever thread calls onLeScan.
 */
package com.ralletix.videoglasses.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralletix.videoglasses.hint.LogUtils;

public class ScanClass implements BluetoothAdapter.LeScanCallback {

    private Context mContext = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter btAdapter = null;
    private ScanCallback mScanCallback = null;
    /**
     * Fixed at construction; once false, startScan does nothing.
     */
    private boolean enableScan = true;
    private boolean isScanning = false;

    public ScanClass(Context context, ScanCallback scanCallback) {
        mContext = context;
        this.mScanCallback = scanCallback;
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            enableScan = false;
        }
        bluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();
        if (btAdapter == null) {
            enableScan = false;
        }
    }

    public boolean isOpenBle() {
        return btAdapter != null && btAdapter.isEnabled();
    }

    public void startScan() {
        LogUtils.d("ble", "enableScan:" + enableScan);
        // isScanning blocks a second start until stopScan, even if no adapter was found;
        // stopLeScan first clears any earlier registration of this callback.
        if (enableScan == false || isScanning) {
            return;
        }
        BluetoothLeServiceManager.getInstance().initBleService();
        isScanning = true;
        if (btAdapter != null) {
            LogUtils.d("ble", "starScan...");
            btAdapter.stopLeScan(this);
            btAdapter.startLeScan(this);
        }
    }

    public void stopScan() {
        // Clears the flag and sends stop whether or not a scan was running, so repeated calls are
        // allowed.
        isScanning = false;
        if (btAdapter != null) {
            LogUtils.d("ble", "stopScan...");
            btAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         final byte[] scanRecord) {

        if (mScanCallback != null) {
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScanCallback.onScanBle(device, rssi, scanRecord);
                    }
                });
            } else {
                mScanCallback.onScanBle(device, rssi, scanRecord);
            }
        }
    }

}
