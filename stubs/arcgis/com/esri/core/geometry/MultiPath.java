/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** The vertices of one path, in order. */
public abstract class MultiPath extends Geometry {
	private static final long serialVersionUID = 1L;
	private final List<Point> points = new ArrayList<Point>();

	public void startPath(Point point) {
		points.clear();
		points.add(point);
	}

	public void lineTo(Point point) {
		points.add(point);
	}

	public Point getPoint(int index) {
		return points.get(index);
	}

	public int getPointCount() {
		return points.size();
	}

	/** Sets env to the bounding box of the vertices. */
	public void queryEnvelope(Envelope env) {
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
		double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (Point p : points) {
			xmin = Math.min(xmin, p.getX());
			ymin = Math.min(ymin, p.getY());
			xmax = Math.max(xmax, p.getX());
			ymax = Math.max(ymax, p.getY());
		}
		env.setCoords(xmin, ymin, xmax, ymax);
	}
}
