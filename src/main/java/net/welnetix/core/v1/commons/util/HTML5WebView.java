package net.welnetix.core.v1.commons.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * WebView for HTML5 pages: JavaScript and DOM storage on, links open in the view itself, and
 * the full-screen view a page asks for (HTML5 video) is shown over the whole window until the
 * page or hideCustomView closes it.
 */
public class HTML5WebView extends WebView {

	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				showCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});
	}

	/**
	 * @return true while a full-screen view of the page is showing
	 */
	public boolean inCustomView() {
		return mCustomView != null;
	}

	/**
	 * Closes the full-screen view, if any, and shows the page again.
	 */
	public void hideCustomView() {
		if (mCustomView == null) {
			return;
		}
		((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
		mCustomView = null;
		mCustomViewCallback.onCustomViewHidden();
		mCustomViewCallback = null;
		setVisibility(View.VISIBLE);
	}

	private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		mCustomViewCallback = callback;
		// The window's root view is a FrameLayout: the custom view covers the whole window
		((ViewGroup) getRootView()).addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(View.GONE);
	}
}
