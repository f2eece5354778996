package com.example.tophome_android.widget.swipelistview;

/** Callbacks of a SwipeListView; override what is needed. */
public class BaseSwipeListViewListener {

	/** A tap on the front view of the row at this ListView position. */
	public void onClickFrontView(int position) {
	}
}
