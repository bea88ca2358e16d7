package com.ralletix.videoglasses.bluetooth;

/**
 * Formats bytes for the write log.
 */
public class Printer {

    /**
     * Upper-case hex, one space after each byte.
     */
    public static String byte2HexString(byte[] data) {
        // Unlike byteArray2HexStr, a null array throws here.
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // E.g. {0x1A, -1} gives "1A FF ", with a trailing space.
            builder.append(String.format("%02X ", b));
        }
        return builder.toString();
    }
}
