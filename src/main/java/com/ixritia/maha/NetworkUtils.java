/*
 * Decides connectivity by walking the device's network interfaces, with no Context or connectivity
 * service needed.
 */
package com.ixritia.maha;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when at least one network interface is up. The loopback interface counts, since a
     * server on this device is reached through it.
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration ends the loop at once and gives false; the first interface that
            // is up ends the walk with true.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: not connected
        }
        return false;
    }
}
