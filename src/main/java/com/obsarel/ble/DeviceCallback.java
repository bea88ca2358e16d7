package com.obsarel.ble;

/**
 * Receives each complete, checksum-verified frame from the device.
 */
public interface DeviceCallback {
    void onDeviceCallback(Long proId, int err, byte[] data);
}
