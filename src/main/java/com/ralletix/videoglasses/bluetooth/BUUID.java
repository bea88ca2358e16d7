package com.ralletix.videoglasses.bluetooth;

/**
 * UUIDs of the serial-style GATT service; one characteristic takes writes and notifies replies.
 */
public class BUUID {
    public static final String BLESERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Aliases: the same UUIDs under other names.
     */
    public static final String UUID_SERVICE = BLESERVICE;
    /**
     * The one characteristic used both for writes and for notifications.
     */
    public static final String CHARACTER_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHAR_WRITE = CHARACTER_UUID;
}
