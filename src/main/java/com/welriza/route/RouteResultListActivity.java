/*
 * Shows the steps of a computed route as a numbered list and returns the tapped step to the
 * caller. The directions arrive as a serialized list of Graphic objects under the directions
 * extra. Each row keeps its Graphic, so a tap sends it back under the graphic extra with result
 * code 6. The back key and the back button end the screen with code 3.
 */
package com.welriza.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welriza.R;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteResultListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_result_list_activity);
		Intent intent = getIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Graphic> listDirections = (ArrayList<Graphic>) intent
				.getExtras().getSerializable("directions");
		// 获取ListView对象
		ListView listView = (ListView) findViewById(R.id.lv_listview_navresult_route);
		ArrayList<HashMap<String, Object>> listViewData = new ArrayList<HashMap<String, Object>>();

		// Rows are numbered from 1 and show the step's text attribute, e.g. a first step with text
		// Turn left becomes 1.Turn left.
		for (int i = 0; i < listDirections.size(); i++) {
			Graphic graphic = listDirections.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.main_icon_route);
			map.put("graphic", graphic);
			map.put("text", (i + 1) + "." + graphic.getAttributeValue("text").toString());
			listViewData.add(map);
		}

		// 适配器
		SimpleAdapter saImageItems = new SimpleAdapter(this, listViewData,
				R.layout.route_result_list_item,
				new String[] { "img", "text" },
				new int[] { R.id.iv_image, R.id.tv_text });
		listView.setAdapter(saImageItems);
		listView.setOnItemClickListener(new ItemClickListener());
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			Graphic graphic = (Graphic) item.get("graphic");

			Intent intentResult = new Intent();
			intentResult.putExtra("graphic", graphic);
			setResult(6, intentResult);
			finish();

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends the screen with result code 3.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		this.setResult(3, null);
		this.finish();
		return super.onKeyDown(keyCode, event);
	}

	// 返回按钮
	public void onBackClick(View v) {
		this.setResult(3, null);
		this.finish();
	}
}
