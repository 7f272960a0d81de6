package com.cyvarel.loginpaysdk.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts of this device.
 */
public class NetWorkHelper {

    /**
     * The first IPv4 address of an interface that is up and not loopback; "127.0.0.1" when there
     * is none.
     */
    public static String getLocalHostIp() {
        try {
            // getNetworkInterfaces may return null, and Collections.list then throws
            // NullPointerException. The RuntimeException catch turns that into the loopback
            // fallback.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses are skipped, and interface order decides which IPv4 address
                    // wins.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            LogHelper.log("NetWorkHelper", "no network interfaces: " + e);
        }
        return "127.0.0.1";
    }
}
