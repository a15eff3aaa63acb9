/*
 * Lets the user pick a nearby-search category and returns the found places to the calling screen.
 * Categories appear as a two-page grid in a ViewPager with dot indicators, and also as a list.
 * Tapping a grid cell stores its text in sKeyWord and calls doSearch, which sends an HTTP GET from
 * a worker thread and posts updateUI back to the main thread through mHandler. updateUI checks the
 * JSON reply and hands the result array to initSearchResultData, which builds one row per place
 * with its distance from pointQuery, returns the rows under result code 2 and finishes. The search
 * button opens NearbySearchActivity, whose keyword result starts the same search.
 */
package com.welriza.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边查询主页面
 * 
 */
public class NearbyActivity extends Activity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Created anew by each doSearch call. Every branch of updateUI, or the end of
     * initSearchResultData, dismisses it.
     */
    private ProgressDialog progress = null; // 进度条
    /**
     * Written by the worker thread in doSearch and read by updateUI on the main thread after the
     * post. A value of null means the request failed or returned nothing.
     */
    private String mResultJSONString = null; // 查询返回的Json字符串
    private List<Map<String, Object>> mSearchResultData; // 搜索结果数据集
    /**
     * Taken from pageInfo.pageCount in the reply and passed back as "totalpage". Zero ends the
     * search with a no-result toast.
     */
    private int iTotalPage; // 查询结果总页数

    private ListView mListView;
    private List<Map<String, Object>> mTypeListData;

    private ViewPagerAdapter vpAdapter;
    private ViewPager nearby_viewpager;
    private List<View> nearby_viewpager_views;
    /**
     * Sizes the dots array and bounds setCurView and setCurDot. It must match the two grids added
     * to the pager and the number of ImageView children in the dot layout.
     */
    private static final int pagNum = 2;// ViewPager里面的页数

    /** 小点 */
    private ImageView[] dots;
    /**
     * Index of the dot currently shown as selected, meaning disabled. It starts at 0 in initDots.
     */
    private int currentIndex;

    private GridView gridview1;
    private GridView gridview2;

    public String sKeyWord; // 要查询的关键字，可能是其他页面传递过来的
    private Context context;
    /**
     * Read from the launching Intent; onKeyDown and onReturnClick map it to the result code set on
     * exit.
     */
    private String flag;// 由哪个页面调用查询结果页面的标志

    /**
     * Centre of the search: the Intent's "point" extra, or StaticVar.pointLocated when absent. It
     * is sent as lat/lon, used for distances, and passed to NearbySearchActivity and back in the
     * result.
     */
    private Point pointQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_activity);

        mListView = (ListView) findViewById(R.id.lv_nearby_list);
        mTypeListData = new ArrayList<Map<String, Object>>();

        initViewpager();
        initListView();

        // 从其他页面传递过来的定位点，如果定位点为空，就使用自己定位的位置
        pointQuery = (Point) getIntent().getSerializableExtra("point");
        if (pointQuery == null) {
            pointQuery = StaticVar.pointLocated;
        }

        // Decides the result code sent on back or return: "nearby" gives 2, "search" gives 1, and
        // no flag gives 0.
        flag = getIntent().getExtras().getString("flag");

        context = this;
        mSearchResultData = new ArrayList<Map<String, Object>>();
    }

    // ListView列表
    private void initListView() {
        // Builds one row per entry of imageNearbyTypeList. Each row of strNearbyTypeList must have
        // seven columns, a title and six texts, and each image row needs two entries.
        for (int i = 0; i < StaticVar.imageNearbyTypeList.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", StaticVar.strNearbyTypeList[i][0]);
            map.put("text1", StaticVar.strNearbyTypeList[i][1]);
            map.put("text2", StaticVar.strNearbyTypeList[i][2]);
            map.put("text3", StaticVar.strNearbyTypeList[i][3]);
            map.put("text4", StaticVar.strNearbyTypeList[i][4]);
            map.put("text5", StaticVar.strNearbyTypeList[i][5]);
            map.put("text6", StaticVar.strNearbyTypeList[i][6]);
            map.put("image_go", StaticVar.imageNearbyTypeList[i][0]);
            map.put("image_image", StaticVar.imageNearbyTypeList[i][1]);
            mTypeListData.add(map);
        }

        NearybyTypeListAdapter adapter = new NearybyTypeListAdapter(this,
                mTypeListData);
        mListView.setAdapter(adapter);
    }

    // ViewPager视图
    private void initViewpager() {
        LayoutInflater mLi = getLayoutInflater();
        gridview1 = (GridView) mLi.inflate(R.layout.nearby_gridview1, null);
        gridview2 = (GridView) mLi.inflate(R.layout.nearby_gridview2, null);

        // Grid1
        ArrayList<HashMap<String, Object>> lstImageItem1 = new ArrayList<HashMap<String, Object>>();
        // The first page always holds the first 8 categories and the second holds the rest. With
        // 10 drawables, that is 8 on page one and 2 on page two. strNearbytext must be at least as
        // long as iNearbyDrawable.
        for (int i = 0; i < 8; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("grid_img", StaticVar.iNearbyDrawable[i]);
            map.put("grid_text", StaticVar.strNearbytext[i]);
            lstImageItem1.add(map);
        }

        SimpleAdapter saImageItems1 = new SimpleAdapter(this, lstImageItem1,
                R.layout.nearby_gridview_item, new String[] { "grid_img",
                        "grid_text" }, new int[] { R.id.grid_img,
                        R.id.grid_text });
        gridview1.setAdapter(saImageItems1);
        gridview1.setOnItemClickListener(new ItemClickListener1());

        // Grid2
        ArrayList<HashMap<String, Object>> lstImageItem2 = new ArrayList<HashMap<String, Object>>();
        // The second page takes the categories after the first eight. Index i maps to i + 8, so i
        // = 0 shows category 8. With exactly eight drawables this page is empty.
        for (int i = 0; i < StaticVar.iNearbyDrawable.length - 8; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("grid_img", StaticVar.iNearbyDrawable[i + 8]);
            map.put("grid_text", StaticVar.strNearbytext[i + 8]);
            lstImageItem2.add(map);
        }

        SimpleAdapter saImageItems2 = new SimpleAdapter(this, lstImageItem2,
                R.layout.nearby_gridview_item, new String[] { "grid_img",
                        "grid_text" }, new int[] { R.id.grid_img,
                        R.id.grid_text });
        gridview2.setAdapter(saImageItems2);
        gridview2.setOnItemClickListener(new ItemClickListener2());

        nearby_viewpager_views = new ArrayList<View>();
        nearby_viewpager_views.add(gridview1);
        nearby_viewpager_views.add(gridview2);

        nearby_viewpager = (ViewPager) findViewById(R.id.nearby_viewpager);
        vpAdapter = new ViewPagerAdapter(nearby_viewpager_views);
        nearby_viewpager.setAdapter(vpAdapter);
        // Swipes report through onPageSelected so the dots follow the visible page.
        nearby_viewpager.setOnPageChangeListener(this);

        // 初始化底部小点
        initDots();
    }

    class ItemClickListener1 implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> arg0,// The AdapterView where the
                                                    // click happened
                View arg1,// The view within the AdapterView that was clicked
                int arg2,// The position of the view in the adapter
                long arg3// The row id of the item that was clicked
        ) {
            // 在本例中arg2=arg3
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) arg0
                    .getItemAtPosition(arg2);
            // The visible label of the tapped cell is used directly as the search keyword.
            sKeyWord = item.get("grid_text").toString();
            doSearch();
        }
    }

    class ItemClickListener2 implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> arg0,// The AdapterView where the
                                                    // click happened
                View arg1,// The view within the AdapterView that was clicked
                int arg2,// The position of the view in the adapter
                long arg3// The row id of the item that was clicked
        ) {
            // 在本例中arg2=arg3
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) arg0
                    .getItemAtPosition(arg2);
            // Same as the first grid: the cell label becomes the keyword and a search starts at
            // once.
            sKeyWord = item.get("grid_text").toString();
            doSearch();

        }
    }

    // "搜索"按钮响应事件
    public void onNearbySearchClick(View v) {
        // Request code 1; onActivityResult acts only on result code 100 and ignores the request
        // code.
        Intent intent = new Intent(this, NearbySearchActivity.class);
        intent.putExtra("point", pointQuery);
        startActivityForResult(intent, 1);
    }

    /**
     * 设置当前页面在ViewPager中的索引位置
     * 
     * @param position
     */
    private void setCurView(int position) {
        // Out-of-range positions are ignored, so a stray tag cannot move the pager past its two
        // pages.
        if (position < 0 || position >= pagNum) {
            return;
        }
        nearby_viewpager.setCurrentItem(position);
    }

    /**
     * 设置底部小点选中状态
     * 
     * @param position
     */
    private void setCurDot(int position) {
        // For example, with currentIndex 0 and position 1, dot 1 is disabled (selected) and dot 0
        // is enabled again. A repeated position or an out-of-range one changes nothing.
        if (position < 0 || position > pagNum - 1 || currentIndex == position) {
            return;
        }
        dots[position].setEnabled(false);
        dots[currentIndex].setEnabled(true);

        currentIndex = position;
    }

    /**
     * 初始化底部小点
     */
    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

        dots = new ImageView[pagNum];

        // 循环添加底部圆点
        for (int i = 0; i < pagNum; i++) {
            // Takes the first pagNum children of the dot layout as they are; each tag holds its
            // index for onClick to read back.
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(true);// 都设为灰色
            dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(false);// 设置为白色，即选中状态
    }

    // 进行搜索时在主线程中解析、显示结果
    final Handler mHandler = new Handler();
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    // 在主线程中更新结果
    void updateUI() {
        // 如果没有查询到结果，直接返回空
        if (mResultJSONString == null) {
            // Every exit from updateUI except the success path dismisses the dialog here. On
            // success, initSearchResultData dismisses it after finishing.
            progress.dismiss(); // 取消进度条
            Toast.makeText(context, "没有查询到结果！", Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(mResultJSONString);
                // 出现错误，直接返回空
                if (jsonObject.getString("status").equals("error")) {
                    progress.dismiss(); // 取消进度条
                    Toast.makeText(context, "查询错误！", Toast.LENGTH_LONG).show();
                }
                else {
                    JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                    iTotalPage = pageInfo.getInt("pageCount");// 返回查询总页数
                    // 如果总页数为0,直接返回空
                    if (iTotalPage == 0) {
                        progress.dismiss(); // 取消进度条
                        Toast.makeText(context, "没有搜索到结果！", Toast.LENGTH_LONG)
                                .show();
                    }
                    // 总页数不为0
                    else {
                        // 初始化查询结果
                        mSearchResultData.clear();
                        // 获取所有搜索结果
                        JSONArray jsonArr = jsonObject.getJSONArray("result");
                        // 如果搜索结果为空，则返回空
                        if (jsonArr.length() == 0) {
                            progress.dismiss(); // 取消进度条
                            Toast.makeText(context, "没有查询到结果！", Toast.LENGTH_LONG)
                                    .show();
                        }
                        // 搜索结果不为空，则进行解析
                        else {
                            // Only reached with a non-empty array, which initSearchResultData
                            // relies on when it takes the first row.
                            initSearchResultData(jsonArr);
                        }
                    }
                }

            } catch (Exception err) {
                // Catches missing keys or malformed JSON in the reply, and any error thrown while
                // building the result rows.
                progress.dismiss(); // 取消进度条
                Toast.makeText(context, "查询出错！", Toast.LENGTH_LONG).show();
            }
        }
    }

    // 从Json字符串解析搜索结果
    private void initSearchResultData(JSONArray jsonArr) throws JSONException {

        // 初始化查询结果
        mSearchResultData.clear();

        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonPOI = jsonArr.getJSONObject(i);
            // Each place must carry lon, lat, name and address; a missing key throws and updateUI
            // shows the error toast.
            double gps_x = jsonPOI.getDouble("lon");
            double gps_y = jsonPOI.getDouble("lat");
            String poiName = jsonPOI.getString("name");
            String poiAddr = jsonPOI.getString("address");
            poiAddr = poiAddr.replace("亚洲", "");// 去掉地址中的“亚洲”
            poiAddr = poiAddr.replace("中国", "");// 去掉地址中的“中国”
            Map<String, Object> mapAttr = new HashMap<String, Object>();
            mapAttr.put("index", i);
            mapAttr.put("name", poiName);
            mapAttr.put("address", poiAddr);

            // 生成修改后的Graphic对象
            Point poiPoint = new Point();
            poiPoint.setX(gps_x);
            poiPoint.setY(gps_y);
            // Stores the place as an Esri Graphic with no symbol. The attribute map travels with
            // it, and the row keeps the graphic under "graphic".
            Graphic gphChangedPOI = new Graphic(poiPoint, null, mapAttr);

            // 更新结果列表
            Map<String, Object> map = new HashMap<String, Object>();

            // The prefix "1.    " is 6 characters, so names up to 16 characters fit. A
            // 17-character name makes 23 characters and is cut to its first 12 characters plus
            // "...", 21 in all. From item 10 onward the prefix is 7 characters.
            String str = (i + 1) + ".    "
                    + gphChangedPOI.getAttributeValue("name");
            // 如果查询到的名称大于22个字符，截取前18个字符并添加省略号
            if (str.length() > 22) {
                str = str.substring(0, 18) + "...";
            }

            map.put("name", str);
            map.put("address", gphChangedPOI.getAttributeValue("address"));
            map.put("index", i);

            // 计算当前搜索结果的距离
            if (pointQuery != null) {
                // 计算两点间距离
                Geometry locationPoint = pointQuery; // 定位的点
                Geometry targetPoint = gphChangedPOI.getGeometry();// 搜索结果的点

                // Both points are projected from WKID 4490 into 102100 before measuring, so
                // pointQuery is expected in 4490 like the service coordinates. The distance is
                // then taken in 102100 units.
                locationPoint = GeometryEngine.project(locationPoint,
                        SpatialReference.create(4490),
                        SpatialReference.create(102100));
                targetPoint = GeometryEngine.project(targetPoint,
                        SpatialReference.create(4490),
                        SpatialReference.create(102100));

                double length = GeometryEngine
                        .distance(locationPoint, targetPoint,
                                SpatialReference.create(102100));
                // Casting to int drops the fraction, for example 1234.9 becomes 1234. Rows get
                // "length" only when pointQuery is set.
                map.put("length", (int) length);
            }
            map.put("graphic", gphChangedPOI);
            // 更新数据Adapter
            mSearchResultData.add(map);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("totalpage", iTotalPage); // 总页数
        bundle.putInt("currentpage", 1);// 当前页数
        bundle.putString("keyword", sKeyWord);// 搜索关键字
        bundle.putString("flag", "nearby"); // falg 标志，表示要返回的是那个页面上
        // The first place is sent on its own as "graphic", next to the full list under "graphics".
        bundle.putSerializable("graphic",
                (Serializable) mSearchResultData.get(0));// 得到的搜索结果

        bundle.putSerializable("graphics", (Serializable) mSearchResultData);// 得到的搜索结果
                                                                             // 点集合
        bundle.putSerializable("point", pointQuery);// 定位的点

        Intent intentResult = new Intent();
        intentResult.putExtras(bundle);

        // Result code 2 with this bundle is what the caller receives after a successful search.
        setResult(2, intentResult);
        NearbyActivity.this.finish();
        progress.dismiss(); // 取消进度条
    }

    /**
     * 搜索查询
     */
    public void doSearch() {
        // The dialog is shown before the thread starts, and updateUI dismisses it when the reply
        // arrives.
        progress = ProgressDialog.show(NearbyActivity.this, "查询",
                "正在进行查询,请稍等。。。");

        Thread t = new Thread() {
            public void run() {
                // Reset first so a failed request reaches updateUI as null and shows the no-result
                // toast.
                mResultJSONString = null;
                try {
                    // 拼接查询URL
                    String stringUrl = "";
                    String queryString = "";
                    // The keyword is UTF-8 form-encoded, so a space becomes "+". Latitude is the
                    // point's Y and longitude its X. Only page 1 is requested, with
                    // StaticVar.SEARCH_PAGE_COUNT items within StaticVar.SEARCH_RADIUS.
                    queryString += "queryStr=" + URLEncoder.encode(sKeyWord, "UTF-8");
                    queryString += "&lat=" + pointQuery.getY() + "&lon="
                            + pointQuery.getX() + "&range=" + StaticVar.SEARCH_RADIUS;
                    queryString += "&f=json&currentpage=1&pagesize=" + StaticVar.SEARCH_PAGE_COUNT;

                    stringUrl = "http://203.0.113.10/gt_search_poi/rest/services/nearby?" + queryString;
                    mResultJSONString = HttpUtil.queryStringForGet(stringUrl);
                } catch (Exception e) {
                    // Any failure, including a null pointQuery or a null keyword, ends the same
                    // way as an empty reply.
                    mResultJSONString = null;
                }
                // Always posted, whether the request worked or not, so the progress dialog is
                // always handled on the main thread.
                mHandler.post(mUpdateResults);
            }
        };
        t.start();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        setCurDot(arg0);
    }

    @Override
    public void onClick(View v) {
        // Reads the Integer tag that initDots set on each dot and moves both the pager and the dot
        // selection to it.
        int position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only result code 100 carrying a non-null "keyword" starts a new search. Other codes,
        // including a cancelled child with no data, leave the screen as it is.
        switch (resultCode) {

        // 周边查询获得的结果
        case 100:
            // 从Bundle中获取数据
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    sKeyWord = bundle.getString("keyword");
                    if (sKeyWord != null) {
                        doSearch();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key closes the screen. "nearby" returns result 2, "search" returns 1 and
        // null returns 0. Any other flag value neither sets a result nor finishes here.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (flag != null) {
            if (flag.equals("nearby")) {
                setResult(2, null);
                NearbyActivity.this.finish();
            } else if (flag.equals("search")) {
                setResult(1, null);
                NearbyActivity.this.finish();
            }
        } else {
            setResult(0, null);
            NearbyActivity.this.finish();
        }
        // The key is still passed on to the default handling after a result has been set.
        return super.onKeyDown(keyCode, event);
    }

    // 返回按钮的点击事件
    public void onReturnClick(View v) {
        // Same flag-to-result mapping as the back key: "nearby" gives 2, "search" gives 1 and null
        // gives 0. Any other flag leaves the screen open.
        if (flag != null) {
            if (flag.equals("nearby")) {
                setResult(2, null);
                NearbyActivity.this.finish();
            } else if (flag.equals("search")) {
                setResult(1, null);
                NearbyActivity.this.finish();
            }
        } else {
            setResult(0, null);
            NearbyActivity.this.finish();
        }
    }

}
