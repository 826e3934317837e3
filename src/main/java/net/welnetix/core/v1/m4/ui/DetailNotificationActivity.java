/*
 * Shows one stored notification in full. onCreate reads the parcelable notification from the
 * launching intent, styles the widgets with the configured colours and fonts, optionally mounts a
 * comments fragment, and starts LoadNotificationTask. That task checks that the row still exists
 * in the notifications provider, marks it read, and loads title, date, videos, images and
 * locations; every view change is posted back through mHandler so it runs on the UI thread. The
 * loaded mImagesPaths and mLocationsAvailable fields are reused later by the click handlers for
 * the gallery, the location list, the calendar event and sharing. While resumed,
 * NotificationUpdateReceiver reloads the screen on a remote update for the same id and closes it
 * on a remote delete, so onResume and onPause must stay paired around its registration.
 */
package net.welnetix.core.v1.m4.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.DeleteNotificationService;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.customcontrols.FacebookTextView;
import net.welnetix.core.v1.commons.customcontrols.ISocialContract;
import net.welnetix.core.v1.commons.customcontrols.IWallPost;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.model.FacebookWallPost;
import net.welnetix.core.v1.commons.model.NotificationBase;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v1.commons.ui.SetDateSettingsDialog;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.ui.LocationsListDialog;
import net.welnetix.core.v1.commons.ui.PhoneOptionsDialog;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.ui.ComentariosFragment;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Implements View.OnClickListener itself so every toolbar button, the header logo and the delete
 * view share the single onClick below, which dispatches by comparing the clicked view against the
 * stored fields.
 */
