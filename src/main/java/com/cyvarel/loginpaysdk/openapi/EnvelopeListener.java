package com.cyvarel.loginpaysdk.openapi;

import android.os.Bundle;

import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;

/**
 * Passes a sign-in server reply on when its envelope says success, and turns an error envelope
 * into onException with the server's code and message.
 */
class EnvelopeListener implements RequestListener {
    private final RequestListener mListener;

    EnvelopeListener(RequestListener listener) {
        mListener = listener;
    }

    @Override
    public void onComplete(String response) {
        Bundle values = Login.decodeJson(response);
        // Any ret_code at all marks an error, so a success reply must leave the key out. The
        // message reads like "ErrorCode: <code>,ErrorMsg: <msg>".
        if (values.containsKey("ret_code")) {
            onException(new PicoException("ErrorCode: " + values.getString("ret_code")
                    + ",ErrorMsg: " + values.getString("ret_msg")));
        } else if (mListener != null) {
            mListener.onComplete(response);
        }
    }

    @Override
    public void onException(PicoException e) {
        // Envelope errors come through here too, so the wrapped listener has one path for every
        // failure.
        if (mListener != null) {
            mListener.onException(e);
        }
    }
}
