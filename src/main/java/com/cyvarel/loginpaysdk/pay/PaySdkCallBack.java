package com.cyvarel.loginpaysdk.pay;

/**
 * Payment results: a code with its message, or an error.
 */
public interface PaySdkCallBack {

    /**
     * Codes are numeric strings, such as "13000" or "10001".
     */
    void callback(String code, String msg);

    void exceptionCallBack(String msg);
}
