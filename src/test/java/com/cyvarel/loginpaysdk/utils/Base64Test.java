/*
 * Checks the project's Base64 against java.util.Base64's standard padded encoder, for both its
 * byte and char output and back through decode. It then checks that decode rejects a character
 * outside the standard alphabet.
 */
package com.cyvarel.loginpaysdk.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Standard Base64 with padding, and its error for a foreign character.
 */
public class Base64Test {

    @Test
    public void encodesAndDecodesStandardBase64WithPadding() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // Lengths 1 and 2 give the two padded tails: "AA==" for byte 0, and "AAE=" for bytes 0 and
        // 1. Length 0 gives the empty string, and 256 covers every byte value.
        for (int n : new int[] {0, 1, 2, 256}) {
            byte[] raw = java.util.Arrays.copyOf(all, n);
            String expected = java.util.Base64.getEncoder().encodeToString(raw);
            assertEquals(expected, new String(Base64.encode(raw), ISO_8859_1));
            assertEquals(expected, new String(Base64.encodeToChars(raw)));
            assertArrayEquals(raw, Base64.decode(expected.getBytes(ISO_8859_1)));
        }
    }

    @Test
    public void aCharacterOutsideTheAlphabetIsAnError() {
        // '!', the URL-safe '-' and a trailing line break are all outside the alphabet, and the
        // test expects each of them to give the same length message.
        for (String bad : new String[] {"TW!u", "TWE-", "TWFu\n"}) {
            RuntimeException e = assertThrows(bad, RuntimeException.class, () -> Base64.decode(bad.getBytes(ISO_8859_1)));
            assertEquals("miscalculated data length!", e.getMessage());
        }
    }
}
