/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map;

public abstract class Layer {
	private boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
