package com.ralletix.videoglasses.bluetooth;

/**
 * Byte helpers for logging.
 */
public class BluetoothUtils {

    /**
     * Upper-case hex without separators; null gives an empty string.
     */
    public static String byteArray2HexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // A byte is formatted unsigned, so -1 prints as FF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
