/*
 * Scans all network interfaces and reports true at the first one that is up and not loopback;
 * isOnline gives the same answer.
 */
package com.talveno.urlwabil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether a network interface other than loopback is up. */
final class NetworkCheck {
    private NetworkCheck() {
    }

    static boolean isAvailable() {
        try {
            // An interface being up is all that is checked; no connection to any host is
            // attempted.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is logged and the check then reports false.
            e.printStackTrace();
        }
        return false;
    }

    static boolean isOnline() {
        return isAvailable();
    }
}
