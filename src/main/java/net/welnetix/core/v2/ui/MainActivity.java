/*
 * Builds and runs the home screen in one of four menu styles, chosen by the configuration's
 * tipoMenuPrincipal. Each style fills a category list from the configured category tree and adds
 * fixed entries for unread notifications, geo alerts, contact, register and login. onCreate sets
 * up the chosen style first, because checkRegister and checkLogin then show, hide and relabel the
 * register and login entries through whichever holder that setup filled. Two background HTTP tasks
 * fetch an API key and the user's registration status and write the outcome to the default shared
 * preferences. Receivers registered in onResume and unregistered in onPause recount on
 * notification changes and route sync results through onActivityResult to a toast.
 */
package net.welnetix.core.v2.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.ContentSyncService;
import net.welnetix.core.v1.commons.components.LocationService;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.ui.InfoActivity;
import net.welnetix.core.v1.commons.ui.RegisterSinglePush;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;
import net.welnetix.core.v2.util.menu.base.Tree;
import net.welnetix.core.v2.util.menu.base.Tree.Node;
import net.welnetix.core.v2.util.menu.data.AudioCategoryNodeViewHolder;
import net.welnetix.core.v2.util.menu.data.CategoryNodeOnClickListener;
import net.welnetix.core.v2.util.menu.data.CategoryNodeViewHolder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is a FragmentActivity so that style 4 can use getSupportFragmentManager to remove
 * the player fragment when the category grid changes level.
 */
public class MainActivity extends FragmentActivity {
	
	/**
	 * Request code that ContentSyncReceiver passes to onActivityResult, so sync broadcasts and
	 * real activity results reach one handler. onActivityResult acts only on this code together
	 * with RESULT_OK.
	 */
	private static final int SYNC_PROGRESSBAR_DIALOG = 1;
	
	/**
	 * Default shared preferences, read and written under the keys X-API-KEY, is_user_logged and
	 * emailRegistro. The two async tasks write to it from onPostExecute, which runs on the main
	 * thread.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Views and state of style 1: categories sit in the left sliding menu and a WebView with the
	 * social pages sits in the right one. Only setupUiM1 fills it. m1h stays null in the other
	 * styles, so every shared helper checks the style before touching it.
	 */
	private static class M1UiHolder {
		
		private Context mContext;
		
		/**
		 * One listener for all fixed entries and buttons of this style. It tells them apart by
		 * comparing the clicked view with the stored references.
		 */
		private View.OnClickListener ocl;
		
		private SlidingMenu slidingMenu;
		private Button infoButton;
		private Button mFacebookView;
		private Button mTwitterView;
		
		private CategoryNodeViewHolder ultimNotifHolder;
		private CategoryNodeViewHolder geoHolder;
		private CategoryNodeViewHolder contactoHolder;
		private CategoryNodeViewHolder registroHolder;
		private CategoryNodeViewHolder loginHolder;
		private ImageView slidingCategoryLabelImageView;
		private ImageView slidingSocialLabelImageView;
		private TextView mTitle;
		private TextView mDescription;
		private WebView mWebView;
		private ProgressBar mProgressBar;
		private TextView mLoadPercentageView;
		private LinearLayout mSocialContent;
		/**
		 * Social button whose page is loading. The click handler sets it before loadUrl, so
		 * CustomWebViewClient can disable and re-enable it. It is null until the first social
		 * click.
		 */
		private Button mButtonSelected;
		/**
		 * True between onPageStarted and onPageFinished. While it is set, the social buttons
		 * ignore clicks, so a second site cannot be started over one that is still loading.
		 */
		private boolean loadingPage = false;
		private ViewGroup listaCategoriasLayout;
		
		public M1UiHolder(Context mContext) {
			this.mContext = mContext;
		}
		
		/**
		 * Returning false from shouldOverrideUrlLoading lets mWebView load followed links itself
		 * instead of handing them to another app. The other callbacks toggle the selected social
		 * button and the loadingPage flag around each page load.
		 */
		private class CustomWebViewClient extends WebViewClient {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	return false;
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	// The button is disabled only when the WebView has no back entry. Loads that
		    	// happen with a back entry leave it enabled.
		    	if(!mWebView.canGoBack()){
		    		mButtonSelected.setEnabled(false);
		    	}
		    	loadingPage = true;
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
				// Re-enables the button disabled in onPageStarted and clears loadingPage, so the
				// social buttons accept clicks again.
				if(!mButtonSelected.isEnabled()){
					mButtonSelected.setEnabled(true);
				}
		    	loadingPage = false;
		    }
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // Shows the WebView's error description as a long toast. loadingPage is not
		        // touched here and is left to onPageFinished.
		        String summary =  "BUM!" + description;
		        Toast.makeText(mContext, summary, Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	/**
	 * Views of style 2: a title, plain buttons whose links open through ACTION_VIEW, and the
	 * category list with its fixed entries. Only setupUiM2 fills it.
	 */
	private static class M2UiHolder {
		private Context mContext;

		private TextView tituloApp;
		
		private CategoryNodeViewHolder ultimNotifHolder;
		private CategoryNodeViewHolder geoHolder;
		private CategoryNodeViewHolder contactoHolder;
		private CategoryNodeViewHolder registroHolder;
		private CategoryNodeViewHolder loginHolder;
		
		private Button btnTwitter;
		private Button btnFacebook;
		private Button btnYoutube;
		private Button btnCD;
		
		private ViewGroup listaCategoriasLayout;
		
		private OnClickListener ocl;
		
		public M2UiHolder(Context mContext) {
			this.mContext = mContext;
		}
	}
	
	/**
	 * Views of style 3, laid out like style 2 but with image buttons for the social links and
	 * tinted backgrounds. Only setupUiM3 fills it.
	 */
	private static class M3UiHolder {
		private Context mContext;

		private CategoryNodeViewHolder ultimNotifHolder;
		private CategoryNodeViewHolder geoHolder;
		private CategoryNodeViewHolder contactoHolder;
		private CategoryNodeViewHolder registroHolder;
		private CategoryNodeViewHolder loginHolder;
		
		private ImageView mTwitterView;
		private ImageView mFacebookView;
		
		private ViewGroup listaCategoriasLayout;
		
		private OnClickListener ocl;
		
		public M3UiHolder(Context mContext) {
			this.mContext = mContext;
		}
	}
	
	/**
	 * Views of style 4, a grid of rounded buttons. Its fixed entries are plain views taken from
	 * the layout rather than CategoryNodeViewHolders. Its category list shows one tree level at a
	 * time.
	 */
	private static class M4UiHolder {
		private Context mContext;
		
		private View unreadNotifView;
		private View geoView;
		private View contactView;
		private View registerView;
		private View loginView;

		private View facebookView;
		private View twitterView;
		
		private ViewGroup listaCategoriasLayout;
		
		private OnClickListener ocl;
		
		/**
		 * Node whose children the grid currently shows. replaceCategoriesM4ChildrenOfNode sets it,
		 * and both the back key and the grid's back button move to its parent.
		 */
		private Node<Categoria> lastCategoryNode;
		
		public M4UiHolder(Context mContext) {
			this.mContext = mContext;
		}
	}
	
	/**
	 * Only the holder for the configured style is assigned, at the start of its setupUiM method.
	 * The others stay null for the life of the activity.
	 */
	private M1UiHolder m1h;
	private M2UiHolder m2h;
	private M3UiHolder m3h;
	private M4UiHolder m4h;
	
	/**
	 * Root of the layout. The notification count thread walks the views under it, and setTypeFace
	 * applies fonts to them.
	 */
	private ViewGroup mLayoutRootNode;
	
	/**
	 * Both receivers are created once with the activity and registered again on every onResume.
	 * onPause must pass these same instances to unregisterReceiver.
	 */
	private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
	private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();
	
	/**
	 * Whether the server reported the stored email as registered. When the register entry is
	 * clicked, it decides between the unsubscribe mail and the registration screen.
	 */
	private boolean isUserRegister=false;
	/**
	 * Copy of the is_user_logged preference, refreshed by each checkLogin call.
	 */
	private boolean isUserLogged=false;
	
	/**
	 * Cached copy of the X-API-KEY preference. checkApiKey refreshes it, and GetApiKey overwrites
	 * it when a key arrives.
	 */
	private String x_api_key="";
	
	/**
	 * setupUi must run before checkRegister and checkLogin, because those reach the register and
	 * login views through the holder that setupUi creates. setTypeFace runs last so that fonts
	 * also reach the views added during setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Util.getMainActivityLayoutResId(this));
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setupUi();
		
		checkRegister();
		
		checkLogin();
		
		// The banner fragment's container is shown or hidden from showMainBanner on every create.
		if (Util.getCfg(this).showMainBanner==true){
			findViewById(R.id.fragment_banner).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.fragment_banner).setVisibility(View.GONE);
		}
		
		requestUpdateDataToServer();
		// cancelAll removes every notification this app has posted, so opening the screen clears
		// the status bar entries.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		setTypeFace();
		 
	}

	/**
	 * Shows the login entry only when registerWizard and loyalty are both on and is_user_logged is
	 * false; every other combination hides it. The label is reset first, so the entry always reads
	 * loginRegistro. During onCreate this runs twice when the wizard is on: once inside
	 * checkRegister and once directly.
	 */
	private void checkLogin() {
		isUserLogged = mPreferences.getBoolean("is_user_logged", false);
		
		loginViewSetText(R.string.loginRegistro);
		if(Util.getCfg(getApplicationContext()).registerWizard==true){
			if(Util.getCfg(getApplicationContext()).loyalty){
				if(isUserLogged){
					loginViewSetVisibility(View.GONE);
				}else{
					loginViewSetVisibility(View.VISIBLE);
				}
			}else{
				loginViewSetVisibility(View.GONE);
			}
		}else{
			loginViewSetVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Chooses the font by tipoInterfaz: 3 gets ROBOTO_LIGHT, 1, 2 and 4 get ROBOTO_REGULAR, and
	 * any other value leaves fonts unchanged. It walks mLayoutRootNode, so it has to be called
	 * again after views are added, as replaceCategoriesM4ChildrenOfNode does.
	 */
	private void setTypeFace() {
		switch (Util.getCfg(getApplicationContext()).tipoInterfaz){
			case 1: FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode,  FontUtils.Font.ROBOTO_REGULAR, true, false); break;
			case 2: FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode,  FontUtils.Font.ROBOTO_REGULAR, true, false); break;
			case 3: FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode,  FontUtils.Font.ROBOTO_LIGHT, true, false); break;
			case 4: FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode,  FontUtils.Font.ROBOTO_REGULAR, true, false); break;
		}
		
	}

