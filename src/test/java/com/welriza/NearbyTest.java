/*
 * Drives the nearby screen under Robolectric and checks what it hands back. It reaches the screen
 * through the main screen's category grid pages, its rows of category cells and its typed-keyword
 * screen. The search tests call locate before opening the screen, because results insists that the
 * returned point's x equals LON. results waits for the screen to finish, checks code 2, the
 * keyword, the "nearby" flag and the point, and then yields the found rows. Other tests check that
 * the page dots track the pager, which result code each incoming flag gives on leaving, and how
 * the history_nearby table is saved, reused and cleared.
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.welriza.nearby.NearbyActivity;
import com.welriza.nearby.NearbySearchActivity;
import com.welriza.search.SearchResultListActivity1;
import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	/**
	 * Clicks the main screen's nearby entry and returns the NearbyActivity that next yields for
	 * that start.
	 */
	private static NearbyActivity nearbyScreen(MainActivity main) {
		click(main, "周边");
		return next(main, NearbyActivity.class);
	}

	/**
	 * The graphics extra comes back as a Serializable, so the cast to a list of row maps cannot be
	 * checked.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> results(NearbyActivity nearby, String keyword) throws Exception {
		// The search answers asynchronously, so the result code and extras are only read once the
		// screen is finishing; read earlier, they would not be set yet.
		until(nearby::isFinishing);
		assertEquals(2, shadowOf(nearby).getResultCode());
		Bundle result = shadowOf(nearby).getResultIntent().getExtras();
		assertEquals(keyword, result.getString("keyword"));
		assertEquals("nearby", result.getString("flag"));
		// A delta of 0 demands that the located longitude comes back exactly, not recomputed.
		assertEquals(LON, ((Point) result.getSerializable("point")).getX(), 0);
		return (List<Map<String, Object>>) result.getSerializable("graphics");
	}

	@Test
	public void aCategoryFindsWhatIsWithinAKilometreAndTheListReturnsItsRows() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		NearbyActivity nearby = nearbyScreen(main);
		ViewPager pager = nearby.findViewById(R.id.nearby_viewpager);
		GridView page1 = (GridView) pager.getChildAt(0);
		// Ten categories are spread over the pager: eight cells on the first grid and two on the
		// second.
		assertEquals(8, page1.getCount());
		assertEquals(2, ((GridView) pager.getChildAt(1)).getCount());
		shadowOf(page1).performItemClick(4);// 银行
		List<Map<String, Object>> banks = results(nearby, "银行");
		assertEquals(5, banks.size());
		// Rows come back nearest first, so the first row's distance is below the fifth's.
		assertTrue((Integer) banks.get(0).get("length") < (Integer) banks.get(4).get("length"));

		// Returning to the main screen lets its list button reopen the same five rows.
		back(nearby, main);
		click(main, "列表");
		SearchResultListActivity1 list = next(main, SearchResultListActivity1.class);
		ListView rows = list.findViewById(R.id.lv_searchresult_list);
		// Tapping the top area of row 2 finishes the list with code 2 and carries the located
		// point back.
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.ll_search_result_item_top).performClick();
		assertEquals(2, shadowOf(list).getResultCode());
		assertEquals(LON, ((Point) shadowOf(list).getResultIntent().getSerializableExtra("point")).getX(), 0);
	}

	@Test
	public void theDotsFollowAndTurnThePages() throws Exception {
		NearbyActivity nearby = nearbyScreen(start());
		ViewPager pager = nearby.findViewById(R.id.nearby_viewpager);
		ViewGroup dots = nearby.findViewById(R.id.ll);
		// The dot of the page being shown is disabled and the others stay enabled, so a disabled
		// dot marks the current page.
		assertFalse(dots.getChildAt(0).isEnabled());
		dots.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		// Turning the page on the pager itself, not through a dot, must also move the disabled dot
		// back.
		pager.setCurrentItem(0);
		assertFalse(dots.getChildAt(0).isEnabled());
	}

	@Test
	public void aRowCellSearchesAndEmptyOrBadRepliesAreToldSo() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		NearbyActivity nearby = nearbyScreen(main);
		ListView types = nearby.findViewById(R.id.lv_nearby_list);
		assertEquals(6, types.getCount());
		// The first cell of row 0 is 政府, which finds nothing, so only a toast appears and the
		// screen must stay open.
		types.getAdapter().getView(0, null, types).findViewById(R.id.tv_nearby_type_1).performClick();// 政府
		until(() -> "没有搜索到结果！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(nearby.isFinishing());
		types.getAdapter().getView(1, null, types).findViewById(R.id.tv_nearby_type_5).performClick();
		// Found names carry their row number and four spaces in front of the shop name.
		assertEquals("1.    老码头火锅五一店", results(nearby, "火锅").get(0).get("name"));

		// A NaN point makes the query itself fail, so the error toast appears instead of the
		// no-result one.
		Intent nowhere = new Intent().putExtra("point", new Point(Double.NaN, Double.NaN));
		nearby = open(NearbyActivity.class, nowhere);
		// The keyword field is set and doSearch is called directly, without any cell being
		// clicked.
		nearby.sKeyWord = "银行";
		nearby.doSearch();
		until(() -> "查询错误！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void backReturnsTheCodeOfTheCaller() throws Exception {
		start();
		// Indexes map to expected codes by the expression below: null gives 0, "nearby" (1) gives
		// 3-1=2 and "search" (2) gives 3-2=1.
		String[] flags = { null, "nearby", "search" };
		for (int code = 0; code < 3; code++) {
			Intent intent = new Intent().putExtra("flag", flags[code]);
			NearbyActivity nearby = open(NearbyActivity.class, intent);
			click(nearby, "返回");
			assertEquals(code == 0 ? 0 : 3 - code, shadowOf(nearby).getResultCode());
		}
		NearbyActivity nearby = open(NearbyActivity.class, new Intent().putExtra("flag", "nearby"));
		// A key other than back is ignored, and back then gives the same code 2 as the back button
		// does for "nearby".
		press(nearby, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(nearby.isFinishing());
		press(nearby, KeyEvent.KEYCODE_BACK);
		assertEquals(2, shadowOf(nearby).getResultCode());
	}

	@Test
	public void aTypedKeywordIsSentWhole() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		NearbyActivity nearby = nearbyScreen(main);
		click(nearby, "搜索");
		NearbySearchActivity search = next(nearby, NearbySearchActivity.class);
		// The ampersand must reach the service as part of the keyword, and it matches one shop.
		search((EditText) search.findViewById(R.id.et_searchbox_nearby_input), "H&M");
		back(search, nearby);
		List<Map<String, Object>> shops = results(nearby, "H&M");
		assertEquals(1, shops.size());
		assertEquals("1.    H&M五一广场店", shops.get(0).get("name"));
	}

	@Test
	public void aTypedKeywordOrHistoryRowIsSearchedNearby() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		NearbyActivity nearby = nearbyScreen(main);
		click(nearby, "搜索");
		NearbySearchActivity search = next(nearby, NearbySearchActivity.class);
		EditText box = search.findViewById(R.id.et_searchbox_nearby_input);
		// A blank keyword of two spaces does not search and leaves the keyword screen open.
		search(box, "  ");
		assertFalse(search.isFinishing());
		search(box, "超市");
		// A real keyword finishes the keyword screen with code 100, and the nearby screen then
		// searches with it.
		assertEquals(100, shadowOf(search).getResultCode());
		back(search, nearby);
		assertEquals(2, results(nearby, "超市").size());

		nearby = nearbyScreen(main);
		click(nearby, "搜索");
		search = next(nearby, NearbySearchActivity.class);
		// Row 0 of the history is the keyword saved above, and choosing it again must not add a
		// second row.
		shadowOf((ListView) search.findViewById(R.id.lv_nearby_history)).performItemClick(0);
		assertEquals("超市", shadowOf(search).getResultIntent().getStringExtra("keyword"));
		assertEquals(1, rows("select * from history_nearby where name=?", "超市"));

		click(nearby, "搜索");
		search = next(nearby, NearbySearchActivity.class);
		// Clearing empties the table, and leaving with the back button gives code 20.
		click(search, "清除搜索历史");
		assertEquals(0, rows("select * from history_nearby"));
		click(search, "返回");
		assertEquals(20, shadowOf(search).getResultCode());
	}
}
