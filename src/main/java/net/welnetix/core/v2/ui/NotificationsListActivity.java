/*
 * Shows the notifications matching one filter as a list. The filter arrives in the launching
 * intent, and LoadNotificationsTask queries the notifications content provider off the main
 * thread, sorts the rows and refills the single shared mNotificationsList that both the list
 * adapter and the search suggestion adapter read. Each onResume starts a load and registers two
 * receivers, which onPause unregisters. Remote add, update or delete broadcasts trigger another
 * load, and sync broadcasts are routed into onActivityResult, which reloads when new items
 * arrived. A quick action menu drives refresh, search and an edit mode whose selected items
 * DeleteNotificationsTask removes, while the configured list type (tipoListaNotificaciones)
 * decides which toolbar and footer views are bound.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.sugaredlistanimations.SpeedScrollListener;
import com.xtify.sdk.api.XtifySDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.adapters.NotificationsTitleAdapter;
import net.welnetix.core.v1.commons.components.ContentSyncService;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.quickaction.ActionItem;
import net.welnetix.core.v1.commons.quickaction.QuickAction;
import net.welnetix.core.v1.commons.util.Consts;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.adapters.NotificationsAdapter;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class NotificationsListActivity extends Activity implements View.OnClickListener{
	
	
	/**
	 * Action ids given to the quick action menu items and matched in
	 * quickActionOnItemClickListener; the search entry is only added for list type 3.
	 */
	private static final int QA_ID_REFRESH = 1;
	private static final int QA_ID_SEARCH = 2;
	private static final int QA_ID_ORGANIZE = 3;
	protected static final long TIME_BETWEEN_BANNERS = 6000;	
	
	/**
	 * Result codes from LoadNotificationsTask.doInBackground, read by its onPostExecute: -2 when
	 * the intent carried no filter, which finishes the activity; -1 when the query threw, which
	 * shows the retry control; 0 for an empty or null cursor; 1 when at least one row came back.
	 */
	private final int LOAD_TASK_FILTER_DESTROYED = -2;
	private final int LOAD_TASK_INTERNAL_ERROR = -1;	
	private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
	private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; both map to the same cached ProgressDialog
	 * with a different message.
	 */
	private final int SYNC_PROGRESSBAR_DIALOG = 1;
	private final int DELETE_PROGRESSBAR_DIALOG = 2;	
	
	/**
	 * Bundle key under which onSaveInstanceState stores the first visible row and onCreate reads
	 * it back.
	 */
	private final String EXTRA_CUR_POSITION = "listview_cur_position";	
	
	private SharedPreferences mPreferences;
	private ContentUpdateReceiver mContentUpdateReceiver;
	private ContentSyncReceiver mContentSyncReceiver;
	private QuickAction mQuickAction;	
	
	/**
	 * Filter taken from the launching intent; its selection, arguments and sort order go straight
	 * into the provider query, and a null filter makes the next load end the activity.
	 */
	private NotificationFilter queryFilter;
	
	private Handler mHandler;
	
	private ProgressDialog mProgressDialogView;
	private RelativeLayout mHeadBar;
	private ViewGroup mLayoutRootNode;
	private AutoCompleteTextView mSearchTextBoxView;
	private ListView mNotificationsListView;	
	private TextView mHelpTextView;
	private TextView mTitleTextView;
	private TextView mRefreshView;
	private TextView mFooterLeyendTextView;
	private View mSearchContainerView;
	private View mEditControlsView;
	private View mCancelSearchView;
	private View mMenuMoreover;
	private View mDeleteView;
	private View mCancelEditView;
	private View mNoDataView;
	private View mLoadingProgressbarView;
	private View mRetryLoadingDataView;
	private View mContainerErrorControl;
	private View mHeadBarLogoView;
	private View mHelpContainerView;
	private View mCloseHelpView;

	/**
	 * Visibility flags of the search bar and the edit footer, flipped in the same expression that
	 * starts the matching show or hide animation so flag and view stay paired.
	 */
	private boolean isSearchBarOpen;
	private boolean isEditBarOpen;
	private boolean isAdvertiseBarOpen = true;

	private int catId;

	private Animation mRotationRefresh;
	
	private NotificationsAdapter mNotificationsAdapter;
	private NotificationsTitleAdapter mNotificationsTitleAdapter;
	/**
	 * The one list shared by both adapters: loads clear and refill it in place, the delete task
	 * removes from it, and row clicks re-sort it, so adapters built on it see every change after
	 * notifyDataSetChanged.
	 */
	private List<Notification> mNotificationsList;

	/**
	 * First visible row, updated whenever scrolling stops and applied with setSelection after each
	 * load or delete.
	 */
	private int mCurPosition;

	
	private TextView btnSearch;
	
	
	/**
	 * Set from the clicked notification's category extra data and read right after to pick the
	 * loyalty detail screen; as a field it keeps the previous click's value when no category
	 * matches.
	 */
	private Boolean isLoyalty = false;
	private Boolean has_comments = false;
	private Context mContext;

	private SpeedScrollListener listener;
	
	/**
	 * Receivers and the handler are created once per instance, so the very receiver objects
	 * registered in onResume are the ones unregistered in onPause; mContext is the activity
	 * itself.
	 */
	public NotificationsListActivity(){
		mContentUpdateReceiver = new ContentUpdateReceiver();
		mContentSyncReceiver = new ContentSyncReceiver();
		mHandler = new Handler();
		isSearchBarOpen = false;
		isEditBarOpen = false;
		mContext = NotificationsListActivity.this;
	}
	@Override
	   /**
     * 
     * Called when the activity is first created. This is where you should do all of your normal static set up: create views, bind data to lists, 
     * and so on. This method is passed a Bundle object containing the activity's previous state, if that state was captured. Always followed by onStart()
     *
     */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getNotificationsListActivityLayoutResId(this));
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);
		listener = new SpeedScrollListener();		
		// The filter is deserialized from the intent; if the extra is absent queryFilter stays
		// null and the first load returns LOAD_TASK_FILTER_DESTROYED.
		queryFilter = (NotificationFilter) getIntent().getSerializableExtra("com.welnetix.puublix2.extra.notification_filter");
		
		// Restores the saved scroll position; the load started in onResume applies it through
		// setSelection once rows are shown.
		if(savedInstanceState != null) {
			mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
		}
		
		// setupWidgets binds the view fields that the quick action listener, the click handler and
		// both tasks later use, so it has to run before any of them.
		setupWidgets();		
		createQuickAction();
	}
	
	private void setupWidgets() {
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		// Colors come from the app configuration as hex strings and go through Color.parseColor,
		// which throws on a malformed value.
		mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));
		mLayoutRootNode = (ViewGroup) findViewById(R.id.layout_content_root_node);
		mSearchTextBoxView = (AutoCompleteTextView) findViewById(R.id.txtSearch);
		mNotificationsListView = (ListView) findViewById(R.id.notificationsList);
		mNotificationsListView.setOnScrollListener(listener);
		mHelpTextView = (TextView)findViewById(R.id.txt_help);		
		mTitleTextView = (TextView)findViewById(R.id.titleScreen);
		// The footer legend view is looked up only for list types other than 3; for type 3 it
		// stays null, and later writes to it sit behind a type check or behind btnSearch, which is
		// bound only for those same types.
		if (Util.getCfg(this).tipoListaNotificaciones != 3){
			mFooterLeyendTextView = (TextView)findViewById(R.id.txtFooterLeyend);
		}

		mCancelSearchView = findViewById(R.id.btnCancelSearch);
		mSearchContainerView = findViewById(R.id.searchContainer);
		mEditControlsView = findViewById(R.id.editControlsContainer);
		mLoadingProgressbarView = findViewById(R.id.loadingProgressbar);
		mNoDataView = findViewById(R.id.txtNoData);
		mRetryLoadingDataView = findViewById(R.id.btnRetryLoadingData);
		mContainerErrorControl = findViewById(R.id.containerErrorControl);	
		mHeadBarLogoView = findViewById(R.id.logoEmpresa);
		mHelpContainerView = findViewById(R.id.help_container);
		mCloseHelpView = findViewById(R.id.btn_close_help);
		mDeleteView = findViewById(R.id.btnDelete);
		mCancelEditView = findViewById(R.id.btnCancelEdit);
		mMenuMoreover = findViewById(R.id.qa_menu);
		// The overflow menu view is cast to TextView and styled only outside list type 3.
		if (Util.getCfg(this).tipoListaNotificaciones != 3){
			((TextView)mMenuMoreover).setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
			((TextView)mMenuMoreover).setTypeface(Util.getToolbarFont(this));
		}
		mRefreshView = (TextView) findViewById(R.id.btnRefresh);
		mRefreshView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mRefreshView.setTypeface(Util.getToolbarFont(this));
		if (Util.getCfg(this).tipoListaNotificaciones != 3){
			btnSearch = (TextView) findViewById(R.id.btnSearch);
			btnSearch.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
			btnSearch.setTypeface(Util.getToolbarFont(this));
		}
		mCancelSearchView.setOnClickListener(this);
		mMenuMoreover.setOnClickListener(this);
		mDeleteView.setOnClickListener(this);
		mCancelEditView.setOnClickListener(this);
		mNoDataView.setOnClickListener(this);
		mRetryLoadingDataView.setOnClickListener(this);
		mHeadBarLogoView.setOnClickListener(this);
		mCloseHelpView.setOnClickListener(this);
		if (Util.getCfg(this).tipoListaNotificaciones != 3){
			btnSearch.setOnClickListener(this);
		}
		
		mRotationRefresh = AnimationUtils.loadAnimation(this, R.anim.rotation_refresh);

		// On API levels above 10 the delete and cancel buttons get backgrounds rounded on their
		// outer corners.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mDeleteView.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mCancelEditView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}		
		
		// The help overlay appears only while the preference flag is missing or true; the flag is
		// written false at once, so the overlay shows on the first visit only.
		if(mPreferences.getBoolean("notification_list_first_run", true)) {
			mHelpContainerView.setVisibility(View.VISIBLE);
			
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("notification_list_first_run", false);
			SharedPreferencesCompat.apply(editor);
		}
		mSearchTextBoxView.setOnItemClickListener(titleSuggestionsClickListener);	
		
		// Divider per list type: 2 uses the foreground color at zero height, 4 the same color at 2
		// pixels, and 1 and 3 keep the divider from the layout.
		ColorDrawable colorDivider=new ColorDrawable(Color.parseColor(Util.getCfg(this).foregroundHEX));
		if (Util.getCfg(this).tipoListaNotificaciones == 1){
			
		}else if (Util.getCfg(this).tipoListaNotificaciones == 2){			
			mNotificationsListView.setDivider(colorDivider);
			mNotificationsListView.setDividerHeight(0);	
		}else if (Util.getCfg(this).tipoListaNotificaciones == 3){
			
		}else if (Util.getCfg(this).tipoListaNotificaciones == 4){
			mNotificationsListView.setDivider(colorDivider);
			mNotificationsListView.setDividerHeight(2);
		}
		
		mNotificationsListView.setOnItemClickListener(notificationClickListener);
		
		//Enable text filter
		mNotificationsListView.setTextFilterEnabled(true);
		
		//Configuration for: Touch element effect
	    mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView parent, int scrollState) {
				// This listener replaces the speed listener, so it passes the events on to it.
				listener.onScrollStateChanged(parent, scrollState);
				// While the list moves the adapter is told it is scrolling; once idle the first
				// visible row is stored in mCurPosition, which onSaveInstanceState saves and loads
				// restore.
				if (scrollState != SCROLL_STATE_IDLE) {
					mNotificationsAdapter.isScrolling = true;
				} else {
					mCurPosition = parent.getFirstVisiblePosition();
					mNotificationsAdapter.isScrolling = false;
				}
			}
			
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				
			}
		});		
	    
	    
	    // The menu button starts visible and is hidden only while a refresh is running; the title
	    // comes from the intent's Categoria extra.
	    mMenuMoreover.setVisibility(View.VISIBLE);
	    mTitleTextView.setText(getIntent().getStringExtra("Categoria"));
	    mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
	    mHelpTextView.setText(R.string.notifications_list_help);
		// Typeface follows tipoInterfaz: 3 applies Roboto Light, 1, 2 and 4 Roboto Regular, and
		// any other value leaves the layout's fonts untouched.
		switch (Util.getCfg(getApplicationContext()).tipoInterfaz) {
		    case 1:
		    	FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
		        break;
		 
		    case 2:
		    	FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
		        break;
		 
		    case 3:
		    	FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
		        break;
		 
		    case 4:
		    	FontUtils.setTypeFace(getApplicationContext(), mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
		        break;
		        
		    default:
		        break;
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// One ProgressDialog serves both ids: it is built non-cancelable and indeterminate the
		// first time and only its message changes per id. Because the delete task calls
		// removeDialog, the next showDialog comes back here and reuses the cached instance with a
		// fresh message. Unknown ids return null.
		Dialog dialog = null;
		
		switch(id) {
		case SYNC_PROGRESSBAR_DIALOG:
		case DELETE_PROGRESSBAR_DIALOG:			
			if(mProgressDialogView == null) {
				mProgressDialogView = new ProgressDialog(this);
				mProgressDialogView.setCancelable(false);
				mProgressDialogView.setIndeterminate(true);
			}
			
			if(id == SYNC_PROGRESSBAR_DIALOG) {
				mProgressDialogView.setMessage(getResources().getString(R.string.synchronizing));
			} else if(id == DELETE_PROGRESSBAR_DIALOG) {
				mProgressDialogView.setMessage(getResources().getString(R.string.deleting));
			}
			
			dialog = mProgressDialogView;
			break;
		}
		
		return dialog;	
	}
	
	private void createQuickAction() {
		Resources res = getResources();

		ActionItem refreshItem = new ActionItem(QA_ID_REFRESH, res.getString(R.string.qa_refresh), res.getDrawable(R.drawable.ic_menu_refresh_blanco));
		ActionItem searchItem = null;
		// Refresh and organize are always in the menu; the search entry goes between them only for
		// list type 3, where the toolbar search button is not bound.
		if (Util.getCfg(this).tipoListaNotificaciones == 3){
			searchItem = new ActionItem(QA_ID_SEARCH, res.getString(R.string.qa_seacrh), res.getDrawable(R.drawable.ic_menu_search_blanco));
		}
		ActionItem organizeItem = new ActionItem(QA_ID_ORGANIZE, res.getString(R.string.qa_organize), res.getDrawable(R.drawable.ic_menu_delete_blanco));

		mQuickAction = new QuickAction(this, QuickAction.VERTICAL);
		mQuickAction.addActionItem(refreshItem);
		if (Util.getCfg(this).tipoListaNotificaciones == 3){
			mQuickAction.addActionItem(searchItem);
		}
		mQuickAction.addActionItem(organizeItem);
		mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);
	}	
	
	/**
	 * Opens the detail screen for a suggestion picked from the search box dropdown, taking the
	 * notification from the title adapter at that position, then hides the soft keyboard.
	 */
	private AdapterView.OnItemClickListener titleSuggestionsClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Notification notification = mNotificationsTitleAdapter.getItem(position);
			Utils.vibrate(NotificationsListActivity.this);
			// The notification's category is a push id: it maps first to a local category id and
			// then to a Categoria, whose loyalty extra decides the detail activity when the
			// category type is push or calendar.
			Integer catIdPush = Util.getCfg(getApplicationContext()).categoryIdMapFromPushId.get(notification.getCategory());
			if (catIdPush != null){
				Categoria categoria =  Util.getCfg(getApplicationContext()).categoryMapById.get(catIdPush.intValue());
				if (categoria != null){
					if (categoria.type.equals("push")){
						isLoyalty = (Boolean) categoria.extraData.get("loyalty");
					} else if (categoria.type.equals("calendar")){
						isLoyalty = (Boolean) categoria.extraData.get("loyalty");
					}
				}
			}

			// Both branches attach the notification under the same extra and use the same
			// transition; only the target activity class differs.
			if (isLoyalty){
				Intent intent = new Intent(NotificationsListActivity.this, Util.getDetailFidelizacionNotificationActivityClass(NotificationsListActivity.this));
				intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}else{
				
				Intent intent = new Intent(NotificationsListActivity.this, Util.getDetailNotificationActivityClass(NotificationsListActivity.this));
				intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
		}


	};	
	/**
	 * Same routing as the suggestion listener, but for rows tapped in the list, reading the
	 * notification from the list adapter.
	 */
	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Notification notification = (Notification) mNotificationsAdapter.getItem(position);
			Utils.vibrate(NotificationsListActivity.this);
			
			Integer catIdPush = Util.getCfg(getApplicationContext()).categoryIdMapFromPushId.get(notification.getCategory());
			if (catIdPush != null){
				Categoria categoria =  Util.getCfg(getApplicationContext()).categoryMapById.get(catIdPush.intValue());
				if (categoria != null){
					if (categoria.type.equals("push")){
						isLoyalty = (Boolean) categoria.extraData.get("loyalty");
					} else if (categoria.type.equals("calendar")){
						isLoyalty = (Boolean) categoria.extraData.get("loyalty");
					}
				}
			}


			if (isLoyalty){
				Intent intent = new Intent(NotificationsListActivity.this, Util.getDetailFidelizacionNotificationActivityClass(NotificationsListActivity.this));
				intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

			}else{
				Intent intent = new Intent(NotificationsListActivity.this, Util.getDetailNotificationActivityClass(NotificationsListActivity.this));
				intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);				
				
				
			}
	
		    // Half a second after the detail screen starts, the shared list is re-sorted by
		    // Notification's natural order and the rows and footer counts are redrawn; the
		    // runnable runs on the main thread through mHandler.
		    mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Collections.sort(mNotificationsList);
					mNotificationsAdapter.notifyDataSetChanged();
					updateFooterLeyend();
					
					
				}
			}, 500);
		}
	};	

	private QuickAction.OnActionItemClickListener quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			
			if(actionId == QA_ID_REFRESH) {
				requestUpdateDataToServer();
			} else if(actionId == QA_ID_SEARCH) {
				// Search is refused only when a loaded list is empty; before the first load the
				// list is null and the bar still opens. An already open bar just takes focus
				// again.
				if(mNotificationsList != null && mNotificationsList.size() == 0) {
					showToast(R.string.no_data_2);
				} else {
					if(!isSearchBarOpen) {						
						changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);						
					}

					mSearchTextBoxView.requestFocus();
				}
			} else if(actionId == QA_ID_ORGANIZE) {
				// Edit mode needs a non-null, non-empty list; the adapter switches to edit mode at
				// once while switchFooterBar slides the footer in after its delay.
				if(mNotificationsList != null && mNotificationsList.size() != 0) {
					if(!isEditBarOpen) {
						switchFooterBar();

						mNotificationsAdapter.activateEditMode();

						mNotificationsAdapter.notifyDataSetChanged();
					}
				} else {
					showToast(R.string.no_data_2);
				}
			}
		}

	};
	
	/**
	 * Refresh starts only when the network is up. The sync service is started with the
	 * activity-request flag, and the menu button is swapped for the spinning refresh icon until
	 * the sync result broadcast reaches onActivityResult, which swaps them back.
	 */
	private void requestUpdateDataToServer() {
		if(!Utils.networkAvailable(NotificationsListActivity.this)) {
			showToast(R.string.error_network_not_available);
		} else {
			Intent intentService = new Intent(NotificationsListActivity.this, ContentSyncService.class);
			intentService.putExtra("intent.extra.activity_request", true);
			startService(intentService);

			mMenuMoreover.setVisibility(View.GONE);
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshView.startAnimation(mRotationRefresh);
		} 
	}
	
	/**
	 * Closing hides the edit footer at once, while opening waits 600 ms first. The flag flips only
	 * when the hide or the delayed show actually runs, so for those 600 ms isEditBarOpen still
	 * reads false.
	 */
	private void switchFooterBar() {
		if(isEditBarOpen) {			
			changeViewVisibleState(mEditControlsView, isEditBarOpen = !isEditBarOpen, false);		
		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {					
					changeViewVisibleState(mEditControlsView, isEditBarOpen = !isEditBarOpen, false);		
				}
			}, 600);
		}
	}

	/**
	 * Shows or hides a view with either a fade or a vertical slide by its own height. Showing
	 * makes the view visible before animating; hiding keeps it on screen until the animation ends
	 * and only then sets GONE. Example: hiding a 120 px footer slides it from offset 0 down to 120
	 * over 500 ms with acceleration, then removes it from the layout.
	 */
	private void changeViewVisibleState(final View view, boolean isVisible, boolean applyFade) {		
		Animation anim;
		
		if(isVisible) {
			view.setVisibility(View.VISIBLE);
			
			if(applyFade) {
				anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			} else {			
				anim = new TranslateAnimation(0, 0, view.getHeight(), 0);				
			}
		} else {
			if(applyFade) {
				anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			} else {
				anim = new TranslateAnimation(0, 0, 0, view.getHeight());	
			}
			
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
		
		// Only the slide gets the fixed 500 ms duration and the accelerate interpolator; the fade
		// keeps the platform animation's own settings.
		if(!applyFade) {
			anim.setDuration(500);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));			
		}
		
		view.startAnimation(anim);
	}

	/**
	 * Dispatches each registered click by comparing the view against the bound fields; btnSearch
	 * is null for list type 3, so its branch only matches for other types.
	 */
	@Override
	public void onClick(View view) {
		if(view == mCancelSearchView) {
			// Toggles the search bar flag and animation, then clears the text and applies an empty
			// filter so the adapter goes back to the whole list.
			changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);

			mSearchTextBoxView.setText("");
			mNotificationsAdapter.getFilter(mSearchContainerView.getId()).filter("");
			// The footer legend comes back for type 1 and stays hidden for types 2 and 4.
			if (Util.getCfg(this).tipoListaNotificaciones == 1){
				mFooterLeyendTextView.setVisibility(View.VISIBLE); 
			}else if (Util.getCfg(this).tipoListaNotificaciones == 2){			
				mFooterLeyendTextView.setVisibility(View.GONE);
			}else if (Util.getCfg(this).tipoListaNotificaciones == 3){
				
			}else if (Util.getCfg(this).tipoListaNotificaciones == 4){
				mFooterLeyendTextView.setVisibility(View.GONE);
			}

			// Cerrando teclado
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
		} else if(view == mDeleteView) { 
			new DeleteNotificationsTask().execute();
		} else if(view == mMenuMoreover) {
			mQuickAction.show(view);
		} else if(view == mCancelEditView) {
			switchFooterBar();

			mNotificationsAdapter.deactivateEditMode();

			mNotificationsAdapter.notifyDataSetChanged();
		} else if(view == mNoDataView) {
			requestUpdateDataToServer();
		} else if(view == mRetryLoadingDataView) {
			// Retry just starts a fresh load, whose onPreExecute hides the error container again.
			new LoadNotificationsTask().execute();
		} else if(view == mHeadBarLogoView) {
			closeActivity();
		} else if(view == mCloseHelpView) {
			Utils.hideAndAnimateView(this, mHelpContainerView);
		} else if(view == btnSearch) {
			// Same rule as the quick action search entry, but opening the bar here also hides the
			// footer legend.
			if(mNotificationsList != null && mNotificationsList.size() == 0) {
				showToast(R.string.no_data_2);
			} else {
				if(!isSearchBarOpen) {						
					changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);						
					mFooterLeyendTextView.setVisibility(View.GONE);
					
				}

				mSearchTextBoxView.requestFocus();
			}	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 with RESULT_OK is exactly what ContentSyncReceiver passes, so this path
		// handles sync broadcasts. The spinner is stopped and the menu restored for every such
		// call, before the action is checked.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			mRotationRefresh.cancel();
			mRefreshView.clearAnimation();
			mRefreshView.setVisibility(View.GONE);
			mMenuMoreover.setVisibility(View.VISIBLE);

			// getAction is dereferenced here, so the delivered intent needs an action; the
			// receiver's filter only admits the sync action.
			if(data.getAction().equals("com.welnetix.puublix2.action.ACTION_SYNC_RESULT")) {
				Bundle extras = data.getExtras();

				if(extras != null) {
					ContentSyncService.SyncResult syncResult = (ContentSyncService.SyncResult) extras.getSerializable("com.welnetix.puublix2.extra.sync_service_result");
					// Only NEW_NOTIFICATIONS reloads: the count extra picks and fills the plural
					// form, so 3 yields the three-notifications message shown centered while a
					// load starts. Other known results only show a centered toast, and any other
					// value does nothing.
					if(syncResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
						int numberOfNews = extras.getInt("com.welnetix.puublix2.extra.num_notifications");

						String feedback = getResources().getQuantityString(R.plurals.notifications_available, numberOfNews, numberOfNews);

						new LoadNotificationsTask().execute();

						Toast toast = Toast.makeText(NotificationsListActivity.this, feedback, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if(syncResult == ContentSyncService.SyncResult.NO_UPDATES) {
						showToast(R.string.no_updates, Gravity.CENTER);
					} else if(syncResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
						showToast(R.string.info_not_available, Gravity.CENTER);
					}
				}
			}
		}
	}
	
	/**
	 * Counts all and new items in the shared list and builds the legend from two plurals: with 5
	 * items of which 2 are new, the total text for 5 gets the new text for 2 appended, and with no
	 * new items only the total text is used. An empty or null list makes the no-data view visible,
	 * though this method never hides it. The text is written only outside list type 3, where the
	 * footer view is unbound.
	 */
	private void updateFooterLeyend() {
		int totalNumberOfNotifications = 0;
		int numberOfNewNotifications = 0;
		
		Notification notification;
		if (mNotificationsList != null){
			for(int i = 0; i < mNotificationsList.size(); i++) {
				totalNumberOfNotifications++;
				notification = mNotificationsList.get(i);
				if(notification.isNew()) numberOfNewNotifications++;
			}
		}
	
		if(totalNumberOfNotifications == 0) {
			mNoDataView.setVisibility(View.VISIBLE);
		}
		
		String leyend = getResources().getQuantityString(R.plurals.totalNumberOfNotifications, totalNumberOfNotifications, totalNumberOfNotifications);
		if(numberOfNewNotifications > 0) {
			leyend += getResources().getQuantityString(R.plurals.numberOfNewNotifications, numberOfNewNotifications, numberOfNewNotifications);
		}
		if (Util.getCfg(this).tipoListaNotificaciones != 3){
			mFooterLeyendTextView.setText(leyend);
		}
	}
	
	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();		
		showToast(resId, Gravity.BOTTOM);
	}
	
	/**
	 * Both overloads use the short duration; this one lets callers choose the gravity, such as
	 * CENTER for sync results.
	 */
	public void showToast(int resId, int gravity) {
		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
	
	/**
	 * Every return to the foreground reloads from the provider and registers both receivers;
	 * onPause unregisters the same instances, so the two methods must stay paired.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		new LoadNotificationsTask().execute();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnetix.puublix2.action.remote_add_notification");
		intentFilter.addAction("com.welnetix.puublix2.action.remote_update_notification");
		intentFilter.addAction("com.welnetix.puublix2.action.remote_delete_notification");
		registerReceiver(mContentUpdateReceiver, intentFilter);

		registerReceiver(mContentSyncReceiver, new IntentFilter("com.welnetix.puublix2.action.ACTION_SYNC_RESULT"));	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mContentUpdateReceiver);			
		unregisterReceiver(mContentSyncReceiver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		
		// The push SDK is started on every onStart with the configured key and the GCM sender id
		// constant.
		XtifySDK.start(getApplicationContext(), Util.getCfg(this).xtifyKey, Consts.GOOGLE_GCM_SENDER_ID);		

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Only the first visible row is saved; the list itself is reloaded from the provider on
		// resume.
		outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same quick action menu anchored on the menu view, and
		// the event still goes on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			mQuickAction.show(mMenuMoreover);
		}
		
		return super.onKeyUp(keyCode, event);		
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}	
	
	/**
	 * Back and the head bar logo both end the activity with the closing transition pair.
	 */
	private void closeActivity() {
		NotificationsListActivity.this.finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}
	
	/**
	 * Shows the deleting dialog, removes the selected notifications in the background, then
	 * rebuilds the adapters and closes the edit footer.
	 */
	private class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(DELETE_PROGRESSBAR_DIALOG);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Each selected notification gets the activity context and deletes itself. They are
			// gathered first and removed from the shared list after the loop, so removals never
			// shift the indexes being walked. For example, 3 selected out of 10 leaves 7 in the
			// list and returns 3.
			List<Notification> elementsToDelete = new ArrayList<Notification>();			
		
			Notification notification;
			for(int i = 0; i < mNotificationsList.size(); i++) {
				notification = mNotificationsList.get(i);
				if(notification.isSelected()) {
					notification.setContext(mContext);
					notification.delete();
					elementsToDelete.add(notification);
				}
			}
						
			Integer numItemsDeleted = elementsToDelete.size();
			mNotificationsList.removeAll(elementsToDelete);			
			
			return numItemsDeleted;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is removed only while showing; removeDialog also makes the next
			// showDialog rebuild it through onCreateDialog.
			if(mProgressDialogView != null && mProgressDialogView.isShowing()) removeDialog(DELETE_PROGRESSBAR_DIALOG);	
			
			// An open search is cleared and closed, and the footer legend comes back outside list
			// type 3.
			if(isSearchBarOpen) {
				mSearchTextBoxView.setText("");
				
				if (Util.getCfg(NotificationsListActivity.this).tipoListaNotificaciones != 3){
					mFooterLeyendTextView.setVisibility(View.VISIBLE); 
				}
				
				changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);			
			}
			
			// New adapters are built over the same shared list and the saved position is restored.
			// switchFooterBar then toggles the edit footer; with isEditBarOpen true, as after the
			// organize action, it slides out at once.
			mNotificationsAdapter = new NotificationsAdapter(NotificationsListActivity.this, listener, mNotificationsList);
			mNotificationsTitleAdapter = new NotificationsTitleAdapter(mContext, R.layout.custom_drop_down, mNotificationsList);
			
			
			mNotificationsListView.setAdapter(mNotificationsAdapter);
			mNotificationsListView.setSelection(mCurPosition);
			
			mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
			
			switchFooterBar();
			
			updateFooterLeyend();			
			
			// Mostramos cuántas notificaciones se borraron
			String deleteConfirmationMsg = getResources().getQuantityString(R.plurals.deletedNotifications, result, result);
			Toast.makeText(NotificationsListActivity.this, deleteConfirmationMsg, Toast.LENGTH_SHORT).show();

		}
	}
	/**
	 * Loads the filtered notifications: onPreExecute hides the list and shows progress,
	 * doInBackground queries and sorts into the task's own list, and onPostExecute copies that
	 * into the shared list and picks the screen state from the result code.
	 */
	private class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

		// Each load reads into its own list, so two loads started close together (a remote add
		// and the sync result) cannot both fill the shown list.
		private final List<Notification> loaded = new ArrayList<Notification>();

		@Override
		protected void onPreExecute() {
			mNotificationsListView.setVisibility(View.GONE);
			mLoadingProgressbarView.setVisibility(View.VISIBLE);
			
			if(mContainerErrorControl.getVisibility() == View.VISIBLE) {
				mContainerErrorControl.setVisibility(View.GONE);
			}
			
			// The list is created once and then cleared rather than replaced, so adapters built on
			// an earlier load keep pointing at the same list object that onPostExecute refills.
			if(mNotificationsList == null) {
				mNotificationsList = new ArrayList<Notification>();
			} else {
				mNotificationsList.clear();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Starts as NO_NOTIFICATIONS, so a null cursor counts as an empty result.
			Integer result = LOAD_TASK_NO_NOTIFICATIONS;
			
			// Columns read back by name below; each maps to one Notification setter, and an is_new
			// value above 0 marks the item new.
			String[] projection = {"_id",
	                "version",
	                "id_category",
	                "created_at",
	                "start_date",
	                "end_date",
	                "cover_image",
	                "title",
	                "description",
	                "dateCalendar",
	                "is_new"};			
			
			
			// Without a filter nothing is queried, and onPostExecute finishes the activity.
			if(queryFilter == null) {
				return LOAD_TASK_FILTER_DESTROYED;
			} else {				
				try {					
					Cursor cursor = getContentResolver().query(
							NotificationsContract.Notifications.CONTENT_URI, // El URL de notificaciones					
		                    projection, 								// Retorna estos campos					
		                    queryFilter.getSelection(), 				// Condición WHERE					
		                    queryFilter.getSelectionArgs(), 			// Parámetros para condición WHERE					
		                    queryFilter.getSortOrder()					// Ordenamiento
		                );
					
					if(cursor != null) {
						// Any row at all makes the result FOUND; rows arrive in the filter's sort
						// order and are then re-sorted by Notification's natural order.
						if(cursor.getCount() > 0) result = LOAD_TASK_FOUND_NOTIFICATIONS;
						
						while(cursor.moveToNext()) {
							Notification notification = new Notification();
							
							notification.set_id(cursor.getString(cursor.getColumnIndex("_id")));
							notification.setVersionCode(cursor.getInt(cursor.getColumnIndex("version")));
							notification.setCategory(cursor.getInt(cursor.getColumnIndex("id_category")));
							notification.setCreationDate(cursor.getLong(cursor.getColumnIndex("created_at")));
							notification.setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
							notification.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
							notification.setCoverImage(cursor.getString(cursor.getColumnIndex("cover_image")));
							notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
							notification.setDescription(cursor.getString(cursor.getColumnIndex("description")));
							notification.setDateCalendar(cursor.getString(cursor.getColumnIndex("dateCalendar")));			
							notification.isNew(cursor.getInt(cursor.getColumnIndex("is_new")) > 0);
	
							loaded.add(notification);
						}
						
						cursor.close();		
						
						Collections.sort(loaded);
					}					
				} catch(Exception ex) {
					Debug.LogError(ex);					
					result = LOAD_TASK_INTERNAL_ERROR;
				}
			}		
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The shared list is refilled in place on every outcome so earlier adapters see the
			// new content; with a missing filter the copied list is empty.
			mNotificationsList.clear();
			mNotificationsList.addAll(loaded);
			// INVISIBLE rather than GONE keeps the progress bar's space in the layout.
			mLoadingProgressbarView.setVisibility(View.INVISIBLE);
			
			if(result == LOAD_TASK_FILTER_DESTROYED) {
				finish();
			} else {
				// On error the no-data view is hidden and the retry container shown, while the
				// list stays GONE from onPreExecute.
				if(result == LOAD_TASK_INTERNAL_ERROR) {
					mNoDataView.setVisibility(View.GONE);
					mContainerErrorControl.setVisibility(View.VISIBLE);
				} else if(result == LOAD_TASK_NO_NOTIFICATIONS) {
					// On an empty result only the no-data view shows; tapping it requests a server
					// sync.
					mNoDataView.setVisibility(View.VISIBLE);
				} else if(result == LOAD_TASK_FOUND_NOTIFICATIONS) {
					mNotificationsAdapter = null; // fuerza recrear siempre el adaptador
					
					if(mNotificationsAdapter == null) {
						// Both adapters are rebuilt over the shared list and attached again to the
						// list view and the search box.
						mNotificationsAdapter = new NotificationsAdapter(NotificationsListActivity.this, listener, mNotificationsList);
						mNotificationsTitleAdapter = new NotificationsTitleAdapter(mContext, R.layout.custom_drop_down, mNotificationsList);						

						mNotificationsListView.setAdapter(mNotificationsAdapter);
						mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
					} else {
						mNotificationsAdapter.notifyDataSetChanged();
					}
					
					if(mNoDataView.getVisibility() == View.VISIBLE) mNoDataView.setVisibility(View.GONE);
					if(mContainerErrorControl.getVisibility() == View.VISIBLE) mContainerErrorControl.setVisibility(View.GONE);
					
					// The list fades in and then jumps to the saved position.
					Animation anim = AnimationUtils.loadAnimation(NotificationsListActivity.this, android.R.anim.fade_in);
					
					mNotificationsListView.startAnimation(anim);
					mNotificationsListView.setVisibility(View.VISIBLE);

					mNotificationsListView.setSelection(mCurPosition);
				} 
				
				// Footer counts are refreshed for error, empty and found results alike, but not
				// when the activity is finishing.
				updateFooterLeyend();
			}
		}
	}
	/**
	 * Any of the three remote change actions reloads the list first, then shows the toast that
	 * matches the action.
	 */
	public class ContentUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadNotificationsTask().execute();
			
			if(intent.getAction().equals("com.welnetix.puublix2.action.remote_add_notification")) {
				showToast(R.string.notify_added_notifications);
			} else if(intent.getAction().equals("com.welnetix.puublix2.action.remote_update_notification")) {
				showToast(R.string.notify_updated_notifications);
			} else if(intent.getAction().equals("com.welnetix.puublix2.action.remote_delete_notification")) {
				showToast(R.string.notify_deleted_notifications);
			}			
		}
	}	
	/**
	 * Forwards the sync broadcast into onActivityResult with request code 1 and RESULT_OK, the
	 * only combination that method handles.
	 */
	public class ContentSyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			NotificationsListActivity.this.onActivityResult(1, Activity.RESULT_OK, data);
		}
	}

}
