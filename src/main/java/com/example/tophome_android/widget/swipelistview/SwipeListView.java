/*
 * Lets rows slide left by setting their front view's translationX; only one row stays open.
 * onInterceptTouchEvent claims a gesture once it moves horizontally past the touch slop, and more
 * than vertically, over a row that has a front view. onTouchEvent then consumes the gesture and,
 * on release, opens the row if the finger moved left by more than a quarter of its width. The row
 * doesn't follow the finger; it snaps on release. Front views get click listeners on each layout
 * pass.
 */
package com.example.tophome_android.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows slide left to show what lies behind them. A row is a layout whose first child
 * is the back view (its delete button) and whose last child is the front view laid over it.
 */
public class SwipeListView extends ListView {
	private BaseSwipeListViewListener listener;
	/**
	 * An opened row shifts by its width minus this, so a 1080-pixel row with offset 200 moves to
	 * -880.
	 */
	private float offsetLeft;
	private final int touchSlop;
	private float downX;
	private float downY;
	private View swipingFront;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	/** How much of an opened row stays visible at its left. */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/**
	 * Resets every currently attached row to translation 0.
	 */
	public void closeOpenedItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View front = frontOf(getChildAt(i));
			if (front != null) {
				front.setTranslationX(0);
			}
		}
	}

	/**
	 * Returns the last child, over the back view; rows that aren't groups or have fewer than two
	 * children give null and can't swipe.
	 */
	private static View frontOf(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
			ViewGroup group = (ViewGroup) row;
			return group.getChildAt(group.getChildCount() - 1);
		}
		return null;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			final View front = frontOf(getChildAt(i));
			if (front != null) {
				// Reattached on every layout because rows are recycled; the position is looked up
				// at click time. A tap on an open row only closes rows.
				front.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (front.getTranslationX() != 0) {
							closeOpenedItems();
						} else if (listener != null) {
							listener.onClickFrontView(getPositionForView(front));
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swipingFront = null;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && swipingFront == null
				&& Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			// Uses the down point, so the row under the finger at the start is the one swiped.
			int position = pointToPosition((int) downX, (int) downY);
			if (position != INVALID_POSITION) {
				// Subtracting the first visible position turns the list position into a child
				// index.
				swipingFront = frontOf(getChildAt(position - getFirstVisiblePosition()));
				if (swipingFront != null) {
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (swipingFront != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				// Example: a 1000-pixel row opens when released more than 250 pixels left of the
				// down point.
				boolean open = ev.getX() - downX < -swipingFront.getWidth() / 4f;
				closeOpenedItems();
				if (open) {
					swipingFront.setTranslationX(-(swipingFront.getWidth() - offsetLeft));
				}
				swipingFront = null;
			}
			// Consume every event of a claimed swipe, so the list neither scrolls nor clicks
			// meanwhile.
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
