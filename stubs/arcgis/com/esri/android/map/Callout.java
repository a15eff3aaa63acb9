/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

/** Shows its content view inside the map view, where it can be clicked, and keeps its point. */
public class Callout {
	private final MapView mapView;
	private Point coordinates;

	Callout(MapView mapView) {
		this.mapView = mapView;
	}

	/** The style only affects drawing, which this stand-in does not do. */
	public void setStyle(int styleResId) {
	}

	public void show(Point point, View content) {
		if (content.getParent() != null)
			((ViewGroup) content.getParent()).removeView(content);
		mapView.addView(content);
		coordinates = point;
	}

	public Point getCoordinates() {
		return coordinates;
	}
}
