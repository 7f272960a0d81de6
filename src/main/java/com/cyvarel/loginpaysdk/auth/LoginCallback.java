package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;

import com.cyvarel.loginpaysdk.exception.PicoException;

/**
 * The outcome of a login: the token fields, an error, or a cancel by the user.
 */
public interface LoginCallback {

    /**
     * Values holds the server's fields as strings, such as access_token and expires_in.
     */
    void onComplete(Bundle values);

    void onPicoException(PicoException e);

    void onCancel();
}
