/*
 * Checks whether the GPS provider is enabled and opens the system location settings screen so the
 * user can turn it on; only GPS_PROVIDER is checked, not network location.
 */
package com.welriza.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/** GPS状态检查和设置 */
public class GPSUtil {

	/** GPS已打开时返回true */
	public static boolean isOPen(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** 打开系统的位置设置页面，由用户开启GPS */
	public static void openGPS(Context context) {
		context.startActivity(new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
