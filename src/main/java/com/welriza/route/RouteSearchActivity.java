/*
 * Lets the user find a route start or end point by keyword. onCreate reads the flag, name and
 * point extras to decide which endpoint is being chosen, and keeps the other endpoint. doSearch
 * fetches matching places over HTTP on a worker thread, and the handler hands the JSON back to
 * updateUI on the main thread, which fills the list through initSearchResultData. Picking a row,
 * asking to pick on the map, or going back each finishes the screen with result code 7 and a code
 * extra of 0 or 1, -1 or -2. mResultJSONString and progress are shared between the search thread
 * and the UI callbacks.
 */
package com.welriza.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.esri.core.geometry.Point;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteSearchActivity extends Activity {

	private Context context;
	/**
	 * Holds either the start label or the end label; it decides the code extra on item click, the
	 * result code in onActivityResult and the flag passed on by onSelectPointFromMap.
	 */
	private String sStartOrEndFlag;
	/**
	 * Read from the incoming point extra in both branches and sent back, together with nameString,
	 * with a row pick or a map-pick request.
	 */
	private Point point1;
	private String nameString;
	private Bundle bundle;
	
	private EditText et_route_search_input;
	private ImageView iv_route_search_clean;
	private TextView tv_route_search_btn;
	private ListView lv_route_search_result;
	private ProgressDialog progress;
	
	/**
	 * Written by the worker thread in doSearch and read by updateUI; null means the request threw.
	 */
	private String mResultJSONString = null;
	
	/**
	 * One map per list row, in the same order as the adapter rows, so a clicked position indexes
	 * straight into it.
	 */
	private List<Map<String, Object>> mSearchResultData = new ArrayList<Map<String, Object>>();
	
	/**
	 * Built when the activity object is created on the main thread, so posted runnables run
	 * updateUI there, where views may be touched.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};
	FeatureSet results = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_search_activity);
		context=this;
		iv_route_search_clean = (ImageView) findViewById(R.id.iv_route_search_clean);
		tv_route_search_btn = (TextView) findViewById(R.id.tv_route_search_btn);
		et_route_search_input = (EditText) findViewById(R.id.et_route_search_input);
		lv_route_search_result = (ListView) findViewById(R.id.lv_route_search_result);
		
		//给控件添加监听事件
		et_route_search_input.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The search button and the clear icon show only while the box holds text.
				if (!et_route_search_input.getText().toString().equals("")) {
					tv_route_search_btn.setVisibility(View.VISIBLE);
					iv_route_search_clean.setVisibility(View.VISIBLE);
				}else {
					tv_route_search_btn.setVisibility(View.INVISIBLE);
					iv_route_search_clean.setVisibility(View.INVISIBLE);
				}
			}	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {	
			}
		});
		
		//输入框回车事件
		et_route_search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager) et_route_search_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					doSearch();
				}
				// Returning false leaves the editor action to its default handling after the
				// search has started.
				return false;
			}
		});
		
		//结果列表项选中事件
		lv_route_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle bundle = new Bundle();
				bundle.putString("flag", sStartOrEndFlag);

				// arg2 is the row position; mSearchResultData and the adapter share order, so this
				// is the tapped result.
				Map<String, Object> map = mSearchResultData.get(arg2);
				Graphic resultLocation = (Graphic) map.get("graphic");
				Point p = (Point) resultLocation.getGeometry();
				if (p!=null) {
					Intent i = new Intent();
					// The name sent back is the display name, already cut to 21 characters when it
					// was longer than 22.
					i.putExtra("name", map.get("name").toString());
					i.putExtra("point", p);
					if (point1 != null) {
						i.putExtra("name1", nameString);
						i.putExtra("point1", point1);
					}
					// Code 0 marks a chosen start point and 1 an end point.
					if (sStartOrEndFlag.equals("起点")) {
						i.putExtra("code", 0);
					} else {
						i.putExtra("code", 1);
					}
					i.putExtra("flag", "selectpoint");
					setResult(7,i);
					finish();
				}
			}	
		});
		
		Intent intent = getIntent();
		bundle = intent.getExtras();
		String flag = bundle.getString("flag");
		nameString = bundle.getString("name");
		
		//判断查询起点还是终点
		if (flag.equals("输入起点...")) {
			sStartOrEndFlag = "起点";
			point1 = (Point) bundle.getSerializable("point");
		}else {
			sStartOrEndFlag = "终点";
			point1 = (Point) bundle.getSerializable("point");
		}
		
		if (flag != null) {
			et_route_search_input.setHint(flag);
		}	
	}
	
	/**
	 * 查询结果数据处理
	 */
	void updateUI() {
		JSONArray array;	
		// A pageCount of 0 means nothing matched; otherwise the features array fills the list. Any
		// exception, from a failed request or a missing key, lands in the catch block, which
		// closes the dialog and shows the exception message. The dialog is closed on all three
		// paths, by initSearchResultData on success.
		try {
			JSONObject mJsonObject = new JSONObject(mResultJSONString);
			int count = mJsonObject.getInt("pageCount");
			if (count == 0) {
				progress.dismiss();
				Toast.makeText(context, "没有查询到结果！", Toast.LENGTH_LONG).show();
				return;
			} else{
				array = mJsonObject.getJSONArray("features");
				initSearchResultData(array);
			}
		} catch (Exception e) {
			progress.dismiss();
			Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 关键字查询
	 */
	private void doSearch() {
		// The dialog is assigned before the thread starts, so progress is set by the time updateUI
		// dismisses it.
		progress = ProgressDialog.show(context, "查询", "正在进行查询,请稍等。。。");
		Thread t = new Thread() {
			public void run() {
				mResultJSONString = null;
				try {
					String sQueryText = et_route_search_input.getText().toString().trim();	
					// 转义单引号并进行URL编码，避免破坏查询条件
					sQueryText = URLEncoder.encode(sQueryText.replace("'", "''"), "UTF-8");
					String url="";
					String params="f=json";
					params += "&text=" + sQueryText;
					// The placeholders TTTT, CCCC, PPPP and SSSS are filled in below with the
					// keyword, the city name, the page number and the page size.
					params += "&where=name%20contains%20%27TTTT%27%20and%20citycode=%27CCCC%27%20and%20currentpage=PPPP%20and%20pagesize=SSSS";
					params += "&returnGeometry=false";
					params += "&outFields=*";
					params = params.replace("TTTT",sQueryText);
					
					// For the province-level name the whole citycode condition is cut out, leaving
					// name contains ... and currentpage=..., so the search is not limited to one
					// city; otherwise CCCC becomes the city name.
					if (StaticVar.CITYNAME.equals("湖南省")) {
						params =	params.replace("and%20citycode=%27CCCC%27%20","");
					}else {
						params = params.replace("CCCC", StaticVar.CITYNAME);
					}
					
					// Only page 1 is requested, sized by SEARCH_PAGE_COUNT, so at most that many
					// rows appear.
					params = params.replace("PPPP","1").replace("SSSS",String.valueOf(StaticVar.SEARCH_PAGE_COUNT));
					url = "http://203.0.113.10/gt_search_poi/rest/services/search/MapServer/0/query?" + params;
					mResultJSONString = HttpUtil.queryStringForGet(url);
					
				} catch (Exception e) {
					mResultJSONString = null;
				}
				// Posting runs updateUI on the main thread whether the request worked or not.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	
	/**
	 * 初始化查询结果
	 * @param array
	 * @throws JSONException
	 */
	private void initSearchResultData(JSONArray array) throws JSONException {																											
			// Clearing first makes each search replace the list instead of adding to it.
			mSearchResultData.clear();
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i)
						.getJSONObject("attributes");
				// lon and lat become x and y of the point that a row click later returns.
				double east = item.getDouble("lon");
				double north = item.getDouble("lat");
				String poiName = item.getString("name");
				String poiAddr = item.getString("address");
				Map<String, Object> attr = new HashMap<String, Object>();
				attr.put("name", poiName);
				attr.put("address", poiAddr);
				Point p = new Point();
				p.setX(east);
				p.setY(north);
				Graphic g = new Graphic(p, null, attr);
				Map<String, Object> map = new HashMap<String, Object>();
				String name = "" + g.getAttributeValue("name");
				// Names over 22 characters keep the first 18 plus three dots, so a 25-character
				// name becomes 21 characters; only the name entry is shortened, and the list text
				// keeps the full name.
				if (name.length() > 22) {
					name = name.substring(0, 18) + "...";
				}
				map.put("name", name);
				// i + 1 is added as a number before the string join, so row 0 reads 1. followed by
				// spaces and the name.
				map.put("text", i + 1 + ".    "
						+ g.getAttributeValue("name"));
				map.put("address", g.getAttributeValue("address"));
				map.put("index", i);
				map.put("graphic", g);
				mSearchResultData.add(map);
			}
			SimpleAdapter listAdapter = new SimpleAdapter(this, mSearchResultData,
					R.layout.route_search_result_item, new String[] { "text" },
					new int[] { R.id.tv_route_search_result_item });
			lv_route_search_result.setAdapter(listAdapter);

		// Reached only when every feature parsed; a JSONException escapes to updateUI, which
		// closes the dialog there.
		progress.dismiss();
	}
	
	/**
	 * 地图中选点
	 * @param v
	 */
	public void onSelectPointFromMap(View v){
		// Ends the screen with code -1 and result 7, carrying the endpoint label and, when
		// present, the other endpoint and its name under point and name.
		Bundle bundle = new Bundle();
		bundle.putString("flag", sStartOrEndFlag);
		Intent intent = new Intent();
		if (point1 != null) {
			bundle.putSerializable("point", point1);
			bundle.putString("name", nameString);
		}
		bundle.putInt("code", -1);
		intent.putExtras(bundle);
		setResult(7,intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returned data is forwarded as is, with result 0 when the start is being chosen and 1 for
		// the end; null data leaves this screen open.
		if (data!=null) {
			if (sStartOrEndFlag.equals("起点")) {
				setResult(0, data);
			} else {
				setResult(1, data);
			}
			finish();
		}
	}
	
	public void onSearchClick(View v) {
		// Blank or whitespace-only input is refused with a toast before any request starts.
		if (et_route_search_input.getText().toString().trim().equals("")) {
			Toast.makeText(context, "请输入查询关键字！", Toast.LENGTH_LONG).show();
		} else {
			InputMethodManager imm = (InputMethodManager) et_route_search_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			doSearch();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with code -2 and the original extras.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		Intent intent = new Intent();
		intent.putExtra("code", -2);
		intent.putExtras(bundle);
		setResult(7,intent);
		finish();
		return super.onKeyDown(keyCode, event);
	}
	
	public void onRouteSearchBackClick(View v) {
		// Gives the same result as the Back key: result 7 with code -2 and the incoming extras.
		Intent intent = new Intent();
		intent.putExtra("code", -2);
		intent.putExtras(bundle);
		setResult(7,intent);
		finish();
	}

}
