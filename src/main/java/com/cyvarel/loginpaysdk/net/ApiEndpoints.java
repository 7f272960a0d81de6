package com.cyvarel.loginpaysdk.net;

/**
 * Addresses of the sign-in server. The paths /userTokenLogin, /accesstoken, /userInfo and
 * /authorize hang below BASE_URL.
 */
public class ApiEndpoints {
    /**
     * The sign-in server's base address; a run may point it elsewhere.
     */
    public static String BASE_URL = "https://account.cyvarel.example/oauth";
}
