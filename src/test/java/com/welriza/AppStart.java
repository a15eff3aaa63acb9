/*
 * Boots SplashScreen under Robolectric and prints what its start left behind: the version label,
 * the opened database path, the city name, the thematic file path and the thematic names loaded
 * into MainActivity.mapThematicDatas. It then runs two seconds of delayed work on the main looper
 * and reads which activity the splash screen started. It starts that activity with the same intent
 * and prints how many layers the main map has. It only prints and asserts nothing.
 */
package com.welriza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.welriza.util.StaticVar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servicestub.ServiceStub;

/**
 * Starts the app as its launcher would: SplashScreen under Robolectric, with the stand-in
 * services up, then prints what the start set up and which screen it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in services on 127.0.0.1:" + ServiceStub.start());
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		System.out.println("label: " + ((TextView) splash.get().findViewById(R.id.versionNumber)).getText());
		System.out.println("database: " + StaticVar.sqldb.getPath());
		System.out.println("StaticVar.CITYNAME: " + StaticVar.CITYNAME);
		System.out.println("thematic file: " + Environment.getExternalStorageDirectory() + "/smart_hn/data/" + StaticVar.thematic_filename);
		System.out.println("thematic labels loaded: " + MainActivity.mapThematicDatas.keySet());
		// Delayed messages posted within two seconds run here, so the started activity is read
		// only after they have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		System.out.println("opened: " + next.getComponent().getClassName()
				+ (splash.get().isFinishing() ? " (splash finished)" : ""));
		// MainActivity's onCreate sets StaticVar.main_mapview, which the next line reads; onCreate
		// adds three layers.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		System.out.println("main map layers: " + StaticVar.main_mapview.getLayers().length);
	}
}
