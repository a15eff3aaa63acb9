/*
 * Shows a map on which the user taps a spot to serve as a route start or end. onCreate wires the
 * map listeners, adds the vector base layers, configures the location display, reads the flag and
 * any fixed other endpoint from the extras, then builds the callout. initValue must run before
 * iniCallout because the callout text uses the flag. A tap shows the callout at that spot, and
 * tapping its text returns the point with result 0. Buttons switch base layers, zoom, and start
 * locating, which recenters the map once on the first fix.
 */
package com.welriza.route;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.util.GPSUtil;
import com.welriza.util.MyArcGISTileLayer;
import com.welriza.util.StaticVar;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

public class RouteSelectActivity extends Activity {

	private ImageButton map_layers_open_button;
	private ImageButton map_layers_cancel_button;
	private RelativeLayout relativeLayout_maplayer;
	
	private GraphicsLayer pointGraphicsLayer;
	
	private MapView mMapView;
	/**
	 * False until the first fix after each locate start; the listener moves the map only while it
	 * is false.
	 */
	private boolean locationChanged = false;
	private LocationDisplayManager lDisplayManager = null;
	private MyArcGISTileLayer layer_vector_service = null;
	private MyArcGISTileLayer layer_vector_ant_service = null;
	private ArcGISTiledMapServiceLayer layer_image_service = null;
	private ArcGISTiledMapServiceLayer layer_image_ant_service = null;
	/**
	 * Label of the endpoint being picked, from the flag extra; it picks the marker icon and fills
	 * the callout text.
	 */
	private String sStartOrEndFlag;
	
