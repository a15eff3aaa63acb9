/*
 * Stand-in for ArcGIS Runtime for Android 10.x, which no registry serves. It keeps the state the
 * app reads back and draws nothing.
 */
package com.esri.core.symbol;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {
	private final Drawable drawable;

	public PictureMarkerSymbol(Context context, Drawable drawable) {
		this.drawable = drawable;
	}
}
