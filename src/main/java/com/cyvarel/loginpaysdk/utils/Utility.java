/*
 * Reads the game's manifest meta-data, formats request timestamps and checks the signature on a
 * payment reply. validateSign gathers the reply's non-empty fields into one canonical string
 * sorted by name and compares its HMAC-SHA256, keyed with the secret from PicoPay, against the
 * reply's own signature field.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cyvarel.loginpaysdk.pay.PicoPay;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The game's manifest settings, request timestamps and the payment reply's signature.
 */
public class Utility {
    private static final String TAG = "Utility";
    private static final String SIGNATURE = "signature";

    /**
     * The game's manifest meta-data under key as a String; "" when it is absent.
     */
    public static String getAppKey(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; non-string values
            // such as numbers come back as their text through String.valueOf.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w(TAG, "no application info for " + context.getPackageName());
            return "";
        }
    }

    /**
     * The request timestamp, yyyyMMddHHmmss.
     */
    public static String getDate() {
        // A new formatter on each call, since SimpleDateFormat keeps state; Locale.US keeps the
        // digits ASCII whatever the device language, and the time is in the default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Checks the reply's "signature": Base64 of the HMAC-SHA256, keyed with the merchant's pay key,
     * of every other non-empty field as key=value, sorted by key and joined with "&".
     */
    public static boolean validateSign(Context context, JSONObject reply) {
        String signature = reply.optString(SIGNATURE);
        String key = PicoPay.getInstance(context).getAppSecret();
        // An absent or empty signature, or no key, fails the check outright instead of computing
        // an HMAC to compare.
        if (signature.isEmpty() || key == null || key.isEmpty()) {
            return false;
        }
        List<String> names = new ArrayList<>();
        Iterator<String> keys = reply.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // Empty values are left out of the signed content, and non-string values enter in
            // optString's text form.
            if (!SIGNATURE.equals(name) && !reply.optString(name).isEmpty()) {
                names.add(name);
            }
        }
        // Sorting makes the content independent of JSONObject's key order: {b:"2", a:"1",
        // signature:"..."} signs "a=1&b=2".
        Collections.sort(names);
        StringBuilder content = new StringBuilder();
        for (String name : names) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(name).append('=').append(reply.optString(name));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = Base64.encode(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
            // Compares the whole arrays, so a length or byte mismatch anywhere gives false.
            return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            LogUtils.w(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
