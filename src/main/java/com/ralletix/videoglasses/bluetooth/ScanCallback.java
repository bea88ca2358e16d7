/*
 * Receives each BLE scan hit: device, signal strength, raw advertisement record.
 */
package com.ralletix.videoglasses.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {
    public void onScanBle(final BluetoothDevice device, final int rssi, final byte[] scanRecord);
}
