/*
 * Value object for one queued write: target service and characteristic UUIDs, a command code and
 * the payload bytes. Every construction advances a class-wide counter kept under a random
 * six-character prefix.
 */
package com.ralletix.videoglasses.bluetooth;

public class Cmd {
    private static String prefix;
    private static long id = 0;

    static {
        prefix = StringUtils.randomString(6) + "-";
    }

    private int cmd;
    private byte[] data;
    private String ServiceUUID;
    private String CharacteristicUUID;

    /**
     * Synchronized so concurrent constructors never get the same number; with prefix P- the
     * results run P-0, P-1 and so on.
     */
    public static synchronized String nextID() {
        return prefix + (id++);
    }

    public Cmd(String ServiceUUID, String CharacteristicUUID, int cmd,
               byte[] data) {
        nextID();
        this.ServiceUUID = ServiceUUID;
        this.CharacteristicUUID = CharacteristicUUID;
        this.cmd = cmd;
        this.data = data;

    }

    /**
     * Targets BUUID.BLESERVICE and BUUID.CHARACTER_UUID by default.
     */
    public Cmd(int cmd, byte[] data) {
        super();
        nextID();
        this.ServiceUUID = BUUID.BLESERVICE;
        this.CharacteristicUUID = BUUID.CHARACTER_UUID;
        this.cmd = cmd;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getServiceUUID() {
        return ServiceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        ServiceUUID = serviceUUID;
    }

    public String getCharacteristicUUID() {
        return CharacteristicUUID;
    }

    public void setCharacteristicUUID(String characteristicUUID) {
        CharacteristicUUID = characteristicUUID;
    }
}
