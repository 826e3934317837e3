/*
 * Builds a popup menu. The constructor wraps a LinearLayout in a focusable PopupWindow, and each
 * addActionItem appends a TextView with the item's icon and title to that layout. show drops the
 * window below an anchor view. A tap first dismisses the window, then passes the listener the
 * item's position (its order of addition, from 0) and its action id. The listener is read at tap
 * time, so it can be set before or after items are added.
 */
package net.welnetix.core.v1.commons.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.welnetix.core.v1.commons.util.Utils;

/**
 * Popup menu shown under a view, listing its ActionItems (icon and title) in a column
 * (VERTICAL) or a row (HORIZONTAL). A tap on an item closes the popup and reports the item.
 */
public class QuickAction {
	/**
	 * Any orientation value other than VERTICAL gives a horizontal row, because only equality with
	 * VERTICAL is tested.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private static final int BACKGROUND_COLOR = 0xEE333333;
	private static final int PRESSED_COLOR = 0xFF666666;

	private final Context mContext;
	private final int mOrientation;
	private final LinearLayout mItemsLayout;
	private final PopupWindow mPopupWindow;
	private OnActionItemClickListener mListener;
	/**
	 * Counts items added so far. Each item's position is taken from it.
	 */
	private int mItemCount = 0;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * @param context
	 * @param orientation
	 *            VERTICAL or HORIZONTAL
	 */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;

		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		// The final true makes the window focusable, so it receives touches and the back key while
		// shown.
		mPopupWindow = new PopupWindow(mItemsLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// Post-increment: the first item gets position 0 and the second gets 1.
		final int pos = mItemCount++;
		final int padding = Utils.convertFromDipToPixels(mContext, 10);

		TextView itemView = new TextView(mContext);
		itemView.setText(action.getTitle());
		itemView.setTextColor(Color.WHITE);
		itemView.setPadding(padding, padding, padding, padding);
		itemView.setCompoundDrawablePadding(padding);
		// In a column the icon sits left of the text and is centred vertically; in a row it sits
		// above the text and both are centred.
		if (mOrientation == VERTICAL) {
			itemView.setGravity(Gravity.CENTER_VERTICAL);
			itemView.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		} else {
			itemView.setGravity(Gravity.CENTER);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		}

		// Only the pressed state has a drawable. In any other state the item draws no background,
		// and the popup's colour shows through.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(PRESSED_COLOR));
		itemView.setBackgroundDrawable(background);

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pos and the action id are the values captured when this item was added, not
				// values read at tap time.
				mPopupWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
			}
		});

		// In a column each item spans the full width, so the pressed colour covers the whole row;
		// in a row each item wraps its content.
		mItemsLayout.addView(itemView, new LinearLayout.LayoutParams(
				mOrientation == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the items under anchor.
	 */
	public void show(View anchor) {
		// showAsDropDown places the window just below the anchor's bottom edge, aligned with its
		// left edge.
		mPopupWindow.showAsDropDown(anchor);
	}
}
