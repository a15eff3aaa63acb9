/*
 * Renders each map from SearchMoreActivity as one list row of eight keyword cells, taking each
 * cell's text and colour from the map. One shared click listener sends the tapped keyword back
 * through the hosting activity with result code 1 and finishes it. getItem returns null and
 * getItemId returns 0, so the list relies on getCount and getView.
 */
package com.welriza.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welriza.R;

import java.util.List;
import java.util.Map;

public class SearchMoreHotAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;
	/**
	 * Hosting activity, used by the click listener to set the result and finish.
	 */
	private SearchMoreActivity context;

	public SearchMoreHotAdapter(SearchMoreActivity context,
			List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		mData = list;
	}

	@Override
	public int getCount() {
		// One row per map in the list given to the constructor.
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; a new row is inflated only when none is supplied.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.search_more_hot_tiem, null);
		}
		// A fresh holder is built and all eight cells are looked up on every call, whether the row
		// was recycled or not.
		ViewItem viewItem = new ViewItem();
		viewItem.tv_search_1 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text1);
		viewItem.tv_search_2 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text2);
		viewItem.tv_search_3 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text3);
		viewItem.tv_search_4 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text4);
		viewItem.tv_search_5 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text5);
		viewItem.tv_search_6 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text6);
		viewItem.tv_search_7 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text7);
		viewItem.tv_search_8 = (TextView) convertView
				.findViewById(R.id.tv_search_morehot_text8);
		// Each cell's text comes from the matching name key, so every row map must contain all
		// eight names.
		viewItem.tv_search_1.setText(mData.get(position).get("name1")
				.toString());
		viewItem.tv_search_2.setText(mData.get(position).get("name2")
				.toString());
		viewItem.tv_search_3.setText(mData.get(position).get("name3")
				.toString());
		viewItem.tv_search_4.setText(mData.get(position).get("name4")
				.toString());
		viewItem.tv_search_5.setText(mData.get(position).get("name5")
				.toString());
		viewItem.tv_search_6.setText(mData.get(position).get("name6")
				.toString());
		viewItem.tv_search_7.setText(mData.get(position).get("name7")
				.toString());
		viewItem.tv_search_8.setText(mData.get(position).get("name8")
				.toString());
		// Every cell gets the same listener, which decides what to do from the cell's text alone.
		viewItem.tv_search_1.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_2.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_3.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_4.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_5.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_6.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_7.setOnClickListener(HotkeyOnClickListener);
		viewItem.tv_search_8.setOnClickListener(HotkeyOnClickListener);
		// Colours are stored as the decimal text of an ARGB int, so opaque colours are negative;
		// for example -16777216 parses to 0xFF000000, opaque black.
		viewItem.tv_search_1.setTextColor(Integer.parseInt(mData.get(position)
				.get("color1").toString()));
		viewItem.tv_search_2.setTextColor(Integer.parseInt(mData.get(position)
				.get("color2").toString()));
		viewItem.tv_search_3.setTextColor(Integer.parseInt(mData.get(position)
				.get("color3").toString()));
		viewItem.tv_search_4.setTextColor(Integer.parseInt(mData.get(position)
				.get("color4").toString()));
		viewItem.tv_search_5.setTextColor(Integer.parseInt(mData.get(position)
				.get("color5").toString()));
		viewItem.tv_search_6.setTextColor(Integer.parseInt(mData.get(position)
				.get("color6").toString()));
		viewItem.tv_search_7.setTextColor(Integer.parseInt(mData.get(position)
				.get("color7").toString()));
		viewItem.tv_search_8.setTextColor(Integer.parseInt(mData.get(position)
				.get("color8").toString()));
		convertView.setTag(viewItem);

		return convertView;
	}

	View.OnClickListener HotkeyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cell text itself is the keyword returned to the caller.
			String keyword = (String) ((TextView) v).getText();
			// Blank cells do nothing.
			if (!keyword.trim().equals(""))
				if (!keyword.replace("[", "").replace("]", "").equals("热词")) {
					Bundle bundle = new Bundle();
					bundle.putString("keyword", ((TextView) v).getText().toString().trim());
					Intent intentResult = new Intent();
					intentResult.putExtras(bundle);
					// Result code 1 with a keyword extra is what SearchActivity.onActivityResult
					// reads to start a search.
					context.setResult(1, intentResult);
					// 关闭当前活动
					context.finish();

				}
		}

	};

	/**
	 * Holds the eight cell views of one row and is stored as that row's tag.
	 */
	public final class ViewItem {
		public TextView tv_search_1;
		public TextView tv_search_2;
		public TextView tv_search_3;
		public TextView tv_search_4;
		public TextView tv_search_5;
		public TextView tv_search_6;
		public TextView tv_search_7;
		public TextView tv_search_8;
	}
}
