/*
 * Builds random strings by drawing each character uniformly from the 62 letters and digits in
 * CHARS with one shared java.util.Random. A length of 0 gives an empty string, and a negative
 * length throws from the StringBuilder constructor.
 */
package com.ralletix.videoglasses.bluetooth;

import java.util.Random;

public class StringUtils {
    private static final String CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * Random string of letters and digits with the given length.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
