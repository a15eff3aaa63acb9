/*
 * Keeps app-wide settings and shared state as static members. These include map and search service
 * addresses, search constants, and mutable references to the activity, map view, favourites
 * database, symbol cache, located point and thematic features, which any class can read or
 * replace. Fields without an initializer stay null until other code assigns them, so readers must
 * allow for null. The lookup tables at the end drive the hot-word and nearby-search lists.
 */
package com.welriza.util;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.welriza.MainActivity;
import com.welriza.R;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.FeatureSet;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.HashMap;
import java.util.Map;

/**
 * Parallel arrays below are matched by index, so add or remove entries in step. iNearbyDrawable
 * and strNearbytext both have 10 entries. strSearchHotTextList and iSearchHotColorList are both
 * 7 rows of 8, with cell [i][j] coloured by [i][j]. strNearbyTypeList and imageNearbyTypeList both
 * have 6 rows. Empty strings pad rows to equal length.
 */
public class StaticVar {

	/**
	 * 全局属性
	 */
	public static MainActivity mainActivity;// MainActivity属性
	/**
	 * Starts null, so any code that reads the map view before one is assigned gets null and must
	 * check for it.
	 */
	public static MapView main_mapview = null;// MapView属性
	/**
	 * Has no initializer, so it holds null by default until a polygon is stored here.
	 */
	public static Polygon EXTENT_POLYGON;// 要显示的城市多边形
	/**
	 * Not final, so the preferred city can be changed at runtime, and every later reader sees the
	 * new value.
	 */
	public static String CITYNAME = "长沙市"; // 要显示专题的首选市

	/* 收藏属性 */
	public static SQLiteDatabase sqldb;// 收藏数据库
	/**
	 * Only the file name is constant; sqldb above has no initializer and stays null until an
	 * opened database is assigned to it.
	 */
	public static final String dbfilename = "smarthn.db3";// 收藏数据库名

	/* 图层属性 */

	public static final String baseurl = "http://203.0.113.24/OneMapServer/rest/services/";
	/**
	 * Built from baseurl, and baseurl is also used by the next three service paths, so changing
	 * baseurl moves all four together. These are compile-time constants, so classes that use them
	 * inline the value and must be recompiled after a change.
	 */
	public static final String vector_service = baseurl + "vector_service/MapServer";// 矢量底图路径
	public static final String img_service = baseurl + "img_service/MapServer";// 影像底图路径
	public static final String vector_ant_service = baseurl + "vector_ant/MapServer";// 矢量注记图层路径
	public static final String img_ant_service = baseurl + "img_ant/MapServer";// 影像注记图层路径
	/**
	 * Written as a full literal rather than from baseurl, so editing baseurl does not update it.
	 * The network-analysis, search and photo addresses below work the same way.
	 */
	public static final String SEARCH_NEARBY_URL = "http://203.0.113.24/gt_search_poi/rest/services/nearby";//周边搜索路径

	// XXXX1/YYYY1 为起点坐标，XXXX2/YYYY2 为终点坐标的占位符
	public static final String NETWORK_ANALIST_HTTP_URL = 
			        "http://203.0.113.24/OneMapServer/rest/services/HUNAN_ROAD/NAServer/road_analyst/solve"
			        +"?stops=%7B+%0D%0A%22features%22++%3A+%5B%0D%0A%7B%0D%0A++%22geometry%22+%3A+%7B%22x%22+%3A+XXXX1"
			        +"%2C+%22y%22+%3AYYYY1%7D%2C%0D%0A++%22attributes%22+%3A+%7B%22Name%22+%3A+%22%E8%B5%B7%E7%82%B9%22%2C"
			        +"+%22RouteName%22+%3A+%22Route+A%22%7D%0D%0A%7D%2C%0D%0A%7B%0D%0A++%22geometry%22+%3A+%7B%22x%22"
			        +"+%3AXXXX2%2C+%22y%22+%3A+YYYY2%7D%2C%0D%0A++%22attributes%22+%3A+%7B%22Name%22+%3A+%22%E7%BB%88%E7"
			        +"%82%B9%22%2C+%22RouteName%22+%3A+%22Route+A%22%7D%0D%0A%7D%0D%0A%5D%0D%0A%7D&barriers=&polylin"
			        +"eBarriers=&polygonBarriers=&outSR=4490&ignoreInvalidLocations=true&accumulateAttributeNames=%E9%"
			        +"95%BF%E5%BA%A6&impedanceAttributeName=%E9%95%BF%E5%BA%A6&restrictionAttributeNames=&attributeParam"
			        +"eterValues=&restrictUTurns=esriNFSBAllowBacktrack&useHierarchy=false&returnDirections=true&return"
			        +"Routes=true&returnStops=false&returnBarriers=false&returnPolylineBarriers=false&returnPolygonBarr"
			        +"iers=false&directionsLanguage=&directionsStyleName=&outputLines=esriNAOutputLineTrueShape&findBes"
			        +"tSequence=false&preserveFirstStop=true&preserveLastStop=true&useTimeWindows=false&startTime=-220913"
			        +"2800000&outputGeometryPrecision=&outputGeometryPrecisionUnits=esriDecimalDegrees&directionsTimeAtt"
			        +"ributeName=&directionsLengthUnits=esriNAUMeters&f=pjson";//网络分析路径地址
	/**
	 * A bare file name with no directory, so the caller decides where the file is read from or
	 * written to.
	 */
	public static final String thematic_filename = "thematic.txt";// 专题文件名
	
