/*
 * Exercises the route screens under Robolectric. RouteActivity solves a route between two named
 * points and keeps a history_route table, RouteSearchActivity picks an end by keyword,
 * RouteSelectActivity picks a point on its own map, and RouteResultListActivity lists the steps.
 * Points travel as intent extras: "point" and "name" for the end being chosen, "point1" and
 * "name1" for the other end, "code" for which end is meant and "flag" for the action. Each screen
 * reports with its own result code, such as 3, 6, 7 or 0, so the caller knows what came back. The
 * tests that solve from "我的位置" call locate first.
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welriza.route.RouteActivity;
import com.welriza.route.RouteResultListActivity;
import com.welriza.route.RouteSearchActivity;
import com.welriza.route.RouteSelectActivity;
import com.welriza.util.StaticVar;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/**
	 * A fixed end point; the test compares its y with a vertex of the solved path.
	 */
	private static final Point HUOGONGDIAN = new Point(112.9715, 28.1925);

	/**
	 * The flag "selectpoint" with code 1 hands RouteActivity a chosen end. With no "point1" extra,
	 * the start is "我的位置", the located point.
	 */
	private static Intent endPoint(Point point, String name) {
		return new Intent().putExtra("flag", "selectpoint").putExtra("code", 1)
				.putExtra("point", point).putExtra("name", name);
	}

	@Test
	public void bothPointsAreSolvedAndThePairIsSavedOnce() throws Exception {
		start();
		locate(LON, LAT);
		RouteActivity route = open(RouteActivity.class, endPoint(HUOGONGDIAN, "火宫殿"));
		// Solving is asynchronous, and the screen finishes with code 3 and the reply JSON once it
		// is done.
		until(route::isFinishing);
		assertEquals(3, shadowOf(route).getResultCode());
		JSONObject reply = new JSONObject(shadowOf(route).getResultIntent().getStringExtra("route"));
		// The third vertex of the first path of the first feature lies on the end point's latitude
		// within 1e-9.
		assertEquals(HUOGONGDIAN.getY(), reply.getJSONObject("routes").getJSONArray("features")
				.getJSONObject(0).getJSONObject("geometry").getJSONArray("paths").getJSONArray(0)
				.getJSONArray(2).getDouble(1), 1e-9);

		// An empty intent shows "我的位置" as the start and lists the pair saved above; choosing row 0
		// solves that pair again.
		route = open(RouteActivity.class, new Intent());
		assertEquals("我的位置", ((TextView) route.findViewById(R.id.et_routesearch_start)).getText().toString());
		shadowOf((ListView) route.findViewById(R.id.lv_route_history)).performItemClick(0);
		until(route::isFinishing);
		assertEquals(3, shadowOf(route).getResultCode());
		// The pair was solved twice but must be stored once.
		assertEquals(1, rows("select * from history_route where start=? and end=?", "我的位置", "火宫殿"));
	}

	@Test
	public void aMissingPointOrAServiceErrorIsToldAndTheHistoryClears() throws Exception {
		start();
		RouteActivity route = open(RouteActivity.class, new Intent());
		// The start is checked before the end: the first screen has neither, and the second gets
		// only a start through the flag "return" with code 0.
		click(route, "查询");
		assertEquals("请输入起点！", ShadowToast.getTextOfLatestToast());
		route = open(RouteActivity.class, new Intent().putExtra("flag", "return").putExtra("code", 0)
				.putExtra("point", HUOGONGDIAN).putExtra("name", "火宫殿"));
		click(route, "查询");
		assertEquals("请输入终点！", ShadowToast.getTextOfLatestToast());

		// An end with a NaN x makes the route service answer with an error, which is toasted while
		// the screen stays open.
		route = open(RouteActivity.class, endPoint(new Point(Double.NaN, 28), "别处")
				.putExtra("point1", HUOGONGDIAN).putExtra("name1", "火宫殿"));
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("路径查询出错：["));
		assertFalse(route.isFinishing());

		locate(LON, LAT);
		// One successful solve is made so that there is a history row for the clear button to
		// remove.
		until(open(RouteActivity.class, endPoint(HUOGONGDIAN, "火宫殿"))::isFinishing);
		route = open(RouteActivity.class, new Intent());
		click(route, "清除路线历史");
		assertEquals(0, rows("select * from history_route"));
		assertEquals(0, ((ListView) route.findViewById(R.id.lv_route_history)).getCount());
	}

	@Test
	public void aFieldTapAsksTheMainMapForThatPointAndKeepsTheOtherEnd() throws Exception {
		start();
		locate(LON, LAT);
		RouteActivity route = open(RouteActivity.class, new Intent());
		// Tapping the end field finishes with code 3 and the flag "输入终点...", and passes the other
		// end (my location and the located point) back so the main map can ask for the end.
		route.findViewById(R.id.et_routesearch_end).performClick();
		assertEquals(3, shadowOf(route).getResultCode());
		Intent result = shadowOf(route).getResultIntent();
		assertEquals("输入终点...", result.getStringExtra("flag"));
		assertEquals("我的位置", result.getStringExtra("name"));
		assertEquals(StaticVar.pointLocated, result.getSerializableExtra("point"));
	}

	@Test
	public void aSearchedRowIsReturnedAsTheEndWithTheOtherEnd() throws Exception {
		start();
		// This intent stands for the main screen asking for an end while "火宫殿" is the other end.
		Intent asked = new Intent().putExtra("flag", "输入终点...").putExtra("name", "火宫殿")
				.putExtra("point", HUOGONGDIAN);
		RouteSearchActivity pick = open(RouteSearchActivity.class, asked);
		EditText box = pick.findViewById(R.id.et_route_search_input);
		// A blank keyword is rejected with a toast and does not search.
		box.setText("  ");
		click(pick, "搜索");
		assertEquals("请输入查询关键字！", ShadowToast.getTextOfLatestToast());

		search(box, "火锅");
		ListView rows = pick.findViewById(R.id.lv_route_search_result);
		// Results arrive asynchronously, so the list is read only after both rows are in.
		until(() -> rows.getCount() == 2);
		shadowOf(rows).performItemClick(1);
		assertEquals(7, shadowOf(pick).getResultCode());
		Intent result = shadowOf(pick).getResultIntent();
		// The default 9 makes a missing code extra fail the check instead of passing as 0.
		assertEquals(1, result.getIntExtra("code", 9));
		assertEquals("selectpoint", result.getStringExtra("flag"));
		assertEquals("德庄火锅坡子街店", result.getStringExtra("name"));
		assertEquals(HUOGONGDIAN, result.getSerializableExtra("point1"));
		assertEquals("火宫殿", result.getStringExtra("name1"));

		pick = open(RouteSearchActivity.class, asked);
		// Map picking answers code -1 with the flag "终点", while going back answers -2 and keeps
		// the original flag.
		click(pick, "地图选点");
		assertEquals(-1, shadowOf(pick).getResultIntent().getIntExtra("code", 9));
		assertEquals("终点", shadowOf(pick).getResultIntent().getStringExtra("flag"));
		pick = open(RouteSearchActivity.class, asked);
		press(pick, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(pick.isFinishing());
		click(pick, "返回");
		assertEquals(-2, shadowOf(pick).getResultIntent().getIntExtra("code", 9));
		assertEquals("输入终点...", shadowOf(pick).getResultIntent().getStringExtra("flag"));
	}

	@Test
	public void thePointIsPickedOnTheMap() throws Exception {
		start();
		ActivityController<RouteSelectActivity> screen = Robolectric.buildActivity(RouteSelectActivity.class, new Intent()
				.putExtra("flag", "终点").putExtra("point", HUOGONGDIAN).putExtra("name", "火宫殿")).setup();
		RouteSelectActivity select = screen.get();
		MapView map = select.findViewById(R.id.map_map);
		// Layer 2 of the map holds the other end, shown as a graphic at its point.
		GraphicsLayer otherEnd = (GraphicsLayer) map.getLayers()[2];
		assertEquals(HUOGONGDIAN, otherEnd.getGraphic(otherEnd.getGraphicIDs()[0]).getGeometry());

		select.findViewById(R.id.map_layers_open_button).performClick();
		assertEquals(View.VISIBLE, select.findViewById(R.id.rl_layer).getVisibility());
		click(select, "影像");
		Layer[] layers = map.getLayers();
		// 影像 shows layers 3 and 4 and hides layer 0, and 矢量 does the reverse.
		assertTrue(layers[3].isVisible() && layers[4].isVisible() && !layers[0].isVisible());
		click(select, "矢量");
		assertTrue(layers[0].isVisible() && !layers[3].isVisible() && !layers[4].isVisible());
		select.findViewById(R.id.map_layers_cancel_button).performClick();
		assertEquals(View.INVISIBLE, select.findViewById(R.id.rl_layer).getVisibility());

		// width gives the map distance shown across the view, so zooming in must halve it and
		// zooming out must restore it.
		double width = width(map);
		click(select, "放大");
		assertEquals(width / 2, width(map), 1e-9);
		click(select, "缩小");
		assertEquals(width, width(map), 1e-9);

		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, locating only toasts and opens the location settings screen.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(select, "定位");
		assertEquals("GPS没有打开！", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(select).getNextStartedActivity().getAction());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The listener count is taken before locating, so that the check after destroy proves the
		// screen's location listener was removed.
		int listening = shadowOf(gps).getLocationUpdateListeners().size();
		click(select, "定位");
		locate(LON, LAT);
		assertEquals(LON, StaticVar.pointLocated.getX(), 0);
		// After a fix, the map is centred on the located latitude.
		Point centre = map.toMapPoint(map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals(LAT, centre.getY(), 1e-6);

		// The tap at screen pixel (10, 20) becomes the end, and the confirm button returns code 0,
		// the name "地图上的点" and that map point.
		tap(map, 10, 20);
		click(select, "点击选择该点为终点");
		assertEquals(0, shadowOf(select).getResultCode());
		assertEquals("地图上的点", shadowOf(select).getResultIntent().getStringExtra("name"));
		Point picked = (Point) shadowOf(select).getResultIntent().getSerializableExtra("point");
		assertEquals(map.toMapPoint(10, 20).getX(), picked.getX(), 1e-9);
		screen.pause().stop().destroy();
		assertEquals(listening, shadowOf(gps).getLocationUpdateListeners().size());
	}

	/**
	 * Subtracts the x of the view's left edge from the x of its right edge, both on the top row;
	 * this gives the map distance the view spans.
	 */
	private static double width(MapView map) {
		return map.toMapPoint(map.getWidth(), 0).getX() - map.toMapPoint(0, 0).getX();
	}

	@Test
	public void aStepIsReturnedToTheMap() throws Exception {
		ArrayList<Graphic> steps = new ArrayList<Graphic>();
		// Each step is a Graphic with only a "text" attribute; the list prefixes its 1-based
		// number, so row 1 reads "2.到达终点".
		for (String text : new String[] { "从起点出发，向西行驶541米", "到达终点" })
			steps.add(new Graphic(null, null, Collections.<String, Object> singletonMap("text", text)));
		RouteResultListActivity list = open(RouteResultListActivity.class, new Intent().putExtra("directions", steps));
		ListView rows = list.findViewById(R.id.lv_listview_navresult_route);
		assertEquals("2.到达终点", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv_text)).getText());
		shadowOf(rows).performItemClick(1);
		// Choosing a step returns code 6 and that step's graphic, while the back button returns
		// code 3.
		assertEquals(6, shadowOf(list).getResultCode());
		assertEquals(steps.get(1), shadowOf(list).getResultIntent().getSerializableExtra("graphic"));

		list = open(RouteResultListActivity.class, new Intent().putExtra("directions", steps));
		press(list, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(list.isFinishing());
		click(list, "返回");
		assertEquals(3, shadowOf(list).getResultCode());
	}
}
