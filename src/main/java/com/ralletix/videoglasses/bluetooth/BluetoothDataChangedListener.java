package com.ralletix.videoglasses.bluetooth;

/**
 * Receives write acknowledgements and data read from the device.
 */
public interface BluetoothDataChangedListener {
    void onAckChanged(int status);

    void onDataChanged(int cmd, byte[] data);
}
