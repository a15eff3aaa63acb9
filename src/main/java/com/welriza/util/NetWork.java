/*
 * Reports whether a connected network exists; getActiveNetworkInfo returns null when there is no
 * default network, which counts as unavailable.
 */
package com.welriza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 网络状态检查 */
public class NetWork {

	/** 有已连接的网络时返回true */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
