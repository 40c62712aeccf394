/*
 * Reduces the system connectivity state to a small int code, so callers compare numbers instead of
 * NetworkInfo objects.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network: 0 none (or not connected), 1 Wi-Fi, 2 any other (mobile data).
 */
public class NetworkChecker {
	public static int getNetworkState(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is still connecting counts as none.
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
