/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/** Hands each GPS fix from Android's LocationManager to the listener; shows nothing. */
public class LocationDisplayManager {
	public enum AutoPanMode {
		OFF
	}

	private final Context context;
	private LocationListener listener;

	LocationDisplayManager(Context context) {
		this.context = context;
	}

	/** Pings are drawn on the map, which this stand-in does not do. */
	public void setShowPings(boolean showPings) {
	}

	/** This stand-in never pans by itself, which is the OFF mode. */
	public void setAutoPanMode(AutoPanMode mode) {
	}

	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
	}

	public void stop() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(listener);
	}
}
