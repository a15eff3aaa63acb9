/*
 * Shows a gallery of photos for the Graphic list passed in the serializable extra "graphics". Each
 * time the screen starts, init builds a full image URL from each graphic's "picId". A worker
 * thread downloads each "thumbUrl" into thumbImagesCache, keyed by that full URL. Once every
 * graphic has been handled, the UI thread attaches a PhotoImageAdapter1 to the gallery and
 * dismisses MainActivity.progress. changeUI shows the title and description for a given gallery
 * index. Both back paths finish with result 5.
 */
package com.welriza.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welriza.MainActivity;
import com.welriza.R;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoDetailActivity extends Activity {
	
	public PhotoGuideGallery images_ga;
	private TextView tv_photo_detail_title;
	private TextView tv_photo_desc;
	private ArrayList<Graphic> graphics;
	
	/**
	 * Seeded in init with a placeholder bitmap under the key "background_non_load".
	 */
	public HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
	/**
	 * Keyed by the full picture URL built from "picId", not by the thumbnail URL.
	 */
	public HashMap<String, Bitmap> thumbImagesCache = new HashMap<String, Bitmap>();
	
	/**
	 * Filled on the worker thread and handed to the adapter only after the loop ends.
	 */
	public List<String> urls;
	private int position = 0;
	/**
	 * Starts true and is set false on every resume.
	 */
	public boolean timeFlag = true;
	private boolean isExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_detail_activity);
		tv_photo_detail_title = (TextView)findViewById(R.id.tv_photo_detail_title);
		tv_photo_desc = (TextView)findViewById(R.id.tv_photo_desc);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return to this screen, so urls is rebuilt and the
		// thumbnails download again.
		init();
	}

	private void init() {

		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		imagesCache.put("background_non_load", image);
		
		images_ga = (PhotoGuideGallery) findViewById(R.id.image_wall_gallery);
		images_ga.setImageActivity(this);
		urls = new ArrayList<String>();
		
		Intent intent = getIntent();
		// The extras must hold a "graphics" list of Graphic objects.
		graphics = (ArrayList<Graphic>)intent.getExtras().getSerializable("graphics");
		final int size = graphics.size();
		
		new Thread() {
			public void run() {
				for(int i=0; i<size; i++){
					// Both "picId" and "thumbUrl" must be present. A null one throws on this
					// thread before the adapter is set.
					String picurl = "http://203.0.113.10/uploadImageService/picItem/" + graphics.get(i).getAttributeValue("picId").toString();
					String thumbUrl = graphics.get(i).getAttributeValue("thumbUrl").toString();
					Drawable drawable;
					try (InputStream in = new URL(thumbUrl).openStream()) {
						// Thumbnails download one after another on this worker thread. A failed or
						// undecodable one is left out of the cache, but its url is still added, so
						// urls keeps the same indices as graphics.
						drawable = Drawable.createFromStream(in, "image.jpg");
						if (drawable != null) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
							Bitmap bitmap = bitmapDrawable.getBitmap();
							thumbImagesCache.put(picurl, bitmap);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					urls.add(picurl);
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						PhotoImageAdapter1 imageAdapter = new PhotoImageAdapter1(PhotoDetailActivity.this, urls, images_ga);
						images_ga.setAdapter(imageAdapter);
						
						// Dismisses the dialog held in MainActivity's static field, which must
						// already exist.
						MainActivity.progress.dismiss();
					}
				});
			}
		}.start();
	}
	
	public void changeUI(String textString,int index) 
	{
		try{
			// The title is set before the description lookup, so it changes even if that lookup
			// throws.
			tv_photo_detail_title.setText(textString);
			// index must follow graphics order. A missing description, or one that reads "null", is
			// hidden. Any exception leaves the previous text in place.
			String picDesc = String.valueOf(graphics.get(index).getAttributeValue("picDesc"));
			if(picDesc == null || picDesc.equals("null")){
				tv_photo_desc.setVisibility(View.INVISIBLE);
			}else{
				tv_photo_desc.setVisibility(View.VISIBLE);
				tv_photo_desc.setText(picDesc);
			}
		}catch(Exception e){
		}
	}

	/**
	 * The back key closes the screen with result 5.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				// Keys other than back get the default handling.
				return super.onKeyDown(keyCode, event);
			}
			setResult(5, null);
			finish();
			return true;
	}
	
	public void onPhotoDetailBackClick(View v){
		setResult(5, null);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each resume. Nothing in this class reads it.
		timeFlag = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
