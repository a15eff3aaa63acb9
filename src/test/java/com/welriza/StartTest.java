/*
 * Runs the app's start-up under Robolectric and checks what it leaves behind: the database and
 * thematic file under smart_hn, the city in StaticVar.CITYNAME, the thematic settings, the splash
 * version label and the offline toast. Tests share static state through StaticVar, so reading or
 * writing StaticVar.sqldb needs start() to have run first.
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.welriza.thematic.ThematicAttribute;
import com.welriza.util.StaticVar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Root on emulated external storage where the tests expect the databases and data folders to
	 * be placed.
	 */
	private final File home = new File(Environment.getExternalStorageDirectory(), "smart_hn");

	@Test
	public void freshStartCopiesDataRestoresCityAndOpensTheMap() throws Exception {
		// A value other than the expected one, so the later assertion only passes if start-up
		// really set the city.
		StaticVar.CITYNAME = "湖南省";
		MainActivity main = start();
		assertTrue(new File(home, "databases/smarthn.db3").isFile());
		assertTrue(new File(home, "data/thematic.txt").isFile());
		assertEquals("长沙市", StaticVar.CITYNAME);
		assertEquals(0, rows("select * from history_search"));

		ThematicAttribute gdp = MainActivity.mapThematicDatas.get("地区生产总值");
		assertArrayEquals(new int[] { 0xFFE0B2, 0xFFB74D, 0xF57C00 }, gdp.color);
		// value[1] is the bound that goes with label 1000-3000亿元; a delta of 0 asks for an exact
		// match.
		assertEquals(3000, gdp.value[1], 0);
		assertEquals("1000-3000亿元", gdp.lable[1]);
		// For this theme the color array holds a drawable resource id, not an RGB value.
		assertEquals(R.drawable.nearby_bank, MainActivity.mapThematicDatas.get("公共服务设施").color[0]);
		assertEquals(StaticVar.main_mapview, main.findViewById(R.id.map_main));
	}

	@Test
	public void theVersionLabelShowsTheManifestVersion() {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionNumber)).getText().toString());
	}

	@Test
	public void anOtherDatabaseVersionIsReplacedByTheShippedOne() throws Exception {
		// Leaves a database with version 2 and city 株洲市 at the target path; start-up must replace
		// it with the shipped copy, whose version is 1 and whose city is 长沙市.
		File databases = new File(home, "databases");
		databases.mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(databases, "smarthn.db3"), null);
		old.execSQL("create table version(version INTEGER)");
		old.execSQL("insert into version values (2)");
		old.execSQL("create table city_name(name TEXT, id INTEGER)");
		old.execSQL("insert into city_name values ('株洲市', 0)");
		old.close();

		start();
		assertEquals("长沙市", StaticVar.CITYNAME);
		Cursor version = StaticVar.sqldb.query("version", null, null, null, null, null, null);
		version.moveToNext();
		assertEquals(1, version.getInt(0));
	}

	@Test
	public void aSavedCityIsRestored() throws Exception {
		// The first start creates the database, so the update below has a row with id 0 to change
		// for the second start to read.
		start();
		ContentValues city = new ContentValues();
		city.put("name", "岳阳市");
		StaticVar.sqldb.update("city_name", city, "id=?", new String[] { "0" });
		start();
		assertEquals("岳阳市", StaticVar.CITYNAME);
	}

	@Test
	public void offlineStartSaysSo() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.setupActivity(SplashScreen.class);
		assertEquals("无网络连接！", ShadowToast.getTextOfLatestToast());
	}
}