	/**
	 * Points at the query endpoint of layer 0 of the search map service.
	 */
	public static final String SEARCH_URL = "http://203.0.113.24/gt_search_poi/rest/services/search/MapServer/0/query"; // 常规搜索请求Url
	/**
	 * A double with no unit stated here, so check the request that uses it before changing the
	 * value.
	 */
	public static final double SEARCH_RADIUS = 1000.0; // 常规搜索半径
	/**
	 * An int count, so page sizes can only be whole numbers of results.
	 */
	public static final int SEARCH_PAGE_COUNT=10;//每页显示的个数
	public static final double SEARCH_ZOOMTO_SCALE = 50000.0; // 常规搜索或者周边搜索后，定位到第1个结果，使用的比例尺
	/**
	 * Ends with a slash, so anything appended to it becomes the next path segment.
	 */
	public static final String PHOTO_SEARCH_URL="http://203.0.113.24/uploadImageService/picItem/findByMapExent/";//照片搜索url
	public static final String PHOTO_UPLOAD_URL = "http://203.0.113.24/uploadImageService/picItemUpload/upload";// 照片上传路径
	/**
	 * Also ends with a slash, so an appended identifier forms the last path segment.
	 */
	public static final String PHOTO_DETAIL_URL = "http://203.0.113.24/uploadImageService/picItem/";// 照片详情点
	
	/**
	 * A shared static HashMap keyed by string. Nothing here removes entries, so they live as long
	 * as the process, and HashMap does no locking of its own if several threads use it.
	 */
	public static Map<String, PictureMarkerSymbol> caches = new HashMap<String, PictureMarkerSymbol>();//图片符号缓存
	/**
	 * Null until a point is assigned, and readers must handle null when no point has been set.
	 */
	public static Point pointLocated = null;// 要定位的点
	/**
	 * Null until a feature set is assigned, and it is shared by every class that reads it.
	 */
	public static FeatureSet thematic_featureSet = null;// 专题要素集
	
	/**
	 * 周边搜索对应的图片序列
	 */
	public final static int[] iNearbyDrawable = { 
		R.drawable.nearby_dinner, R.drawable.nearby_hotel,
		R.drawable.nearby_cinema, R.drawable.nearby_bus,
		R.drawable.nearby_bank, R.drawable.nearby_ktv,
		R.drawable.nearby_subway, R.drawable.nearby_cafe,
		R.drawable.nearby_cybercafe, R.drawable.nearby_mall };
	/*
	 * 常用搜索关键字数组
	 */
	public final static String[] strSearchHotKey = { "银行", "餐馆", "宾馆", "医院",
		 "酒店", "公交站", "超市" };
	/**
	 * 周边搜索文字数组
	 */
	public final static String[] strNearbytext = { "餐馆", "酒店", "电影院", "公交站",
		"银行", "KTV", "地铁站", "咖啡厅", "网吧", "超市" };

	/**
	 * 热词搜索类别列表
	 */
	public static final String[] strSearchHotTextList[] = { 
		{ "[热词]", "银行", "餐馆", "宾馆", "医院", "酒店", "公交站", "超市" },
		{ "[政府]", "政府", "人大", "政协", "事业单位", "公安", "消防", "" }, 
		{ "[餐饮]", "中餐 ", "小吃快餐", "川菜", "西餐", "火锅", "肯德基", "" },
		{"[住宿]","快捷酒店","星级酒店","青年旅社","旅馆","招待所","特价酒店",""},
		{ "[娱乐]", "电影院", "KTV", "酒吧", "咖啡厅", "网吧", "", "" },
		{ "[医疗]", "医院", "药店", "诊所", "专科医院", "安康医院", "", "" },
		{ "[交通]", "公交站 ", "火车站", "高铁站", "汽车站", "火车票", "停车场", "" }};
	
	/**
	 * 搜索热点的列表颜色
	 */
	public static final int iSearchHotColorList[][]={
		{Color.RED, Color.BLACK, Color.BLACK, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK, Color.BLACK},
		{Color.GREEN, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK},
		{Color.CYAN, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK},
		{Color.RED, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK},
		{Color.MAGENTA, Color.BLACK, Color.BLACK, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK, Color.BLACK},
		{Color.BLUE, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.RED, Color.BLACK},
		{Color.YELLOW, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK}
		};
	
	/*
	 * 周边搜索类别数组
	 */
	public final static String strNearbyTypeList[][] = {
		{ "政府", "政府", "人大", "政协", "事业单位", "公安", "消防" },
		{ "餐饮", "中餐 ", "小吃快餐", "川菜", "西餐", "火锅", "肯德基" },
		{ "住宿", "快捷酒店", "星级酒店","青年旅社", "旅馆", "招待所", "特价酒店" },
		{ "娱乐", "电影院", "KTV", "酒吧", "咖啡厅", "网吧", "" },
		{ "医疗", "医院", "药店", "诊所", "专科医院", "安康医院", "" },
		{ "交通", "公交站 ", "火车站", "高铁站", "汽车站", "火车票", "停车场" } };
	
	/**
	 * 搜索类别的图标列表
	 */
	public static final int imageNearbyTypeList[][]={
		{R.drawable.scene_arrow_blue, R.drawable.main_map_drawer_icon_poi_tour_recommand},
		{R.drawable.scene_arrow_orange,R.drawable.main_map_drawer_icon_poi_scene_meishi},
		{R.drawable.scene_arrow_green,R.drawable.main_map_drawer_icon_poi_scene_jiudian},
		{R.drawable.scene_arrow_blue,R.drawable.main_map_drawer_icon_poi_scene_xiuxianyule},
		{R.drawable.scene_arrow_orange, R.drawable.main_map_drawer_icon_poi_scene_shenghuofuwu},
		{R.drawable.scene_arrow_green,R.drawable.main_map_drawer_icon_poi_scene_jiaotongsheshi}};
}