	/**
	 * Unregisters both receivers registered in onResume. The pair must stay symmetric, because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		unregisterReceiver(mContentUpdateReceiver);
		unregisterReceiver(mContentSyncReceiver);
	}
	
	
	/**
	 * Each time the activity returns to the foreground, it recounts in a new thread and then
	 * listens for notification changes and sync results until onPause.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
		threadWork.start();
		
		IntentFilter intentFilter = new IntentFilter();
		
		// ContentUpdateReceiver handles these three actions and shows one toast per action. The
		// sync result action goes to its own receiver below.
		intentFilter.addAction("com.welnetix.puublix2.action.remote_add_notification");
		intentFilter.addAction("com.welnetix.puublix2.action.remote_update_notification");
		intentFilter.addAction("com.welnetix.puublix2.action.remote_delete_notification");
		
		registerReceiver(mContentUpdateReceiver, intentFilter);
		registerReceiver(mContentSyncReceiver, new IntentFilter("com.welnetix.puublix2.action.ACTION_SYNC_RESULT"));
        
	}
	
	/**
	 * Feeds the sync broadcast into onActivityResult as if an activity had returned
	 * SYNC_PROGRESSBAR_DIALOG with RESULT_OK. The result toasts and the recount therefore live in
	 * one place. The forwarded intent carries ACTION_SYNC_RESULT, which is the action
	 * onActivityResult checks.
	 */
	public class ContentSyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			MainActivity.this.onActivityResult(SYNC_PROGRESSBAR_DIALOG, RESULT_OK, intent);
		}
	}
	
	/**
	 * In style 1 the back key first undoes the sliding menu. With the right menu open it steps
	 * back through the WebView history and closes the menu when there is none left. With the left
	 * menu open it closes that menu. Only with neither open does the activity finish. In style 4
	 * it climbs the category tree and finishes only when the shown node has no parent. Other
	 * styles use the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		if ((Util.getCfg(this).tipoMenuPrincipal == 1) && (m1h != null)) {
			if (m1h.slidingMenu.isSecondaryMenuShowing()) {
				if (m1h.mWebView.canGoBack()) {
					m1h.mWebView.goBack();
				} else {
					m1h.slidingMenu.showContent();
				}
			} else if (m1h.slidingMenu.isMenuShowing()) {
				m1h.slidingMenu.showContent();
			} else {
				super.onBackPressed();
			}
		} else if ((Util.getCfg(this).tipoMenuPrincipal == 4) && (m4h != null)) {
			// After setupUiM4 this is never null, because setupCategoriesM4 sets it to the tree
			// root. If it were null, the back key would do nothing.
			if (m4h.lastCategoryNode != null) {
				Tree.Node<Categoria> parent = m4h.lastCategoryNode.getParent();
				if (parent != null) {
					replaceCategoriesM4ChildrenOfNode(parent);
				} else {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Builds at most one of the four styles. With a tipoMenuPrincipal outside 1 to 4 no holder is
	 * created, and the register and login helpers then find no branch to act on.
	 */
	private void setupUi() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

		if (Util.getCfg(this).tipoMenuPrincipal == 1) {
			setupUiM1();
		} else if (Util.getCfg(this).tipoMenuPrincipal == 2) {
			setupUiM2();
		} else if (Util.getCfg(this).tipoMenuPrincipal == 3) {
			setupUiM3();
		} else if (Util.getCfg(this).tipoMenuPrincipal == 4) {
			setupUiM4();
		}
	}
	
	
	/**
	 * Reloads x_api_key from preferences and reports whether it is non-empty. A false result makes
	 * checkRegister fetch a key and makes requestUpdateDataToServer hold back the location
	 * service.
	 */
	public boolean checkApiKey (){
		x_api_key = mPreferences.getString("X-API-KEY", "");
		if(x_api_key.equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * With network and no stored key, starts a key request. If registerWizard is on, it then
	 * decides the register entry. With network and a stored email, it asks the server and leaves
	 * label and visibility to IsUserRegistered. With network but no email, it shows the entry
	 * labelled as register. Without network, it hides the entry.
	 */
	private void checkRegister(){
		String email = mPreferences.getString("emailRegistro", "");
		
		if(Utils.networkAvailable(getApplicationContext())){
			// Any exception from starting the task is swallowed, so the stored key stays as it was
			// and onCreate carries on.
			try{
				if(!checkApiKey()){
					GetApiKey getApiKey = new GetApiKey();
					getApiKey.execute("https://cdn.vendor.example/login/getapikey");
				}
		    } catch (Exception ex) {
		    }
		}
		
		if(Util.getCfg(this).registerWizard==true){
			if(Utils.networkAvailable(this)==true){
				if(!email.equals("")){
					// The request is asynchronous, so the register entry stays hidden, as setupUi
					// left it, until IsUserRegistered.onPostExecute shows it.
					new IsUserRegistered().execute("https://www.vendor.example/api/userstatus/"+ Util.getCfg(this).idAdvertiser+"/" + email);
				}else{
					isUserRegister = false;
					registerViewSetText(R.string.menu_register);
					registerViewSetVisibility(View.VISIBLE);
				}
			}else{
				
				registerViewSetVisibility(View.GONE);
			}
			// This runs before IsUserRegistered can answer. A logged-in flag cleared by that task
			// is therefore only seen by a later checkLogin.
			checkLogin();
		}
	}
	
	/**
	 * Shows or hides the register entry in the configured style: styles 1 to 3 use the holder's
	 * nodoViewGroup, style 4 the plain registerView. The matching holder must already exist, so
	 * this may only run after setupUi. With no matching style it does nothing.
	 */
	private void registerViewSetVisibility(int viewVisibility) {
		if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 1) {
			m1h.registroHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 2) {
			m2h.registroHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 3) {
			m3h.registroHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 4) {
			m4h.registerView.setVisibility(viewVisibility);
		}
	}
	
	/**
	 * Relabels the register entry. Style 4 has no holder, so it looks up its text view by id
	 * inside registerView.
	 */
	private void registerViewSetText(int resId) {
		if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 1) {
			m1h.registroHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 2) {
			m2h.registroHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 3) {
			m3h.registroHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 4) {
			TextView registerText = (TextView) m4h.registerView.findViewById(R.id.registerText);
			registerText.setText(resId);
		}
	}
	
	/**
	 * Same dispatch as registerViewSetVisibility, applied to the login entry.
	 */
	private void loginViewSetVisibility(int viewVisibility) {
		if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 1) {
			m1h.loginHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 2) {
			m2h.loginHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 3) {
			m3h.loginHolder.nodoViewGroup.setVisibility(viewVisibility);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 4) {
			m4h.loginView.setVisibility(viewVisibility);
		}
	}
	
	/**
	 * Same dispatch as registerViewSetText, applied to the login entry; style 4 looks up loginText
	 * inside loginView.
	 */
	private void loginViewSetText(int resId) {
		if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 1) {
			m1h.loginHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 2) {
			m2h.loginHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 3) {
			m3h.loginHolder.nombreCategoria.setText(resId);
		} else if (Util.getCfg(MainActivity.this).tipoMenuPrincipal == 4) {
			TextView loginText = (TextView) m4h.loginView.findViewById(R.id.loginText);
			loginText.setText(resId);
		}
	}
	
	/**
	 * Runs the GET on a worker thread and applies the answer on the main thread, where touching
	 * views and preferences is allowed. Only uri[0] is used.
	 */
	class IsUserRegistered extends AsyncTask<String, String, String> {
	   

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	    }

	    @Override
	    protected String doInBackground(String... uri) {
	        
	    	
	    	HttpClient httpclient = new DefaultHttpClient();
	    	HttpResponse response;
	        String responseString = null;
	        try {
	            response = httpclient.execute(new HttpGet(uri[0]));
	            StatusLine statusLine = response.getStatusLine();
	            // Only HTTP 201 counts as success. Any other status closes the body and makes the
	            // result empty, and onPostExecute then treats the user as not registered. A request
	            // that gets no answer leaves the result null.
	            if(statusLine.getStatusCode() == HttpStatus.SC_CREATED){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                // The 201 body is buffered in memory. out.toString() decodes it with the
	                // platform's default charset.
	                response.getEntity().writeTo(out);
	                out.close();
	                responseString = out.toString();
	            } else{
	                responseString = "";
	                //Closes the connection.
	                response.getEntity().getContent().close();
	                throw new IOException(statusLine.getReasonPhrase());
	            }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	        }
	        return responseString;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        
	        // No answer (a network error): the status is unknown, so the stored key and login stay
	        // and the register entry stays hidden, as with no network.
	        if (result == null) return;
	        
	        String found="";
	        
	        try {
				// An empty result (no 201 answer) or a malformed one leaves found as "". That falls
				// into the not-registered branch.
				if (result != null)
					found= new JSONObject(result).getString("found");
			} catch (JSONException e) {
			}
	        
	        // Only the exact string "true" under the key found counts as registered. In that case
	        // the label turns to the unsubscribe text, and the stored key and login flag are kept.
	        if(found.equals("true")){
	        	isUserRegister = true;
	        	registerViewSetText(R.string.menu_unregister);
			}else{
				// Any other answer marks the user as unregistered and clears both the stored API
				// key and is_user_logged. The next checkApiKey then fetches a new key, and the
				// next checkLogin can show the login entry again.
				isUserRegister = false;
				registerViewSetText(R.string.menu_register);
				
				SharedPreferences.Editor editor = mPreferences.edit();
			
				editor.putString("X-API-KEY", "");
				editor.putBoolean("is_user_logged", false);
				SharedPreferencesCompat.apply(editor);
			}
	        // The entry is shown after either outcome. Only a null result, which returns early
	        // above, leaves it hidden.
	        registerViewSetVisibility(View.VISIBLE);

	    }
	    
	}
	
	/**
	 * POSTs the configured email as a UTF-8 form field. On HTTP 200 it stores the key field of the
	 * JSON answer under X-API-KEY. opcionDevuelta carries the outcome from the worker thread to
	 * onPostExecute: 0 when the request threw, 1 for 200, 2 for any other status.
	 */
	public class GetApiKey extends AsyncTask<String, String, String> {

		private boolean showProgressDialog=false;
		
		int opcionDevuelta=0;

	    public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	    }

	    @Override
	    protected String doInBackground(String... uri) {
	        
	    	
	    	HttpClient httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(uri[0]);
	    	HttpResponse response;
	        String responseString = "";
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            // Add your data
	            nameValuePairs.add(new BasicNameValuePair("email", Util.getCfg(getApplicationContext()).email));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

	            // Execute HTTP Post Request
	            response = httpclient.execute(httppost);
	            
	            // The body is read before the status is checked, so it is consumed for every
	            // answer. An IOException while reading it leaves opcionDevuelta at 0.
	            responseString = EntityUtils.toString(response.getEntity());
	            StatusLine statusLine = response.getStatusLine();
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            	opcionDevuelta=1;
	            } else{
	                //Error 
	            	opcionDevuelta=2;
	            }
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        }
	        
	        return responseString;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // Only case 1 has an effect. With 0 or 2 the stored key and the location service are
	        // left untouched.
	        switch(opcionDevuelta){
	        case 1:     		
	        			
	        			try {
							// If the answer is not JSON or has no key field, x_api_key keeps the
							// value checkApiKey last read, and that same value is stored again.
							JSONObject jObject=  new JSONObject(result);
							x_api_key = jObject.getString("key");
						} catch (JSONException e) {
						}
	        			
	        			SharedPreferences.Editor editor = mPreferences.edit();
	        			editor.putString("X-API-KEY", x_api_key);
			    		SharedPreferencesCompat.apply(editor);
			    		// The location service needs a key. requestUpdateDataToServer starts it
			    		// only when a key is already stored, and this branch covers a key that
			    		// arrives afterwards.
			    		if(Util.getCfg(getApplicationContext()).geoAlerts==true){
							Intent intentLocation = new Intent(getApplicationContext(), LocationService.class);
							startService(intentLocation);
						 }
			            break;		
	        
	        }
	    }
	}
	
	
	/**
	 * Runs on a new thread started from onResume, from ContentUpdateReceiver and from
	 * onActivityResult. It walks the whole view tree under mLayoutRootNode looking for tagged leaf
	 * views.
	 */
	private Runnable loadNumberOfNotificationsTask = new Runnable() {
		
		@Override
		public void run() {
			
			checkWidgetTree(mLayoutRootNode);
		}
		
		
		// Searches depth first. View groups are descended into but never inspected themselves, so
		// only tags on leaf views count.
		public void checkWidgetTree(ViewGroup root) {
			for (int i=0; i<root.getChildCount(); i++) {
				View view = root.getChildAt(i);
				
				if (view instanceof ViewGroup) {
					checkWidgetTree((ViewGroup) view);
				} else {
					
					if (view.getTag() != null) {
						
						
						if (((String) view.getTag()).compareTo("bold") != 0 && ((String) view.getTag()).compareTo("keep-font") != 0) {
							
							// Tags other than "bold" and "keep-font" must be strings that hold an
							// integer, otherwise Integer.valueOf throws NumberFormatException. -1
							// selects notifications with is_new = 1, a positive value selects that
							// id_category, and -2 or 0 leave the filter without a selection.
							int widgetTagCategory = Integer.valueOf((String) view.getTag());
							
							NotificationFilter filter = new NotificationFilter();
							
							if (widgetTagCategory == -1) {
								filter.setSelection("is_new = ?");
								filter.setSelectionArgs(new String[] {"1"});
							} else if (widgetTagCategory == -2) {
							} else if (widgetTagCategory > 0) {
								filter.setSelection("id_category = ?");
								filter.setSelectionArgs(new String[] {String.valueOf(widgetTagCategory)});
							}
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
								}
							});
							
						}
					}
				}
			}
		}
		
		private void  MarcarComoLeida24h(NotificationFilter queryFilter) {
			String[] projection = {
					"_id",
					"version",
					"id_category",
					"created_at",
					"start_date",
					"end_date",
					"cover_image",
					"title",
					"description",
					"dateCalendar",
					"is_new",
					
			};
			
            try {
                Notification tmpNotification = null;
                Calendar cal = Calendar.getInstance();
                long limite =cal.getTimeInMillis(); 

                Cursor cursor = getContentResolver().query(
                        NotificationsContract.Notifications.CONTENT_URI,
                        projection,
                        queryFilter.getSelection(),
                        queryFilter.getSelectionArgs(),
                        queryFilter.getSortOrder());

                while (cursor.moveToNext()) {
                    tmpNotification = new Notification();

                    tmpNotification.set_id(cursor.getString(cursor.getColumnIndex(
                            "_id")));
                    
                    tmpNotification.setVersionCode(cursor.getInt(cursor.getColumnIndex(
                            "version")));
                    
                    tmpNotification.setCategory(cursor.getInt(cursor.getColumnIndex(
                            "id_category")));
                    
                    tmpNotification.setCreationDate(cursor.getLong(cursor.getColumnIndex(
                            "created_at")));
                    
                    tmpNotification.setStartDate(cursor.getLong(cursor.getColumnIndex(
                            "start_date")));
                    
                    tmpNotification.setEndDate(cursor.getLong(cursor.getColumnIndex(
                            "end_date")));
                    
                    tmpNotification.setCoverImage(cursor.getString(cursor.getColumnIndex(
                            "cover_image")));
                    
                    tmpNotification.setTitle(cursor.getString(cursor.getColumnIndex(
                            "title")));
                    
                    tmpNotification.setDescription(cursor.getString(cursor.getColumnIndex(
                            "description")));
                    
                    tmpNotification.setDateCalendar(cursor.getString(cursor.getColumnIndex(
                            "dateCalendar")));
                    
                    tmpNotification.isNew(cursor.getInt(cursor.getColumnIndex(
                            "is_new")) > 0);
                    
                
                    
                    
                    long horaNotificacion = cursor.getLong(cursor.getColumnIndex(
                            "start_date"));
                    System.out.println(limite-172800000);
                    if((limite-172800000) >  horaNotificacion){
                    	System.out.println(limite-172800000);
                    	System.out.println(horaNotificacion);
                    	
                    	tmpNotification.setContext(MainActivity.this);
                    	tmpNotification.markAsRead();
                    }
                }

            } catch (Exception ex) {
                  Debug.LogError(ex);
            }
			
		}
		
		private int getNumOfNotifications(NotificationFilter queryFilter) {
			
			int notificationsAvailable = 0;
			
			String[] projection = {
			
					"_id",
			
			};
			
            try {
            
                Cursor cursor = getContentResolver().query(
                        NotificationsContract.Notifications.CONTENT_URI,
                        projection,
                        queryFilter.getSelection(),
                        queryFilter.getSelectionArgs(),
                        queryFilter.getSortOrder());
                
                if (cursor != null) {
                	notificationsAvailable = cursor.getCount();
                	cursor.close();
                }
                

            } catch (Exception ex) {
                  Debug.LogError(ex);
            }
            
        	return notificationsAvailable;	
			
		}
		
	};
	
	
	/**
	 * For each of the three notification actions it recounts in a new thread, then shows a toast
	 * naming the change that arrived. The filter registered in onResume lets only these three
	 * actions through.
	 */
	public class ContentUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
			threadWork.start();
			
			if (intent.getAction().equals("com.welnetix.puublix2.action.remote_update_notification")) {
				Util.showToast(MainActivity.this, R.string.notify_updated_notifications);
			} else if (intent.getAction().equals("com.welnetix.puublix2.action.remote_delete_notification")) {
				Util.showToast(MainActivity.this, R.string.notify_deleted_notifications);
			} else if (intent.getAction().equals("com.welnetix.puublix2.action.remote_add_notification")) {
				Util.showToast(MainActivity.this, R.string.notify_added_notifications);
			}
		}
		
	}
	

	/**
	 * The handler is created while the activity is constructed on the main thread, so runnables
	 * posted to it run on the main thread. The count thread uses it to get back onto that thread.
	 */
	private Handler mHandler = new Handler();

	
	/**
	 * Creates the holder for one category node: an audio holder for nodes of type "audio", a plain
	 * one otherwise. It binds a CategoryNodeOnClickListener to the node, and the four-argument
	 * overload then styles and attaches it. root is the parent the holder inflates against: null
	 * in styles 1 to 3, the current grid row in style 4.
	 */
	private void addViewsRecursively(Node<Categoria> node, ViewGroup viewGroup, ViewGroup root) {
		CategoryNodeViewHolder viewHolder;
		if ("audio".equals(node.getData().type)) {
			viewHolder = new AudioCategoryNodeViewHolder(node, getLayoutInflater(), root);
		} else {
			viewHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), root);
		}
		final OnClickListener nodeOnClickListener = new CategoryNodeOnClickListener(this, node, viewHolder);
		addViewsRecursively(node, viewGroup, viewHolder, nodeOnClickListener);
	}
	
	/**
	 * Styles one holder by tipoMenuPrincipal and adds its mainViewGroup to viewGroup. In styles 1
	 * to 3 it recurses, so children end up inside this holder's childrenViewGroup. Style 4 adds no
	 * children, since its grid shows one level at a time. Fixed entries call this overload
	 * directly, with the style's shared listener instead of a category listener. Colour strings
	 * must parse with Color.parseColor, which throws IllegalArgumentException otherwise.
	 */
	private void addViewsRecursively(Node<Categoria> node, ViewGroup viewGroup, CategoryNodeViewHolder viewHolder, final OnClickListener nodeOnClickListener) {
		int nodeLevel =Util.calculeNodeLevel(node);
		int parsedMainColorHEX = Color.parseColor(Util.getCfg(MainActivity.this).mainColorHEX);
		int parsedHoverColorHEX = Color.parseColor(Util.getCfg(MainActivity.this).hoverColorHEX);
		int parsedForegroundHEX = Color.parseColor(Util.getCfg(MainActivity.this).foregroundHEX);
		
		viewHolder.nombreCategoria.setText(node.getData().title);
		// Style 1 uses the main colour at rest and the hover colour while focused or pressed.
		// StateListDrawable picks the first matching entry, so the empty state set, which matches
		// everything, has to be added last.
		if (Util.getCfg(this).tipoMenuPrincipal == 1) {
			StateListDrawable colorStateList = new StateListDrawable();
			colorStateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(parsedHoverColorHEX));
			colorStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(parsedHoverColorHEX));
			colorStateList.addState(new int[] { }, new ColorDrawable(parsedMainColorHEX));
			viewHolder.datosCategoria.setBackgroundDrawable(colorStateList);
			viewHolder.nombreCategoria.setTextColor(parsedForegroundHEX);
			viewHolder.separadorHijos.setBackgroundColor(parsedForegroundHEX);
			viewHolder.categoriaFontIcon.setTextColor(parsedForegroundHEX);
			viewHolder.categoriaFontIcon.setText(node.getData().icon);
			viewHolder.categoriaFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
			
			// The indent grows by 20dp for each level below the first, and the dp value is cut to
			// whole pixels before multiplying. At density 1.5, 20dp is 30px, so a level 3 node
			// gets 60px and a level 1 node gets none. Every spacer is 40dp high.
			int margenCategoriaWidth = (int) Util.dipToPixels(this, 20) * (nodeLevel - 1);
			int margenCategoriaHeight = (int) Util.dipToPixels(this, 40);
			viewHolder.margenCategoria.setLayoutParams(new LinearLayout.LayoutParams(margenCategoriaWidth, margenCategoriaHeight));

			for (Node<Categoria> child : node.getChildren()) {
				addViewsRecursively(child, viewHolder.childrenViewGroup, null);
			}
		} else if (Util.getCfg(this).tipoMenuPrincipal == 2) {
			viewHolder.nombreCategoria.setTextColor(parsedForegroundHEX);
			// The text shrinks by 3sp per level, with a floor of 15. Level 1 gives 20 and level 2
			// gives 17; level 3 would give 14 and is raised to 15.
			viewHolder.nombreCategoria.setTextSize(Math.max(15, 23 - (nodeLevel * 3)));
			viewHolder.nombreCategoria.setShadowLayer(2F, 1F, 0F, Util.getColorToShadowTextContrast(Util.getCfg(this).foregroundHEX));
			
			// The top spacer is 15 − 5·level dp, clamped at 0 after conversion. Level 1 gets 10dp,
			// level 2 gets 5dp, and level 3 or deeper gets none.
			LinearLayout.LayoutParams margenSuperiorCategoriaParams = new LinearLayout.LayoutParams((int) Util.dipToPixels(this, 100), Math.max(0, (int) Util.dipToPixels(this, 15 - (nodeLevel * 5))));
			margenSuperiorCategoriaParams.gravity = Gravity.RIGHT;
			viewHolder.margenSuperiorCategoria.setLayoutParams(margenSuperiorCategoriaParams);

			for (Node<Categoria> child : node.getChildren()) {
				addViewsRecursively(child, viewHolder.childrenViewGroup, null);
			}
		} else if (Util.getCfg(this).tipoMenuPrincipal == 3) {
			
			String colorMainTrans =Util.getCfg(this).mainColorHEX.replace("#", "#70");
			
			StateListDrawable colorStateList = new StateListDrawable();
			
			colorStateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(parsedHoverColorHEX));
			colorStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(parsedHoverColorHEX));
			colorStateList.addState(new int[] { }, new ColorDrawable(android.R.color.transparent));
			
			viewHolder.datosCategoria.setBackgroundDrawable(colorStateList);
			
			viewHolder.nombreCategoria.setTextColor(parsedForegroundHEX);
			viewHolder.separadorHijos.setBackgroundColor(parsedForegroundHEX);
			
			// Same indentation as style 1: 20dp per level below the first, 40dp high.
			int margenCategoriaWidth = (int) Util.dipToPixels(this, 20) * (nodeLevel - 1);
			int margenCategoriaHeight = (int) Util.dipToPixels(this, 40);
			viewHolder.margenCategoria.setLayoutParams(new LinearLayout.LayoutParams(margenCategoriaWidth, margenCategoriaHeight));

			for (Node<Categoria> child : node.getChildren()) {
				addViewsRecursively(child, viewHolder.childrenViewGroup, null);
			}
		} else if (Util.getCfg(this).tipoMenuPrincipal == 4) {
			// Style 4 uses a rounded, stroked button in the main colour, with the hover colour for
			// pressed states. It is built with the same helpers as the fixed style-4 buttons, so
			// categories and fixed entries look alike.
			GradientDrawable buttonDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			GradientDrawable hoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			StateListDrawable buttonColorStateList = Util.createM4ButtonStateListDrawable(buttonDrawable,hoverDrawable);
	        viewHolder.datosCategoria.setBackground(buttonColorStateList);
	        viewHolder.nombreCategoria.setTextColor(parsedForegroundHEX);
			viewHolder.categoriaFontIcon.setTextColor(parsedForegroundHEX);
			viewHolder.categoriaFontIcon.setText(node.getData().icon);
			viewHolder.categoriaFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		}
		
		// datosCategoria is the clickable part. mainViewGroup, which contains it, is the view that
		// joins the parent.
		viewHolder.datosCategoria.setOnClickListener(nodeOnClickListener);
		viewGroup.addView(viewHolder.mainViewGroup);
		
		// Loyalty categories are still built and added, but stay hidden while loyalty is off. GONE
		// keeps them in the parent without taking any space.
		if (node.getData().type.equals("loyalty") && !Util.getCfg(this).loyalty) {
			viewHolder.mainViewGroup.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Without network it shows only a toast and starts no service. Otherwise it starts
	 * ContentSyncService with activity_request set; this activity listens for sync results as the
	 * ACTION_SYNC_RESULT broadcast. It also starts LocationService when a key is already stored
	 * and geo alerts are on.
	 */
	private void requestUpdateDataToServer() {
		
		if (Utils.networkAvailable(this) == false) {
			
			Util.showToast(this, R.string.error_network_not_available);
			
		} else {
				Intent intentService = new Intent(this, ContentSyncService.class);
				intentService.putExtra("intent.extra.activity_request", true);
				startService(intentService);
			 
				if(checkApiKey() && Util.getCfg(getApplicationContext()).geoAlerts==true){
					Intent intentLocation = new Intent(this, LocationService.class);
					startService(intentLocation);
				}
			}
	}
	
	/**
	 * Builds style 1: attaches a SlidingMenu with a left category menu and a right social menu to
	 * the window, wires the shared listener, configures the social WebView and fills the category
	 * list. Register and login entries are built hidden, and checkRegister and checkLogin decide
	 * later whether they show.
	 */
	private void setupUiM1() {
		m1h = new M1UiHolder(this);
		mLayoutRootNode.setBackgroundColor(Color.parseColor(Util.getCfg(getApplicationContext()).mainColorHEX));
		m1h.slidingMenu = new SlidingMenu(this);
		m1h.slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		m1h.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		m1h.slidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		m1h.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		m1h.slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		m1h.slidingMenu.setBehindScrollScale(0.25f);
		m1h.slidingMenu.setFadeDegree(0.25f);
		// setMenu has to come before the lookup below, because menu_frame is found through the
		// sliding menu that this layout fills.
		m1h.slidingMenu.setMenu(R.layout.principal_m1_menu_left_frame);
		
		
		FrameLayout frameLayoutCategories = ((FrameLayout) m1h.slidingMenu.findViewById(R.id.menu_frame));
		// Inserting 70 after # turns #RRGGBB into #70RRGGBB, the same colour at alpha 0x70, which
		// is 112 of 255 and about 44% opaque. A colour that already has an alpha byte would become
		// ten digits, and parseColor would throw.
		frameLayoutCategories.setBackgroundColor(Color.parseColor(Util.getCfg(getApplicationContext()).mainColorHEX.replace("#", "#70")));
		
		m1h.slidingMenu.setShadowDrawable(R.drawable.sliding_menu_left_shadow);
		m1h.slidingMenu.setSecondaryMenu(R.layout.principal_m1_menu_right_frame);
		m1h.slidingMenu.setSecondaryShadowDrawable(R.drawable.sliding_menu_right_shadow);
		m1h.slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		m1h.ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The category label toggles the left menu, and the social label opens or closes
				// the right one.
				if (v == m1h.slidingCategoryLabelImageView) {
					m1h.slidingMenu.toggle();
				} else if (v == m1h.slidingSocialLabelImageView) {
					if (m1h.slidingMenu.isSecondaryMenuShowing()) {
						m1h.slidingMenu.showContent();
					} else {
						m1h.slidingMenu.showSecondaryMenu();
					}
				} else if (v == m1h.infoButton) {
					Intent intent = new Intent();
				    intent.setClass(MainActivity.this, InfoActivity.class);
					intent.putExtra("Categoria", getString(R.string.menu_contact));
					Util.startActivityWithTransition(MainActivity.this, intent);
				}else if(v == m1h.mFacebookView){
					// Ignored while a page is loading. mButtonSelected is set before loadUrl
					// because CustomWebViewClient reads it as soon as the load starts; if it were
					// still null, the first onPageStarted would fail.
					if(!m1h.loadingPage){
						m1h.mButtonSelected =  (Button) v;
						m1h.mWebView.clearHistory();
						m1h.mWebView.loadUrl(Util.getCfg(MainActivity.this).facebook);
					}
				}else if(v == m1h.mTwitterView){
					if(!m1h.loadingPage){
						m1h.mButtonSelected =  (Button) v;
						m1h.mWebView.clearHistory();
						m1h.mWebView.loadUrl(Util.getCfg(MainActivity.this).twitter);
					}
				}else if(v == m1h.ultimNotifHolder.datosCategoria){
					// Lists notifications whose id_category is in the configured push category
					// set. The placeholder string is built from the set's size because the args
					// array carries exactly that many values. FLAG_ACTIVITY_CLEAR_TOP clears any
					// activities above an existing NotificationsListActivity in the task.
					Set<String> pushCatId = Util.getCfg(MainActivity.this).pushIdCategoriesToList;
					
					NotificationFilter filter = new NotificationFilter();
					
					filter.setSelection("id_category IN " + Util.generaCadenaInterrogantes(pushCatId.size()));
					filter.setSelectionArgs(pushCatId.toArray(new String[pushCatId.size()]));
					
					Intent intent = new Intent();
			    	intent.setClass(MainActivity.this, NotificationsListActivity.class);
			    	intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
			    	intent.putExtra("Categoria", getString(R.string.unread_notifications));
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	Util.startActivityWithTransition(MainActivity.this, intent);
				}else if (m1h.geoHolder != null && v == m1h.geoHolder.datosCategoria) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, AlertasActivity.class);
					intent.putExtra("Categoria", getString(R.string.menu_geopromo));
					Util.startActivityWithTransition(MainActivity.this, intent);
				} else if (v == m1h.contactoHolder.datosCategoria) {
			    	Intent intent = new Intent();
			    	intent.setClass(MainActivity.this, InfoActivity.class);
			    	intent.putExtra("Categoria", getString(R.string.menu_contact));
			    	Util.startActivityWithTransition(MainActivity.this, intent);
				}else if (v == m1h.registroHolder.datosCategoria) {
					if(isUserRegister){
						String email = mPreferences.getString("emailRegistro", "");
						
						Utils.requestSendMail(MainActivity.this, "privacy@vendor.example", getString(R.string.solicitud_de_baja_de_usuario_)+email+getString(R.string._aplicacion_)+Util.getCfg(MainActivity.this).title, null);
					}else{
						Intent intent = new Intent(MainActivity.this, RegisterSinglePush.class);
						Util.startActivityWithTransition(MainActivity.this, intent);
						finish();
					}
				}else if (v == m1h.loginHolder.datosCategoria) {
					
					// Passes Vengo=Main to LoginActivity and finishes this activity.
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					intent.putExtra("Vengo", "Main");
					Util.startActivityWithTransition(MainActivity.this, intent);
					finish();
				}
					
			}
		};

		m1h.mTitle = (TextView) findViewById(R.id.appDescriptionTitle);
		m1h.mTitle.setText(Util.getCfg(this).title);
		
		m1h.mDescription = (TextView) findViewById(R.id.appDescription);
		m1h.mDescription.setText(Util.getCfg(this).description);
		
		// The layout may lack these buttons, hence the null checks before attaching the listener.
		m1h.mFacebookView = (Button) findViewById(R.id.btnFacebook);
		if(m1h.mFacebookView!=null){
			m1h.mFacebookView.setOnClickListener(m1h.ocl);
		}
		
		m1h.mTwitterView = (Button) findViewById(R.id.btnTwitter);
		if(m1h.mTwitterView!=null){
			m1h.mTwitterView.setOnClickListener(m1h.ocl);
		}
		
		m1h.mWebView = (WebView) findViewById(R.id.webView);
		m1h.mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		m1h.mLoadPercentageView = (TextView) findViewById(R.id.load_percentage);
		m1h.mSocialContent = (LinearLayout) findViewById(R.id.SocialContent);
		m1h.mSocialContent.setBackgroundColor(Color.parseColor(Util.getCfg(getApplicationContext()).mainColorHEX));
		// JavaScript, zoom controls and DOM storage are turned on for the social pages loaded into
		// this view.
		m1h.mWebView.getSettings().setJavaScriptEnabled(true);
		m1h.mWebView.getSettings().setBuiltInZoomControls(true);
		m1h.mWebView.getSettings().setDomStorageEnabled(true);
		m1h.mWebView.setWebViewClient(m1h.new CustomWebViewClient());
		m1h.mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is reset to 0 and then incremented by progress, so it ends up showing
				// the current percentage. The activity-level progress uses the 0 to 10000 scale,
				// hence × 100 on the 0 to 100 value. For example, 50 becomes 5000.
				m1h.mProgressBar.setProgress(0);
				m1h.mProgressBar.setVisibility(View.VISIBLE);
				m1h.mLoadPercentageView.setVisibility(View.VISIBLE);
				MainActivity.this.setProgress(progress * 100);
				m1h.mLoadPercentageView.setText(String.valueOf(progress)+" %");
				m1h.mProgressBar.incrementProgressBy(progress);

				// At 100 the bar and the percentage are hidden until the next load reports
				// progress.
				if (progress == 100) {
					m1h.mProgressBar.setVisibility(View.GONE);
					m1h.mLoadPercentageView.setVisibility(View.GONE);
				}
			}
		});
		m1h.slidingCategoryLabelImageView = (ImageView) findViewById(R.id.slidingCategoryLabel);
		if (m1h.slidingCategoryLabelImageView != null) {
			m1h.slidingCategoryLabelImageView.setOnClickListener(m1h.ocl);
		}
		m1h.slidingSocialLabelImageView = (ImageView) findViewById(R.id.slidingSocialLabel);
		if (m1h.slidingSocialLabelImageView != null) {
			m1h.slidingSocialLabelImageView.setOnClickListener(m1h.ocl);
		}
		// The info button gets the same rounded main and hover background as the style-4 buttons,
		// and text in the foreground colour.
		m1h.infoButton = (Button) findViewById(R.id.menuAdvertiserInfoButton);
		if (m1h.infoButton != null) {
			
			GradientDrawable buttonDrawable = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).mainColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
			GradientDrawable hoverDrawable = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
			StateListDrawable buttonColorStateList = Util.createM4ButtonStateListDrawable(buttonDrawable,hoverDrawable);
	        m1h.infoButton.setBackgroundDrawable(buttonColorStateList);
	        m1h.infoButton.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
	        
			
	        m1h.infoButton.setOnClickListener(m1h.ocl);
		}
		
		// With neither link set, the social label is hidden and the menu switches to left only, so
		// the right menu cannot be opened. With only one missing, just that button is hidden.
		// These views are used without null checks here, so the layout must contain them whenever
		// a link is empty.
		if (Util.getCfg(this).facebook.equals("") && Util.getCfg(this).twitter.equals("")) {
			m1h.slidingSocialLabelImageView.setVisibility(View.GONE);
			m1h.slidingMenu.setMode(SlidingMenu.LEFT);
		} else if (Util.getCfg(this).facebook.equals("")) {
			m1h.mFacebookView.setVisibility(View.GONE);
		} else if (Util.getCfg(this).twitter.equals("")) {
			m1h.mTwitterView.setVisibility(View.GONE);
		}
		
		m1h.listaCategoriasLayout = (ViewGroup) findViewById(R.id.listaCategoriasLayout);
		
		// Ultimas notificaciones
		Node<Categoria> ultimNotifNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_unread_notifications), "", "V"));
		// Fixed entries are wrapped in their own nodes so they reuse addViewsRecursively's
		// styling. Their holders are kept so the shared listener can match clicks. The order of
		// these calls sets the list order: unread, categories, geo alerts, contact, register,
		// login.
		m1h.ultimNotifHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(ultimNotifNode, m1h.listaCategoriasLayout, m1h.ultimNotifHolder, m1h.ocl);
		
		// Categorias
		setupCategoriesM1();
		
		
		if(Util.getCfg(this).geoAlerts==true){
			// Geo alertas
			Node<Categoria> geoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_geopromo), "", "]"));
			m1h.geoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
			addViewsRecursively(geoNode, m1h.listaCategoriasLayout, m1h.geoHolder, m1h.ocl);
		}
		
		// Info
		Node<Categoria> contactoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_contact), "", "µ"));
		m1h.contactoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(contactoNode, m1h.listaCategoriasLayout, m1h.contactoHolder, m1h.ocl);
		
		// Registro
		Node<Categoria> registroNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_register), "", "¡"));
		m1h.registroHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(registroNode, m1h.listaCategoriasLayout, m1h.registroHolder, m1h.ocl);
		// Hidden until checkRegister decides. The helper reads m1h.registroHolder, so it has to
		// come after that field is set; the same holds for loginHolder below.
		registerViewSetVisibility(View.GONE);
		// Login
		Node<Categoria> loginNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.loginRegistro), "", "¡"));
		m1h.loginHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(loginNode, m1h.listaCategoriasLayout, m1h.loginHolder, m1h.ocl);
		loginViewSetVisibility(View.GONE);
		
	}
	
	/**
	 * Adds each top-level category. The tree root itself gets no view, and addViewsRecursively
	 * nests everything below it.
	 */
	private void setupCategoriesM1() {

		Tree<Categoria> categoryData = Util.getCfg(this).catTree;
		List<Node<Categoria>> rootChildren = categoryData.getRoot().getChildren();

		for (Node<Categoria> rootChild : rootChildren) {
			addViewsRecursively(rootChild, m1h.listaCategoriasLayout, null);
		}
	}
	
	/**
	 * Builds style 2: a title, social buttons that open their link in another app through
	 * ACTION_VIEW, and the category list. The listener swallows every exception, such as
	 * ActivityNotFoundException when nothing can open a link. It vibrates after every click that
	 * raised none.
	 */
	private void setupUiM2() {
		m2h = new M2UiHolder(this);
		m2h.ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (v == m2h.btnTwitter) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).twitter));
						startActivity(i);
					} else if (v == m2h.btnFacebook) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).facebook));
						startActivity(i);
					} else if (v == m2h.btnYoutube) {
					
					} else if (v == m2h.btnCD) {
							
					} 
					else if (v == m2h.ultimNotifHolder.datosCategoria) {
						Set<String> pushCatId = Util.getCfg(MainActivity.this).pushIdCategoriesToList;
						NotificationFilter filter = new NotificationFilter();
						filter.setSelection("id_category IN " + Util.generaCadenaInterrogantes(pushCatId.size()));
						filter.setSelectionArgs(pushCatId.toArray(new String[pushCatId.size()]));
						Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, NotificationsListActivity.class);
				    	intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
				    	intent.putExtra("Categoria", getString(R.string.unread_notifications));
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					} else if (m2h.geoHolder != null && v == m2h.geoHolder.datosCategoria) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, AlertasActivity.class);
						intent.putExtra("Categoria", getString(R.string.menu_geopromo));
						Util.startActivityWithTransition(MainActivity.this, intent);
					} else if (v == m2h.contactoHolder.datosCategoria) {
				    	Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, InfoActivity.class);
				    	intent.putExtra("Categoria", getString(R.string.menu_contact));
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					}else if (v == m2h.registroHolder.datosCategoria) {
						if(isUserRegister){
							String email = mPreferences.getString("emailRegistro", "");
							
							Utils.requestSendMail(MainActivity.this, "privacy@vendor.example", getString(R.string.solicitud_de_baja_de_usuario_)+email+getString(R.string._aplicacion_)+Util.getCfg(MainActivity.this).title, null);
						}else{
							Intent intent = new Intent(MainActivity.this, RegisterSinglePush.class);
							Util.startActivityWithTransition(MainActivity.this, intent);
							finish();
						}
					}else if (v == m2h.loginHolder.datosCategoria) {
						
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						intent.putExtra("Vengo", "Main");
						Util.startActivityWithTransition(MainActivity.this, intent);
						finish();
					}
					
					// Reached for any click that didn't throw, including register and login after
					// finish() has been called.
					Utils.vibrate(MainActivity.this);
				} catch (Exception ex) {

				}
			}
		};

        
		
		m2h.tituloApp = (TextView) findViewById(R.id.tituloApp);
		m2h.tituloApp.setText(Util.getCfg(this).title);

		m2h.btnTwitter = (Button) findViewById(R.id.btnTw);
		m2h.btnFacebook = (Button) findViewById(R.id.btnFb);
		
		m2h.btnYoutube = (Button) findViewById(R.id.btnYoutube);
		m2h.btnCD = (Button) findViewById(R.id.btnDisco);
		
		m2h.btnFacebook.setOnClickListener(m2h.ocl);
		m2h.btnTwitter.setOnClickListener(m2h.ocl);
		m2h.btnYoutube.setOnClickListener(m2h.ocl);
		m2h.btnCD.setOnClickListener(m2h.ocl);

		// An empty link hides its button; any other value shows it.
		if("".equals(Util.getCfg(this).twitter)){
			m2h.btnTwitter.setVisibility(View.GONE);
		}else{
			m2h.btnTwitter.setVisibility(View.VISIBLE);
		}
		if("".equals(Util.getCfg(this).facebook)){
			m2h.btnFacebook.setVisibility(View.GONE);
		}else{
			m2h.btnFacebook.setVisibility(View.VISIBLE);
		}
		// The two extra buttons are hidden whatever the configuration says.
		m2h.btnYoutube.setVisibility(View.GONE);
		m2h.btnCD.setVisibility(View.GONE);
		m2h.listaCategoriasLayout = (ViewGroup) findViewById(R.id.listaCategoriasLayout);
		
		// Ultimas notificaciones
		Node<Categoria> ultimNotifNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_unread_notifications), "", "V"));
		m2h.ultimNotifHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(ultimNotifNode, m2h.listaCategoriasLayout, m2h.ultimNotifHolder, m2h.ocl);
		
		// Categorias
		setupCategoriesM2();
		
		if(Util.getCfg(this).geoAlerts==true){
			// Geo alertas
			Node<Categoria> geoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_geopromo), "", "]"));
			m2h.geoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
			addViewsRecursively(geoNode, m2h.listaCategoriasLayout, m2h.geoHolder, m2h.ocl);
		}
			
		// Info
		Node<Categoria> contactoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_contact), "", "µ"));
		m2h.contactoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(contactoNode, m2h.listaCategoriasLayout, m2h.contactoHolder, m2h.ocl);
		
		
		// Registro
		Node<Categoria> registroNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_register), "", "¡"));
		m2h.registroHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(registroNode, m2h.listaCategoriasLayout, m2h.registroHolder, m2h.ocl);
		registerViewSetVisibility(View.GONE);
		
		// Login
		Node<Categoria> loginNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.loginRegistro), "", "¡"));
		m2h.loginHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(loginNode, m2h.listaCategoriasLayout, m2h.loginHolder, m2h.ocl);
		loginViewSetVisibility(View.GONE);
	}
	
	/**
	 * Same as setupCategoriesM1, filling m2h's list with the root's children and their
	 * descendants.
	 */
	private void setupCategoriesM2() {
		
		Tree<Categoria> categoryData = Util.getCfg(this).catTree;
		List<Node<Categoria>> rootChildren = categoryData.getRoot().getChildren();

		for (Node<Categoria> rootChild : rootChildren) {
			addViewsRecursively(rootChild, m2h.listaCategoriasLayout, null);
		}
	}
	
	/**
	 * Builds style 3, which works like style 2 but uses image buttons for the links. The fragment
	 * frame and the scroll area are tinted with the main colour at alpha 0x70, using the same
	 * #RRGGBB to #70RRGGBB rewrite as style 1.
	 */
	private void setupUiM3() {
		m3h = new M3UiHolder(this);
		
		String colorMainTrans =Util.getCfg(getApplicationContext()).mainColorHEX.replace("#", "#70");
		
		FrameLayout frameLayoutCategories = ((FrameLayout) findViewById(R.id.frameFragment));
		frameLayoutCategories.setBackgroundColor(Color.parseColor(colorMainTrans));
		
		ScrollView scroll = ((ScrollView) findViewById(R.id.scrollView));
		scroll.setBackgroundColor(Color.parseColor(colorMainTrans));
		m3h.ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (v == m3h.mTwitterView) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).twitter));
						startActivity(i);
					} else if (v == m3h.mFacebookView) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).facebook));
						startActivity(i);
					} else if (m3h.geoHolder != null && v == m3h.geoHolder.datosCategoria) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, AlertasActivity.class);
						intent.putExtra("Categoria", getString(R.string.menu_geopromo));
						Util.startActivityWithTransition(MainActivity.this, intent);
					}
					else if (v == m3h.ultimNotifHolder.datosCategoria) {
						Set<String> pushCatId = Util.getCfg(MainActivity.this).pushIdCategoriesToList;
						NotificationFilter filter = new NotificationFilter();
						filter.setSelection("id_category IN " + Util.generaCadenaInterrogantes(pushCatId.size()));
						filter.setSelectionArgs(pushCatId.toArray(new String[pushCatId.size()]));

						Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, NotificationsListActivity.class);
				    	intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
				    	intent.putExtra("Categoria", getString(R.string.unread_notifications));
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					} else if (v == m3h.contactoHolder.datosCategoria) {
				    	Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, InfoActivity.class);
				    	intent.putExtra("Categoria", getString(R.string.menu_contact));
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					}else if (v == m3h.registroHolder.datosCategoria) {
						if(isUserRegister){
							String email = mPreferences.getString("emailRegistro", "");
							Utils.requestSendMail(MainActivity.this, "privacy@vendor.example", getString(R.string.solicitud_de_baja_de_usuario_)+email+getString(R.string._aplicacion_)+Util.getCfg(MainActivity.this).title, null);
						}else{
							Intent intent = new Intent(MainActivity.this, RegisterSinglePush.class);
							Util.startActivityWithTransition(MainActivity.this, intent);
							finish();
						}
					}else if (v == m3h.loginHolder.datosCategoria) {
						
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						intent.putExtra("Vengo", "Main");
						Util.startActivityWithTransition(MainActivity.this, intent);
						finish();
					}
				
					Utils.vibrate(MainActivity.this);
				} catch (Exception ex) {

				}
			}
		};

		m3h.mTwitterView = (ImageView) findViewById(R.id.btnTwitter);
		m3h.mFacebookView = (ImageView) findViewById(R.id.btnFacebook);
		
		
		m3h.mFacebookView.setOnClickListener(m3h.ocl);
		m3h.mTwitterView.setOnClickListener(m3h.ocl);

		// An empty link hides its image button; any other value shows it.
		if("".equals(Util.getCfg(this).twitter)){
			m3h.mTwitterView.setVisibility(View.GONE);
		}else{
			m3h.mTwitterView.setVisibility(View.VISIBLE);
		}
		
		if("".equals(Util.getCfg(this).facebook)){
			m3h.mFacebookView.setVisibility(View.GONE);
		}else{
			m3h.mFacebookView.setVisibility(View.VISIBLE);
		}
		m3h.listaCategoriasLayout = (ViewGroup) findViewById(R.id.listaCategoriasLayout);
		
		// Ultimas notificaciones
		Node<Categoria> ultimNotifNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_unread_notifications), "", "V"));
		m3h.ultimNotifHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(ultimNotifNode, m3h.listaCategoriasLayout, m3h.ultimNotifHolder, m3h.ocl);
		
		// Categorias
		setupCategoriesM3();
		
		if(Util.getCfg(this).geoAlerts==true){
			// Geo alertas
			Node<Categoria> geoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_geopromo), "", "]"));
			m3h.geoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
			addViewsRecursively(geoNode, m3h.listaCategoriasLayout, m3h.geoHolder, m3h.ocl);
		}
		// Info
		Node<Categoria> contactoNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_contact), "", "µ"));
		m3h.contactoHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(contactoNode, m3h.listaCategoriasLayout, m3h.contactoHolder, m3h.ocl);
		
		// Registro
		Node<Categoria> registroNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.menu_register), "", "¡"));
		m3h.registroHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(registroNode, m3h.listaCategoriasLayout, m3h.registroHolder, m3h.ocl);
		registerViewSetVisibility(View.GONE);
		
		// Login
		Node<Categoria> loginNode = new Node<Categoria>(new Categoria(0, false, "", getString(R.string.loginRegistro), "", "¡"));
		m3h.loginHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), null);
		addViewsRecursively(loginNode, m3h.listaCategoriasLayout, m3h.loginHolder, m3h.ocl);
		loginViewSetVisibility(View.GONE);
	}
	
	/**
	 * Same as setupCategoriesM1, filling m3h's list with the root's children and their
	 * descendants.
	 */
	private void setupCategoriesM3() {
		Tree<Categoria> categoryData = Util.getCfg(this).catTree;
		List<Node<Categoria>> rootChildren = categoryData.getRoot().getChildren();

		for (Node<Categoria> rootChild : rootChildren) {
			addViewsRecursively(rootChild, m3h.listaCategoriasLayout, null);
		}
	}
	
	/**
	 * Builds style 4 from buttons already in the layout. Each gets a rounded background that uses
	 * the hover colour when pressed, text in the foreground colour and the category icon font.
	 * Register and login start hidden. Geo is set up only when geo alerts are on, and the social
	 * buttons show only for non-empty links. The category grid is filled last.
	 */
	private void setupUiM4() {
		m4h = new M4UiHolder(this);
		
		m4h.ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Same actions as the other styles' listeners, matched against plain views.
					// geoView is null when geo alerts are off; a clicked view never equals null,
					// so that branch is skipped.
					if (v == m4h.contactView) {
				    	Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, InfoActivity.class);
				    	intent.putExtra("Categoria", getString(R.string.menu_contact));
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					}else if (v == m4h.geoView) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, AlertasActivity.class);
						intent.putExtra("Categoria", getString(R.string.menu_geopromo));
						Util.startActivityWithTransition(MainActivity.this, intent);
					}else if (v == m4h.unreadNotifView) {
						Set<String> pushCatId = Util.getCfg(MainActivity.this).pushIdCategoriesToList;
						NotificationFilter filter = new NotificationFilter();
						filter.setSelection("id_category IN " + Util.generaCadenaInterrogantes(pushCatId.size()));
						filter.setSelectionArgs(pushCatId.toArray(new String[pushCatId.size()]));

						Intent intent = new Intent();
				    	intent.setClass(MainActivity.this, NotificationsListActivity.class);
				    	intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
				    	intent.putExtra("Categoria", getString(R.string.unread_notifications));
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	Util.startActivityWithTransition(MainActivity.this, intent);
					}else if (v == m4h.registerView) {
						if(isUserRegister){
							String email = mPreferences.getString("emailRegistro", "");
							Utils.requestSendMail(MainActivity.this, "privacy@vendor.example", getString(R.string.solicitud_de_baja_de_usuario_)+email+getString(R.string._aplicacion_)+Util.getCfg(MainActivity.this).title, null);
						}else{
							Intent intent = new Intent(MainActivity.this, RegisterSinglePush.class);
							Util.startActivityWithTransition(MainActivity.this, intent);
							finish();
						}
					}else if (v == m4h.facebookView) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).facebook));
						startActivity(i);
					}else if (v == m4h.twitterView) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(Util.getCfg(MainActivity.this).twitter));
						startActivity(i);
					}else if (v == m4h.loginView) {
						
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						intent.putExtra("Vengo", "Main");
						Util.startActivityWithTransition(MainActivity.this, intent);
						finish();
					}
					
					Utils.vibrate(MainActivity.this);
				} catch (Exception ex) {

				}
			}
		};
		// Every fixed button's text and icon use this one parsed foreground colour.
		int parsedTextColor = Color.parseColor(Util.getCfg(this).foregroundHEX);
		
		
		m4h.contactView = findViewById(R.id.contactButton);
		GradientDrawable contactDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable contactHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.contactView.setBackground(Util.createM4ButtonStateListDrawable(contactDrawable, contactHoverDrawable));
		
		
		((TextView) findViewById(R.id.contactText)).setTextColor(parsedTextColor);
		((TextView) findViewById(R.id.appNameText)).setTextColor(parsedTextColor);
		
		m4h.contactView.setOnClickListener(m4h.ocl);
		
		// Without geo alerts, geoView stays null and the layout's geo button keeps its layout
		// visibility and gets no listener.
		if(Util.getCfg(this).geoAlerts==true){
			m4h.geoView = findViewById(R.id.geoButton);
			GradientDrawable geoDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			GradientDrawable geoHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			m4h.geoView.setBackground(Util.createM4ButtonStateListDrawable(geoDrawable, geoHoverDrawable));
			((TextView)  m4h.geoView.findViewById(R.id.geoText)).setTextColor(parsedTextColor);
			
			m4h.geoView.setOnClickListener(m4h.ocl);
			m4h.geoView.setVisibility(View.VISIBLE);
			
			TextView geoButtonFontIcon = (TextView) m4h.geoView.findViewById(R.id.geoButtonFontIcon);
			geoButtonFontIcon.setTextColor(parsedTextColor);
			geoButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		}
		
		m4h.unreadNotifView = findViewById(R.id.unreadNotificationsButton);
		GradientDrawable unreadNotifcsDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable unreadNotifcsHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.unreadNotifView.setBackground(Util.createM4ButtonStateListDrawable(unreadNotifcsDrawable, unreadNotifcsHoverDrawable));
		
		((TextView) findViewById(R.id.unreadNotifText)).setTextColor(parsedTextColor);
		m4h.unreadNotifView.setOnClickListener(m4h.ocl);
		TextView unreadNotificationsButtonFontIcon = (TextView) m4h.unreadNotifView.findViewById(R.id.unreadNotificationsButtonFontIcon);
		unreadNotificationsButtonFontIcon.setTextColor(parsedTextColor);
		unreadNotificationsButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		
		
		m4h.registerView = findViewById(R.id.registerButton);
		GradientDrawable registerDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable registerHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.registerView.setBackground(Util.createM4ButtonStateListDrawable(registerDrawable, registerHoverDrawable));
		
		((TextView) findViewById(R.id.registerText)).setTextColor(parsedTextColor);
		m4h.registerView.setOnClickListener(m4h.ocl);
		// Register and login start hidden here too, until checkRegister and checkLogin run in
		// onCreate.
		m4h.registerView.setVisibility(View.GONE);
		TextView registerButtonFontIcon = (TextView)  m4h.registerView.findViewById(R.id.registerButtonFontIcon);
		registerButtonFontIcon.setTextColor(parsedTextColor);
		registerButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		
		m4h.loginView = findViewById(R.id.loginButton);
		GradientDrawable loginDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable loginHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.loginView.setBackground(Util.createM4ButtonStateListDrawable(loginDrawable, loginHoverDrawable));
		
		((TextView) findViewById(R.id.loginText)).setTextColor(parsedTextColor);
		m4h.loginView.setOnClickListener(m4h.ocl);
		m4h.loginView.setVisibility(View.GONE);
		TextView loginButtonFontIcon = (TextView)  m4h.loginView.findViewById(R.id.loginButtonFontIcon);
		loginButtonFontIcon.setTextColor(parsedTextColor);
		loginButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		
		m4h.facebookView = findViewById(R.id.facebookButton);
		// Fixed colour strings replace the main and hover colours for the two social buttons,
		// while foregroundHEX is passed as for the other buttons.
		GradientDrawable facebookDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, "#3B5998", Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable facebookHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, "#557ED3", Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.facebookView.setBackground(Util.createM4ButtonStateListDrawable(facebookDrawable, facebookHoverDrawable));
		m4h.facebookView.setOnClickListener(m4h.ocl);

        TextView facebookButtonFontIcon = (TextView) m4h.facebookView.findViewById(R.id.facebookButtonFontIcon);
        facebookButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));
		
		if("".equals(Util.getCfg(this).facebook)){
			m4h.facebookView.setVisibility(View.GONE);
		}else{
			m4h.facebookView.setVisibility(View.VISIBLE);
		}
		m4h.twitterView = findViewById(R.id.twitterButton);
		GradientDrawable twitterDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, "#55ACEE", Util.getCfg(MainActivity.this).foregroundHEX);
		GradientDrawable twitterHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, "#58D1ED", Util.getCfg(MainActivity.this).foregroundHEX);
		m4h.twitterView.setBackground(Util.createM4ButtonStateListDrawable(twitterDrawable, twitterHoverDrawable));
		m4h.twitterView.setOnClickListener(m4h.ocl);
		TextView twitterButtonFontIcon = (TextView) m4h.twitterView.findViewById(R.id.twitterButtonFontIcon);
        twitterButtonFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));

		if("".equals(Util.getCfg(this).twitter)){
			m4h.twitterView.setVisibility(View.GONE);
		}else{
			m4h.twitterView.setVisibility(View.VISIBLE);
		}

		m4h.listaCategoriasLayout = (ViewGroup) findViewById(R.id.listaCategoriasLayout);
		setupCategoriesM4();
		
	}
	
	
	/**
	 * Starts the grid at the tree root, which also sets lastCategoryNode to the root.
	 */
	private void setupCategoriesM4() {
		Tree<Categoria> categoryData = Util.getCfg(this).catTree;
		Node<Categoria> root = categoryData.getRoot();
		
		replaceCategoriesM4ChildrenOfNode(root);
	}
	
	
	/**
	 * Replaces the grid with the children of node, two per row, and adds a back button when node
	 * has a parent. It is called for the root at setup, and with the parent by the back key and by
	 * the back button. Fonts are reapplied at the end because the new views did not exist when
	 * onCreate ran setTypeFace.
	 */
	public void replaceCategoriesM4ChildrenOfNode(Node<Categoria> node) {
		m4h.lastCategoryNode = node;
		List<Node<Categoria>> rootChildren = node.getChildren();
		LinearLayout internalGridLayout = null;
		// On the first call the list is empty and nothing is removed. Later calls clear the old
		// rows and remove any fragment in fragment_player, so that fragment does not outlive the
		// level it was opened from.
		if (m4h.listaCategoriasLayout.getChildCount() > 0) {
			m4h.listaCategoriasLayout.removeAllViews();
			
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_player);
			if (fragment != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}
		// Two category buttons per row
		for (int i=0; i<rootChildren.size(); i++) {
			Node<Categoria> rootChild = rootChildren.get(i);
			
			// A new row starts at each even index. With 5 children, rows begin at 0, 2 and 4,
			// giving three rows with one button in the last. internalGridLayout keeps pointing at
			// that last row.
			if (i % 2 == 0) {
				internalGridLayout = new LinearLayout(this);
				internalGridLayout.setOrientation(LinearLayout.HORIZONTAL);
				internalGridLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				m4h.listaCategoriasLayout.addView(internalGridLayout);
			}
			addViewsRecursively(rootChild, internalGridLayout, internalGridLayout);
		}
		
		if (node.getParent() != null) {
			// The back button fills the free slot of the last row when the count is odd, and
			// starts its own row when the count is even, including 0. With 5 children it sits next
			// to the fifth; with 4 it gets a third row.
			if (rootChildren.size() % 2 == 0) {
				internalGridLayout = new LinearLayout(this);
				internalGridLayout.setOrientation(LinearLayout.HORIZONTAL);
				internalGridLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				m4h.listaCategoriasLayout.addView(internalGridLayout);
			}
			CategoryNodeViewHolder backViewHolder = new CategoryNodeViewHolder(0, getLayoutInflater(), internalGridLayout);
			
			int parsedForegroundHEX = Color.parseColor(Util.getCfg(this).foregroundHEX);
			// The back button swaps the two colours: hover colour at rest, main colour when
			// pressed.
			GradientDrawable backButtonDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).hoverColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			GradientDrawable backButtonHoverDrawable = Util.createRoundedStrokeGradientDrawable(MainActivity.this, Util.getCfg(MainActivity.this).mainColorHEX, Util.getCfg(MainActivity.this).foregroundHEX);
			StateListDrawable backButtonColorStateList = Util.createM4ButtonStateListDrawable(backButtonDrawable, backButtonHoverDrawable);
			backViewHolder.datosCategoria.setBackground(backButtonColorStateList);


			backViewHolder.nombreCategoria.setTextColor(parsedForegroundHEX);
			backViewHolder.nombreCategoria.setText(R.string.volver);
			backViewHolder.categoriaFontIcon.setTextColor(parsedForegroundHEX);
			backViewHolder.categoriaFontIcon.setText("");
			backViewHolder.categoriaFontIcon.setTypeface(Util.getCategoriasFont(MainActivity.this));


			backViewHolder.datosCategoria.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// lastCategoryNode is the node passed to this call, so the button moves one
					// level up, the same step the back key takes.
					if (m4h.lastCategoryNode != null) {
						Tree.Node<Categoria> parent = m4h.lastCategoryNode.getParent();
						if (parent != null) {
							replaceCategoriesM4ChildrenOfNode(parent);
						}
					}
				}
			});
			internalGridLayout.addView(backViewHolder.mainViewGroup);
		}
		setTypeFace();
	}
	
	
	/**
	 * Handles both real activity results and the sync broadcast forwarded by ContentSyncReceiver.
	 * It acts only on SYNC_PROGRESSBAR_DIALOG with RESULT_OK, and then data must be non-null. Each
	 * of the three SyncResult values gets a toast, and any other value shows none. In every case
	 * with that code a recount thread starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == SYNC_PROGRESSBAR_DIALOG && resultCode == RESULT_OK) {
			
			if (data.getAction().equals("com.welnetix.puublix2.action.ACTION_SYNC_RESULT")) {
				Bundle messenger = data.getExtras();
				if (messenger != null) {
					ContentSyncService.SyncResult syncResult = (ContentSyncService.SyncResult) messenger.getSerializable("com.welnetix.puublix2.extra.sync_service_result");
					if (syncResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
						// getInt returns 0 when the extra is missing. getQuantityString chooses
						// the plural form for that count and also formats the count into the
						// message.
						int numberOfNews = messenger.getInt("com.welnetix.puublix2.extra.num_notifications");
						String message = getResources().getQuantityString(R.plurals.notifications_available, numberOfNews, numberOfNews);
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					} else if (syncResult == ContentSyncService.SyncResult.NO_UPDATES) {
						Util.showToast(this, R.string.no_updates);
						
					} else if (syncResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
						Util.showToast(this, R.string.info_not_available);
					}
				}
			}
			// The recount runs whatever the sync result, even when the action did not match.
			Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
			threadWork.start();
		}
	}

}
