/*
 * Shows a titled web screen in one of three modes chosen from intent extras. A fixed page loads in
 * the plain WebView, any other URL loads in the HTML5WebView, and an HTML fragment is wrapped in a
 * page template and loaded into the HTML5WebView. The header colors come from the config returned
 * by Util.getCfg, and the font is picked from its tipoInterfaz value. Back first walks the history
 * of whichever web view can go back, then closes through closeActivity, which also vibrates.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.HTML5WebView;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class WebActivity extends Activity implements OnClickListener {

	/*
	 * Variables
	 */
	private ViewGroup mLayoutParent;
	private View logoEmpresa;
	private WebView mWebView;
	private HTML5WebView mWebViewHTML5;
	private String url;
	private String staticData;
	private String titulo;
	private Context mContext = this;
	private ProgressBar prgBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getWebActivityLayoutResId(this));
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

		titulo = getIntent().getStringExtra("com.welnetix.puublix2.extra.web_activity_titulo");
		url = getIntent().getStringExtra("com.welnetix.puublix2.extra.web_activity_url");
		staticData = getIntent().getStringExtra("com.welnetix.puublix2.extra.web_activity_static_data");

		RelativeLayout mHeadBarFull = (RelativeLayout) findViewById(R.id.headBar);
		// Color.parseColor throws IllegalArgumentException if the configured string is not a valid
		// color, so the config colors must be parseable.
		mHeadBarFull.setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));

		logoEmpresa = findViewById(R.id.logoEmpresa);
		logoEmpresa.setOnClickListener(this);

		TextView mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		mTitleTextView.setText(titulo);
		mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

		mWebView = (WebView) findViewById(R.id.webView);
		mWebViewHTML5 = (HTML5WebView) findViewById(R.id.webViewHtml);
		mWebViewHTML5.getSettings().setSupportZoom(true);
		mWebViewHTML5.getSettings().setBuiltInZoomControls(true);
		mWebViewHTML5.getSettings().setDisplayZoomControls(false);
		
		prgBar =(ProgressBar) findViewById(R.id.progressBar);
		// The order of the checks matters. The fixed address is tested first, so it uses the plain
		// WebView even though url is also non-null; otherwise a url wins over staticData. With
		// neither extra, nothing is loaded.
		if("http://www.vendor.example/lopd.html".equals(url)) {
			mWebViewHTML5.setVisibility(View.GONE);
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setSupportZoom(false);
			
			mWebView.setWebViewClient(new CustomWebViewClient());
			
			// Without a network the bundled asset page is loaded instead, so this mode still shows
			// a page offline.
			if(Utils.networkAvailable(this)) {
				mWebView.loadUrl("http://www.vendor.example/lopd.html");
			} else {
				mWebView.loadUrl("file:///android_asset/lopd.html");
			}
		} else if(url != null) {
			// The progress bar is driven only by CustomWebViewClient, which is attached to the
			// plain WebView alone, so it is hidden in the HTML5WebView modes.
			mWebView.setVisibility(View.GONE);
			prgBar.setVisibility(View.GONE);
			if(Utils.networkAvailable(this)) {
				mWebViewHTML5.loadUrl(url);
			} else {
				mWebViewHTML5.setVisibility(View.GONE);
				prgBar.setVisibility(View.GONE);
				Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
			}
		} else if(staticData != null) {
			mWebView.setVisibility(View.GONE);
			prgBar.setVisibility(View.GONE);
			// The viewport locks the scale at 1. The videoWrapper padding-bottom of 56.25% (9/16)
			// gives embedded iframes a 16:9 box: at 360 px wide that is 202.5 px tall, plus the 25
			// px top padding.
			String content_html = "<html>" +
			"<meta charset='UTF-8'>" +
			"<head>" +
			"<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>" +
			"<style>" +
			".imgresponsive { width:100%; height:auto; } " +
			".videoWrapper { position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0; } " +
			".videoWrapper iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; }" +
			"</style>" +
			"</head>" +
			"<body style='text-align:justify;color:black;font-size:16;margin: 0px 0px 0px 0px; padding:10px !important;'>" + staticData + "</body>" +
			"</html>";
			
			// A null base URL leaves relative links in staticData with no base to resolve against.
			mWebViewHTML5.loadDataWithBaseURL(null, content_html, "text/html", "UTF-8", null);
		}

		// Only type 3 uses the light font; types 1, 2 and 4 use regular, and any other value
		// leaves the layout's fonts unchanged.
		switch (Util.getCfg(mContext).tipoInterfaz) {
		case 1:
			FontUtils.setTypeFace(this, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 2:
			FontUtils.setTypeFace(this, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.setTypeFace(this, mLayoutParent, FontUtils.Font.ROBOTO_LIGHT, true, false);
			break;
		case 4:
			FontUtils.setTypeFace(this, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mWebView!=null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if(mWebViewHTML5!=null && mWebViewHTML5.canGoBack()) {
			mWebViewHTML5.goBack();
		} else {
			// super.onBackPressed finishes the activity; closeActivity then sets the exit
			// animation and vibrates.
			super.onBackPressed();
			closeActivity();
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
		Utils.vibrate(this);
	}

	@Override
	public void onClick(View view) {
		if (view == logoEmpresa) {
			closeActivity();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebViewHTML5.saveState(outState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(mWebViewHTML5!=null) {
			mWebViewHTML5.stopLoading();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mWebViewHTML5!=null) {
			mWebViewHTML5.destroy();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the HTML5WebView shows a custom view, back hides it, destroys the view and
		// finishes without the exit animation or vibration. Returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebViewHTML5.inCustomView()) {
			mWebViewHTML5.hideCustomView();
			mWebViewHTML5.destroy();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load clicked links itself instead of handing them
			// to another app.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			prgBar.setVisibility(View.VISIBLE);
		}
				
		@Override
		public void onPageFinished(WebView view, String url) {
			prgBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			final String message = "Error" + description;
			Log.e(WebActivity.class.getName(), message);
			// On a load error the WebView is hidden and a toast is shown in its place.
			prgBar.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			Toast.makeText(mContext, R.string.error_intentando_acceder_al_enlace_asociado, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		 public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		  // Pages with invalid certificates are not loaded
		  handler.cancel();
		}
	}
}