public class DetailNotificationActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Request codes given to startActivityForResult, or to the Facebook button's init, and matched
	 * in onActivityResult; they must stay distinct from each other.
	 */
	static final int FB_AUTHORIZE_ACTIVITY = 1;
	static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
	static final int ALARM_SETTINGS_ACTIVITY = 3;
	static final int TWITTER_POST_ACTIVITY=4;

	/**
	 * Dialog id handled by onCreateDialog; it has the same value as FB_AUTHORIZE_ACTIVITY, but
	 * dialog ids and activity request codes are separate id spaces.
	 */
	private final int LOAD_LOCATIONS_DIALOG = 1;
	/**
	 * Bit values ORed into media_flag: images set 1 and videos set 2, so 3 means both kinds were
	 * found and 0 means the no-media placeholder frame is shown.
	 */
	private byte flag_no_media = 0;
	private byte flag_media_image = 1;
	private byte flag_media_video = 2;

	private ViewGroup mLayoutRootNode;
	private RelativeLayout mHeadBar;

	private Context mContext;
	/**
	 * Created on the main thread when the activity is constructed, so runnables posted to it from
	 * LoadNotificationTask's background work execute on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private SharedPreferences mPreferences;
	private NotificationUpdateReceiver mNotificationUpdateReceiver;

	private NotificationBase mCurrentNotification;
	/**
	 * Null until the first LoadNotificationTask reaches loadNotificationImages, which is why
	 * onResume and onPause check it before toggling image work.
	 */
	private ImageResizer mImageWorker;

	private byte media_flag;
	/**
	 * Both lists are filled by LoadNotificationTask and stay null when the provider has no rows
	 * for this notification; the click handlers check them before use.
	 */
	private ArrayList<String> mImagesPaths;
	private ArrayList<NotificationLocation> mLocationsAvailable;
	private String mUrlLinkToInfo, mColor1 = "", mColor2 = "", mColor3 = "";
	/**
	 * True when launched from the status bar; leaving then starts MainActivity with CLEAR_TOP
	 * first, so the user lands on the main screen instead of whatever was beneath.
	 */
	private boolean mOpenFromStatusBar;

	private TextView mTitleTextView;
	private TextView mDescriptionView;

	private View mDescriptionContainerView;
	private View mTitleDivider;
	private View mViewContainer;
	private View mMediaFrameContainerView;
	private View mAuxNoMediaFrameContainerView;
	private LinearLayout mMediaContainer;
	private View mHeadBarView;
	private View mProgressBarView;
	private TextView mDeleteView;
	private TextView dateCalendar;
	private LinearLayout layoutButtons;
	private TextView btnLlamar,btnAlarma,btnMap,btnTwitter,btnCompartir;
	
	private FacebookTextView mFacebookButton;
	private boolean has_comments;
	private Fragment fragment;
	private boolean cancelTweet;
	private int contador;
	private String email = "";
	private String url_market = "";
	private String appName = "";
	private String urlTw = "";
	


	/** Life Cycle ------------------------------------------------------- */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_notification_m4);
		mContext = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		
		// Configuration strings used later: email is the recipient in sendMailOfInterest, the
		// market URL is the fallback link for Facebook and the tail of the tweet, and title and
		// twitter build the tweet's "via" part.
		email= Util.getCfg(this).email;
		url_market = mPreferences.getString("market", "");
		appName=Util.getCfg(this).title;
		urlTw=Util.getCfg(this).twitter;
		// Keeps only the text after ".com/" and prefixes "@", so a value ending in ".com/abc"
		// becomes "@abc". If ".com/" is absent, indexOf gives -1 and the cut starts at index 4.
		if(!urlTw.equals(""))
			urlTw="@"+urlTw.substring(urlTw.indexOf(".com/")+5, urlTw.length());
		this.mColor1 = Util.getCfg(this).mainColorHEX;
		this.mColor2 = Util.getCfg(this).hoverColorHEX;
		this.mColor3 = Util.getCfg(this).foregroundHEX;

		setupWidgets();


		Intent intent = getIntent();
		// The rest of onCreate and every loader dereference this notification, so the launching
		// intent must carry it under this key.
		mCurrentNotification = intent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
		mOpenFromStatusBar = intent.getBooleanExtra("com.welnetix.puublix2.extra.from_status_bar", false);
		
		
		//cargar el fragment de comentarios en el caso de que la categoria de la notificacion admita comentarios.
		Integer catIdPush = Util.getCfg(mContext).categoryIdMapFromPushId.get( mCurrentNotification.getCategory() );
	    if(catIdPush!=null){
	    	Categoria categoria = Util.getCfg(this).categoryMapById.get(catIdPush);
	    	if(categoria!=null)
	    		this.has_comments = (Boolean)categoria.extraData.get("comments");
	    	if(this.has_comments){
	    		Bundle args = new Bundle();
				args.putString("idNotification", mCurrentNotification.get_id());
				fragment = new ComentariosFragment();
				fragment.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	    	}
	    }
		
		
		// Runs after setupWidgets because the task's onPreExecute clears mMediaContainer and
		// toggles the progress and container views looked up there.
		new LoadNotificationTask().execute();
	}

	/**
	 * Looks up every view once and tints the head bar, action frames and title divider with the
	 * main colour. It gives the toolbar icons the foreground colour and the toolbar font so glyph
	 * icons render. It must run before LoadNotificationTask, which writes into these views.
	 */
	private void setupWidgets() {
		mColor1.replace("#", "#70");
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
		
		this.mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		layoutButtons = (LinearLayout) findViewById(R.id.linearLayoutActions);

		
		//PARA LOS DEMAS COLORES DE LOS BOTONES----------------------------------------------
		findViewById(R.id.frameFacebook).setBackgroundColor(Color.parseColor(mColor1));
		findViewById(R.id.frameTwitter).setBackgroundColor(Color.parseColor(mColor1));
		findViewById(R.id.frameShare).setBackgroundColor(Color.parseColor(mColor1));
		findViewById(R.id.framePhone).setBackgroundColor(Color.parseColor(mColor1));
		findViewById(R.id.frameAlarm).setBackgroundColor(Color.parseColor(mColor1));
		findViewById(R.id.frameLocation).setBackgroundColor(Color.parseColor(mColor1));
		
		mTitleTextView = (TextView)findViewById(R.id.txtTitle);
		mTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));
		mTitleDivider = findViewById(R.id.titleDivider); 
		mTitleDivider.setBackgroundColor(Color.parseColor(mColor1));

        mDescriptionView = (TextView)findViewById(R.id.txtDescription);
        mDescriptionView.setTextColor(Color.parseColor("#FFFFFF"));
		mMediaContainer = (LinearLayout)findViewById(R.id.galleryContainer);
		mDescriptionContainerView = findViewById(R.id.descriptionContainer);
		mMediaFrameContainerView = findViewById(R.id.media_frame_container);
		mAuxNoMediaFrameContainerView = findViewById(R.id.aux_no_media_frame_container);
		mHeadBarView = findViewById(R.id.logoEmpresa);
		
		/* Compatibilidad con iconos de fuente externa */
		btnLlamar = (TextView) findViewById(R.id.btnPhone);
		
		btnLlamar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnLlamar.setTypeface(Util.getToolbarFont(this));
		
		btnMap = (TextView) findViewById(R.id.btnLocation);
		btnMap.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnMap.setTypeface(Util.getToolbarFont(this));
		
		btnTwitter = (TextView) findViewById(R.id.btnTwitter);
		btnTwitter.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnTwitter.setTypeface(Util.getToolbarFont(this));
		
		btnCompartir = (TextView) findViewById(R.id.btnShare);
		btnCompartir.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));		
		btnCompartir.setTypeface(Util.getToolbarFont(this));
		
		
		btnAlarma = (TextView) findViewById(R.id.btnAlarm);
		btnAlarma.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));	
		btnAlarma.setTypeface(Util.getToolbarFont(this));

		btnTwitter.setOnClickListener(this);
		btnCompartir.setOnClickListener(this);
		btnLlamar.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnAlarma.setOnClickListener(this);
		
		mProgressBarView = findViewById(R.id.progressBar);
		mViewContainer = findViewById(R.id.viewContainer);
		mDeleteView = (TextView)findViewById(R.id.delete_view);
		mDeleteView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mDeleteView.setTypeface(Util.getToolbarFont(this));
		
		dateCalendar = (TextView)findViewById(R.id.dateCalendar);

		mHeadBarView.setOnClickListener(this);
		mDeleteView.setOnClickListener(this);

		mTitleTextView.setSelected(true); // Para que muestre el texto marquesina

		mFacebookButton = (FacebookTextView) findViewById(R.id.btnFacebook);
		
		mFacebookButton.init(this, DetailNotificationActivity.FB_AUTHORIZE_ACTIVITY);
		mFacebookButton.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mFacebookButton.setTypeface(Util.getToolbarFont(this));
		mFacebookButton.setOnClickListener(this);

		// Applies the regular font to the whole view tree first; the title then gets its typeface
		// set explicitly afterwards.
		FontUtils.setTypeFace(this, this.mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
		this.mTitleTextView.setTypeface(FontUtils.getTypeface(this.mContext, FontUtils.Font.ROBOTO_REGULAR));
		
	    mDeleteView.setVisibility(View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a non-cancelable, indeterminate progress dialog showing the loading_locations
		// text for LOAD_LOCATIONS_DIALOG; any other id yields null.
		Dialog dialog = null;

		switch (id) {
		case LOAD_LOCATIONS_DIALOG:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.setMessage(getResources().getString(R.string.loading_locations));
			dialog = pDialog;
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook code is forwarded to the session's authorizeCallback whatever the result,
		// while the personal-info and alarm cases act only on RESULT_OK.
		switch (requestCode) {
		case FB_AUTHORIZE_ACTIVITY:
			mFacebookButton.getFacebookInstance().authorizeCallback(requestCode,
					resultCode, data);
			break;
			
		case REQUEST_PERSONAL_INFO_ACTIVITY:
			if (resultCode == RESULT_OK) {
				final String userName = data.getStringExtra("com.welnetix.puublix2.extra.user_name");
				final String userPhoneNumber = data.getStringExtra("com.welnetix.puublix2.extra.user_phone");

				// Guardar los datos
				SharedPreferences.Editor editor = mPreferences.edit();
				// The name and phone are saved under the same keys the result extras use.
				editor.putString("com.welnetix.puublix2.extra.user_name", userName);
				editor.putString("com.welnetix.puublix2.extra.user_phone", userPhoneNumber);

				SharedPreferencesCompat.apply(editor);

				// Dar algo de margen visual antes de ejecutar
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						sendMailOfInterest(userName, userPhoneNumber);
					}
				}, 600);
			}
			break;
			
		case ALARM_SETTINGS_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// The chosen date arrives as a serialized Calendar; after a 400 ms delay
				// createCalendarAlarm turns it into a calendar event draft.
				final Calendar cal = (Calendar) data.getSerializableExtra("com.welnetix.puublix.extra2.calendar_date");
				
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						createCalendarAlarm(cal);						
					}
				}, 400);
			}
			break;
		case TWITTER_POST_ACTIVITY:
			// Any result from the tweet activity, OK or cancelled, sets cancelTweet, which
			// onBackPressed checks.
			cancelTweet=true;
			break;
		}
	}

	/**
	 * Muestra el toast solicitado
	 * 
	 * @param resourceId
	 *            Id del mensaje
	 */
	public void showToast(int resourceId) {
		Toast.makeText(mContext, resourceId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mImageWorker != null) {
			// Resumes image loading that onPause halted through setExitTasksEarly(true).
			mImageWorker.setExitTasksEarly(false);
		}
		// Refreshes the Facebook access token each time the screen comes back to the foreground.
		mFacebookButton.getFacebookInstance().extendAccessTokenIfNeeded(this, null);
		
		// One receiver instance is reused across pause and resume cycles. It is registered here
		// for both remote actions and unregistered in onPause, so the two calls must stay
		// balanced.
		if (mNotificationUpdateReceiver == null) {
			mNotificationUpdateReceiver = new NotificationUpdateReceiver();
		}
		
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("com.welnetix.puublix2.action.remote_delete_notification");
		updateFilter.addAction("com.welnetix.puublix2.action.remote_update_notification");
		
		registerReceiver(mNotificationUpdateReceiver, updateFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mImageWorker != null) {
			mImageWorker.setExitTasksEarly(true);
		}
		
		// Must match the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mNotificationUpdateReceiver);
	}

	

	
	@Override
	public void onClick(View v) {
		if (v == btnAlarma) {
			Intent intent = new Intent(mContext, SetDateSettingsDialog.class);
			startActivityForResult(intent, ALARM_SETTINGS_ACTIVITY);
		}else if(v== mDeleteView){
			// Hands the deletion to DeleteNotificationService with the numeric id and vibrates.
			// The screen stays open here and closes only when a remote_delete broadcast for this
			// id reaches NotificationUpdateReceiver. get_id must hold a decimal number, or
			// parseLong throws NumberFormatException.
			Intent intent = new Intent(mContext, DeleteNotificationService.class);
			intent.putExtra("com.welnetix.puublix2.extra.notification_id", Long.parseLong(mCurrentNotification.get_id()));
			startService(intent);
			Utils.vibrate(mContext);
		} else if (v == btnLlamar) {
			// Plays the disappear animation on the button while PhoneOptionsDialog opens.
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.disappear));
			Intent intentCall = new Intent(this, PhoneOptionsDialog.class);
			startActivity(intentCall);
		}else if(v== mFacebookButton){
	    	// Publishing is tried only when the network is available. A valid session posts the
	    	// wall entry directly; otherwise LogInAndPublish logs in first and then publishes the
	    	// same entry.
	    	if (Utils.networkAvailable(this)) {
			      

	    		ISocialContract meSocial = (ISocialContract)v;
		          IWallPost info = getFacebookWallEntry();
		          if (meSocial.isSessionValid() )
		          {
		            meSocial.publishOnWall(info, getVersionCodeToShare(mCurrentNotification), getApplicationContext());	           
		            }
		          else
		          {
		            meSocial.LogInAndPublish(info, getVersionCodeToShare(mCurrentNotification), getApplicationContext());	          
		           }
			    } else {
			        showToast(R.string.error_network_not_available);
			    }
		}else if(v== btnCompartir){
	    	
	    	// Shares the notification's title and description through Utils.share, with null as
	    	// its second argument.
	    	Utils.share(mContext, null, mCurrentNotification.getTitle(), mCurrentNotification.getDescription());
		}else if(v==this.btnMap){
			// The locations come from LoadNotificationTask. Until it finishes, or when the
			// notification has none, the location_not_available toast is shown instead.
			if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
				Intent intent = new Intent(this, LocationsListDialog.class);
				intent.putParcelableArrayListExtra("com.welnetix.puublix2.extra.notification_locations", mLocationsAvailable);
				startActivity(intent);
			} else {
				showToast(R.string.location_not_available);
			}
		}else if(v==btnTwitter)
			this.shareByTwitter();
		else if(v==mHeadBarView){
			// Same status-bar rule as onBackPressed: the main screen is restarted before this
			// activity finishes.
			if (mOpenFromStatusBar) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			closeActivity();
		}
	}

	/**
	 * Builds a plain-text body: a name line, a phone line, a blank line, then the
	 * more_info_template text followed by the title in single quotes and a period. It sends this
	 * to the configured email with the im_interested subject. onActivityResult calls it 600 ms
	 * after the personal info is saved.
	 */
	protected void sendMailOfInterest(String userName, String userPhoneNumber) {
		Resources res = getResources();
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(res.getString(R.string.name)).append(": ").append(userName).append('\n')
			.append(res.getString(R.string.phone_number)).append(": ").append(userPhoneNumber).append("\n\n")
			.append(res.getString(R.string.more_info_template)).append('\'' + mCurrentNotification.getTitle() + "'.");
		
		Utils.requestSendMail(mContext, this.email, res.getString(R.string.im_interested), buffer.toString());
	}

	public void createCalendarAlarm(Calendar cal) {
		// Opens the calendar app's event editor prefilled, rather than writing an event itself, so
		// the user still confirms the event there.
		Intent calIntent = new Intent(Intent.ACTION_EDIT);
		calIntent.setType("vnd.android.cursor.item/event");
		calIntent.putExtra("beginTime", cal.getTimeInMillis());
		// The end time is one hour after the start: 60 * 60 * 1000 = 3,600,000 ms.
		calIntent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
		calIntent.putExtra("title", mCurrentNotification.getTitle());
		calIntent.putExtra("description", mCurrentNotification.getDescription());
		
		String eventLocations = "";
		
		// Joins each location's toString with a blank line between entries; with no locations the
		// eventLocation extra is an empty string.
		if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
			for (NotificationLocation nLocation : mLocationsAvailable) {
				if (eventLocations.length() == 0) {
					eventLocations = nLocation.toString();
				} else {
					eventLocations += "\n\n" + nLocation.toString();
				}
			}
		}
		
		calIntent.putExtra("eventLocation", eventLocations);

		try {
			startActivity(calIntent);
		} catch(ActivityNotFoundException exception) {
			Debug.LogError(exception);
			showToast(R.string.error_not_calendar_app_available);
		}
	}

	/**
	 * Assembles the post published by the Facebook button. The picture is the notification's cover
	 * image, or the advertiser logo URL when the cover is null. The subtitle is the app name
	 * string. The link is mUrlLinkToInfo, or the market URL when that is null.
	 */
	public FacebookWallPost getFacebookWallEntry(){
	    String urlMainImage = "http://www.app-vendor.example/img/advrec/" + Util.getCfg(mContext).idAdvertiser + "/logo.png";
	   
	    
	    if(mCurrentNotification.getCoverImage() == null)
	    	urlMainImage = "http://www.app-vendor.example/img/advrec/" + Util.getCfg(mContext).idAdvertiser + "/logo.png";
	    else
	    	urlMainImage=mCurrentNotification.getCoverImage();
	    
	          
	    String  titleText  = getResources().getString(R.string.app_name);
	    
	    String  linkText = "";
	    
	      if(mUrlLinkToInfo == null)
	    	  linkText = this.url_market;
	      else
	    	  linkText = mUrlLinkToInfo;
	          
	    FacebookWallPost info = new FacebookWallPost();
	    
	    info.setTitleInfo(mCurrentNotification.getTitle());
	    info.setSubtitleInfo(titleText);
	    info.setDescriptionInfo(mCurrentNotification.getDescription());
	    info.setURLMainPictureInfo(urlMainImage);
	    info.setLinkInfo(linkText);
	    
	    return info;
	  }

	/** Inner Classes ---------------------------------------------------- */

	class LoadNotificationTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Formats the date shown in dateCalendar as day, abbreviated month and year in the default
		 * locale; it is used only inside the runnable posted to the UI thread.
		 */
		private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
		private Calendar cal;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread. It resets media_flag and clears earlier thumbnails, so a
			// reload after a remote update rebuilds the strip without duplicates, then hides the
			// content behind the progress bar.
			super.onPreExecute();
			media_flag = flag_no_media;
			mMediaContainer.removeAllViews();

			mViewContainer.setVisibility(View.GONE);
			mProgressBarView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread: the provider queries and list building happen here, while
			// every view change is posted through mHandler.
			Boolean success = false;

			if (isNotificationAvailable()) {
				// A new notification is marked read by setting is_new to 0 on its _id row, and the
				// system notification with the fixed id used here is cancelled.
				if (mCurrentNotification.isNew()) {
					Debug.Log("NUEVA NOTIFICACION. Marcarla como leida");
					
					ContentValues newValue = new ContentValues();
					newValue.put("is_new", 0);
					
					mContext.getContentResolver().update(NotificationsContract.Notifications.CONTENT_URI, newValue, "_id = ?", new String[]{mCurrentNotification.get_id()} );
					
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(100);
				} else {
					Debug.Log("NO ES nueva notificacion");
				}
				
				// Videos are loaded before images, so their posted thumbnails reach the strip
				// first, because mHandler runs posts in order. Both calls OR their bit into
				// media_flag, which onPostExecute reads.
				loadNotificationTitleAndDescription();
				loadNotificationVideos();
				loadNotificationImages();
				loadNotificationLocations();
				
				success = true;
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A false result means the row is gone from the provider, so the user is sent to
			// MainActivity and this screen finishes.
			if (success == false) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				closeActivity();
			} else {
				// With no bits set, the media frame is hidden and the auxiliary placeholder is
				// shown; otherwise the media frame is shown.
				if (media_flag == flag_no_media) {
					mMediaFrameContainerView.setVisibility(View.GONE);
					mAuxNoMediaFrameContainerView.setVisibility(View.VISIBLE);
				} else {
					mMediaFrameContainerView.setVisibility(View.VISIBLE);
				}
				
				mProgressBarView.setVisibility(View.INVISIBLE);

				Animation fadeInAnim = AnimationUtils.loadAnimation(DetailNotificationActivity.this, android.R.anim.fade_in);

				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation a) {
						// Do Nothing
					}

					@Override
					public void onAnimationRepeat(Animation a) {
						// Do Nothing
					}

					@Override
					public void onAnimationEnd(Animation a) {
						// Do Nothing
					}
				});
				
				mViewContainer.startAnimation(fadeInAnim);
				mViewContainer.setVisibility(View.VISIBLE);

			}
		}

		/**
		 * Comprobar si la notificación mostrada actualmente se encuentra en la BD. Puede que no se encuentra por motivos como: Haberse borrado inmediatamente
		 * al ser vista y al volver atras, no es posible recuperarla
		 */
		public boolean isNotificationAvailable() {
			// Queries the provider by appended id for just the _id column. A null cursor and a
			// cursor with zero rows both count as missing, and the cursor is closed either way.
			Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(mCurrentNotification.get_id()));
			Cursor cursor = getContentResolver().query(uri, new String[] { "_id" }, null, null, null);

			boolean available = cursor != null && cursor.getCount() > 0;

			if (cursor != null) {
				cursor.close();
			}

			return available;
		}

		private void loadNotificationTitleAndDescription() {
			// Posted to the UI thread because the caller runs in doInBackground and cannot touch
			// views directly.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mTitleTextView.setText(mCurrentNotification.getTitle());
					mDescriptionView.setText(mCurrentNotification.getDescription());
					// Expects three dash-separated numbers: year, month, day. The month is
					// decremented because Calendar months start at 0, so a month token of 3 sets
					// Calendar.MARCH (2). A missing token or a non-numeric part throws, and the
					// date view is hidden.
					if(mCurrentNotification.getDateCalendar()!= null && !TextUtils.isEmpty(mCurrentNotification.getDateCalendar())){
						cal = Calendar.getInstance();
								try{
									cal.clear();
									StringTokenizer st = new StringTokenizer(mCurrentNotification.getDateCalendar(),"-");
									String y = st.nextToken();
									String m = st.nextToken();
									String d = st.nextToken();
									cal.set(Integer.parseInt(y), Integer.parseInt(m)-1, Integer.parseInt(d));
									dateCalendar.setText(formatter.format(cal.getTime()));
									dateCalendar.setVisibility(View.VISIBLE);
								

							}catch (Exception e){
								Log.w("CALENDARIO", "Error obteniendo dateCalendar",e);
								dateCalendar.setVisibility(View.GONE);
							}

					}
					else {
						dateCalendar.setVisibility(View.GONE);
					}
				}
				
			});		
	
			
		}
		
		/**
		 * Queries the image URLs and builds an ImageFetcher sized to the longest screen dimension,
		 * using the cache found or created under "welnetixCache". For each image it adds a border
		 * view followed by the thumbnail.
		 */
		private void loadNotificationImages() {
			mImagesPaths = getImagesURL();
			mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
			mImageWorker.setLoadingImage(R.drawable.default_img);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "welnetixCache"));
			mImageWorker.setImageFadeIn(true);

			if (mImagesPaths != null) {
				Debug.Log("Hay imagenes disponibles");

				media_flag |= flag_media_image;

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams 
						(Utils.convertFromDipToPixels(mContext, 150), Utils.convertFromDipToPixels(mContext, 130));
				
				final LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams
						(Utils.convertFromDipToPixels(mContext, 160), Utils.convertFromDipToPixels(mContext, 140));
						
				
				// The thumbnail's negative left margin pulls it back over the border added just
				// before it. The border spans 0 to 160 dp and its 9 dp right margin puts the next
				// view at 169 dp; 169 - 164 = 5, so the 150 dp thumbnail sits 5 dp inside the
				// border on each side, and its 5 dp top margin does the same vertically within the
				// 140 dp height.
				params.setMargins(Utils.convertFromDipToPixels(mContext, -164), Utils.convertFromDipToPixels(mContext, 5), Utils.convertFromDipToPixels(mContext, 9), 0);
				paramsBorder.setMargins(0, 0, Utils.convertFromDipToPixels(mContext, 9), 0);


				for (int pos = 0; pos < mImagesPaths.size(); pos++) {
					final ImageView imageView = new ImageView(DetailNotificationActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setClickable(true);
					// The tag "image:<pos>" lets mediaClickListener recover the index into
					// mImagesPaths.
					imageView.setTag("image:" + pos);
					imageView.setOnClickListener(mediaClickListener);

					final ImageView imageViewBorder = new ImageView(DetailNotificationActivity.this);
					

					imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageViewBorder.setBackgroundColor(Color.WHITE);
					imageViewBorder.setBackgroundResource(R.drawable.image_border);


					// Loads a thumbnail URI derived from the full path; the gallery later receives
					// the full paths themselves.
					mImageWorker.loadImage(Utils.getUriForImageThumb(mImagesPaths.get(pos)), imageView);

					// Both views are added in one posted runnable, so each border always precedes
					// its own thumbnail in the container.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mMediaContainer.addView(imageViewBorder, paramsBorder);
							mMediaContainer.addView(imageView, params);
						}
					});
				}
			} else {
				Debug.Log("No hay imagenes disponibles");
			}
		}

		/**
		 * Video entries show the fixed video drawable instead of a fetched thumbnail; the tag
		 * "video:<url>" carries the address to open.
		 */
		private void loadNotificationVideos() {
			final List<String> videos = getVideosURL();

			if (videos != null) {
				Debug.Log("Hay videos disponibles");

				media_flag |= flag_media_video;

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 140),
						Utils.convertFromDipToPixels(mContext, 110));
				params.setMargins(0, 0, Utils.convertFromDipToPixels(mContext, 6), 0);

				for (String video : videos) {
					final ImageView imageView = new ImageView(DetailNotificationActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageResource(R.drawable.video);
					imageView.setClickable(true);
					imageView.setOnClickListener(mediaClickListener);
					imageView.setTag("video:" + video);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mMediaContainer.addView(imageView, params);
						}
					});
				}
			} else
				Debug.Log("NO hay videos disponibles");
		}

		/**
		 * Builds one NotificationLocation per provider row with this notification's id. When there
		 * are no rows the field is not reassigned, so it keeps its earlier value, or null.
		 */
		private void loadNotificationLocations() {
			String[] projection = new String[]{
					"country",
					"city",
					"address",
					"alias",
					"latitude",
					"longitude"};

			Cursor cursor = getContentResolver().query(NotificationsContract.Locations.CONTENT_URI, projection, "id_notification = ?", new String[]{mCurrentNotification.get_id()}, null);

			if (cursor != null && cursor.getCount() > 0) {
				Debug.Log("Hay localizaciones disponibles");

				mLocationsAvailable = new ArrayList<NotificationLocation>();
				
				while (cursor.moveToNext()) {
					NotificationLocation notificationLoc = new NotificationLocation();
					notificationLoc.setCountry(cursor.getString(cursor.getColumnIndex("country")));
					notificationLoc.setCity(cursor.getString(cursor.getColumnIndex("city")));
					notificationLoc.setAddress(cursor.getString(cursor.getColumnIndex("address")));
					notificationLoc.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
					notificationLoc.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
					notificationLoc.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
					
					mLocationsAvailable.add(notificationLoc);
				}

			} else {
				Debug.Log("NO hay localizaciones disponibles");
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Returns null rather than an empty list when no rows match; loadNotificationImages tests
		 * exactly that to decide whether images exist.
		 */
		private ArrayList<String> getImagesURL() {
			final String columnImageURL = "image_url";
			ArrayList<String> images = null;

			String[] projection = new String[] { columnImageURL };
			Cursor cursor = getContentResolver().query(NotificationsContract.Images.CONTENT_URI, projection,
					"id_notification = ?", new String[] { mCurrentNotification.get_id() }, null);

			Debug.Log("Recuperar las imagenes de la id " + mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				images = new ArrayList<String>();

				while (cursor.moveToNext()) {
					images.add(cursor.getString(cursor.getColumnIndex(columnImageURL)));
				}

			}

			if (cursor != null) {
				cursor.close();
			}
			return images;
		}

		/**
		 * Same contract as getImagesURL: null when no video rows match this notification.
		 */
		private List<String> getVideosURL() {
			final String columnVideoURL = "url_video";
			List<String> videos = null;

			String[] projection = new String[] { columnVideoURL };
			Cursor cursor = getContentResolver().query(NotificationsContract.Videos.CONTENT_URI, projection,
					"id_notification = ?", new String[] { mCurrentNotification.get_id() }, null);

			Debug.Log("Recuperar los videos de la id " + mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				videos = new ArrayList<String>();

				while (cursor.moveToNext()) {
					videos.add(cursor.getString(cursor.getColumnIndex(columnVideoURL)));
				}

			}

			if (cursor != null) {
				cursor.close();
			}
			return videos;
		}

	}

	/**
	 * Splits the view tag at its first colon. "image:3" gives type image and position 3 for the
	 * gallery; a video tag keeps everything after the first colon, so a URL with its own colons
	 * survives intact.
	 */
	View.OnClickListener mediaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String urlTag = (String) v.getTag();

			String mediaType = urlTag.substring(0, urlTag.indexOf(":"));
			String urlExtra = urlTag.substring(urlTag.indexOf(":") + 1);

			// Videos open with ACTION_VIEW in whatever app handles the URL; images open
			// ImageGalleryActivity with the full path list and the selected index.
			if (mediaType.compareTo("video") == 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlExtra));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);
			} else if (mediaType.compareTo("image") == 0) {
				Intent intent = new Intent(DetailNotificationActivity.this, ImageGalleryActivity.class);
				intent.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths", mImagesPaths);
				intent.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer.parseInt(urlExtra));

				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Same status-bar rule as the header button: the main screen is restarted before this
		// activity closes.
		if (mOpenFromStatusBar) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		if(cancelTweet){
			contador--;
		}
		
		closeActivity();
	}

	/**
	 * Version code sent when the notification is shared; only the loyalty detail earns points
	 * with it, the plain detail sends none.
	 */
	protected String getVersionCodeToShare(NotificationBase notification) {
		return "";
	}

	private void closeActivity() {
		// Finishes with the close transition; every exit path goes through here so the animation
		// stays consistent.
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	public class NotificationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On an update, the notification is replaced and LoadNotificationTask reruns, clearing
			// and rebuilding the views, but only when the broadcast notification has this screen's
			// id.
			if (intent.getAction().equals("com.welnetix.puublix2.action.remote_update_notification")) {
				final NotificationBase notificationUpdated = intent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
				
				if (mCurrentNotification.get_id().equals(notificationUpdated.get_id())) { // Se trata de la notificacion actual
					mCurrentNotification = intent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
					new LoadNotificationTask().execute();
					
					Toast.makeText(context, R.string.notify_update_notification, Toast.LENGTH_SHORT).show();
				}
				
			} else if (intent.getAction().equals("com.welnetix.puublix2.action.remote_delete_notification")) {
				// On a delete, the id arrives as a long, defaulting to -1 when absent, and is
				// compared as text with the current id. A match shows a centred single-item
				// deletion message and closes the screen.
				long idNotificationDeleted = intent.getLongExtra("com.welnetix.puublix2.extra.notification_id", -1);

				if (String.valueOf(idNotificationDeleted).equals(mCurrentNotification.get_id())) { // Se trata de la notificacion actual
					String deleteConfirmationMsg = getResources().getQuantityString(R.plurals.deletedNotifications, 1, 1);
					Toast toast = Toast.makeText(mContext, deleteConfirmationMsg, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					closeActivity();
				}
			}
		}
	}

	public void shareByTwitter() {

		// Builds the text "title via @handle market URL", using the app name when there is no
		// handle, and opens a chooser titled Twitter. When findTwitterClient returns null, the
		// following putExtra throws and the catch shows the no-client toast.
		try {
			
			Intent twitterIntent = findTwitterClient();
				
			if(!urlTw.equals(""))
				twitterIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + urlTw + " " + url_market);
			else
			    twitterIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + appName + " " + url_market);
			
			Intent chooserIntent = Intent.createChooser(twitterIntent, "Twitter");
			startActivity(chooserIntent);
		} catch (Exception e) {
			
			Toast.makeText(mContext, R.string.no_dispone_de_twitter_para_poder_compartir_la_notificacion, Toast.LENGTH_SHORT).show();
		}

		 

	}

	/**
	 * Busca un cliente de Twitter instalado
	 * 
	 * @return Devuelve el Intent dirigido al cliente de Twitter, o null si no hay ninguno
	 */
	
	
		public Intent findTwitterClient() {
		// Package prefixes are checked in array order, and each one scans every resolved activity,
		// so the earliest prefix in the array wins even when another client comes first in the
		// query result; null is returned when none match.
		String[] twitterApps = { 
				"com.twitter.android", // official
				"com.twidroid", // uberSocial
				"com.handmark.tweetcaster", // Tweecaster
				"com.thedeck.android" }; // TweetDeck
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
		}
}
