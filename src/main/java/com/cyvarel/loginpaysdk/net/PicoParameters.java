/*
 * Collects request parameters in insertion order and encodes them as a form string for
 * AsyncPicoRunner. Putting a key again replaces its value but keeps its first position. For
 * example, put("a","x y") then put("t",5) encodes to "a=x+y&t=5". The app key is shown only by
 * toString and is never encoded or sent.
 */
package com.cyvarel.loginpaysdk.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request, kept in the order they were put.
 */
public class PicoParameters {
    private final String mAppKey;
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    public PicoParameters(String appKey) {
        mAppKey = appKey;
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, long value) {
        mParams.put(key, String.valueOf(value));
    }

    /**
     * The parameters as an application/x-www-form-urlencoded string; a null value is sent empty.
     */
    String encodeUrl() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch cannot be reached in practice.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "PicoParameters{appKey=" + mAppKey + ", keys=" + mParams.keySet() + "}";
    }
}
