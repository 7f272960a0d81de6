package com.cyvarel.loginpaysdk.net;

import com.cyvarel.loginpaysdk.exception.PicoException;

/**
 * The reply of a request, delivered on the main thread.
 */
public interface RequestListener {

    /**
     * response is the raw reply body, decoded as UTF-8.
     */
    void onComplete(String response);

    void onException(PicoException e);
}
