/*
 * Checks the photo screens: a picture comes from the camera or from the album, is uploaded with a
 * description and is then browsed on the detail screen. MediaStoreWithOnePicture answers every
 * media-store query with one row holding path, so the album flow resolves any picked URI to the
 * PNG that the test wrote. path must therefore be set before the provider is registered. The
 * upload is checked in order: first a location, then a picture, then the server's reply. The
 * detail screen must open without waiting for its thumbnails and must hide a description that
 * reads "null".
 */
package com.welriza;

import static com.welriza.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.welriza.photo.PhotoActivity;
import com.welriza.photo.PhotoDetailActivity;
import com.welriza.util.StaticVar;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * A second location; the camera test uploads there and later zooms the main map around it to
	 * browse that photo.
	 */
	private static final double YUEYANG_LON = 113.0940, YUEYANG_LAT = 29.3580;

	/** The device's media store, holding one picture file. */
	public static class MediaStoreWithOnePicture extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider itself; the test sets it before
		 * registering the provider.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri, projection, selection and order are ignored: every query gets a single row
			// with just the DATA column.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are not needed by the album flow, so they do nothing and report no rows changed.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The button label chooses between the camera and the album entry; both open the same
	 * PhotoActivity.
	 */
	private static PhotoActivity photoScreen(MainActivity main, String button) {
		click(main, button);
		return next(main, PhotoActivity.class);
	}

	@Test
	public void aCameraPictureIsSavedUploadedAndBrowsed() throws Exception {
		MainActivity main = start();
		locate(YUEYANG_LON, YUEYANG_LAT);
		PhotoActivity photo = photoScreen(main, "拍照");
		takePicture(photo);
		assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.iv_photo_image)).getDrawable());
		// The camera picture is saved under smart_hn on external storage with a purely numeric
		// .jpg name, and exactly one such file must exist.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "smart_hn").listFiles((dir, name) -> name.matches("\\d+\\.jpg"));
		assertEquals(1, saved.length);
		((EditText) photo.findViewById(R.id.et_photo_input)).setText("岳阳楼");
		click(photo, "上传");
		// The upload is asynchronous, so the test waits for the screen to finish and then lets
		// queued work run before reading the toast.
		until(photo::isFinishing);
		idle();
		assertEquals("上传成功!", ShadowToast.getTextOfLatestToast());
		// A successful upload returns code 5 with the flag "do".
		assertEquals(5, shadowOf(photo).getResultCode());
		assertEquals("do", shadowOf(photo).getResultIntent().getStringExtra("flag"));

		// The main map is zoomed to scale 50000 around the upload point so that browsing photos
		// covers the one just uploaded.
		StaticVar.main_mapview.zoomToScale(new Point(YUEYANG_LON, YUEYANG_LAT), 50000);
		click(main, "看照片");
		// Browsing starts the detail screen only after its query returns, so the test waits for
		// that start.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		PhotoDetailActivity detail = next(main, PhotoDetailActivity.class);
		until(() -> detail.images_ga.getCount() == 1);
		// The main screen's progress must already be dismissed once the detail screen shows its
		// image.
		assertTrue(!MainActivity.progress.isShowing());
		assertEquals(1, detail.thumbImagesCache.size());
		assertEquals(1, detail.images_ga.getCount());
		// Full images load after the thumbnails and are cached by URL, so the test waits for the
		// first URL's entry.
		until(() -> detail.imagesCache.containsKey(detail.urls.get(0)));
		assertEquals("1/1", ((android.widget.TextView) detail.findViewById(R.id.tv_photo_detail_title)).getText().toString());
		assertEquals("岳阳楼", ((android.widget.TextView) detail.findViewById(R.id.tv_photo_desc)).getText().toString());
		press(detail, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(detail.isFinishing());
		click(detail, "返回");
		assertEquals(5, shadowOf(detail).getResultCode());
	}

	@Test
	public void anAlbumPictureIsFoundThroughTheMediaStoreAndUploaded() throws Exception {
		MainActivity main = start();
		locate(LON, LAT);
		File picture = new File(Environment.getExternalStorageDirectory(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MediaStoreWithOnePicture.path = picture.getPath();
		// Registering under MediaStore.AUTHORITY routes the screen's media-store queries to the
		// provider above.
		Robolectric.setupContentProvider(MediaStoreWithOnePicture.class, MediaStore.AUTHORITY);

		PhotoActivity photo = photoScreen(main, "相册");
		// The pick answers with a content URI ending in id 1; the provider ignores the id and
		// returns the PNG's path.
		answer(photo, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()));
		click(photo, "上传");
		until(photo::isFinishing);
		idle();
		assertEquals("上传成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadNeedsALocationAndAPictureAndAFailureIsTold() throws Exception {
		MainActivity main = start();
		PhotoActivity photo = photoScreen(main, "拍照");
		click(photo, "上传");
		// The location is checked before the picture, so with neither set, the location toast
		// comes first.
		assertEquals("没有获取到当前位置，请先定位！!", ShadowToast.getTextOfLatestToast());
		locate(LON, LAT);
		click(photo, "上传");
		assertEquals("请先选择图片!", ShadowToast.getTextOfLatestToast());

		takePicture(photo);
		// Deleting the saved camera file makes the upload fail, which must be reported with a
		// toast.
		for (File saved : new File(Environment.getExternalStorageDirectory(), "smart_hn").listFiles())
			saved.delete();
		click(photo, "上传");
		until(() -> "上传失败!".equals(ShadowToast.getTextOfLatestToast()));

		photo = photoScreen(main, "相册");
		// A cancelled album pick finishes the photo screen with code 0.
		answer(photo, Intent.ACTION_PICK, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());
		assertEquals(0, shadowOf(photo).getResultCode());
	}

	@Test
	public void theScreenOpensBeforeItsThumbnailsCome() throws Exception {
		MainActivity main = start();
		click(main, "看照片");// the progress that the photo screen dismisses
		// This loopback socket never accepts, so a thumbnail request to it hangs instead of
		// failing.
		ServerSocket thumbs = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Timer giveUp = new Timer(true);
		// After 5000 ms the timer closes the socket, which ends any request still waiting, so a
		// screen that blocked on its thumbnails would open only after that.
		giveUp.schedule(new TimerTask() {
			public void run() {
				try {
					thumbs.close();
				} catch (IOException e) {
				}
			}
		}, 5000);
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("picId", "0");
		attributes.put("thumbUrl", "http://127.0.0.1:" + thumbs.getLocalPort() + "/0/thumb");
		ArrayList<Graphic> photos = new ArrayList<Graphic>();
		photos.add(new Graphic(new Point(LON, LAT), null, attributes));
		PhotoDetailActivity detail = open(PhotoDetailActivity.class, new Intent().putExtra("graphics", photos));
		// If opening had waited for the thumbnail, the timer would already have closed the socket.
		assertFalse("opened only after the thumbnail server gave up", thumbs.isClosed());
		// The socket is closed and the timer cancelled here so that neither outlives the test.
		thumbs.close();
		giveUp.cancel();
		until(() -> detail.images_ga.getCount() == 1);
		assertFalse(MainActivity.progress.isShowing());
	}

	@Test
	public void aDescriptionReadingNullIsHidden() throws Exception {
		MainActivity main = start();
		click(main, "看照片");// the progress that the photo screen dismisses
		ArrayList<Graphic> photos = new ArrayList<Graphic>();
		// The literal text "null" comes first and must be hidden, while the second description
		// must show.
		for (String desc : new String[] { "null", "江边" }) {
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("picId", "0");
			attributes.put("picDesc", desc);
			attributes.put("thumbUrl", StaticVar.PHOTO_DETAIL_URL + "0/thumb");
			photos.add(new Graphic(new Point(LON, LAT), null, attributes));
		}
		PhotoDetailActivity detail = open(PhotoDetailActivity.class, new Intent().putExtra("graphics", photos));
		until(() -> detail.images_ga.getCount() == 2);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_photo_desc).getVisibility());
		// Selecting the second image must update the title to "2/2" and show its description.
		detail.images_ga.setSelection(1);
		idle();
		assertEquals("2/2", ((android.widget.TextView) detail.findViewById(R.id.tv_photo_detail_title)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_photo_desc).getVisibility());
	}
}
