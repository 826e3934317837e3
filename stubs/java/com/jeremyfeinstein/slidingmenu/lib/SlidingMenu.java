// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which can't be had here (not
// served by any registry). A small working replacement without gestures, animation, shadow or
// fade: a RelativeLayout holding the activity's content and the two menus; showing a menu makes
// it visible over the content, showContent hides both. Written from the project's callers only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	/** Only the (left) menu. */
	public static final int LEFT = 0;
	/** The menu on the left and the secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;

	/** Touch mode: the menu opens from the screen's edge (no gestures in the stand-in). */
	public static final int TOUCHMODE_MARGIN = 0;

	/** attachToActivity: the whole window content, title bar included, goes into the menu. */
	public static final int SLIDING_WINDOW = 0;

	private int mode = LEFT;
	private int behindOffset;
	private View menu;
	private View secondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (mode != LEFT_RIGHT) {
			hide(secondaryMenu);
		}
	}

	public void setTouchModeAbove(int touchMode) {
		// No gestures in the stand-in.
	}

	public void setTouchModeBehind(int touchMode) {
		// No gestures in the stand-in.
	}

	/** How much of the content stays uncovered beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		placeMenus();
	}

	public void setShadowWidthRes(int resId) {
		// The stand-in draws no shadow.
	}

	public void setShadowDrawable(int resId) {
		// The stand-in draws no shadow.
	}

	public void setSecondaryShadowDrawable(int resId) {
		// The stand-in draws no shadow.
	}

	public void setBehindScrollScale(float scale) {
		// The stand-in does not scroll the menus.
	}

	public void setFadeDegree(float degree) {
		// The stand-in does not fade the menus.
	}

	public void setMenu(int layoutResId) {
		removeMenu(menu);
		menu = inflateMenu(layoutResId);
		placeMenus();
	}

	public void setSecondaryMenu(int layoutResId) {
		removeMenu(secondaryMenu);
		secondaryMenu = inflateMenu(layoutResId);
		placeMenus();
	}

	/**
	 * Moves the activity's window content into this layout, under the menus, and puts this
	 * layout in its place in the window (SLIDING_WINDOW is the only style the stand-in has).
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = activity.findViewById(android.R.id.content);
		while (content.getParent() != decor) {
			content = (View) content.getParent();
		}
		decor.removeView(content);
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Opens the menu, or shows the content when a menu is open. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			show(menu);
			hide(secondaryMenu);
		}
	}

	public void showContent() {
		hide(menu);
		hide(secondaryMenu);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT && secondaryMenu != null) {
			hide(menu);
			show(secondaryMenu);
		}
	}

	/** A menu (either one) is open over the content. */
	public boolean isMenuShowing() {
		return visible(menu) || visible(secondaryMenu);
	}

	public boolean isSecondaryMenuShowing() {
		return visible(secondaryMenu);
	}

	private View inflateMenu(int layoutResId) {
		View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		view.setVisibility(View.GONE);
		// An open menu takes the touches over it instead of the content beneath.
		view.setClickable(true);
		addView(view);
		return view;
	}

	private void removeMenu(View view) {
		if (view != null) {
			removeView(view);
		}
	}

	/** The menu at the left edge, the secondary menu at the right edge, each leaving behindOffset. */
	private void placeMenus() {
		if (menu != null) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(ALIGN_PARENT_LEFT);
			params.rightMargin = behindOffset;
			menu.setLayoutParams(params);
		}
		if (secondaryMenu != null) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.leftMargin = behindOffset;
			secondaryMenu.setLayoutParams(params);
		}
	}

	private static void show(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private static void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	private static boolean visible(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
