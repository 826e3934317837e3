package com.velnebex.sugaredlistanimations;

import android.widget.AbsListView;

/**
 * Follows how fast a list scrolls, in rows per second, for the row animations of
 * GPlusListAdapter.
 */
public class SpeedScrollListener implements AbsListView.OnScrollListener {
	private int mLastFirstVisibleItem = 0;
	private long mLastChangeTime = 0;
	private double mSpeed = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem != mLastFirstVisibleItem) {
			final long now = System.currentTimeMillis();
			final long elapsed = Math.max(now - mLastChangeTime, 1);
			mSpeed = Math.abs(firstVisibleItem - mLastFirstVisibleItem) * 1000d / elapsed;
			mLastFirstVisibleItem = firstVisibleItem;
			mLastChangeTime = now;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			mSpeed = 0;
		}
	}

	/**
	 * @return rows per second passed at the last change of the first visible row, 0 when the list
	 *         is still
	 */
	public double getSpeed() {
		return mSpeed;
	}
}
