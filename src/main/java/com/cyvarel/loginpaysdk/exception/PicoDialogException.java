package com.cyvarel.loginpaysdk.exception;

/**
 * An error that a login screen returned, with its error code and the url that failed.
 */
public class PicoDialogException extends PicoException {
    private final int mErrorCode;
    private final String mFailingUrl;

    public PicoDialogException(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    @Override
    public String toString() {
        // Only toString carries the code and url; getMessage(), which callers pass on, stays the
        // plain message.
        return super.toString() + " (code " + mErrorCode + ", url " + mFailingUrl + ")";
    }
}
