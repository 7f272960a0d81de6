package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Device information read from system properties, global settings, Build and the default Locale.
 */
public class DeviceUtils {

    /**
     * Get system property.
     *
     * @param key
     * @param def
     * @return
     */
    public static String getSystemProperty(@NonNull String key, @NonNull String def) {
        try {
            // SystemProperties is a hidden platform class reached through reflection. Any failure,
            // including a blocked hidden-API call, returns def.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            String result = (String) get.invoke(null, key, def);
            // An empty value is treated as unset and also yields def.
            return TextUtils.isEmpty(result) ? def : result;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Get system property.
     *
     * @param key
     * @param def
     * @return
     */
    public static int getSystemPropertyInt(@NonNull String key, int def) {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, Integer.TYPE);
            // Unboxes the Integer returned by invoke. def comes back for any reflection failure.
            return (int) getInt.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Set system property.
     *
     * @param key
     * @param val
     */
    public static void setSystemProperty(@NonNull String key, @NonNull String val) {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            // Failures are only printed, so the caller cannot tell whether the value was written.
            Method set = SystemProperties.getMethod("set", String.class, String.class);
            set.invoke(null, key, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get global setting.
     *
     * @param context
     * @param key
     * @return null will be returned if there is no entry with the specified key.
     */
    public static String getGlobalSetting(Context context, @NonNull String key) {
        return Settings.Global.getString(context.getContentResolver(), key);
    }

    /**
     * Put global setting.
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean putGlobalSetting(Context context, @NonNull String key, @NonNull String value) {
        // Writing global settings needs WRITE_SECURE_SETTINGS. The return value reports whether
        // the write succeeded.
        return Settings.Global.putString(context.getContentResolver(), key, value);
    }

    /**
     * Get global setting int.
     *
     * @param context
     * @param key
     * @param def
     * @return
     */
    public static int getGlobalSettingInt(Context context, @NonNull String key, int def) {
        // Does not throw. def is returned when the key is missing or its value is not a number.
        return Settings.Global.getInt(context.getContentResolver(), key, def);
    }

    /**
     * Put global setting int.
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean putGlobalSettingInt(Context context, @NonNull String key, int value) {
        return Settings.Global.putInt(context.getContentResolver(), key, value);
    }

    // -- product --

    /**
     * Get RegionCode.
     *
     * @return the stored region code, "CN" if none is set
     */
    public static String getRegionCode(Context context) {
        // The region is read from the setting named "user_settings_initialized". Null or empty
        // gives "CN", so isChinaRegion is true when nothing is stored.
        String region = getGlobalSetting(context, "user_settings_initialized");
        return TextUtils.isEmpty(region) ? "CN" : region;
    }

    /**
     * Check if is China regions.
     *
     * @return
     */
    public static boolean isChinaRegion(Context context) {
        String region = DeviceUtils.getRegionCode(context);
        return "CN".equals(region);
    }

    /**
     * Check if the nest monitoring is enabled.
     *
     * @return
     */
    public static boolean isNestEnabled() {
        return getSystemPropertyInt("persist.nest.currentvalue", 0) == 1;
    }

    /**
     * Check if the logcat is enabled.
     *
     * @return
     */
    public static boolean isLogcatEnabled() {
        return getSystemPropertyInt("persist.pvr.logcatch", 0) == 1;
    }

    // --

    /**
     * Get build display id.
     *
     * @return
     */
    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    /**
     * Internal version.
     *
     * @return
     */
    public static String getInternalVersion() {
        return getSystemProperty("ro.pvr.internal.version", "unknown");
    }

    /**
     * Product name.
     *
     * @return
     */
    public static String getProductName() {
        // Fallback order is the forced name, then the vendor hardware name, then Build.PRODUCT. An
        // empty or unreadable value at each step moves on to the next.
        String name = getSystemProperty("persist.pxr.product.forcename", "");
        if (TextUtils.isEmpty(name))
            name = getSystemProperty("pxr.vendorhw.product.name", "");
        if (TextUtils.isEmpty(name))
            name = Build.PRODUCT;
        return name;
    }

    /**
     * Vendor product name.
     *
     * @return
     */
    public static String getVendorProductName() {
        String name = getSystemProperty("ro.pvr.product.name", "");
        // "unknown" is reached only when both properties are empty or unreadable.
        if (TextUtils.isEmpty(name))
            name = getSystemProperty("ro.picovr.product.name", "unknown");
        return name;
    }

    /**
     * Distribution channel.
     *
     * @return
     */
    public static String getDistributionChannel(Context context) {
        String channel = Settings.Global.getString(context.getContentResolver(),"product_distribution_channel");
        // Maps a missing setting (null) to an empty string, so callers never get null.
        return TextUtils.isEmpty(channel) ? "" : channel;
    }

    /**
     * Serial number.
     *
     * @return
     */
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * Language in ISO 639-1 format.
     *
     * @return
     */
    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Country in ISO 3166-1 format.
     *
     * @return
     */
    public static String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    // --

    /**
     * Check if the network is available.
     *
     * @param context
     * @return
     */
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // getActiveNetworkInfo is null when there is no default network. isAvailable does not
            // mean the network is connected.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
