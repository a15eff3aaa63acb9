/*
 * Main map screen: it builds the map from two tiled base layers and one graphics layer for
 * results, centers on the first GPS fix, and opens the search, nearby, route, photo and list
 * screens with startActivityForResult. Each screen answers through onActivityResult, which
 * switches on the result code that screen set, not on the request code. It either draws on the map
 * or passes the bundle on to the next screen in the route-planning chain. The latest search bundle
 * and route steps stay in fields so the list buttons can reopen them, and photo queries run on a
 * worker thread and return through mHandler.
 */
package com.welriza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.nearby.NearbyActivity;
import com.welriza.photo.PhotoActivity;
import com.welriza.photo.PhotoDetailActivity;
import com.welriza.route.RouteActivity;
import com.welriza.route.RouteResultListActivity;
import com.welriza.route.RouteSearchActivity;
import com.welriza.route.RouteSelectActivity;
import com.welriza.search.SearchActivity;
import com.welriza.search.SearchResultListActivity1;
import com.welriza.thematic.ThematicAttribute;
import com.welriza.util.HttpUtil;
import com.welriza.util.MyArcGISTileLayer;
import com.welriza.util.StaticVar;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主地图页面：显示地图并定位，打开各功能页面，把它们返回的结果显示在地图上。
 */
public class MainActivity extends Activity {
	// 专题图渲染配置，启动页解析render.xml后按专题名称存入
	public static Map<String, ThematicAttribute> mapThematicDatas = new HashMap<String, ThematicAttribute>();
	// 查询照片的进度条，照片浏览页面打开后关闭
	public static ProgressDialog progress;

