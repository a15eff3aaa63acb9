/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphicsLayer extends Layer {
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	public int addGraphic(Graphic graphic) {
		graphics.put(nextId, graphic);
		return nextId++;
	}

	public int[] addGraphics(Graphic[] toAdd) {
		int[] ids = new int[toAdd.length];
		for (int i = 0; i < toAdd.length; i++)
			ids[i] = addGraphic(toAdd[i]);
		return ids;
	}

	public void removeAll() {
		graphics.clear();
	}

	public int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (Integer id : graphics.keySet())
			ids[i++] = id;
		return ids;
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}
}
