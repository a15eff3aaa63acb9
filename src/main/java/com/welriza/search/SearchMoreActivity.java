/*
 * Builds one list row for each row of StaticVar.strSearchHotTextList, pairing eight keyword texts
 * with eight colours from the same row of iSearchHotColorList, and shows them through
 * SearchMoreHotAdapter. Tapping a keyword in the adapter returns it to the caller with result code
 * 1, and the back button returns code 20 with no data.
 */
package com.welriza.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welriza.R;
import com.welriza.util.StaticVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMoreActivity extends Activity {
	private ListView lv_more_hot_list;
	private List<Map<String, Object>> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_more_hot);
		lv_more_hot_list = (ListView) findViewById(R.id.lv_search_more);
		list = new ArrayList<Map<String, Object>>();
		// Each text row needs eight entries, and iSearchHotColorList needs a matching row of
		// eight. The adapter reads each colour back from its decimal text with Integer.parseInt.
		for (int i = 0; i < StaticVar.strSearchHotTextList.length; i++) {
			// The keys name1 to name8 and color1 to color8 must match the keys the adapter reads.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name1", StaticVar.strSearchHotTextList[i][0]);
			map.put("name2", StaticVar.strSearchHotTextList[i][1]);
			map.put("name3", StaticVar.strSearchHotTextList[i][2]);
			map.put("name4", StaticVar.strSearchHotTextList[i][3]);
			map.put("name5", StaticVar.strSearchHotTextList[i][4]);
			map.put("name6", StaticVar.strSearchHotTextList[i][5]);
			map.put("name7", StaticVar.strSearchHotTextList[i][6]);
			map.put("name8", StaticVar.strSearchHotTextList[i][7]);
			map.put("color1", StaticVar.iSearchHotColorList[i][0]);
			map.put("color2", StaticVar.iSearchHotColorList[i][1]);
			map.put("color3", StaticVar.iSearchHotColorList[i][2]);
			map.put("color4", StaticVar.iSearchHotColorList[i][3]);
			map.put("color5", StaticVar.iSearchHotColorList[i][4]);
			map.put("color6", StaticVar.iSearchHotColorList[i][5]);
			map.put("color7", StaticVar.iSearchHotColorList[i][6]);
			map.put("color8", StaticVar.iSearchHotColorList[i][7]);
			list.add(map);
		}
		// The adapter gets this activity so its click listener can set the result and finish.
		SearchMoreHotAdapter adapter = new SearchMoreHotAdapter(this, list);
		lv_more_hot_list.setAdapter(adapter);
	}

	/**
	 * 后退
	 * 
	 * @param v
	 */
	public void onBackClick(View v) {
		// With null data, SearchActivity only refreshes its history list and runs no search.
		this.setResult(20, null);
		this.finish();
	}

}
