/*
 * Binds each map in mData to a category row that has a title, two images and six text labels.
 * Every map needs the keys text1 to text6, "title", "image_go" and "image_image". The image values
 * are drawable resource ids kept as numbers or numeric strings. Tapping a non-empty label writes
 * its text into the owning NearbyActivity's sKeyWord and then calls that activity's doSearch.
 */
package com.welriza.nearby;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriza.R;

import java.util.List;
import java.util.Map;

public class NearybyTypeListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held as passed in, so the adapter reads the caller's list directly.
	 */
	private List<Map<String, Object>> mData;

	/**
	 * Receives the tapped keyword and runs the search.
	 */
	private NearbyActivity context;

	public NearybyTypeListAdapter(NearbyActivity context_, List<Map<String, Object>> mData_) {
		mInflater = LayoutInflater.from(context_);
		context = context_;
		mData = mData_;
	}

	/**
	 * Holds the views of one row. A new one is filled on each getView call and is not attached to
	 * the row view.
	 */
	public final class ViewItem {
		public TextView tv_nearby_type_1;
		public TextView tv_nearby_type_2;
		public TextView tv_nearby_type_3;
		public TextView tv_nearby_type_4;
		public TextView tv_nearby_type_5;
		public TextView tv_nearby_type_6;
		public TextView tv_nearby_type_title;
		public ImageView iv_nearby_type_go;
		public ImageView iv_nearby_type_image;
	}

	@Override
	public int getCount() {
		return mData.size(); // 返回数组的长度
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position); // 根据位置返回相应的值
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is offered and inflates a new row otherwise, without a
		// parent.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.nearby_type_item, null);
		}

		ViewItem viewItem = new ViewItem();
		viewItem.tv_nearby_type_1 = (TextView) convertView.findViewById(R.id.tv_nearby_type_1);
		viewItem.tv_nearby_type_2 = (TextView) convertView.findViewById(R.id.tv_nearby_type_2);
		viewItem.tv_nearby_type_3 = (TextView) convertView.findViewById(R.id.tv_nearby_type_3);
		viewItem.tv_nearby_type_4 = (TextView) convertView.findViewById(R.id.tv_nearby_type_4);
		viewItem.tv_nearby_type_5 = (TextView) convertView.findViewById(R.id.tv_nearby_type_5);
		viewItem.tv_nearby_type_6 = (TextView) convertView.findViewById(R.id.tv_nearby_type_6);
		viewItem.tv_nearby_type_title = (TextView) convertView.findViewById(R.id.tv_nearby_type_title);
		viewItem.iv_nearby_type_go = (ImageView) convertView.findViewById(R.id.iv_nearby_type_go);
		viewItem.iv_nearby_type_image = (ImageView) convertView.findViewById(R.id.iv_nearby_type_image);

		// Every text key must be present: a missing one makes toString throw a
		// NullPointerException.
		viewItem.tv_nearby_type_1.setText(mData.get(position).get("text1").toString());
		viewItem.tv_nearby_type_2.setText(mData.get(position).get("text2").toString());
		viewItem.tv_nearby_type_3.setText(mData.get(position).get("text3").toString());
		viewItem.tv_nearby_type_4.setText(mData.get(position).get("text4").toString());
		viewItem.tv_nearby_type_5.setText(mData.get(position).get("text5").toString());
		viewItem.tv_nearby_type_6.setText(mData.get(position).get("text6").toString());

		viewItem.tv_nearby_type_title.setText(mData.get(position).get("title").toString());

		// The value is parsed from its string form, so an Integer or a numeric String both work.
		// Anything else throws NumberFormatException.
		viewItem.iv_nearby_type_go.setImageResource(Integer.parseInt(mData.get(position).get("image_go").toString()));
		viewItem.iv_nearby_type_image.setImageResource(Integer.parseInt(mData.get(position).get("image_image").toString()));

		// Labels with empty text get no click listener.
		if (!viewItem.tv_nearby_type_1.getText().equals("")) {
			viewItem.tv_nearby_type_1.setOnClickListener(MyOnClickListener);
		}
		if (!viewItem.tv_nearby_type_2.getText().equals("")) {
			viewItem.tv_nearby_type_2.setOnClickListener(MyOnClickListener);
		}
		if (!viewItem.tv_nearby_type_3.getText().equals("")) {
			viewItem.tv_nearby_type_3.setOnClickListener(MyOnClickListener);
		}
		if (!viewItem.tv_nearby_type_4.getText().equals("")) {
			viewItem.tv_nearby_type_4.setOnClickListener(MyOnClickListener);
		}
		if (!viewItem.tv_nearby_type_5.getText().equals("")) {
			viewItem.tv_nearby_type_5.setOnClickListener(MyOnClickListener);
		}
		if (!viewItem.tv_nearby_type_6.getText().equals("")) {
			viewItem.tv_nearby_type_6.setOnClickListener(MyOnClickListener);
		}
		return convertView;
	}

	/**
	 * One listener is shared by all six labels and reads the text of whichever label was clicked.
	 * Whitespace-only text is ignored, and other text is passed on untrimmed.
	 */
	View.OnClickListener MyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!((TextView) v).getText().toString().trim().equals("")) {
				context.sKeyWord = ((TextView) v).getText().toString();
				context.doSearch();
			}
		}
	};
}
