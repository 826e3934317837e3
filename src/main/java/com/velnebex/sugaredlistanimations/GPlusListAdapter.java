package com.velnebex.sugaredlistanimations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list whose rows slide up into view the first time they are shown, alternately
 * from the left and from the right. The faster the list scrolls, the shorter the slide.
 * Subclasses build the rows in getRowView.
 */
public abstract class GPlusListAdapter extends BaseAdapter {
	/**
	 * Scroll speed, in rows per second, at which the slide takes half its configured time.
	 */
	private static final double HALF_TIME_SPEED = 10d;

	private final Context mContext;
	private final SpeedScrollListener mScrollListener;
	private final List<?> mItems;
	private final int mSlideTime;
	private int mLastAnimatedPosition = -1;

	public GPlusListAdapter(Context context, SpeedScrollListener scrollListener, List<?> items) {
		mContext = context;
		mScrollListener = scrollListener;
		mItems = items;
		mSlideTime = context.getResources().getInteger(R.integer.config_slide_time);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final View row = getRowView(position, convertView, parent);

		if (row != null && position > mLastAnimatedPosition) {
			mLastAnimatedPosition = position;
			final Animation animation = AnimationUtils.loadAnimation(mContext,
					(position % 2 == 0) ? R.anim.slide_up_left : R.anim.slide_up_right);
			animation.setDuration((long) (mSlideTime / (1 + mScrollListener.getSpeed() / HALF_TIME_SPEED)));
			row.startAnimation(animation);
		}
		return row;
	}

	/**
	 * Builds or fills the row view for position, like getView.
	 */
	public abstract View getRowView(int position, View convertView, ViewGroup parent);
}
