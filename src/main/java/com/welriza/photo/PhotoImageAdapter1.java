/*
 * Supplies Gallery image views for a list of photo URLs, reading bitmaps from caches owned by the
 * PhotoDetailActivity. For each position it shows the full image if cached, otherwise the
 * thumbnail, otherwise the image cached under "background_non_load". In the second and third cases
 * it also starts a download on a worker thread. The finished bitmap is cached and
 * notifyDataSetChanged is called on the UI thread through gallery.post, so getView runs again and
 * picks up the full image.
 */
package com.welriza.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 照片Gallery的适配器。原图已下载时显示原图，否则先显示缩略图（没有缩略图时显示background_non_load），
 * 同时在后台线程下载原图，下载完成后刷新。
 */
public class PhotoImageAdapter1 extends BaseAdapter {
	private PhotoDetailActivity activity;
	private List<String> urls;
	private PhotoGuideGallery gallery;
	/**
	 * A URL stays in this set after its thread ends, even when the download failed, so each URL is
	 * fetched at most once per adapter.
	 */
	private Set<String> loading = new HashSet<String>();// 已开始下载的原图

	public PhotoImageAdapter1(PhotoDetailActivity activity, List<String> urls,
			PhotoGuideGallery gallery) {
		this.activity = activity;
		this.urls = urls;
		this.gallery = gallery;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(activity);
		imageView.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		String url = urls.get(position);
		Bitmap bitmap = activity.imagesCache.get(url);
		if (bitmap == null) {
			loadImage(url);
			bitmap = activity.thumbImagesCache.get(url);
		}
		if (bitmap == null) {
			bitmap = activity.imagesCache.get("background_non_load");
		}
		imageView.setImageBitmap(bitmap);
		return imageView;
	}

	private void loadImage(final String url) {
		if (!loading.add(url)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// Cache writes and the refresh happen on the UI thread; if decoding gave null,
					// getView falls back to the thumbnail without fetching again.
					gallery.post(new Runnable() {
						public void run() {
							activity.imagesCache.put(url, bitmap);
							notifyDataSetChanged();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
