/*
 * Runs a keyword search screen whose result goes back to the screen that started it. A keyword
 * comes from the input box, through the keyboard's search action or the search button, or from a
 * tapped history row. New keywords are added to the history_nearby table through StaticVar.sqldb.
 * The screen then finishes with result 100 and a "keyword" extra. The history list is read from
 * that table into the shared list field, which both backs the adapter and answers row clicks, so
 * row positions and list indices agree.
 */
package com.welriza.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import com.welriza.R;
import com.welriza.util.StaticVar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbySearchActivity extends Activity {
	/**
	 * Shown together with tv_searchbox_nearby only while the input holds text.
	 */
	private ImageView iv_searchbox_clear;
	private TextView tv_searchbox_nearby;

	private EditText et_searchbox_input;
	private ListView lv_nearyby_history_list;

	/**
	 * Rows of the history list, each a map with the single key "searchText". getData rebuilds this
	 * same object and the item click indexes it by position, so it must stay the list the adapter
	 * shows.
	 */
	private List<Map<String, String>> list;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_search_activity);
		iv_searchbox_clear = (ImageView) findViewById(R.id.iv_searchbox_nearby_clean);
		tv_searchbox_nearby = (TextView) findViewById(R.id.tv_searchbox_nearby);
		lv_nearyby_history_list = (ListView) findViewById(R.id.lv_nearby_history);

		et_searchbox_input = (EditText) findViewById(R.id.et_searchbox_nearby_input);
		et_searchbox_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the whole box text untrimmed, so a box holding only "  " shows both
				// controls, yet doSearch trims that to "" and does nothing.
				if (!et_searchbox_input.getText().toString().equals("")) {
					tv_searchbox_nearby.setVisibility(View.VISIBLE);
					iv_searchbox_clear.setVisibility(View.VISIBLE);
				} else {
					tv_searchbox_nearby.setVisibility(View.INVISIBLE);
					iv_searchbox_clear.setVisibility(View.INVISIBLE);
				}
			}

		});

		et_searchbox_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard before searching. Returning false leaves the event unconsumed
				// for the editor's own handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { //点击搜索按钮
					InputMethodManager imm = (InputMethodManager) et_searchbox_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(NearbySearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					doSearch();
				}
				return false;
			}
		});

		lv_nearyby_history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row text is used as stored, without trimming. A tapped history entry already
				// exists, so saveSearchText adds no duplicate row.
				String keyword = list.get(position).get("searchText");
				et_searchbox_input.setText(keyword);

				if (!keyword.equals("")) {
					saveSearchText(keyword);

					Bundle bundle = new Bundle();
					bundle.putString("keyword", keyword);

					Intent intentResult = new Intent();
					intentResult.putExtras(bundle);

					// Same result code and "keyword" extra as doSearch, so the caller handles both
					// paths alike.
					NearbySearchActivity.this.setResult(100, intentResult);

					finish();
				}
			}
		});

		// Must be created before initNearybyHistoryListData, because getData clears it first.
		list = new ArrayList<Map<String, String>>();
		initNearybyHistoryListData();
	}

	private void initNearybyHistoryListData() {
		// A fresh adapter is built on each call over the same list object, so each refresh rereads
		// the table.
		SimpleAdapter searchHistoryListAdapter = new SimpleAdapter(NearbySearchActivity.this, getData(), R.layout.nearby_history_list_item,
				new String[] { "searchText" }, new int[] { R.id.tv_nearby_history_item });
		lv_nearyby_history_list.setAdapter(searchHistoryListAdapter);
	}

	private List<Map<String, String>> getData() {
		list.clear();

		// Sorting by "id desc" puts the newest entries first. Column 1 is read by position, so the
		// table's column order decides which value appears.
		Cursor cursor = StaticVar.sqldb.query("history_nearby", null, null, null, null, null, "id desc");
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("searchText", cursor.getString(1));
			list.add(map);
		}
		cursor.close();

		return list;
	}

	public void onNearbySearchClick(View v) {
		doSearch();
	}

	private void doSearch() {
		String keyword = et_searchbox_input.getText().toString().trim();
		// Trimmed, so "  cafe " is saved and returned as "cafe". An empty result leaves the screen
		// open with nothing saved.
		if (!keyword.equals("")) {
			saveSearchText(keyword);

			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);

			Intent intentResult = new Intent();
			intentResult.putExtras(bundle);

			NearbySearchActivity.this.setResult(100, intentResult);

			finish();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void saveSearchText(String text) {
		// Inserts only when no row has this exact name. The "date" column gets the current local
		// time as text.
		if (!isSearchTextExist(text)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ContentValues cv = new ContentValues();
			Date date = new Date();
			cv.put("name", text);
			cv.put("date", dateFormat.format(date));
			StaticVar.sqldb.insert("history_nearby", null, cv);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning child screen reloads the history, whatever its request or result code.
		initNearybyHistoryListData();
	}

	/**
	 * A failed query counts as "not found", so saveSearchText then inserts the keyword.
	 */
	private Boolean isSearchTextExist(String keyword) {
		Boolean b;
		String sql = "select * from history_nearby where name=?";
		try {
			Cursor cursor = StaticVar.sqldb.rawQuery(sql, new String[] { keyword });
			if (cursor.moveToNext()) {
				b = true;
			} else {
				b = false;
			}
			cursor.close();
		} catch (Exception e) {
			b = false;
		}

		return b;
	}

	public void onClearHistoryNearbyClick(View v) {
		// Deletes every history row, then rebinds the now empty list.
		StaticVar.sqldb.delete("history_nearby", null, null);
		initNearybyHistoryListData();
	}

	public void onNearbySearchClearClick(View v) {
		// Setting empty text fires onTextChanged, which hides the clear icon and the search text.
		et_searchbox_input.setText("");
	}

	public void onNearbySearchBackClick(View v) {
		// Back returns result 20 with no data, which the caller can tell apart from a search's
		// 100.
		setResult(20, null);
		finish();
	}
}
