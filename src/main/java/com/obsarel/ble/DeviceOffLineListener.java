package com.obsarel.ble;

/**
 * Called when a command gets no reply in time or the link is down.
 */
public interface DeviceOffLineListener {
    /**
     * writedata is the frame of the command this notice is about.
     */
    void onDeviceOffLine(Long proId, byte[] writedata);
}
