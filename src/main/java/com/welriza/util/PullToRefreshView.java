/*
 * Detects a pull down at the top and a pull up at the bottom of a wrapped list and notifies
 * listeners on release. onFinishInflate finds the list and adds a header label above it and a
 * footer label below it. track records the press and classifies each move, onInterceptTouchEvent
 * takes the gesture from the list once a pull is seen, and onTouchEvent fires the listener when
 * the finger lifts. Callers reset the labels with the RefreshComplete methods.
 */
package com.welriza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 包在列表外层的LinearLayout，上方加表头、下方加表尾。列表已在顶部时下拉通知OnHeaderRefreshListener，
 * 已在底部时上拉通知OnFooterRefreshListener。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int PULL_DISTANCE = 50;// 触发刷新的最小拖动距离（像素）
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private AbsListView mListView;
	private TextView mHeaderView;
	private TextView mFooterView;
	private float mDownY;
	private int mPull;// 1 下拉，-1 上拉，0 没有拖动

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			// If several children are lists the last one is used; one must exist, because track
			// calls it on every move.
			if (getChildAt(i) instanceof AbsListView) {
				mListView = (AbsListView) getChildAt(i);
			}
		}
		mHeaderView = newLabel("下拉刷新");
		mFooterView = newLabel("上拉加载");
		addView(mHeaderView, 0);
		addView(mFooterView);
	}

	private TextView newLabel(String text) {
		TextView label = new TextView(getContext());
		label.setGravity(Gravity.CENTER);
		label.setText(text);
		return label;
	}

	private void track(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
			mPull = 0;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = e.getY() - mDownY;
			// canScrollList(-1) false means the list is at its top; e.g. a press at y = 100 moved
			// to y = 160 gives dy = 60 > 50, which at the top is a pull down.
			if (dy > PULL_DISTANCE && !mListView.canScrollList(-1)) {
				mPull = 1;
			} else if (dy < -PULL_DISTANCE && !mListView.canScrollList(1)) {
				mPull = -1;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		track(e);
		// Returning true takes the rest of the gesture from the list; mPull stays set until the
		// next down or up, even if the finger moves back.
		return mPull != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		if (e.getAction() == MotionEvent.ACTION_UP) {
			if (mPull > 0 && mOnHeaderRefreshListener != null) {
				mHeaderView.setText("正在刷新...");
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (mPull < 0 && mOnFooterRefreshListener != null) {
				mFooterView.setText("正在加载...");
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
			mPull = 0;
		}
		// Always consuming keeps the gesture coming here when it starts on a child that does not
		// handle touches.
		return true;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** 下拉刷新完成，表头显示text（如更新时间） */
	public void onHeaderRefreshComplete(CharSequence text) {
		mHeaderView.setText(text);
	}

	public void onFooterRefreshComplete() {
		mFooterView.setText("上拉加载");
	}
}
