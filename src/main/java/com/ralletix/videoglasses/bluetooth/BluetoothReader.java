/*
 * Moves incoming notification bytes off the caller's thread: readData queues each packet on the
 * shared single-thread ThreadExecutor, where it reaches the manager's data listeners unparsed with
 * cmd 0. The static helpers parse and verify a frame laid out as a 0x55 header, a length byte at
 * index 3, a command at index 4, the content, a checksum and a 0x0d trailer.
 */
package com.ralletix.videoglasses.bluetooth;

import com.ralletix.videoglasses.hint.LogUtils;

public class BluetoothReader {
    private static final String TAG = "BLEReader";
    private ThreadExecutor threadPool = null;

    public BluetoothReader(ThreadExecutor threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Only drops the pool reference, since the manager shuts the pool itself; later readData calls
     * are ignored.
     */
    public void shutdown() {
        threadPool = null;
    }

    public void readData(byte[] data) {
        if (threadPool != null) {
            LogUtils.d(TAG, "Reader start reading...");
            threadPool.submit(new ReaderRunnable(data));
        }
    }

    private class ReaderRunnable implements Runnable {

        private byte[] data;

        public ReaderRunnable(byte[] data) {
            this.data = data;
        }


        @Override
        public void run() {
            LogUtils.d(TAG, "Reader start reading data...");
            read(data);
        }

        private void read(byte[] source) {
            BluetoothLeServiceManager.getInstance().triggerOtherDataChanged(0, source);
        }
    }

    /**
     * Command byte at index 4, widened to 0 to 255; throws for arrays shorter than 5.
     */
    public static int readCmd(byte[] source) {
        return source[4] & 0xff;
    }

    /**
     * 读取数据内容
     */
    public static byte[] readContent(byte[] source) {
        // Content length is byte 3 minus 1, starting at index 5; e.g. byte 3 = 2 yields one
        // content byte from index 5. Returns an empty array when the frame is too short.
        int length = source.length < 4 ? 0 : source[3] - 1;
        if (length <= 0 || source.length < 5 + length) {
            return new byte[0];
        }
        byte[] data = new byte[length];
        System.arraycopy(source, 5, data, 0, data.length);
        return data;
    }

    /**
     * Full frame length: the length byte plus 6 framing bytes.
     */
    public static int readSize(byte[] source) {
        return source.length < 4 ? 0 : source[3] + 6;
    }

    public static boolean checkData(byte[] data) {
        if (data == null || data.length < 6) {
            return false;
        }
        // E.g. 55 .. .. 02 10 05 15 0D: size 2+6=8 matches the length, content is 05, and
        // 0x10+0x05=0x15 equals the checksum byte. Byte 3 is signed, so values from 0x80 up give a
        // negative size and fail.
        int size = data[3] + 6;
        if (data[0] != (byte) 0x55 || data[data.length - 1] != (byte) 0x0d
                || size != data.length) {
            return false;
        }

        byte check_bit = data[data.length - 2];
        byte[] content = readContent(data);
        int content_sum = 0;
        for (int i = 0; i < content.length; i++) {
            content_sum += content[i];
        }
        byte check = (byte) (data[4] + content_sum);

        return check == check_bit;
    }

    public static void log_Reader(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static void log_Reader(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }

        String log = stringBuilder.toString();
        log_Reader("read data ---------> " + log);
    }
}
