/*
 * Lets the user pick a route's start and end points and requests a route between them from a
 * network-analysis REST service. Endpoints come from the launching intent's extras (handled in
 * initValue), from results delivered to onActivityResult, from the located device position in
 * StaticVar, or from a tapped row of saved history read from the history_route table.
 * executeAnalyst fetches the route on a worker thread and posts updateUI to the main thread
 * through mHandler. On success the endpoints are saved to history and the raw JSON is returned to
 * the caller with result code 3. Tapping either text field also ends the screen with code 3,
 * passing back the other endpoint.
 */
package com.welriza.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.util.HttpUtil;
import com.welriza.util.StaticVar;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteActivity extends Activity {
	/**
	 * Raw response written by the worker thread, or the exception message when the call throws;
	 * updateUI reads it after the handler post.
	 */
	private String mRouteResultJSONString;
	final Handler mHandler = new Handler();
	private EditText et_routesearch_start,
			et_routesearch_end;
	private ListView lv_route_history_list;
	/**
	 * Rows backing the history list; getData refills this same list, so the position in the item
	 * click listener indexes directly into it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Chosen endpoints; doNetworkAnalist requires both to be non-null before a route is requested.
	 */
	private Point point_start,
			point_end;
	private ProgressDialog dialog;
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};
	/**
	 * Set when the HTTP call throws, so updateUI can show it when there is no response text.
	 */
	private Exception mException = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_activity);
		list = new ArrayList<Map<String, Object>>();

		et_routesearch_start = (EditText) findViewById(R.id.et_routesearch_start);
		et_routesearch_end = (EditText) findViewById(R.id.et_routesearch_end);
		et_routesearch_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchActivity("输入起点...", 0);
			}
		});
		et_routesearch_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchActivity("输入终点...", 1);
			}
		});
		
		lv_route_history_list = (ListView) findViewById(R.id.lv_route_history);
		initRouteHistoryListData();
		// A history row restores both labels and coordinates and requests the route at once,
		// bypassing doNetworkAnalist, since getData builds both points for every row.
		lv_route_history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,Object> map=list.get(position);
				point_start=(Point) map.get("point_start");
				point_end=(Point) map.get("point_end");
				et_routesearch_start.setText(map.get("start").toString());
				et_routesearch_end.setText(map.get("end").toString());
				executeAnalyst();
			}
		});

		// Runs before initValue so the located position becomes the default start, which the goto
		// flags rely on when they route straight away.
		if (StaticVar.pointLocated != null) {
			point_start = StaticVar.pointLocated;
			et_routesearch_start.setText("我的位置");
		}
		initValue();
	}

	private void initValue() {
		// The flag extra decides how the launching intent's extras fill the endpoints; with no
		// flag nothing is preset.
		String flag = getIntent().getStringExtra("flag");
		if (flag != null) {
			if (flag.equals("nearby_goto") || flag.equals("search_goto")) {
				// nearby_goto and search_goto pass a serialized Graphic: its geometry becomes the
				// end point and its name attribute the end label.
				Graphic g = (Graphic) this.getIntent().getSerializableExtra(
						"graphic");
				point_end = (Point) g.getGeometry();
				et_routesearch_end.setText(g.getAttributeValue("name")
						.toString());
				// do search
				executeAnalyst();
			} else if (flag.equals("selectpoint")) {
				Bundle bundle = this.getIntent().getExtras();
				// Code 0 means point and name are the start, code 1 the end; an optional point1
				// and name1 pair fills the opposite endpoint.
				int resultCode = bundle.getInt("code");
				if (bundle != null) {
					switch (resultCode) {
					case 0:// 起点
						try {
							point_start = (Point) bundle.get("point");
							String name = (String) bundle.get("name");
							et_routesearch_start.setText(name);
							Point point1 = (Point) bundle.get("point1");
							if (point1 != null) {
								point_end = point1;
								et_routesearch_end.setText((String) bundle
										.get("name1"));
							}
							// Routing starts only once both ends are known; a failed cast or
							// missing extra is swallowed and leaves the fields as they were.
							if (point_start != null && point_end != null) {
								this.doNetworkAnalist();
							}
						} catch (Exception e) {

						}
						break;
					case 1:// 终点
						try {
							point_end = (Point) bundle.get("point");
							String name = (String) bundle.get("name");
							et_routesearch_end.setText(name);
							Point point1 = (Point) bundle.get("point1");
							if (point1 != null) {
								point_start = point1;
								et_routesearch_start.setText((String) bundle
										.get("name1"));
							}
							if (point_start != null && point_end != null) {
								this.doNetworkAnalist();
							}
						} catch (Exception e) {

						}
						break;
					case 2:// 出错
						Toast.makeText(RouteActivity.this, "路径查询出错!",
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				}
			} else if (flag.equals("return")) {
				Bundle bundle = this.getIntent().getExtras();
				// The return flag restores one endpoint and its label without starting a route.
				int resultCode = bundle.getInt("code");
				if (bundle != null) {
					switch (resultCode) {
					case 0:// 起点
						try {
							point_start = (Point) bundle.get("point");
							String name = (String) bundle.get("name");
							et_routesearch_start.setText(name);
						} catch (Exception e) {

						}
						break;
					case 1:// 终点
						try {
							point_end = (Point) bundle.get("point");
							String name = (String) bundle.get("name");
							et_routesearch_end.setText(name);
						} catch (Exception e) {

						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void executeAnalyst() {
		// Indeterminate dialog shown on the main thread; updateUI dismisses it when the result
		// arrives.
		dialog = ProgressDialog
				.show(RouteActivity.this, "", "路径计算中...", true);
		Thread t = new Thread() {
			public void run() {
				// Local copies fix the endpoint pair used to build the URL for this request.
				Point p1 = point_start;
				Point p2 = point_end;
				String urlString = "http://203.0.113.10/OneMapServer/rest/services/HUNAN_ROAD/NAServer/road_analyst/solve?stops=%7B+%0D%0A%22features%22++%3A+%5B%0D%0A%7B%0D%0A++%22geometry%22+%3A+%7B%22x%22+%3A+XXXX1%2C+%22y%22+%3AYYYY1%7D%2C%0D%0A++%22attributes%22+%3A+%7B%22Name%22+%3A+%22%E8%B5%B7%E7%82%B9%22%2C+%22RouteName%22+%3A+%22Route+A%22%7D%0D%0A%7D%2C%0D%0A%7B%0D%0A++%22geometry%22+%3A+%7B%22x%22+%3AXXXX2%2C+%22y%22+%3A+YYYY2%7D%2C%0D%0A++%22attributes%22+%3A+%7B%22Name%22+%3A+%22%E7%BB%88%E7%82%B9%22%2C+%22RouteName%22+%3A+%22Route+A%22%7D%0D%0A%7D%0D%0A%5D%0D%0A%7D&barriers=&polylineBarriers=&polygonBarriers=&outSR=4490&ignoreInvalidLocations=true&accumulateAttributeNames=%E9%95%BF%E5%BA%A6&impedanceAttributeName=%E9%95%BF%E5%BA%A6&restrictionAttributeNames=&attributeParameterValues=&restrictUTurns=esriNFSBAllowBacktrack&useHierarchy=false&returnDirections=true&returnRoutes=true&returnStops=false&returnBarriers=false&returnPolylineBarriers=false&returnPolygonBarriers=false&directionsLanguage=&directionsStyleName=&outputLines=esriNAOutputLineTrueShape&findBestSequence=false&preserveFirstStop=true&preserveLastStop=true&useTimeWindows=false&startTime=-2209132800000&outputGeometryPrecision=&outputGeometryPrecisionUnits=esriDecimalDegrees&directionsTimeAttributeName=&directionsLengthUnits=esriNAUMeters&f=pjson";
				// The query template holds placeholders XXXX1 and YYYY1 for the start and XXXX2
				// and YYYY2 for the end; each is replaced by the coordinate's decimal text, e.g. a
				// start x of 112.9 puts 112.9 where XXXX1 was.
				urlString = urlString.replace("XXXX1", p1.getX() + "");
				urlString = urlString.replace("YYYY1", p1.getY() + "");
				urlString = urlString.replace("XXXX2", p2.getX() + "");
				urlString = urlString.replace("YYYY2", p2.getY() + "");
				try {
					// Blocking GET kept off the main thread; the text or the exception message is
					// stored for updateUI.
					mRouteResultJSONString = HttpUtil
							.queryStringForGet(urlString);
				} catch (Exception e) {
					mException = e;
					mRouteResultJSONString = e.getMessage();
				}
				// Posted to the main-thread handler because updateUI touches views and the dialog.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	void updateUI() {
		dialog.dismiss();
		// Results are checked in order: no text, a JSON error object, the network-failure text,
		// otherwise success.
		if (mRouteResultJSONString == null) {
			Toast.makeText(this, "路径查询出错：" + mException.toString(),
					Toast.LENGTH_LONG).show();
		} else if (mRouteResultJSONString.contains("error")
				&& mRouteResultJSONString.contains("code")) {
			// Any text containing both error and code is treated as a service error; its
			// error.details array is shown, or a generic message if parsing fails.
			try {
				JSONArray jsonDetails = new JSONObject(mRouteResultJSONString)
						.getJSONObject("error").getJSONArray("details");
				Toast.makeText(this, "路径查询出错：" + jsonDetails.toString(),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(RouteActivity.this, "路径查询出错!",
						Toast.LENGTH_LONG).show();
			}
		} else if (mRouteResultJSONString.equals("网络异常！")) {
			Toast.makeText(RouteActivity.this, "路径查询出错！", Toast.LENGTH_LONG)
					.show();
		} else {
			// History is saved first, using the labels and points this screen still holds, then
			// the raw JSON goes back to the caller under key route with code 3.
			saveRouteHistory();
			Bundle bundle = new Bundle();
			bundle.putString("route", mRouteResultJSONString);
			Intent intentResult = new Intent();
			intentResult.putExtras(bundle);
			setResult(3, intentResult);
			finish();
		}
	}

	private void initRouteHistoryListData() {
		// Rebuilt on each call so the list reflects the table after inserts or clears.
		SimpleAdapter searchHistoryListAdapter = new SimpleAdapter(this,
				getData(), R.layout.route_history_item,
				new String[] { "route_text"
						}, new int[] { R.id.tv_route_history_item
					});
		lv_route_history_list.setAdapter(searchHistoryListAdapter);
	}

	//获取历史路径
	private List<Map<String, Object>> getData() {
		list.clear();
		// Columns are read by index: 1 start label, 2 end label, 3 and 4 start x and y, 5 and 6
		// end x and y, rows ordered by id descending.
		Cursor cursor = StaticVar.sqldb.query("history_route", null, null, null,
				null, null, "id desc");
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// route_text is the only key bound to the row layout; the other keys feed the item
			// click listener.
			map.put("route_text",
					cursor.getString(1) + "-->" + cursor.getString(2));
			map.put("start", cursor.getString(1));
			map.put("end", cursor.getString(2));
			map.put("point_start", new Point(cursor.getDouble(3), cursor
					.getDouble(4)));
			map.put("point_end", new Point(cursor.getDouble(5), cursor
					.getDouble(6)));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	/**
	 * Rather than opening a search screen, ends this screen with code 3 and a flag naming which
	 * endpoint to enter (0 start, 1 end), adding the opposite endpoint's name and point when that
	 * endpoint is already set.
	 */
	private void startSearchActivity(String flag, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putString("flag", flag);
		if (requestCode == 0 && point_end != null) {
			bundle.putString("name", et_routesearch_end.getText().toString());
			bundle.putSerializable("point", point_end);
		}
		if (requestCode == 1 && point_start != null) {
			bundle.putString("name", et_routesearch_start.getText().toString());
			bundle.putSerializable("point", point_start);
		}

		Intent intentResult = new Intent();
		intentResult.putExtras(bundle);
		setResult(3, intentResult);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The history list is refreshed on every result before the returned endpoint is applied.
		initRouteHistoryListData();
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				// The result code, not the request code, says what came back: 0 the start, 1 the
				// end, 2 an error; routing starts once both ends are set.
				switch (resultCode) {
				case 0:// 起点
					try {
						point_start = (Point) bundle.get("point");
						String name = (String) bundle.get("name");
						et_routesearch_start.setText(name);
						if (point_start != null && point_end != null) {
							this.doNetworkAnalist();
						}
					} catch (Exception e) {

					}
					break;
				case 1:// 终点
					try {
						point_end = (Point) bundle.get("point");
						String name = (String) bundle.get("name");
						et_routesearch_end.setText(name);
						if (point_start != null && point_end != null) {
							this.doNetworkAnalist();
						}
					} catch (Exception e) {

					}
					break;
				case 2:// 出错
					Toast.makeText(this, "路径查询出错!", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	}

	// 点击查询
	public void onRouteSearchClick(View v) {
		doNetworkAnalist();
	}

	// 在线网络分析
	private void doNetworkAnalist() {
		// Checks run in order, so a missing start is reported even when the end is missing too.
		if (point_start == null) {
			Toast.makeText(RouteActivity.this, "请输入起点！", Toast.LENGTH_SHORT)
					.show();
		} else if (point_end == null) {
			Toast.makeText(RouteActivity.this, "请输入终点！", Toast.LENGTH_SHORT)
					.show();
		} else {
			executeAnalyst();
		}
	}

	// 在查询记录中保存当前搜索
	private void saveRouteHistory() {
		// Labels are trimmed before the duplicate check, so names differing only by surrounding
		// spaces match the same row.
		String start = et_routesearch_start.getText().toString().trim();
		String end = et_routesearch_end.getText().toString().trim();
		// Duplicates are matched on labels only; coordinates are not compared, so an existing row
		// keeps its earlier points.
		if (!this.isSearchTextExist(start, end)) {
			ContentValues cv = new ContentValues();
			cv.put("start", start);
			cv.put("end", end);
			cv.put("start_x", point_start.getX());
			cv.put("start_y", point_start.getY());
			cv.put("end_x", point_end.getX());
			cv.put("end_y", point_end.getY());
			StaticVar.sqldb.insert("history_route", null, cv);
		}
	}

	// 是否存在相同的搜索
	private Boolean isSearchTextExist(String start, String end) {
		String sql = "select * from history_route where start=? and end=?";
		Boolean b;
		// Any query failure yields false, which lets saveRouteHistory go on to insert.
		try {
			Cursor cursor = StaticVar.sqldb.rawQuery(sql, new String[] { start,
					end });
			if (cursor.moveToNext()) {
				b = true;
			} else {
				b = false;
			}
			cursor.close();
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	// 清楚查询记录
	public void onClearHistoryRouteClick(View v) {
		// Deletes every history row, then rebinds the list so it shows empty.
		StaticVar.sqldb.delete("history_route", null, null);
		initRouteHistoryListData();
	}

	// 返回按钮
	public void onRouteBackClick(View v) {
		// Ends with result code 0 and no data.
		this.setResult(0, null);
		this.finish();
	}
}
