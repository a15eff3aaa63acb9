/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.core.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/** Projects points through proj4j; 102100 is Web Mercator, EPSG:3857. */
public class GeometryEngine {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		Point p = (Point) geometry;
		ProjCoordinate out = new CoordinateTransformFactory()
				.createTransform(crs(from), crs(to))
				.transform(new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
		return new Point(out.x, out.y);
	}

	/** Planar distance between two points, in the units of their coordinates. */
	public static double distance(Geometry g1, Geometry g2, SpatialReference sr) {
		Point p1 = (Point) g1;
		Point p2 = (Point) g2;
		return Math.hypot(p1.getX() - p2.getX(), p1.getY() - p2.getY());
	}

	private static CoordinateReferenceSystem crs(SpatialReference sr) {
		int wkid = sr.getID() == 102100 ? 3857 : sr.getID();
		return CRS_FACTORY.createFromName("EPSG:" + wkid);
	}
}
