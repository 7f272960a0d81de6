/*
 * Builds random strings of a given length, each character drawn uniformly from CHARS by one shared
 * SecureRandom.
 */
package com.cyvarel.loginpaysdk.utils;

import java.security.SecureRandom;

/**
 * Random strings for request nonces.
 */
public class RandomUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Length 0 yields an empty string; a negative length throws in the StringBuilder constructor.
     */
    public static String generateString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
