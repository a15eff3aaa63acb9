/*
 * Adapter that draws one list row for each result map held by SearchResultListActivity1 and turns
 * taps on a row into one of two ways out of that activity. Each row's two tappable areas carry the
 * row's map as their tag, so the click handlers read the chosen result back from the view, not
 * from the position. The top area hands the current page, keyword and full list back to whoever
 * started the list. The goto area closes the list and has the main activity open RouteActivity for
 * that result.
 */
package com.welriza.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.route.RouteActivity;
import com.welriza.util.StaticVar;
import com.esri.core.map.Graphic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter1 extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;
	private SearchResultListActivity1 context;

	public SearchResultAdapter1(SearchResultListActivity1 context, List<Map<String, Object>> mData_) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		mData = mData_;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are never looked up through getItem or getItemId; each row value is read straight
		// from mData by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
		{
			// A recycled row is reused as is, but its child views are found again and every field
			// and tag is rewritten below, so nothing from a previous position survives.
			convertView = mInflater.inflate(R.layout.search_result_list_item, null);

		}
		// 获取各个控件对象
		ViewItem viewItem = new ViewItem();
		viewItem.tv_search_result_item_name = (TextView) convertView
				.findViewById(R.id.tv_search_result_item_name);
		viewItem.tv_search_result_item_adrress = (TextView) convertView
				.findViewById(R.id.tv_search_result_item_adrress);
		viewItem.tv_search_result_item_length = (TextView) convertView
				.findViewById(R.id.tv_search_result_item_length);
		viewItem.tv_search_result_item_telephone = (TextView) convertView
				.findViewById(R.id.tv_search_result_item_telephone);
		viewItem.ll_search_result_item_goto = (LinearLayout) convertView
				.findViewById(R.id.ll_search_result_item_goto);
		viewItem.ll_search_result_item_goto.setTag(mData.get(position));
		viewItem.ll_search_result_item_top = (LinearLayout) convertView
				.findViewById(R.id.ll_search_result_item_top);
		viewItem.ll_search_result_item_top.setTag(mData.get(position));

		// 赋值
		viewItem.tv_search_result_item_name.setText(mData.get(position)
				.get("name").toString());
		// Like name above, address must be present and non-null, or toString throws.
		viewItem.tv_search_result_item_adrress.setText(mData.get(position)
				.get("address").toString());

		Object lengthObject = mData.get(position).get("length");
		// length is only put by the list activity when a query point exists; it is an integer
		// shown with the metre suffix, so 152 becomes 152米. Rows without it get an empty label so
		// a recycled view shows no old distance.
		if (lengthObject != null) {
			viewItem.tv_search_result_item_length.setText(mData.get(position)
					.get("length").toString() + "米");
		} else {
			viewItem.tv_search_result_item_length.setText("");
		}

		viewItem.ll_search_result_item_top
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("totalpage",context.iTotalPage);//总页数
						bundle.putInt("currentpage",context.iCurrentPage);//当前页号
						bundle.putString("keyword",context.sKeyWord);
						bundle.putSerializable("graphic", (Serializable) v.getTag());
						bundle.putSerializable("graphics",(Serializable) mData);
						Intent intentResult = new Intent();//得到新Activity 关闭后返回的数据
						// setResult keeps this same Intent, so extras added after it still reach
						// the caller when finish runs: code 2 with the query point for nearby
						// lists, code 1 for search.
						if(context.flag.equals("nearby")){
							bundle.putSerializable("point", context.queryPoint);//当前点
							context.setResult(2, intentResult);
						}else if(context.flag.equals("search")){
							context.setResult(1, intentResult);
						}
						intentResult.putExtras(bundle);
						context.finish();
					}
				});

		viewItem.ll_search_result_item_goto
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Map<String,Object> map = (Map<String,Object>)v.getTag();
						Graphic graphic = (Graphic)map.get("graphic");

						//去这里路径规划
						if(StaticVar.pointLocated == null)
						{
							Toast.makeText(context, "没有获取到当前位置，请先定位！", Toast.LENGTH_LONG).show();
						}
						else
						{
							Bundle bundle = new Bundle();
							if(context.flag.equals("nearby")){
								bundle.putString("flag", "nearby_goto");
							}else if(context.flag.equals("search")){
								bundle.putString("flag", "search_goto");
							}						
							bundle.putSerializable("graphic", graphic);
							Intent intent = new Intent(context, RouteActivity.class);
							intent.putExtras(bundle);
							// The list is closed first and the route screen is started from the
							// main activity with request code 1, so its result goes back there
							// rather than to this list.
							context.finish();
							StaticVar.mainActivity.startActivityForResult(intent, 1);
						}

					}
				});

		convertView.setTag(viewItem);
		return convertView;
	}

	public final class ViewItem {
		public TextView tv_search_result_item_name;
		public TextView tv_search_result_item_adrress;
		public TextView tv_search_result_item_length;
		public LinearLayout ll_search_result_item_top;
		public LinearLayout ll_search_result_item_goto;
		public TextView tv_search_result_item_telephone;
	}
}
