package com.ralletix.videoglasses.bluetooth;

/**
 * Receives the connection status codes broadcast by the BLE service.
 */
public interface BluetoothEventListener {
    /**
     * status is one of the codes BluetoothLeService broadcasts: 62, 60, 640, 66 or 610.
     */
    void onBluetoothConnectEvent(int status);
}
