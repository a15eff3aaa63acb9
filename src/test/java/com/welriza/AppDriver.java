package com.welriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welriza.util.StaticVar;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import servicestub.ServiceStub;

/** Drives the app as a person would: started from its launcher, screens followed as it opens them. */
public class AppDriver {
	public static final double LON = 112.9770, LAT = 28.1960;// 长沙五一广场

	/** Stand-in services up, SplashScreen run until it opens the main map, which is returned. */
	public static MainActivity start() throws IOException {
		ServiceStub.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StaticVar.pointLocated = null;
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return next(splash, MainActivity.class);
	}

	/** A GPS fix at lon/lat, as the device would report it. */
	public static void locate(double lon, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The screen that from opened last, created with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** type started with intent, as the system would start it. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Robolectric's Activity keeps its own focus record; a device reports the window's.
		shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
		return activity;
	}

	/** child has finished: its result goes to parent, which opened it. */
	public static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	/** Clicks the view that shows exactly text. */
	public static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (((TextView) view).getText().toString().equals(text)) {
				assertTrue(view.performClick());
				idle();
				return;
			}
		}
		fail("nothing shows " + text);
	}

	/** A finger tap at x, y on view. */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A hardware key pressed and released on activity. */
	public static void press(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** The screen that asker opened last, one of the device's own for action, answers it. */
	public static void answer(Activity asker, String action, int resultCode, Intent data) {
		Intent request = shadowOf(asker).getNextStartedActivity();
		assertEquals(action, request.getAction());
		shadowOf(asker).receiveResult(request, resultCode, data);
	}

	/** The camera that photo asked for answers with a picture. */
	public static void takePicture(Activity photo) {
		answer(photo, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
	}

	/** Types text in box and presses the search key. */
	public static void search(EditText box, String text) {
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Runs the main looper until done holds, for worker threads that post back to it. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int rows(String sql, String... args) {
		Cursor cursor = StaticVar.sqldb.rawQuery(sql, args);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