	private View vCalloutView;
	private Callout callout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_select_activity);

		map_layers_open_button = (ImageButton) findViewById(R.id.map_layers_open_button);
		map_layers_cancel_button = (ImageButton) findViewById(R.id.map_layers_cancel_button);
		relativeLayout_maplayer = (RelativeLayout) findViewById(R.id.rl_layer);
		

		mMapView = (MapView) findViewById(R.id.map_map);
		
		//地图加载事件
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			public void onStatusChanged(Object source, STATUS status) {
				if (source == mMapView && status == STATUS.INITIALIZED) {
					iniLocate();
				}
			}
		});
		
		//图层加载事件
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			public void onStatusChanged(Object source, STATUS status) {
				if (status == STATUS.LAYER_LOADED) {}
			}
		});
		
		//单击事件
		mMapView.setOnSingleTapListener(new OnSingleTapListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onSingleTap(float x, float y) {
				Point mapPoint = mMapView.toMapPoint(x, y);
				// The callout keeps the tapped map coordinates, which the callout click reads back
				// as the chosen point.
				callout.show(mapPoint, vCalloutView);
			}
		});
		
		loadVectorLayer();
		iniLocate();
		initValue();
		iniCallout();
	}
	
	private void initValue(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		sStartOrEndFlag = bundle.getString("flag");
		// The point extra, when present, is the endpoint already chosen and is drawn as a marker
		// on its own graphics layer.
		Point point = (Point) bundle.get("point");
		if (point!=null){
			pointGraphicsLayer = new GraphicsLayer();
			PictureMarkerSymbol ms;
			// Picking the end means the fixed point is the start, so it gets the start icon; any
			// other flag gets the end icon.
			if (sStartOrEndFlag.equals("终点")) {
				ms = new PictureMarkerSymbol(mMapView.getContext(),getResources().getDrawable(R.drawable.icon_route_start));
			}else {
				ms = new PictureMarkerSymbol(mMapView.getContext(),getResources().getDrawable(R.drawable.icon_route_end));	
			}
			Graphic g1 = new Graphic(point, ms);
			pointGraphicsLayer.addGraphics(new Graphic[] { g1 });
			mMapView.addLayer(pointGraphicsLayer);
		}
	}
	
	private void iniCallout(){
		vCalloutView = LayoutInflater.from(this).inflate(R.layout.route_select_callout, null);
		callout = mMapView.getCallout();
		callout.setStyle(R.xml.route_select_calloutstyle);
		TextView tvCallout = (TextView) vCalloutView.findViewById(R.id.tv_route_select_callout);
		tvCallout.setText("点击选择该点为" + sStartOrEndFlag);
		tvCallout.setOnClickListener(
				new View.OnClickListener() {				
					@Override
					public void onClick(View v) {					
						// The current extent is saved in StaticVar before the result is returned.
						StaticVar.EXTENT_POLYGON = mMapView.getExtent(); 
						Intent i = new Intent();
						// A new Point is built from the callout coordinates so the result carries
						// the x and y of the tapped spot.
						i.putExtra("point", new Point(callout.getCoordinates().getX(),callout.getCoordinates().getY()));
						i.putExtra("name", "地图上的点");
						setResult(0,i);
						finish();
					}
		});
	}
	
	private void changeLayer(int layer){
		// 0 shows the vector layers and 1 the image layers; any other value does nothing.
		switch(layer){
		case 0:
			loadVectorLayer();
			break;
		case 1:
			loadImageLayer();
			break;
		}
	}

	private void loadVectorLayer() {
		// Layers are created and added once, then only shown or hidden; the image pair, when it
		// exists, is hidden so only one base map shows.
		if (layer_vector_service != null && layer_vector_ant_service != null) {
			layer_vector_service.setVisible(true);
			layer_vector_ant_service.setVisible(true);
		} else {
			layer_vector_service = new MyArcGISTileLayer(this,"vector_service");
			layer_vector_ant_service = new MyArcGISTileLayer(this,"vector_ant");
			mMapView.addLayer(layer_vector_service);
			mMapView.addLayer(layer_vector_ant_service);
		}
		if (layer_image_service != null && layer_image_ant_service != null) {
			layer_image_service.setVisible(false);
			layer_image_ant_service.setVisible(false);
		}
	}

	private void loadImageLayer() {
		// On first use both image layers are created and added; later calls only show them, and
		// the vector pair is hidden.
		if (layer_image_service != null && layer_image_ant_service != null) {
			layer_image_service.setVisible(true);
			layer_image_ant_service.setVisible(true);
		} else {
			layer_image_service = new ArcGISTiledMapServiceLayer("http://203.0.113.10/OneMapServer/rest/services/img_service/MapServer");
			mMapView.addLayer(layer_image_service);
			layer_image_ant_service = new ArcGISTiledMapServiceLayer("http://203.0.113.10/OneMapServer/rest/services/img_ant/MapServer");
			mMapView.addLayer(layer_image_ant_service);
			layer_image_service.setVisible(true);
			layer_image_ant_service.setVisible(true);
		}
		if (layer_vector_service != null && layer_vector_ant_service != null) {
			layer_vector_service.setVisible(false);
			layer_vector_ant_service.setVisible(false);
		}
	}
	
	public void onLayerVectorClick(View v) {
		changeLayer(0);
	}
	public void onLayerImageClick(View v) {
		changeLayer(1);
	}
	
	/**
	 * 显示图层
	 * @param v
	 */
	public void onMapLayerOpen(View v){
		// Opening the panel swaps the open button for the cancel button; onMapLayerCancel swaps
		// them back.
		map_layers_cancel_button.setVisibility(View.VISIBLE);
		map_layers_open_button.setVisibility(View.INVISIBLE);
		relativeLayout_maplayer.setVisibility(View.VISIBLE);
	}

	/**
	 * 取消图层显示
	 * @param v
	 */
	public void onMapLayerCancel(View v){
		map_layers_cancel_button.setVisibility(View.INVISIBLE);
		map_layers_open_button.setVisibility(View.VISIBLE);
		relativeLayout_maplayer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 放大
	 * @param v
	 */
	public void onZoominClick(View v) {
		mMapView.zoomin();
	}
	/**
	 * 缩小
	 * @param v
	 */
	public void onZoomoutClick(View v) {
		mMapView.zoomout();
	}
	
	/**
	 * 定位
	 * @param v
	 */
	public void onLocateClick(View v) {
		if (GPSUtil.isOPen(this)) {
			// Resetting the flag lets the next fix recenter the map again.
			locationChanged = false;
			lDisplayManager.start();
		} else {
			Toast.makeText(this, "GPS没有打开！", Toast.LENGTH_LONG).show();
			// With GPS off the location display is not started.
			GPSUtil.openGPS(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// lDisplayManager is assigned in onCreate through iniLocate, so it exists by the time the
		// screen is destroyed.
		super.onDestroy();
		// 停止定位
		lDisplayManager.stop();
	}
	
	public void onRouteSelectBackClick(View v) {
		// Returns code 20 with no data, which MainActivity ignores.
		setResult(20, null);
		finish();
	}
	
	/**
	 * 定位
	 */
	private void iniLocate() {
		// Only configures the location display; it starts in onLocateClick. This also runs again
		// when the map reports it has initialized.
		lDisplayManager = mMapView.getLocationDisplayManager();
		lDisplayManager.setShowPings(true);
		lDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
		lDisplayManager.setLocationListener(new LocationListener() {
			public void onLocationChanged(Location loc) {
				// Only the first fix after each start moves the map; later fixes leave the view
				// alone.
				if (!locationChanged) {
					locationChanged = true;
					double locx = loc.getLongitude();
					double locy = loc.getLatitude();
					// Longitude becomes x and latitude y; the same point is stored in
					// StaticVar.pointLocated.
					Point wgspoint = new Point(locx, locy);
					mMapView.centerAt(wgspoint, true);
					StaticVar.pointLocated = wgspoint;
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {			}
		});
	}
}
