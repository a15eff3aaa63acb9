/*
 * Drives the city search screen, its hot-word screen and the result list. Searches share state
 * across tests and screens: the chosen city in StaticVar.CITYNAME and its saved row, the
 * history_search table, and the last result that the main screen's list button reopens. Tests
 * therefore build that state through the UI in the order they need it. result waits for
 * SearchActivity to finish with code 1 and gives its extras, and list runs a search and reopens
 * its rows through the main screen. pull scrolls to one end and drags the pull-to-refresh view to
 * turn result pages, and the first and last pages report themselves with toasts.
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welriza.route.RouteActivity;
import com.welriza.search.SearchActivity;
import com.welriza.search.SearchMoreActivity;
import com.welriza.search.SearchResultListActivity1;
import com.welriza.util.StaticVar;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servicestub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Clicks the main screen's search entry and returns the SearchActivity that next yields for
	 * that start.
	 */
	private static SearchActivity searchScreen(MainActivity main) {
		click(main, "搜索");
		return next(main, SearchActivity.class);
	}

	/** The search screen's result, once it has finished with code 1. */
	private static Bundle result(SearchActivity search) throws InterruptedException {
		// The search answers asynchronously, so the code and extras are read only once the screen
		// is finishing.
		until(search::isFinishing);
		assertEquals(1, shadowOf(search).getResultCode());
		return shadowOf(search).getResultIntent().getExtras();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> graphics(Bundle result) {
		return (List<Map<String, Object>>) result.getSerializable("graphics");
	}

	@Test
	public void aTypedKeywordReturnsTheFirstPageOfTheCityAndIsSavedOnce() throws Exception {
		MainActivity main = start();
		SearchActivity search = searchScreen(main);
		search((EditText) search.findViewById(R.id.et_searchbox__input), "银行");
		Bundle result = result(search);
		// The first page holds 10 rows, and the extras report 2 pages in total with page 1
		// current.
		assertEquals(10, graphics(result).size());
		assertEquals("1.    中国银行长沙五一支行", graphics(result).get(0).get("name"));
		assertEquals("湖南省长沙市芙蓉区五一大道", graphics(result).get(0).get("address"));
		// The "graphic" extra is the first row, so the map can show it on its own.
		assertEquals(graphics(result).get(0), result.getSerializable("graphic"));
		assertEquals("银行", result.getString("keyword"));
		assertEquals("search", result.getString("flag"));
		assertEquals(2, result.getInt("totalpage"));
		assertEquals(1, result.getInt("currentpage"));

		search = searchScreen(main);
		search((EditText) search.findViewById(R.id.et_searchbox__input), "银行");
		// Searching the same keyword again must leave a single history row.
		result(search);
		assertEquals(1, rows("select * from history_search where name=?", "银行"));
	}

	@Test
	public void aKeywordWithAQuoteOrAnAmpersandIsSearchedAsTyped() throws Exception {
		MainActivity main = start();
		SearchActivity search = searchScreen(main);
		// A quote and an ampersand must reach the service as typed and match their shops.
		search((EditText) search.findViewById(R.id.et_searchbox__input), "Helen's");
		assertEquals("1.    Helen's酒吧太平街店", graphics(result(search)).get(0).get("name"));
		search = searchScreen(main);
		search((EditText) search.findViewById(R.id.et_searchbox__input), "H&M");
		assertEquals("1.    H&M五一广场店", graphics(result(search)).get(0).get("name"));
	}

	@Test
	public void aHotKeyOrAHistoryRowSearchesAndTheHistoryClears() throws Exception {
		MainActivity main = start();
		SearchActivity search = searchScreen(main);
		// Hot text 3 is 宾馆, and clicking it searches at once without any typing.
		search.findViewById(R.id.tv_search_hot_text3).performClick();
		assertEquals("宾馆", result(search).getString("keyword"));

		search = searchScreen(main);
		ListView history = search.findViewById(R.id.lv_search_history);
		// The hot-key search above is the only history row, and choosing it searches 宾馆 again.
		assertEquals(1, history.getCount());
		shadowOf(history).performItemClick(0);
		assertEquals("1.    五一宾馆", graphics(result(search)).get(0).get("name"));

		search = searchScreen(main);
		click(search, "清除搜索历史");
		assertEquals(0, rows("select * from history_search"));
		assertEquals(0, ((ListView) search.findViewById(R.id.lv_search_history)).getCount());
	}

	@Test
	public void theChosenCityIsSavedAndFiltersTheSearch() throws Exception {
		MainActivity main = start();
		SearchActivity search = searchScreen(main);
		((EditText) search.findViewById(R.id.et_searchbox__input)).setText("火锅");
		// Clicking the current city's label opens a city dialog; item 2, 株洲市, is saved as city row
		// 0 and the typed keyword is searched there.
		click(search, "长沙市");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("株洲市", StaticVar.CITYNAME);
		assertEquals(1, rows("select * from city_name where name=? and id=0", "株洲市"));
		assertEquals("1.    株洲火锅城", graphics(result(search)).get(0).get("name"));

		search = searchScreen(main);
		((EditText) search.findViewById(R.id.et_searchbox__input)).setText("火锅");
		click(search, "株洲市");
		// Choosing item 0 for the same keyword gives three rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(3, graphics(result(search)).size());
	}

	@Test
	public void aBlankKeywordOrNoHitKeepsTheScreen() throws Exception {
		SearchActivity search = searchScreen(start());
		EditText box = search.findViewById(R.id.et_searchbox__input);
		// A blank keyword gets a toast; a keyword with no hits gets another toast, and the screen
		// stays open.
		search(box, "  ");
		assertEquals("请输入搜索关键字！", ShadowToast.getTextOfLatestToast());
		search(box, "没有这个地方");
		until(() -> "没有搜索到结果！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(search.isFinishing());
	}

	@Test
	public void aHotWordIsSearchedAndItsLabelAndBlankCellsAreNot() throws Exception {
		SearchActivity search = searchScreen(start());
		click(search, "更多");
		SearchMoreActivity more = next(search, SearchMoreActivity.class);
		ListView words = more.findViewById(R.id.lv_search_more);
		View hotRow = words.getAdapter().getView(0, null, words);
		// Row 0's first cell is the label [热词] and row 1's eighth cell is blank, so neither search
		// and the hot-word screen stays open.
		hotRow.findViewById(R.id.tv_search_morehot_text1).performClick();// [热词]
		words.getAdapter().getView(1, null, words).findViewById(R.id.tv_search_morehot_text8).performClick();
		assertFalse(more.isFinishing());

		// A real hot word finishes the hot-word screen, and the search screen then searches it and
		// finishes.
		words.getAdapter().getView(2, null, words).findViewById(R.id.tv_search_morehot_text6).performClick();
		back(more, search);
		assertEquals("火锅", result(search).getString("keyword"));
	}

	/**
	 * Searches the keyword, returns to the main screen and opens its list of those rows, so the
	 * list starts on page 1.
	 */
	private static SearchResultListActivity1 list(MainActivity main, String keyword) throws Exception {
		SearchActivity search = searchScreen(main);
		search((EditText) search.findViewById(R.id.et_searchbox__input), keyword);
		until(search::isFinishing);
		back(search, main);
		click(main, "列表");
		return next(main, SearchResultListActivity1.class);
	}

	/** Scrolls the list to its end (pulling up) or start (pulling down), then pulls. */
	private static void pull(SearchResultListActivity1 list, float fromY, float toY) {
		ListView rows = list.findViewById(R.id.lv_searchresult_list);
		// An upward drag (toY below fromY) first selects the last row and a downward one the
		// first, so each pull starts at the end where a page turn is expected.
		rows.setSelection(toY < fromY ? rows.getCount() - 1 : 0);
		idle();
		View view = list.findViewById(R.id.pr_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp, so the drag is a single instant gesture; idling
		// one second then lets the page turn and its request run.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void resultPagesFollowPullsAndTheBackKeyReturnsThem() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		SearchResultListActivity1 list = list(main, "银行");
		ListView rows = list.findViewById(R.id.lv_searchresult_list);
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("1.    中国银行长沙五一支行", ((TextView) first.findViewById(R.id.tv_search_result_item_name)).getText());
		// The distance column shows three-digit metres like 1xx米, which needs the location set
		// above.
		assertTrue(((TextView) first.findViewById(R.id.tv_search_result_item_length)).getText().toString().matches("1\\d\\d米"));

		// Pulling up loads page 2 with its 2 rows, and pulling up again only toasts that it is the
		// last page.
		pull(list, 300, 100);
		until(() -> rows.getCount() == 2);
		pull(list, 300, 100);
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		// Pulling down returns to page 1's 10 rows, and pulling down again only toasts that it is
		// the first page.
		pull(list, 100, 300);
		until(() -> rows.getCount() == 10);
		pull(list, 100, 300);
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		press(list, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(list.isFinishing());
		press(list, KeyEvent.KEYCODE_BACK);
		// The back key finishes the list with code 1, while the volume key is ignored.
		assertEquals(1, shadowOf(list).getResultCode());
	}

	@Test
	public void aPageThatFindsNothingOrFailsClosesTheListWithCode20() throws Exception {
		MainActivity main = start();
		list(main, "银行");// two pages, which 列表 shows again below
		SearchActivity search = searchScreen(main);
		click(search, "长沙市");
		// Item 12 is 怀化市, so the reopened list's next page is searched in a city where it finds
		// nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);// 怀化市
		click(search, "返回");
		click(main, "列表");
		SearchResultListActivity1 list = next(main, SearchResultListActivity1.class);
		pull(list, 300, 100);
		until(list::isFinishing);
		assertEquals("没有搜索到结果！", ShadowToast.getTextOfLatestToast());
		// A page that finds nothing toasts and closes the list with code 20.
		assertEquals(20, shadowOf(list).getResultCode());

		// The port is taken and then released, so nothing listens on it; pointing http.proxyPort
		// at it makes the list's request fail to connect.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		list = open(SearchResultListActivity1.class, new Intent().putExtra("flag", "goto").putExtra("keyword", "银行"));
		until(list::isFinishing);
		ServiceStub.start();
		assertEquals(20, shadowOf(list).getResultCode());
		// After the failed request, the list closes with code 20 and no dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRowGoesBackToTheMapOrRoutesThere() throws Exception {
		MainActivity main = start();
		SearchResultListActivity1 list = list(main, "火锅");
		ListView rows = list.findViewById(R.id.lv_searchresult_list);
		// The route cell of row 1 needs a location: without one it only toasts, and with one it
		// opens RouteActivity with that row as the end.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.ll_search_result_item_goto).performClick();
		assertEquals("没有获取到当前位置，请先定位！", ShadowToast.getTextOfLatestToast());

		locate(LON, LAT);
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.ll_search_result_item_goto).performClick();
		RouteActivity route = next(main, RouteActivity.class);
		assertEquals("德庄火锅坡子街店", ((TextView) route.findViewById(R.id.et_routesearch_end)).getText().toString());

		list = list(main, "火锅");
		rows = list.findViewById(R.id.lv_searchresult_list);
		// The top cell of row 1 returns code 1 with that row's graphic, and the list still holds
		// both rows.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.ll_search_result_item_top).performClick();
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals(rows.getAdapter().getCount(), 2);
		assertEquals("2.    德庄火锅坡子街店", ((Map<?, ?>) shadowOf(list).getResultIntent().getSerializableExtra("graphic")).get("name"));
	}

	@Test
	public void theGotoFlagSearchesByItself() throws Exception {
		start();
		// The "goto" flag with a keyword makes the list search on its own when it opens, and the
		// test waits for the first page of 10 rows.
		Intent intent = new Intent().putExtra("flag", "goto").putExtra("keyword", "银行");
		SearchResultListActivity1 list = open(SearchResultListActivity1.class, intent);
		ListView rows = list.findViewById(R.id.lv_searchresult_list);
		until(() -> rows.getAdapter() != null && rows.getCount() == 10);
	}
}
