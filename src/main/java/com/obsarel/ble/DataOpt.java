package com.obsarel.ble;

/**
 * Byte helpers for the DSP's frames (layout in com.obsarel.dsp.SerializeUtil).
 */
public class DataOpt {
    /**
     * The little-endian int at offset.
     */
    public static int BackByteToInt(byte[] b, int offset) {
        // Each byte is masked to 0-255 before shifting, so a byte of 0x80 or more does not
        // sign-extend over the higher bytes.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8
                | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    /**
     * Checksum of a frame with len data words: the sum of its bytes before the checksum, each
     * taken unsigned.
     */
    public static int VerifyCheckSum(byte[] buf, int len) {
        int sum = 0;
        // The 16 header bytes plus 4 per word; e.g. len 1 sums bytes 0 to 19.
        for (int i = 0; i < 16 + len * 4; i++) {
            sum += buf[i] & 0xff;
        }
        return sum;
    }
}
