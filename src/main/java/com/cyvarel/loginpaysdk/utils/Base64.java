/*
 * Converts between bytes and Base64 text, using the 64-character alphabet with '=' stored at index
 * 64 as padding. The static initializer builds the reverse table that decode needs. encode and
 * encodeToChars give the same characters, as bytes or as chars, turning each three input bytes
 * into four characters. decode reverses this and sizes its output from the input length and any
 * trailing '='.
 */
package com.cyvarel.loginpaysdk.utils;

public final class Base64 {
    private static char[] ALPHABET;
    private static byte[] DECODE_TABLE;

    static {
        Base64.ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        // Indexed by the unsigned byte value, so every possible input byte has an entry; -1 marks
        // bytes outside the alphabet, '=' included.
        Base64.DECODE_TABLE = new byte[256];
        for (int c = 0; c < 256; ++c) {
            Base64.DECODE_TABLE[c] = -1;
        }
        for (int c = 'A'; c <= 'Z'; ++c) {
            Base64.DECODE_TABLE[c] = (byte) (c - 'A');
        }
        for (int c = 'a'; c <= 'z'; ++c) {
            Base64.DECODE_TABLE[c] = (byte) (26 + c - 'a');
        }
        for (int c = '0'; c <= '9'; ++c) {
            Base64.DECODE_TABLE[c] = (byte) (52 + c - '0');
        }
        Base64.DECODE_TABLE['+'] = 62;
        Base64.DECODE_TABLE['/'] = 63;
    }

    public static byte[] decode(final byte[] input) {
        // Rounds up to whole groups of four characters, then drops one byte per trailing '='; for
        // example "TWE=" gives (4+3)/4*3 = 3, minus 1 = 2 bytes.
        int length = (input.length + 3) / 4 * 3;
        if (input.length > 0 && input[input.length - 1] == '=') {
            --length;
        }
        if (input.length > 1 && input[input.length - 2] == '=') {
            --length;
        }
        final byte[] output = new byte[length];
        int bitCount = 0;
        int buffer = 0;
        int outIndex = 0;
        for (int i = 0; i < input.length; ++i) {
            final byte value;
            // Characters that map to -1 are skipped, yet still counted in the length above, so any
            // such character other than trailing '=' makes the final check throw.
            if ((value = Base64.DECODE_TABLE[input[i] & 0xFF]) >= 0) {
                buffer = (buffer << 6 | value);
                bitCount += 6;
                if (bitCount >= 8) {
                    // Only the lowest bitCount bits are still pending, so older bits shifted past
                    // the int's top are never read.
                    output[outIndex++] = (byte) (buffer >> (bitCount -= 8) & 0xFF);
                }
            }
        }
        if (outIndex != output.length) {
            throw new RuntimeException("miscalculated data length!");
        }
        return output;
    }

    public static char[] encodeToChars(final byte[] input) {
        // Three bytes become four characters; a partial last group still takes four, for example 2
        // bytes give (2+2)/3*4 = 4.
        final char[] output = new char[(input.length + 2) / 3 * 4];
        for (int i = 0, outIndex = 0; i < input.length; i += 3, outIndex += 4) {
            boolean hasSecond = false;
            boolean hasThird = false;
            // Packs up to three bytes into a 24-bit value, leaving zero bits where a byte is
            // missing.
            int value = (input[i] & 0xFF) << 8;
            if (i + 1 < input.length) {
                value |= (input[i + 1] & 0xFF);
                hasSecond = true;
            }
            value <<= 8;
            if (i + 2 < input.length) {
                value |= (input[i + 2] & 0xFF);
                hasThird = true;
            }
            // missing input bytes are written as the '=' padding character
            output[outIndex + 3] = Base64.ALPHABET[hasThird ? (value & 0x3F) : 64];
            // Each shift exposes the next 6-bit group, from the last character toward the first.
            value >>= 6;
            output[outIndex + 2] = Base64.ALPHABET[hasSecond ? (value & 0x3F) : 64];
            value >>= 6;
            output[outIndex + 1] = Base64.ALPHABET[value & 0x3F];
            output[outIndex + 0] = Base64.ALPHABET[value >> 6 & 0x3F];
        }
        return output;
    }

    public static byte[] encode(final byte[] input) {
        final byte[] output = new byte[(input.length + 2) / 3 * 4];
        for (int i = 0, outIndex = 0; i < input.length; i += 3, outIndex += 4) {
            boolean hasSecond = false;
            boolean hasThird = false;
            int value = (input[i] & 0xFF) << 8;
            if (i + 1 < input.length) {
                value |= (input[i + 1] & 0xFF);
                hasSecond = true;
            }
            value <<= 8;
            if (i + 2 < input.length) {
                value |= (input[i + 2] & 0xFF);
                hasThird = true;
            }
            // missing input bytes are written as the '=' padding character
            output[outIndex + 3] = (byte) Base64.ALPHABET[hasThird ? (value & 0x3F) : 64];
            value >>= 6;
            output[outIndex + 2] = (byte) Base64.ALPHABET[hasSecond ? (value & 0x3F) : 64];
            value >>= 6;
            output[outIndex + 1] = (byte) Base64.ALPHABET[value & 0x3F];
            output[outIndex + 0] = (byte) Base64.ALPHABET[value >> 6 & 0x3F];
        }
        return output;
    }
}
