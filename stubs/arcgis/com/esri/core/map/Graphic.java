/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Graphic implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Geometry geometry;
	// Symbols are for drawing only and are not carried between screens.
	private final transient Symbol symbol;
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null);
	}

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		if (attributes != null)
			this.attributes.putAll(attributes);
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
