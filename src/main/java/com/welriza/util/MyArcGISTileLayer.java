/*
 * Tiled map layer whose URL is StaticVar.baseurl + service + "/MapServer", so baseurl must end
 * with a slash.
 */
package com.welriza.util;

import android.content.Context;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;

/** 底图服务切片图层，service为StaticVar.baseurl下的服务名，如"vector_service" */
public class MyArcGISTileLayer extends ArcGISTiledMapServiceLayer {

	public MyArcGISTileLayer(Context context, String service) {
		super(StaticVar.baseurl + service + "/MapServer");
	}
}
