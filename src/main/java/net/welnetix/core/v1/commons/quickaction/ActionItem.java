package net.welnetix.core.v1.commons.quickaction;

import android.graphics.drawable.Drawable;

/**
 * An entry of a QuickAction: the id given back on a tap, its title and its icon.
 */
public class ActionItem {
	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
