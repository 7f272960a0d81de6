/*
 * Robolectric tests of DeviceUtils: global settings written and read back, with the region code
 * taken from one of them. They also check the defaults for unset or unparsable values, the order
 * in which system properties decide the product names, and network availability, which depends on
 * the active network's state.
 */
package com.cyvarel.loginpaysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Device facts from global settings, system properties and the network.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void globalSettingsRoundTripAndTheRegion() {
        // With nothing stored the region reads as CN. Writing US to user_settings_initialized
        // changes the region, which shows that this setting is its source.
        assertEquals("CN", DeviceUtils.getRegionCode(c));
        assertTrue(DeviceUtils.isChinaRegion(c));
        assertTrue(DeviceUtils.putGlobalSetting(c, "user_settings_initialized", "US"));
        assertEquals("US", DeviceUtils.getRegionCode(c));
        assertFalse(DeviceUtils.isChinaRegion(c));
        // An int stored this way reads back both as the int 3 and as the string "3", so both
        // getters see the same stored value.
        assertTrue(DeviceUtils.putGlobalSettingInt(c, "pvr_mode", 3));
        assertEquals(3, DeviceUtils.getGlobalSettingInt(c, "pvr_mode", 0));
        assertEquals("3", DeviceUtils.getGlobalSetting(c, "pvr_mode"));
    }

    @Test
    public void unsetOrUnreadableValuesGiveTheDefaults() {
        assertNull(DeviceUtils.getGlobalSetting(c, "none"));
        DeviceUtils.putGlobalSetting(c, "word", "abc");
        // A stored value that does not parse as an int gives the caller's default, here 5, rather
        // than an exception.
        assertEquals(5, DeviceUtils.getGlobalSettingInt(c, "word", 5));
        // An unset channel gives the empty string, unlike getGlobalSetting, which gives null for
        // an unset name.
        assertEquals("", DeviceUtils.getDistributionChannel(c));
        DeviceUtils.putGlobalSetting(c, "product_distribution_channel", "store");
        assertEquals("store", DeviceUtils.getDistributionChannel(c));
        assertEquals("unknown", DeviceUtils.getInternalVersion());
        assertEquals("unknown", DeviceUtils.getVendorProductName());
        assertFalse(DeviceUtils.isNestEnabled());
    }

    @Test
    public void productNamesFallBackInOrder() {
        // Each property is set on top of the earlier ones, so the steps show the precedence:
        // forcename over pxr.vendorhw.product.name over Build.PRODUCT.
        assertEquals(Build.PRODUCT, DeviceUtils.getProductName());
        ShadowSystemProperties.override("pxr.vendorhw.product.name", "hw");
        assertEquals("hw", DeviceUtils.getProductName());
        // This goes through DeviceUtils' own setter instead of the shadow, and the next read shows
        // that the value reached the properties the getter reads.
        DeviceUtils.setSystemProperty("persist.pxr.product.forcename", "forced");
        assertEquals("forced", DeviceUtils.getProductName());
        ShadowSystemProperties.override("ro.picovr.product.name", "old");
        assertEquals("old", DeviceUtils.getVendorProductName());
        // ro.pvr.product.name wins over ro.picovr.product.name: setting it while the old name is
        // still set changes the result.
        ShadowSystemProperties.override("ro.pvr.product.name", "new");
        assertEquals("new", DeviceUtils.getVendorProductName());
        ShadowSystemProperties.override("persist.pvr.logcatch", "1");
        assertTrue(DeviceUtils.isLogcatEnabled());
    }

    @Test
    public void networkIsAvailableOnlyWithAnAvailableActiveNetwork() {
        // This relies on the test environment's default active network being available.
        assertTrue(DeviceUtils.isNetworkAvailable(c));
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is active but disconnected gives false. No active network at all
        // (null) also gives false, not an exception.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(DeviceUtils.isNetworkAvailable(c));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceUtils.isNetworkAvailable(c));
    }
}