	private MapView mMapView;
	private GraphicsLayer resultGraphicsLayer;// 搜索结果和路径
	private TextView tv_main_info;
	/**
	 * Set on the first location fix and never cleared, so later fixes no longer move the map or
	 * replace StaticVar.pointLocated.
	 */
	private boolean locationChanged = false;
	private Bundle searchResult;// 最近一次搜索或周边查询的结果，"列表"使用
	private ArrayList<Graphic> directions;// 最近一次路径的导航步骤
	/**
	 * Saved in case 7 when map picking is chosen and read back in case 0; its "flag", "point" and
	 * "name" entries are used there.
	 */
	private Bundle selectPoint;// 地图选点时要选的是起点还是终点，以及另一端的点和名称
	/**
	 * Raw response of the photo query, written on the worker thread and read by showPhotos after
	 * mHandler posts back to the UI thread.
	 */
	private String mPhotoJSONString;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// The activity and its map are published in StaticVar for use outside this class.
		StaticVar.mainActivity = this;
		mMapView = (MapView) findViewById(R.id.map_main);
		StaticVar.main_mapview = mMapView;
		tv_main_info = (TextView) findViewById(R.id.tv_main_info);
		// Layer order matters: the two tile layers sit at indexes 0 and 1 and resultGraphicsLayer
		// at index 2, drawn above them.
		mMapView.addLayer(new MyArcGISTileLayer(this, "vector_service"));
		mMapView.addLayer(new MyArcGISTileLayer(this, "vector_ant"));
		resultGraphicsLayer = new GraphicsLayer();
		mMapView.addLayer(resultGraphicsLayer);
		iniLocate();
	}

	/** 定位，第一次定位的结果作为当前位置 */
	private void iniLocate() {
		LocationDisplayManager lDisplayManager = mMapView.getLocationDisplayManager();
		lDisplayManager.setLocationListener(new LocationListener() {
			public void onLocationChanged(Location loc) {
				// Only the first fix counts: it centers the map and becomes
				// StaticVar.pointLocated, with the point built as x = longitude, y = latitude.
				if (!locationChanged) {
					locationChanged = true;
					Point wgspoint = new Point(loc.getLongitude(), loc.getLatitude());
					mMapView.centerAt(wgspoint, true);
					StaticVar.pointLocated = wgspoint;
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		});
		// Starts location updates; until this runs the listener never fires and
		// StaticVar.pointLocated keeps its previous value.
		lDisplayManager.start();
	}

	public void onSearchClick(View v) {
		// The request codes used here (1 search, 2 nearby, 3 route, 5 photo, 6 steps, 7 route
		// search, 0 map select) are not what onActivityResult switches on; it uses the result code
		// each screen sets.
		startActivityForResult(new Intent(this, SearchActivity.class), 1);
	}

	public void onNearbyClick(View v) {
		Intent intent = new Intent(this, NearbyActivity.class);
		// StaticVar.pointLocated is null until the first fix arrives, and then the nearby screen
		// receives null for "point".
		intent.putExtra("point", StaticVar.pointLocated);
		startActivityForResult(intent, 2);
	}

	public void onRouteClick(View v) {
		startActivityForResult(new Intent(this, RouteActivity.class), 3);
	}

	public void onCameraClick(View v) {
		startPhotoActivity(1);
	}

	public void onAlbumClick(View v) {
		startPhotoActivity(2);
	}

	private void startPhotoActivity(int flag) {
		Intent intent = new Intent(this, PhotoActivity.class);
		// flag is 1 from the camera button and 2 from the album button, passed to PhotoActivity as
		// the "flag" extra.
		intent.putExtra("flag", flag);
		startActivityForResult(intent, 5);
	}

	public void onResultListClick(View v) {
		if (searchResult == null) {
			Toast.makeText(this, "还没有搜索结果！", Toast.LENGTH_LONG).show();
		} else {
			// searchResult still carries the "flag" set in onActivityResult, so the list screen
			// gets "search" or "nearby" together with the results.
			startActivityForResult(new Intent(this, SearchResultListActivity1.class)
					.putExtras(searchResult), 1);
		}
	}

	public void onRouteStepsClick(View v) {
		if (directions == null) {
			Toast.makeText(this, "还没有路线！", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, RouteResultListActivity.class);
			// directions is the list built by the latest showRoute; each step is a Graphic with
			// only "text" and "length" attributes.
			intent.putExtra("directions", directions);
			startActivityForResult(intent, 6);
		}
	}

	/** 查询当前地图范围内的照片 */
	public void onPhotoViewClick(View v) {
		progress = ProgressDialog.show(this, "查询", "正在查询照片,请稍等。。。");
		// The extent is captured on the UI thread before the worker starts, so the query uses the
		// map as it was at the click.
		final Envelope env = new Envelope();
		mMapView.getExtent().queryEnvelope(env);
		new Thread() {
			public void run() {
				// The URL ends with xmin,ymin,xmax,ymax; e.g. an extent of x 112.9 to 113.0 and y
				// 28.1 to 28.3 appends "112.9,28.1,113.0,28.3". HttpUtil returns "网络异常！" instead
				// of throwing when the request fails.
				mPhotoJSONString = HttpUtil.queryStringForGet(StaticVar.PHOTO_SEARCH_URL
						+ env.getXMin() + "," + env.getYMin() + "," + env.getXMax() + ","
						+ env.getYMax());
				// showPhotos touches views and starts activities, so it must run on the UI thread
				// through mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						showPhotos();
					}
				});
			}
		}.start();
	}

	private void showPhotos() {
		ArrayList<Graphic> graphics = new ArrayList<Graphic>();
		try {
			// If the query failed, mPhotoJSONString is "网络异常！", which is not a JSON array, so this
			// throws and ends in the no-photos toast.
			JSONArray photos = new JSONArray(mPhotoJSONString);
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.getJSONObject(i);
				Map<String, Object> attr = new HashMap<String, Object>();
				// picId, thumbUrl, lon and lat are required and a missing one throws; picName and
				// picDesc fall back to an empty string.
				attr.put("picId", photo.getString("picId"));
				attr.put("picName", photo.optString("picName"));
				attr.put("picDesc", photo.optString("picDesc"));
				attr.put("thumbUrl", photo.getString("thumbUrl"));
				graphics.add(new Graphic(new Point(photo.getDouble("lon"), photo
						.getDouble("lat")), null, attr));
			}
		} catch (JSONException e) {
			// One bad entry discards every photo parsed so far, so the result is all or nothing.
			graphics.clear();
		}
		if (graphics.isEmpty()) {
			// The progress dialog is dismissed here only on the empty path; when photos are found
			// it stays open while the detail screen starts.
			progress.dismiss();
			Toast.makeText(this, "当前范围内没有照片！", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, PhotoDetailActivity.class);
			intent.putExtra("graphics", graphics);
			startActivityForResult(intent, 5);
		}
	}

	/** 按各页面返回的结果码处理，没有返回数据时不处理 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Screens that finish without extras, such as on a plain back press, leave the map
		// untouched.
		if (data == null || data.getExtras() == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		switch (resultCode) {
		case 1:// 搜索结果
		case 2:// 周边结果
			searchResult = bundle;
			// The flag tells the list screen, which is reopened later from this same bundle,
			// whether the results came from search or from nearby.
			searchResult.putString("flag", resultCode == 1 ? "search" : "nearby");
			showSearchResult();
			break;
		case 3:// 路径结果，或者路径页面要选择起点/终点
			// A "route" key carries the solved route JSON; otherwise a "flag" key means the route
			// screen asked to pick an endpoint, and the bundle goes to the route search screen
			// unchanged.
			if (bundle.containsKey("route")) {
				showRoute(bundle.getString("route"));
			} else if (bundle.containsKey("flag")) {
				startActivityForResult(new Intent(this, RouteSearchActivity.class)
						.putExtras(bundle), 7);
			}
			break;
		case 7:// 起点/终点查询页面
			int code = bundle.getInt("code");
			// code -1 means pick on the map; the bundle is kept in selectPoint because case 0
			// needs it after the map screen returns.
			if (code == -1) {// 地图选点
				selectPoint = bundle;
				startActivityForResult(new Intent(this, RouteSelectActivity.class)
						.putExtras(bundle), 0);
			} else if (code == -2) {// 返回，恢复另一端
				Intent intent = new Intent(this, RouteActivity.class).putExtras(bundle);
				intent.putExtra("flag", "return");
				// code is 1 when the flag was "输入起点..." and 0 otherwise, so the reopened route
				// screen knows which field the search was for.
				intent.putExtra("code", "输入起点...".equals(bundle.getString("flag")) ? 1 : 0);
				startActivityForResult(intent, 3);
			} else {
				// Any other code: the bundle holding the chosen place goes back to the route
				// screen.
				startActivityForResult(new Intent(this, RouteActivity.class)
						.putExtras(bundle), 3);
			}
			break;
		case 0:// 地图上选的点
			Intent intent = new Intent(this, RouteActivity.class).putExtras(bundle);
			intent.putExtra("flag", "selectpoint");
			// code is 0 when selectPoint's flag is "起点" and 1 otherwise; point1 and name1 pass on
			// the other end saved in case 7, so it survives the detour through the map.
			intent.putExtra("code", "起点".equals(selectPoint.getString("flag")) ? 0 : 1);
			intent.putExtra("point1", selectPoint.getSerializable("point"));
			intent.putExtra("name1", selectPoint.getString("name"));
			startActivityForResult(intent, 3);
			break;
		case 6:// 选中的导航步骤
			Graphic step = (Graphic) bundle.getSerializable("graphic");
			// The step's "text" attribute, as stored by showRoute, becomes the info line.
			tv_main_info.setText(step.getAttributeValue("text").toString());
			break;
		default:
			break;
		}
	}

	/** 在地图上标出查询结果，并定位到选中的结果 */
	@SuppressWarnings("unchecked")
	private void showSearchResult() {
		// Clearing the layer also removes any route line drawn earlier.
		resultGraphicsLayer.removeAll();
		List<Map<String, Object>> list = (List<Map<String, Object>>) searchResult
				.getSerializable("graphics");
		for (Map<String, Object> item : list) {
			Graphic graphic = (Graphic) item.get("graphic");
			// Each result is redrawn with the POI icon and keeps its geometry and attributes.
			resultGraphicsLayer.addGraphic(new Graphic(graphic.getGeometry(),
					new PictureMarkerSymbol(this, getResources().getDrawable(
							R.drawable.icon_poi)), graphic.getAttributes()));
		}
		// The "graphic" entry is the row the user chose; its geometry must be a Point for the
		// zoom.
		Graphic selected = (Graphic) ((Map<String, Object>) searchResult
				.getSerializable("graphic")).get("graphic");
		mMapView.zoomToScale((Point) selected.getGeometry(), StaticVar.SEARCH_ZOOMTO_SCALE);
		tv_main_info.setText(selected.getAttributeValue("name").toString());
	}

	/** 画出路径，保存导航步骤 */
	private void showRoute(String route) {
		try {
			JSONObject json = new JSONObject(route);
			// Only the first feature's first path is drawn; each element is an [x, y] pair, e.g.
			// three pairs give a polyline with three points.
			JSONArray path = json.getJSONObject("routes").getJSONArray("features")
					.getJSONObject(0).getJSONObject("geometry").getJSONArray("paths")
					.getJSONArray(0);
			Polyline line = new Polyline();
			for (int i = 0; i < path.length(); i++) {
				Point p = new Point(path.getJSONArray(i).getDouble(0), path
						.getJSONArray(i).getDouble(1));
				if (i == 0) {
					line.startPath(p);
				} else {
					line.lineTo(p);
				}
			}
			// Steps come from the first directions entry, and each feature's attributes give the
			// step text and length.
			JSONArray steps = json.getJSONArray("directions").getJSONObject(0)
					.getJSONArray("features");
			directions = new ArrayList<Graphic>();
			for (int i = 0; i < steps.length(); i++) {
				JSONObject attributes = steps.getJSONObject(i).getJSONObject("attributes");
				Map<String, Object> attr = new HashMap<String, Object>();
				attr.put("text", attributes.getString("text"));
				attr.put("length", attributes.getDouble("length"));
				directions.add(new Graphic(null, null, attr));
			}
			// The layer is cleared only after parsing has succeeded, so a malformed route leaves
			// the previous drawing on the map.
			resultGraphicsLayer.removeAll();
			resultGraphicsLayer.addGraphic(new Graphic(line, new SimpleLineSymbol(Color.BLUE, 4)));
		} catch (JSONException e) {
			Toast.makeText(this, "路径结果解析出错！", Toast.LENGTH_LONG).show();
		}
	}
}
