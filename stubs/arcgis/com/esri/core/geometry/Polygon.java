/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.core.geometry;

public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;
}
