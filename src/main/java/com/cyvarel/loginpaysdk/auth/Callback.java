package com.cyvarel.loginpaysdk.auth;

/**
 * The outcome of a native login or logout, as a flag and a message.
 */
public interface Callback {

    /**
     * Login passes true with "SUCCESS" or "Logout success", and false for errors and cancels.
     */
    void loginCallback(boolean success, String message);
}
