/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its layers and an extent, from the layout's initExtent="xmin ymin xmax ymax". Zooming and
 * centring change the extent; a tap is reported in view pixels.
 */
public class MapView extends FrameLayout {
	private final List<Layer> layers = new ArrayList<Layer>();
	private double xmin, ymin, xmax, ymax;
	private OnStatusChangedListener statusListener;
	private OnSingleTapListener tapListener;
	private Callout callout;
	private LocationDisplayManager locationDisplayManager;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] extent = attrs.getAttributeValue(null, "initExtent").trim().split("\\s+");
		xmin = Double.parseDouble(extent[0]);
		ymin = Double.parseDouble(extent[1]);
		xmax = Double.parseDouble(extent[2]);
		ymax = Double.parseDouble(extent[3]);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// INITIALIZED comes as soon as the view is attached, unlike ArcGIS, which reports it once
		// the map has initialized in the background.
		if (statusListener != null)
			statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
	}

	public void addLayer(Layer layer) {
		layers.add(layer);
		// LAYER_LOADED is reported at once, while ArcGIS loads layers asynchronously.
		if (statusListener != null)
			statusListener.onStatusChanged(layer, OnStatusChangedListener.STATUS.LAYER_LOADED);
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[layers.size()]);
	}

	public Polygon getExtent() {
		Polygon polygon = new Polygon();
		polygon.startPath(new Point(xmin, ymin));
		polygon.lineTo(new Point(xmin, ymax));
		polygon.lineTo(new Point(xmax, ymax));
		polygon.lineTo(new Point(xmax, ymin));
		return polygon;
	}

	public Point toMapPoint(float x, float y) {
		return new Point(xmin + x / Math.max(getWidth(), 1) * (xmax - xmin),
				ymax - y / Math.max(getHeight(), 1) * (ymax - ymin));
	}

	public void zoomin() {
		zoom(0.5);
	}

	public void zoomout() {
		zoom(2);
	}

	private void zoom(double factor) {
		setExtent((xmin + xmax) / 2, (ymin + ymax) / 2, (xmax - xmin) * factor / 2,
				(ymax - ymin) * factor / 2);
	}

	public void centerAt(Point center, boolean animated) {
		// The animated flag is ignored, and the extent jumps at once.
		setExtent(center.getX(), center.getY(), (xmax - xmin) / 2, (ymax - ymin) / 2);
	}

	/** scale is a map scale denominator on a 96 dpi screen, the map in degrees. */
	public void zoomToScale(Point center, double scale) {
		double degreesPerPixel = scale * 0.0254 / 96 / 111320;
		setExtent(center.getX(), center.getY(), Math.max(getWidth(), 1) * degreesPerPixel / 2,
				Math.max(getHeight(), 1) * degreesPerPixel / 2);
	}

	private void setExtent(double cx, double cy, double halfWidth, double halfHeight) {
		xmin = cx - halfWidth;
		xmax = cx + halfWidth;
		ymin = cy - halfHeight;
		ymax = cy + halfHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP counts as a single tap here, even at the end of a drag, unlike ArcGIS,
		// which tells taps from pans.
		if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null)
			tapListener.onSingleTap(event.getX(), event.getY());
		return true;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	public Callout getCallout() {
		if (callout == null)
			callout = new Callout(this);
		return callout;
	}

	public LocationDisplayManager getLocationDisplayManager() {
		if (locationDisplayManager == null)
			locationDisplayManager = new LocationDisplayManager(getContext());
		return locationDisplayManager;
	}
}
