/*
 * Gallery that, once setImageActivity is called, reports each selection to a PhotoDetailActivity
 * as a 1-based "position/total" label plus the 0-based position; e.g. the third of five items
 * gives "3/5" and 2.
 */
package com.welriza.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/** 照片浏览的Gallery，选中一张照片时让详情页显示"序号/总数"和照片说明 */
public class PhotoGuideGallery extends Gallery {

	public PhotoGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageActivity(final PhotoDetailActivity activity) {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				activity.changeUI((position + 1) + "/" + getCount(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
