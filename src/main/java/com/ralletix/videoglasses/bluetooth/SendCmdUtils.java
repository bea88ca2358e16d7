/*
 * Packs four ints into a 4-byte array, keeping only each low byte (e.g. 0x1FF becomes 0xFF), and
 * logs the result as hex.
 */
package com.ralletix.videoglasses.bluetooth;

import com.ralletix.videoglasses.hint.LogUtils;

public class SendCmdUtils {

    public static byte[] send_Device_Data(int cmd_1, int cmd_2, int cmd_3, int cmd_4) {

        byte[] send_data = new byte[4];
        int i = 0;
        send_data[i++] = (byte) cmd_1;
        send_data[i++] = (byte) cmd_2;
        send_data[i++] = (byte) cmd_3;
        send_data[i++] = (byte) cmd_4;
        LogUtils.e("send_Device_NodeId(" + send_data.length + "): " + BluetoothUtils.byteArray2HexStr(send_data));
        return send_data;
    }
}
