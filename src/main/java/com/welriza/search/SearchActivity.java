/*
 * Lets the user pick a city and a keyword, queries a remote map search service for matching
 * places, and hands the first page of results back to the activity that started it. A keyword can
 * come from the input box's search key, seven hot-key labels, the history list or a keyword
 * returned by SearchMoreActivity, and every route ends in doSearch. doSearch fetches on a worker
 * thread and posts back through mHandler to updateUI. When there are hits, initSearchResultData
 * turns the features into graphics, sets result code 1 and finishes. Searched keywords and the
 * chosen city are stored in StaticVar.sqldb, and the history list is rebuilt from that table.
 */
package com.welriza.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.util.HttpUtil;
import com.welriza.util.StaticVar;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	private TextView tv_searchbox_search, tv_hotkey1, tv_hotkey2, tv_hotkey3,
			tv_hotkey4, tv_hotkey5, tv_hotkey6, tv_hotkey7;
	/**
	 * Page count read from the response's pageCount field; zero means no hits, otherwise it is
	 * passed back to the caller as totalpage.
	 */
	private int iTotalPage;
	/**
	 * Backing list for the history adapter, refilled in place by getData; row clicks index into
	 * it, so it must match what the list view shows.
	 */
	private List<Map<String, String>> list;
	private ListView lv_search_history_list;
	private ImageView iv_searchbox_clear;
	private EditText et_searchbox_input;
	/**
	 * Shared by the seven hot-key labels: copies the tapped label into the input box and searches
	 * with its trimmed text.
	 */
	View.OnClickListener HotkeyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			et_searchbox_input.setText(((TextView) v).getText().toString()
					.trim());
			doSearch(((TextView) v).getText().toString().trim());
		}
	};
	// 查询结果容器
	private List<Map<String, Object>> mSearchResultData;
	/**
	 * Shown by doSearch and dismissed by updateUI or initSearchResultData once the response has
	 * been handled.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		list = new ArrayList<Map<String, String>>();
		mSearchResultData = new ArrayList<Map<String, Object>>();
		// 清除按钮
		iv_searchbox_clear = (ImageView) findViewById(R.id.iv_searchbox_search_clean);
		// 选择城市
		tv_searchbox_search = (TextView) findViewById(R.id.tv_searchbox_search);
		// Shows the city currently held in StaticVar; onSeachClick changes both.
		tv_searchbox_search.setText(StaticVar.CITYNAME);
		// 搜索输入框
		et_searchbox_input = (EditText) findViewById(R.id.et_searchbox__input);
		et_searchbox_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon shows for any non-empty text, including text that is only spaces,
				// because this check does not trim.
				if (!et_searchbox_input.getText().toString().equals(""))
					iv_searchbox_clear.setVisibility(View.VISIBLE);
				else
					iv_searchbox_clear.setVisibility(View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_searchbox_input
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// 如果是搜索键，进行搜索
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Blank or whitespace-only input gives a hint instead of a search.
							if (et_searchbox_input.getText().toString().trim()
									.equals(""))
								Toast.makeText(SearchActivity.this,
										"请输入搜索关键字！", Toast.LENGTH_LONG).show();
							else {
								// 收起输入键盘
								InputMethodManager imm = (InputMethodManager) et_searchbox_input
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								// 开始进行搜索
								doSearch(et_searchbox_input.getText()
										.toString().trim());
							}
						}
						// Returning false leaves the action unconsumed, so the editor's default
						// handling still runs after the search.
						return false;
					}
				});
		// 搜索历史列表控件
		lv_search_history_list = (ListView) findViewById(R.id.lv_search_history);
		initSearchHistoryListData();
		// 设置历史列表的监听
		lv_search_history_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 is the row position, which lines up with list because the adapter
						// was built from that same list.
						String text = list.get(arg2).get("searchText");
						// 将点击的文字插入到过搜索框中
						et_searchbox_input.setText(text);
						// 判断是否为空，如果不为空，就可以发送
						if (!text.equals("")) {
							// 收起输入键盘
							InputMethodManager imm = (InputMethodManager) et_searchbox_input
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							// 开始进行搜索
							doSearch(text);
						}

					}
				});
		// 热门关键字
		tv_hotkey1 = (TextView) findViewById(R.id.tv_search_hot_text1);
		tv_hotkey2 = (TextView) findViewById(R.id.tv_search_hot_text2);
		tv_hotkey3 = (TextView) findViewById(R.id.tv_search_hot_text3);
		tv_hotkey4 = (TextView) findViewById(R.id.tv_search_hot_text4);
		tv_hotkey5 = (TextView) findViewById(R.id.tv_search_hot_text5);
		tv_hotkey6 = (TextView) findViewById(R.id.tv_search_hot_text6);
		tv_hotkey7 = (TextView) findViewById(R.id.tv_search_hot_text7);
		// StaticVar.strSearchHotKey must hold at least seven entries, one per label.
		tv_hotkey1.setText(StaticVar.strSearchHotKey[0]);
		tv_hotkey2.setText(StaticVar.strSearchHotKey[1]);
		tv_hotkey3.setText(StaticVar.strSearchHotKey[2]);
		tv_hotkey4.setText(StaticVar.strSearchHotKey[3]);
		tv_hotkey5.setText(StaticVar.strSearchHotKey[4]);
		tv_hotkey6.setText(StaticVar.strSearchHotKey[5]);
		tv_hotkey7.setText(StaticVar.strSearchHotKey[6]);
		tv_hotkey1.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey2.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey3.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey4.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey5.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey6.setOnClickListener(HotkeyOnClickListener);
		tv_hotkey7.setOnClickListener(HotkeyOnClickListener);
	}

	// 初始化查询历史列表数据
	private void initSearchHistoryListData() {
		// Binds each history map's searchText value to the row's text view; getData refills the
		// shared list first.
		SimpleAdapter searchHistoryListAdapter = new SimpleAdapter(this,
				getData(), R.layout.search_history_list_item,
				new String[] { "searchText" },
				new int[] { R.id.tv_search_history_item });
		lv_search_history_list.setAdapter(searchHistoryListAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The history is rebuilt on every return so that keywords saved by earlier searches
		// appear. SearchMoreActivity returns either code 1 with a keyword extra or code 20 with no
		// data, and only the first case starts a search, because the branch depends on the data
		// and not on the result code.
		initSearchHistoryListData();
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String keyword = bundle.getString("keyword");
				et_searchbox_input.setText(keyword);
				doSearch(keyword);
			}
		}
	}

	// 使用搜索历史表数据，返回搜索历史数据
	private List<Map<String, String>> getData() {
		// Clears and refills the same list that the adapter and the click handler use.
		list.clear();
		// Rows come newest first by id; column 1 is read as the keyword, so the table's second
		// column must hold the name.
		Cursor cursor = StaticVar.sqldb.query("history_search", null, null,
				null, null, null, "id desc");
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("searchText", cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	/**
	 * 显示搜索的更多热词Activity
	 * 
	 * @param v
	 */
	public void onMoreClick(View v) {
		Intent searchMoreActivity = new Intent(this, SearchMoreActivity.class);
		// Request code 1; the chosen keyword comes back through onActivityResult.
		startActivityForResult(searchMoreActivity, 1);
	}

	/**
	 * 清除搜索框按钮事件
	 * 
	 * @param v
	 */
	public void onClearSearchClick(View v) {
		et_searchbox_input.setText("");
	}

	/**
	 * 选择城市事件
	 * 
	 * @param v
	 */
	public void onSeachClick(View v) {
		new AlertDialog.Builder(this)
				.setTitle("选择城市")
				.setItems(R.array.city,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes the same string array that supplied the dialog
								// items, so the tapped entry is the one applied.
								String[] cityList = getResources()
										.getStringArray(R.array.city);
								tv_searchbox_search.setText(cityList[which]);
								// The choice is held in StaticVar for the query and written to the
								// city_name table so it is kept.
								StaticVar.CITYNAME = cityList[which];
								updateCityname(cityList[which]);
								// A non-blank keyword is searched again at once for the newly
								// chosen city.
								if (!et_searchbox_input.getText().toString()
										.trim().equals(""))
									doSearch(et_searchbox_input.getText()
											.toString().trim());
							}
						}).show();
	}

	// 按关键字进行查询
	private void doSearch(final String keyword) {
		// Empty keywords are ignored; callers trim first, so blank input never reaches the
		// network.
		if (!keyword.equals("")) {
			InputMethodManager imm = (InputMethodManager) et_searchbox_input
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The modal dialog stays up until the posted update runs on the UI thread.
			progress = ProgressDialog.show(this, "查询", "正在进行查询,请稍等。。。");
			// 新建一个线程访问数据
			Thread t = new Thread() {
				@Override
				public void run() {

					// Reset before the request so that a failure leaves null for updateUI to
					// reject.
					mResultJSONString = null;
					try {
						// 转义单引号并进行URL编码，避免破坏查询条件
						String sQueryText = URLEncoder.encode(keyword.replace("'", "''"), "UTF-8");
						String queryString = "f=json";
						queryString += ("&text=" + sQueryText);
						// The placeholders TTTT, CCCC, PPPP and SSSS are filled below with the
						// keyword, the city, the page and the page size.
						queryString += "&where=name%20contains%20%27TTTT%27%20and%20citycode=%27CCCC%27%20and%20currentpage=PPPP%20and%20pagesize=SSSS";
						queryString += "&returnGeometry=false";
						queryString += "&outFields=*";
						queryString = queryString.replace("TTTT", sQueryText);
						// For this one city-list entry the whole citycode condition is cut out, so
						// the query covers every city code; any other name fills CCCC.
						if (StaticVar.CITYNAME.equals("湖南省"))
							queryString = queryString.replace(
									"and%20citycode=%27CCCC%27%20", "");
						else
							queryString = queryString.replace("CCCC",
									StaticVar.CITYNAME);
						// Always asks for page 1; the page size comes from
						// StaticVar.SEARCH_PAGE_COUNT.
						queryString = queryString.replace("PPPP", "1");
						queryString = queryString.replace("SSSS", String.valueOf(StaticVar.SEARCH_PAGE_COUNT));
						queryString = "http://203.0.113.10/gt_search_poi/rest/services/search/MapServer/0/query?"
								+ queryString;
						mResultJSONString = HttpUtil
								.queryStringForGet(queryString);
					} catch (Exception e) {
						// Any failure while building or sending the request leaves a null result.
						mResultJSONString = null;
					}
					// mHandler was created on the UI thread along with the activity, so updateUI
					// runs there and can touch views.
					mHandler.post(mUpdateResults);
				}
			};
			// The history insert below runs at once on the UI thread without waiting for the
			// response, so a search with no hits is still recorded.
			t.start();
			// 插入搜索历史
			saveSearchText(keyword);
		}
	}

	// 需要返回的查询结果
	private String mResultJSONString = null;
	/**
	 * Created when the activity is constructed, which binds it to the main thread's looper.
	 */
	final Handler mHandler = new Handler();
	// 当线程执行完成的Runnable（　更新界面）
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			updateUI();
		}
	};

	// 更新界面
	void updateUI() {
		try {
			// A null or unparsable response throws here and falls into the catch, which dismisses
			// the dialog and shows the exception message.
			JSONObject jsonObject = new JSONObject(mResultJSONString);
			iTotalPage = jsonObject.getInt("pageCount");
			// No pages means no hits: the activity stays open and the history list is rebuilt so
			// the keyword just saved shows.
			if (iTotalPage == 0) {
				progress.dismiss();
				Toast.makeText(this, "没有搜索到结果！", Toast.LENGTH_LONG).show();
				initSearchHistoryListData();
			} else {
				JSONArray jsonArray = jsonObject.getJSONArray("features");
				initSearchResultData(jsonArray);
			}
		} catch (Exception e) {
			progress.dismiss();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// 组织查询数据，返回给打开程序
	private void initSearchResultData(JSONArray jsonArray) throws JSONException {
		// Cleared so that each response fills the list from scratch.
		mSearchResultData.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			jsonObject = jsonObject.getJSONObject("attributes");
			double lon = jsonObject.getDouble("lon");
			double lat = jsonObject.getDouble("lat");
			String name = jsonObject.getString("name");
			String address = jsonObject.getString("address");
			Map<String, Object> mapAttr = new HashMap<String, Object>();
			// index keeps the zero-based position of the feature in the response.
			mapAttr.put("index", i);
			mapAttr.put("name", name);
			// Two region prefixes are stripped from the address text before it is stored.
			address = address.replace("亚洲", "");
			address = address.replace("中国", "");
			mapAttr.put("address", address);
			Point point = new Point();
			point.setX(lon);
			point.setY(lat);
			// The graphic carries the point and the attribute map, with no symbol.
			Graphic graphic = new Graphic(point, null, mapAttr);
			Map<String, Object> map = new HashMap<String, Object>();
			// The display name is numbered from 1. A 20-character name gives 6 + 20 = 26
			// characters, which is over 22, so the first 18 are kept plus three dots, 21 in all.
			String string = (i + 1) + ".    "
					+ graphic.getAttributeValue("name");
			if (string.length() > 22)
				string = string.substring(0, 18) + "...";
			map.put("name", string);
			map.put("address", graphic.getAttributeValue("address"));
			map.put("index", i);
			// A distance is added only when a located point is known. Both points are projected
			// from reference 4490 to 102100 so the distance is measured in one reference, then
			// truncated to int.
			if (StaticVar.pointLocated != null) {
				Geometry g1 = GeometryEngine.project(StaticVar.pointLocated,
						SpatialReference.create(4490),
						SpatialReference.create(102100));
				Geometry g2 = GeometryEngine.project(graphic.getGeometry(),
						SpatialReference.create(4490),
						SpatialReference.create(102100));
				int ilength = (int) GeometryEngine.distance(g1, g2,
						SpatialReference.create(102100));
				map.put("length", ilength);
			}
			map.put("graphic", graphic);
			mSearchResultData.add(map);
		}
		// The caller receives the total page count, current page 1, the keyword, the first result
		// on its own and the full list, marked with the flag search.
		Bundle bundle = new Bundle();
		bundle.putInt("totalpage", iTotalPage);
		bundle.putInt("currentpage", 1);
		bundle.putString("keyword", et_searchbox_input.getText().toString()
				.trim());
		bundle.putSerializable("graphic", (Serializable) mSearchResultData
				.get(0));
		bundle.putSerializable("graphics", (Serializable) mSearchResultData);
		bundle.putString("flag", "search");
		Intent intentResult = new Intent();
		intentResult.putExtras(bundle);
		// Result code 1 tells the caller that results are attached.
		setResult(1, intentResult);
		// 关闭当前活动
		this.finish();
		progress.dismiss();
	}

	// 更新城市名
	@SuppressLint("SimpleDateFormat")
	private void updateCityname(String text) {
		ContentValues cv = new ContentValues();
		// Overwrites the row with id 0, so the current city is kept in that one row.
		cv.put("name", text);
		StaticVar.sqldb.update("city_name", cv, "id=?", new String[] { "0" });
	}

	// 保存搜索历史
	@SuppressLint("SimpleDateFormat")
	private void saveSearchText(String text) {
		// Duplicates are not inserted, so a repeated keyword keeps its original id and its place
		// in the id-ordered history.
		if (!isSearchTextExist(text)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			ContentValues cv = new ContentValues();
			Date date = new Date();
			cv.put("name", text);
			// The timestamp is stored as text in the pattern above.
			cv.put("date", dateFormat.format(date));
			StaticVar.sqldb.insert("history_search", null, cv);
		}
	}

	// 检查输入的文本是否存在，存在返回true，不存在返回false
	private Boolean isSearchTextExist(String keyword) {
		String sql = "select * from history_search where name=?";
		Cursor cursor;
		Boolean bz = false;
		try {
			// The query is parameterised, so quotes in the keyword need no escaping here.
			cursor = StaticVar.sqldb.rawQuery(sql, new String[] { keyword });
			if (cursor.moveToNext()) {
				bz = true;
			}
			cursor.close();
		} catch (Exception e) {
		}
		// Any database exception is swallowed and reported as false, so the insert goes ahead.
		return bz;
	}

	/**
	 * 清除搜索历史按钮事件
	 * 
	 * @param v
	 */
	public void onClearHistorySearchClick(View v) {
		// Deletes every history row; the reload below then finds an empty table.
		StaticVar.sqldb.delete("history_search", null, null);
		list.clear();
		initSearchHistoryListData();
	}

	/**
	 * 后退
	 * 
	 * @param v
	 */
	public void onSearchBackClick(View v) {
		// Result code 0 with no data tells the caller that nothing was searched.
		this.setResult(0, null);
		this.finish();
	}

}
