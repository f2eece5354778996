/*
 * Adds pull-to-refresh on top of SwipeListView. A non-selectable header row shows the hint, and
 * only touches that start while row 0 is visible are tracked. Releasing after dragging down more
 * than a fifth of the list's height calls the listener. refreshing then stays true until the owner
 * calls onRefreshComplete, which blocks further refreshes meanwhile and resets the text.
 */
package com.example.tophome_android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.widget.swipelistview.SwipeListView;

/** A SwipeListView with a pull-to-refresh header as row 0. */
public class CustomListView extends SwipeListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private final TextView tips;
	/**
	 * Y of the down event, or -1 when the touch didn't start at the top and can't refresh.
	 */
	private float startY = -1;
	private boolean refreshing;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.refresh_header, null);
		tips = (TextView) header.findViewById(R.id.head_tipsTextView);
		addHeaderView(header, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		tips.setText("下拉刷新");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && !refreshing) {
				// Example: on a list 1000 pixels tall the threshold is 200 pixels.
				tips.setText(ev.getY() - startY > getHeight() / 5f ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !refreshing && ev.getY() - startY > getHeight() / 5f && refreshListener != null) {
				refreshing = true;
				tips.setText("正在刷新...");
				refreshListener.onRefresh();
			}
			startY = -1;
			break;
		}
		// Events always reach the base class, so swiping and scrolling still work during a pull.
		return super.onTouchEvent(ev);
	}
}
