/*
 * Walks the main map through whole user flows with AppDriver: a search whose results are drawn and
 * listed, a route chain from endpoint search to drawn route and step list, an endpoint picked on
 * the map while the other end is kept, and a photo query before and after an upload. Each flow
 * opens screens from the intents the previous one started and feeds results back with back(), so
 * MainActivity's onActivityResult dispatch is exercised step by step.
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welriza.photo.PhotoActivity;
import com.welriza.photo.PhotoDetailActivity;
import com.welriza.route.RouteActivity;
import com.welriza.route.RouteResultListActivity;
import com.welriza.route.RouteSearchActivity;
import com.welriza.route.RouteSelectActivity;
import com.welriza.search.SearchActivity;
import com.welriza.search.SearchResultListActivity1;
import com.welriza.util.StaticVar;
import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static GraphicsLayer results() {
		// Index 2 is resultGraphicsLayer because onCreate adds the two tile layers first.
		return (GraphicsLayer) StaticVar.main_mapview.getLayers()[2];
	}

	@Test
	public void searchResultsAreMarkedAndListed() throws Exception {
		MainActivity main = start();
		click(main, "搜索");
		SearchActivity search = next(main, SearchActivity.class);
		search((EditText) search.findViewById(R.id.et_searchbox__input), "银行");
		// The search runs off the UI thread, so the looper runs until the screen finishes itself.
		until(search::isFinishing);
		back(search, main);
		assertEquals(10, results().getGraphicIDs().length);

		click(main, "列表");
		SearchResultListActivity1 list = next(main, SearchResultListActivity1.class);
		assertEquals(10, ((ListView) list.findViewById(R.id.lv_searchresult_list)).getCount());
	}

	/** 路线, then the end field, searched for 火宫殿 and its row chosen: the route screen that opens. */
	private static RouteActivity routeToHuogongdian(MainActivity main) throws Exception {
		click(main, "路线");
		RouteActivity route = next(main, RouteActivity.class);
		route.findViewById(R.id.et_routesearch_end).performClick();
		// Tapping the end field finishes the route screen; main passes its bundle to
		// RouteSearchActivity (case 3 with a flag), and choosing the row comes back as case 7 and
		// reopens the route screen.
		back(route, main);
		RouteSearchActivity pick = next(main, RouteSearchActivity.class);
		search((EditText) pick.findViewById(R.id.et_route_search_input), "火宫殿");
		ListView rows = pick.findViewById(R.id.lv_route_search_result);
		until(() -> rows.getCount() == 1);
		shadowOf(rows).performItemClick(0);
		back(pick, main);
		return next(main, RouteActivity.class);
	}

	@Test
	public void routeChainDrawsTheRouteAndListsItsSteps() throws Exception {
		MainActivity main = start();
		// The fix sets StaticVar.pointLocated before the route screen opens.
		locate(LON, LAT);
		RouteActivity solve = routeToHuogongdian(main);
		until(solve::isFinishing);
		back(solve, main);
		Graphic drawn = results().getGraphic(results().getGraphicIDs()[0]);
		assertEquals(3, ((Polyline) drawn.getGeometry()).getPointCount());

		click(main, "路线详情");
		RouteResultListActivity steps = next(main, RouteResultListActivity.class);
		ListView stepRows = steps.findViewById(R.id.lv_listview_navresult_route);
		assertEquals(3, stepRows.getCount());
		// Row 2 is the last of the three steps; main shows its text through case 6.
		shadowOf(stepRows).performItemClick(2);
		back(steps, main);
		assertEquals("到达终点", ((TextView) main.findViewById(R.id.tv_main_info)).getText().toString());
	}

	private static String text(RouteActivity route, int id) {
		return ((EditText) route.findViewById(id)).getText().toString();
	}

	@Test
	public void aStartPickedOnTheMapKeepsTheEndAndBackRestoresIt() throws Exception {
		MainActivity main = start();
		RouteActivity route = routeToHuogongdian(main);
		route.findViewById(R.id.et_routesearch_start).performClick();
		back(route, main);
		RouteSearchActivity pick = next(main, RouteSearchActivity.class);
		// 返回 takes the code -2 path in case 7, which reopens the route screen with flag "return"
		// and the end kept.
		click(pick, "返回");
		back(pick, main);
		route = next(main, RouteActivity.class);
		assertEquals("火宫殿餐馆坡子街店", text(route, R.id.et_routesearch_end));

		route.findViewById(R.id.et_routesearch_start).performClick();
		back(route, main);
		click(pick = next(main, RouteSearchActivity.class), "地图选点");
		back(pick, main);
		RouteSelectActivity select = next(main, RouteSelectActivity.class);
		// Map picking takes code -1: selectPoint keeps the end, and case 0 hands it back as point1
		// and name1 after the tap is confirmed.
		tap(select.findViewById(R.id.map_map), 10, 20);
		click(select, "点击选择该点为起点");
		back(select, main);
		RouteActivity solve = next(main, RouteActivity.class);
		assertEquals("地图上的点", text(solve, R.id.et_routesearch_start));
		assertEquals("火宫殿餐馆坡子街店", text(solve, R.id.et_routesearch_end));
		until(solve::isFinishing);
		// Result code 3 carrying a route is what main draws in case 3.
		assertEquals(3, shadowOf(solve).getResultCode());
	}

	@Test
	public void photosOfTheMapExtentAreBrowsed() throws Exception {
		MainActivity main = start();
		// Zooms to a spot away from where the photo is taken later, so the first query finds none
		// and takes the toast path, which also dismisses the dialog.
		StaticVar.main_mapview.zoomToScale(new Point(110.0, 26.0), 50000);
		click(main, "看照片");
		until(() -> "当前范围内没有照片！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MainActivity.progress.isShowing());

		locate(LON, LAT);
		click(main, "拍照");
		PhotoActivity photo = next(main, PhotoActivity.class);
		takePicture(photo);
		click(photo, "上传");
		until(photo::isFinishing);

		click(main, "看照片");
		// The photo query answers on a worker thread, so the looper runs until a screen has been
		// started.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		@SuppressWarnings("unchecked")
		List<Graphic> photos = (List<Graphic>) next(main, PhotoDetailActivity.class).getIntent()
				.getSerializableExtra("graphics");
		assertEquals(1, photos.size());
	}
}
