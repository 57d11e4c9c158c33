/*
 * Lists the interfaces NetworkInterface reports and returns true at the first one that is up and
 * not loopback; an interface being up does not prove that any server is reachable.
 */
package com.gartatix.sheeran;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network: some interface other than loopback
 * is up.
 */
public final class ConnectivityChecker {

	static boolean isConnected() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the device has no interfaces, which counts as
			// no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
		}
		// Reached when no interface qualifies or when listing or querying them threw
		// SocketException.
		return false;
	}

}
