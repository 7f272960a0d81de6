/*
 * Checks how login replies become values. Login.decodeJson turns a reply into a Bundle. AccessInfo
 * builds a token record from a reply string, from a Bundle, or from the JSON a Unity caller
 * passes. The TOKENS reply is shared by the decoder and the AccessInfo checks, and each test
 * stands alone.
 */
package com.cyvarel.loginpaysdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyvarel.loginpaysdk.auth.sso.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that every login reply rests on: Login.decodeJson and AccessInfo's parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRepliesTest {
    /**
     * A reply with ret_code "0000" and the tokens nested under data; expires_in is a string here,
     * while the Unity test passes it as a plain number.
     */
    private static final String TOKENS = "{\"ret_code\":\"0000\",\"data\":{\"access_token\":\"at\","
            + "\"open_id\":\"oid\",\"refresh_token\":\"rt\",\"expires_in\":\"7200\",\"code\":\"c1\"}}";

    @Test
    public void decodeJsonReadsTheSuccessEnvelope() {
        // For this success reply the Bundle gets the fields from inside data, and the top-level
        // ret_code is not copied.
        Bundle values = Login.decodeJson(TOKENS);
        assertEquals("at", values.getString("access_token"));
        assertEquals("oid", values.getString("open_id"));
        assertEquals("c1", values.getString("code"));
        assertFalse(values.containsKey("ret_code"));
    }

    @Test
    public void decodeJsonKeepsTheErrorCodeAndMessage() {
        // For a reply with any other code and no data, the decoder keeps ret_code and ret_msg at
        // the top level, so a caller finds the error where a token would otherwise be.
        Bundle values = Login.decodeJson("{\"ret_code\":\"00061001\",\"ret_msg\":\"expired\"}");
        assertEquals("00061001", values.getString("ret_code"));
        assertEquals("expired", values.getString("ret_msg"));
        assertNull(values.getString("access_token"));
    }

    @Test
    public void decodeJsonAnswersBrokenOrEmptyInput() {
        // Text that opens like an object but fails to parse gives a ret_code of a single space,
        // while plain text and the empty string give an empty Bundle, so callers meet two
        // different shapes for bad input.
        assertEquals(" ", Login.decodeJson("{not json").getString("ret_code"));
        assertTrue(Login.decodeJson("plain text").isEmpty());
        assertTrue(Login.decodeJson("").isEmpty());
    }

    @Test
    public void accessInfoParsesAServerReplyAndItsBundle() {
        AccessInfo fromReply = AccessInfo.parseAccessToken(TOKENS);
        assertEquals("at", fromReply.getAccessToken());
        assertEquals("rt", fromReply.getRefreshToken());
        // The string "7200" is read as the number 7200, and in the Bundle case "60" gives 60.
        assertEquals(7200, fromReply.getExpiresTime());
        assertTrue(fromReply.isSessionValid());
        // A reply with no tokens still yields an object, but its session is reported as not valid.
        assertFalse(AccessInfo.parseAccessToken("{\"ret_code\":\"1\"}").isSessionValid());

        Bundle values = new Bundle();
        values.putString("access_token", "a2");
        values.putString("open_id", "o2");
        values.putString("expires_in", "60");
        AccessInfo fromBundle = AccessInfo.parseAccessToken(values);
        assertEquals("o2", fromBundle.getOpenId());
        assertEquals(60, fromBundle.getExpiresTime());
    }

    @Test
    public void accessInfoParsesUnityJsonOrGivesNull() {
        AccessInfo info = AccessInfo.parseAccessTokenForUnity(
                "{\"access_token\":\"at\",\"open_id\":\"oid\",\"refresh_token\":\"rt\",\"expires_in\":7200}");
        assertEquals("oid", info.getOpenId());
        assertEquals("rt", info.getRefreshToken());
        assertEquals(7200, info.getExpiresTime());
        // Unlike the other parsers, the Unity one returns null for text that is not JSON, the
        // empty string included, so its callers must test for null.
        assertNull(AccessInfo.parseAccessTokenForUnity("not json"));
        assertNull(AccessInfo.parseAccessTokenForUnity(""));
    }
}
