/*
 * Turns NetworkChecker's numeric state into a yes/no Wi-Fi check, where state 1 means Wi-Fi.
 */
package com.quavinor.simpay;

import android.content.Context;

public class AppUtil {
	/** True when the active network is a connected Wi-Fi network. */
	public static boolean isWifiConnected(Context context) {
		return NetworkChecker.getNetworkState(context) == 1;
	}
}
