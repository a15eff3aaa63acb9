/*
 * Screen that lists one page of point-of-interest results and lets the user page through them or
 * return the current page to the screen that started it. The starting intent supplies the list,
 * page numbers, keyword, a flag and an optional query point; "nearby" and "search" show the passed
 * list, while "goto" starts with an empty list and runs a query at once. doSearch fetches JSON on
 * a worker thread into mResultJSONString and posts mUpdateResults to mHandler, so updateUI parses
 * it on the main thread and initSearchResultData rebuilds mSearchResultData and the adapter.
 * Pull-down and pull-up step iCurrentPage and query again; the back key and both button handlers
 * send the list and paging state back through setResult.
 */
package com.welriza.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.util.HttpUtil;
import com.welriza.util.PullToRefreshView;
import com.welriza.util.StaticVar;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultListActivity1 extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {// 查询结果列表
	private List<Map<String, Object>> mSearchResultData;
	private ListView mListView;
	private TextView tv_search_result_title;
	private PullToRefreshView mPullToRefreshView;
	private Context context;

	/**
	 * Public so SearchResultAdapter1 can copy paging state, keyword, flag and queryPoint into its
	 * result bundle.
	 */
	public int iCurrentPage = 1;// 当前的r=pagenumber
	public int iTotalPage = 1;// 总的r=totalpage
	public String sKeyWord;// 当前的q=key word搜索关键字;
	public String flag;
	public Point queryPoint;

	private String mResultJSONString = null;
	private boolean isPageSearch = false;
	private ProgressDialog progress;

	/**
	 * Created with the activity on the main thread, so runnables posted from the worker thread in
	 * doSearch run there.
	 */
	final Handler mHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_list_activity);
		context = this;
		mSearchResultData = new ArrayList<Map<String, Object>>();

		// 获取上一界面传入的查询结果
		mSearchResultData = (List<Map<String, Object>>) this.getIntent()
				.getExtras().getSerializable("graphics");
		iTotalPage = this.getIntent().getExtras().getInt("totalpage");
		iCurrentPage = this.getIntent().getExtras().getInt("currentpage");
		sKeyWord = this.getIntent().getExtras().getString("keyword");
		// 查询类型标识符
		flag = this.getIntent().getExtras().getString("flag");
		// point may be absent; queryPoint then stays null and results get no length.
		queryPoint = (Point) getIntent().getExtras().getSerializable("point");

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pr_pull_refresh_view);
		mListView = (ListView) findViewById(R.id.lv_searchresult_list);
		mPullToRefreshView.setOnHeaderRefreshListener(this);// 下拉刷新的listener
		mPullToRefreshView.setOnFooterRefreshListener(this);// 上拉翻页的listener
		tv_search_result_title = (TextView) findViewById(R.id.tv_search_result_title);
		// 不同的查询步骤，表头显示的内容不一样

		if (flag.equals("nearby")) {
			tv_search_result_title.setText(sKeyWord);
			if (mSearchResultData != null) {
				SearchResultAdapter1 adapter = new SearchResultAdapter1(this,
						mSearchResultData);
				mListView.setAdapter(adapter);
			}

		} else if (flag.equals("search")) {

			// getExtent needs the map extent to have at least one vertex.
			Polygon polygon = StaticVar.main_mapview.getExtent();
			getExtent(polygon);

			if (mSearchResultData != null) {
				SearchResultAdapter1 adapter = new SearchResultAdapter1(this,
						mSearchResultData);
				mListView.setAdapter(adapter);
			}
		}
		// goto takes the non-nearby branches of doSearch, updateUI and initSearchResultData, so it
		// queries the same service as search, and the title is left unset.
		if (flag.equals("goto")) {
			mSearchResultData = new ArrayList<Map<String, Object>>();
			iTotalPage = 1;
			iCurrentPage = 1;
			doSearch();
		}
	}

	/**
	 * 通过一个范围多边形,来获取当前视图得坐标值
	 * @param polygon
	 * @return 返回的是一个范围
	 */
	private Envelope getExtent(Polygon polygon) {
		// Builds the axis-aligned bounding box of the polygon's vertices by widening from the
		// first one; for (1,5), (3,2), (0,4) it gives xmin 0, ymin 2, xmax 3, ymax 5.
		Point p = polygon.getPoint(0);
		double xmin = p.getX();
		double ymin = p.getY();
		double xmax = p.getX();
		double ymax = p.getY();
		for (int i = 1; i < polygon.getPointCount(); i++) {
			p = polygon.getPoint(i);
			if (p.getX() < xmin) {
				xmin = p.getX();
			}
			if (p.getX() > xmax) {
				xmax = p.getX();
			}
			if (p.getY() < ymin) {
				ymin = p.getY();
			}
			if (p.getY() > ymax) {
				ymax = p.getY();
			}
		}
		return new Envelope(xmin, ymin, xmax, ymax);
	}

	void updateUI() {
		try {
			JSONObject jO = new JSONObject(mResultJSONString);
			JSONArray jsonArray;

			// 1.处理返回内容再生成最新的data
			// 2.判断返回内容的页数
			// 3.更新UI

			if (flag.equals("nearby")) {
				// Nearby responses carry status and pageInfo.pageCount and list records directly
				// under result; other responses carry pageCount at top level and wrap each record
				// in features[i].attributes.
				String status = jO.getString("status");
				if (status.equals("error")) {
					if (progress != null) progress.dismiss();
					Toast.makeText(context, "查询错误！", Toast.LENGTH_LONG).show();
					setResult(20, null);
					finish();
				} else {
					JSONObject jsonPageInfo = jO.getJSONObject("pageInfo");
					iTotalPage = jsonPageInfo.getInt("pageCount");
					// A count of zero means nothing matched, so the screen closes with result code
					// 20 instead of showing an empty list.
					if (iTotalPage == 0) {
						if (progress != null) progress.dismiss();
						Toast.makeText(context, "没有搜索到结果！", Toast.LENGTH_LONG)
								.show();
						setResult(20, null);
						finish();
					} else {

						mSearchResultData.clear();
						jsonArray = jO.getJSONArray("result");
						initSearchResultData(jsonArray);
					}

				}

			} else {
				iTotalPage = jO.getInt("pageCount");
				if (iTotalPage == 0) {
					if (progress != null) progress.dismiss();
					Toast.makeText(context, "没有搜索到结果！", Toast.LENGTH_LONG)
							.show();
					setResult(20, null);
					finish();
				} else {
					jsonArray = jO.getJSONArray("features");
					initSearchResultData(jsonArray);
				}

			}

		} catch (Exception e) {
			// Any parse or missing-key error, including a request that left mResultJSONString
			// null, closes the screen with result 20.
			if (progress != null) progress.dismiss();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			setResult(20, null);
			finish();
		}

	}

	private void initSearchResultData(JSONArray jsonArray) throws JSONException {
		// Each call replaces the whole list with this page only, so paging never adds up rows
		// across pages.
		mSearchResultData.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonPOI;
			if (flag.equals("nearby")) {
				jsonPOI = jsonArray.getJSONObject(i);
			} else {
				jsonPOI = jsonArray.getJSONObject(i).getJSONObject(
						"attributes");
			}

			// getDouble and getString throw if a record lacks lon, lat, name or address, which
			// drops the whole page into updateUI's catch.
			double lon = jsonPOI.getDouble("lon");
			double lat = jsonPOI.getDouble("lat");
			String name = jsonPOI.getString("name");
			String address = jsonPOI.getString("address");

			Map<String,Object> mapAttr = new HashMap<String, Object>();
			mapAttr.put("index",i);
			mapAttr.put("name",name);
			mapAttr.put("address", address);
			
			Point point = new Point();
			point.setX(lon);
			point.setY(lat);
			Graphic graphic = new Graphic(point, null, mapAttr);			
			
			Map<String, Object> map = new HashMap<String, Object>();
			// i restarts at 0 on every page, so the shown number is the position within the page,
			// not across pages.
			String tem = String.valueOf(i+1) + ".    " + graphic.getAttributeValue("name");
			// Long labels are cut to 18 characters plus an ellipsis, 21 in all; with the
			// 6-character prefix "1.    " a 20-character name gives 26, so the label keeps the
			// prefix and the first 12 name characters.
			if(tem.length() > 22)
			{
				tem = tem.substring(0, 18) + "...";
			}
			
			map.put("name", tem);
			map.put("address", graphic.getAttributeValue("address"));
			map.put("index", i );
			if (queryPoint != null) {
				// Both points are projected between these two spatial references and the distance
				// is measured in the target one; the int cast drops the fraction, so 152.8 becomes
				// 152, which the adapter shows with 米.
				SpatialReference sr4490 = SpatialReference.create(4490);
				SpatialReference sr102100 = SpatialReference.create(102100);

				Geometry projectedQueryPoint = GeometryEngine.project(queryPoint,
						sr4490, sr102100);
				Geometry projectedTarget = GeometryEngine.project(
						graphic.getGeometry(), sr4490, sr102100);

				map.put("length", (int) GeometryEngine.distance(
						projectedQueryPoint, projectedTarget, sr102100));
			}
			map.put("graphic", graphic);
			mSearchResultData.add(map);
		}
		// A fresh adapter is set over the same list object, and that is what redraws the rows
		// after a page load.
		SearchResultAdapter1 adapter = new SearchResultAdapter1(this,
				mSearchResultData);
		mListView.setAdapter(adapter);
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	// 执行查询
	private void doSearch() {

		// Only the first search shows the dialog; once a pull refresh sets isPageSearch it stays
		// true, so later page loads run without one.
		if (!isPageSearch) {
			progress = ProgressDialog.show(context, "查询", "正在进行查询,请稍等。。。");
		}

		Thread t = new Thread() {
			public void run() {
				// Cleared first so a failed request leaves null and updateUI ends in its catch
				// path.
				mResultJSONString = null;
				try {
					if (flag.equals("nearby")) {
						String strRawQuery = "queryStr=" + URLEncoder.encode(sKeyWord, "UTF-8") + "&lat="
								+ queryPoint.getY() + "&lon="
								+ queryPoint.getX() + "&range=" + StaticVar.SEARCH_RADIUS
								+ "&f=json&currentpage=" + iCurrentPage
								+ "&pagesize=" + StaticVar.SEARCH_PAGE_COUNT;
						mResultJSONString = HttpUtil
								.queryStringForGet("http://203.0.113.10/gt_search_poi/rest/services/nearby?"
										+ strRawQuery);

					} else {
						// 转义单引号并进行URL编码，避免破坏查询条件
						String sQueryText = URLEncoder.encode(sKeyWord.replace("'", "''"), "UTF-8");
						String strRawQuery = "f=json";
						strRawQuery += "&text=" + sQueryText;
						// TTTT, CCCC, PPPP and SSSS are placeholders filled below with the encoded
						// keyword, the city name, the page number and the page size.
						String whereString = "name%20contains%20%27TTTT%27%20and%20citycode=%27CCCC%27%20and%20currentpage=PPPP%20and%20pagesize=SSSS";// 按名字模糊查询
						strRawQuery += "&where=" + whereString;
						strRawQuery += "&returnGeometry=false";// 是否返回空间信息
						strRawQuery += "&outFields=*";
						strRawQuery = strRawQuery
								.replace("TTTT", sQueryText);
						// When CITYNAME equals this fixed value the whole citycode clause is
						// removed, so no city filter is sent; otherwise CCCC becomes the city
						// name.
						if (StaticVar.CITYNAME.equals("湖南省")) {
							strRawQuery = strRawQuery
									.replace(
											"and%20citycode=%27CCCC%27%20",
											"");
						} else {
							strRawQuery = strRawQuery
									.replace("CCCC", StaticVar.CITYNAME);
						}
						strRawQuery = strRawQuery.replace("PPPP",
								String.valueOf(iCurrentPage))
								.replace("SSSS", String.valueOf(StaticVar.SEARCH_PAGE_COUNT));
						strRawQuery = "http://203.0.113.10/gt_search_poi/rest/services/search/MapServer/0/query?" + strRawQuery;
						mResultJSONString = HttpUtil.queryStringForGet(strRawQuery);
					}
				} catch (Exception e) {
					mResultJSONString = null;
				}

				// Posted after success and failure alike, so updateUI runs once for every search.
				mHandler.post(mUpdateResults);
			}
		};

		t.start();
	}
	
	/**
	 * 按返回键时返回查询结果并关闭当前界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// mSearchResultData.get(0) requires a non-null, non-empty list, here and in the two click
		// handlers below.
		Bundle bundle = new Bundle();
		bundle.putInt("totalpage", iTotalPage);//总页数
		bundle.putInt("currentpage", iCurrentPage);//当前页号
		bundle.putString("keyword", sKeyWord);
		// The bundle matches the adapter's top-row click, except that the graphic slot gets the
		// first row; currentpage is written twice with the same value, and totalepage also carries
		// the page count.
		bundle.putSerializable("graphic", (Serializable) mSearchResultData.get(0));
		bundle.putSerializable("graphics",(Serializable) mSearchResultData);
		bundle.putInt("totalepage", iTotalPage);
		bundle.putInt("currentpage", iCurrentPage);
		Intent intentResult = new Intent();//得到新Activity 关闭后返回的数据
		if(flag.equals("nearby")){
			bundle.putSerializable("point", queryPoint);//当前点
			setResult(2, intentResult);
		}else if(flag.equals("search")){
			setResult(1, intentResult);
		}
		intentResult.putExtras(bundle);
		finish();
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Gives the same result as the back key, run from a view's click.
	 */
	public void onSearchResultBackClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("totalpage", iTotalPage);//总页数
		bundle.putInt("currentpage", iCurrentPage);//当前页号
		bundle.putString("keyword", sKeyWord);
		bundle.putSerializable("graphic", (Serializable) mSearchResultData.get(0));
		bundle.putSerializable("graphics", (Serializable) mSearchResultData);
		bundle.putInt("totalepage", iTotalPage);
		bundle.putInt("currentpage", iCurrentPage);
		Intent intentResult = new Intent();//得到新Activity 关闭后返回的数据
		if(flag.equals("nearby")){
			bundle.putSerializable("point", queryPoint);//当前点
			setResult(2, intentResult);
		}else if(flag.equals("search")){
			setResult(1, intentResult);
		}
		intentResult.putExtras(bundle);
		finish();
	}
	
	/**
	 * Returns the same bundle and result code as onSearchResultBackClick.
	 */
	public void onViewinMapClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("totalpage", iTotalPage);//总页数
		bundle.putInt("currentpage", iCurrentPage);//当前页号
		bundle.putString("keyword", sKeyWord);
		bundle.putSerializable("graphic", (Serializable) mSearchResultData.get(0));
		bundle.putSerializable("graphics",(Serializable) mSearchResultData);
		bundle.putInt("totalepage", iTotalPage);
		bundle.putInt("currentpage", iCurrentPage);
		Intent intentResult = new Intent();//得到新Activity 关闭后返回的数据
		if(flag.equals("nearby")){
			bundle.putSerializable("point", queryPoint);//当前点
			setResult(2, intentResult);
		}else if(flag.equals("search")){
			setResult(1, intentResult);
		}
		intentResult.putExtras(bundle);
		finish();
	}

	// 上拉加载
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a 1000 ms delay the page number is advanced and kept only if it does not pass
		// iTotalPage; with 3 pages, on page 3 it becomes 4, is stepped back to 3 and only a toast
		// is shown.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				iCurrentPage++;// 本页号加一作为新的pagenumber
				if (iCurrentPage <= iTotalPage) {// 如果到最后一页就不能再加了
					isPageSearch = true;
					doSearch();
				} else {
					iCurrentPage--;// 保持在最后一页不刷新
					Toast.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT)
							.show();
				}
				// The pull indicator is closed right away; the search that was started finishes
				// later on its own thread.
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Mirror of the footer case: from page 1 it drops to 0, is set back to 1 and no
				// search runs.
				iCurrentPage--;
				if (iCurrentPage > 0) {
					isPageSearch = true;
					doSearch();
				} else {
					iCurrentPage++;
					Toast.makeText(context, "已经是第一页了", Toast.LENGTH_SHORT)
							.show();
				}
				mPullToRefreshView.onHeaderRefreshComplete("更新于:"
						+ new Date().toLocaleString());
			}
		}, 1000);
	}
}
