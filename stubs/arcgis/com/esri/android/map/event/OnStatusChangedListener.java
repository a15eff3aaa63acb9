/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
	enum STATUS {
		INITIALIZED, LAYER_LOADED
	}

	void onStatusChanged(Object source, STATUS status);
}
