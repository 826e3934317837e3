/*
 * Shows one stored notification in full: title, description, an optional calendar date, an image
 * pager with a dot indicator, a video link and action buttons for sharing, calling, map locations,
 * a calendar alarm, Facebook and Twitter. onCreate reads the notification parcel from the
 * launching intent, binds the widgets and the image fetcher, adds a comments fragment when the
 * notification's category allows comments, then starts LoadNotificationTask. That task checks that
 * the row still exists in the notifications provider, marks it read and fills the title, videos,
 * images and locations before fading the content in. Between onResume and onPause a receiver
 * listens for remote update and delete broadcasts for the same id, and either reloads the screen
 * or closes it. Results from the alarm and personal-info screens come back through
 * onActivityResult and are acted on after a short delay.
 */
package net.welnetix.core.v1.m1.ui;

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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;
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
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.ui.ComentariosFragment;
import net.welnetix.core.v2.ui.ImageDetailFragmentM1;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.YoutubeDialog;
import net.welnetix.core.v2.util.DepthPageTransformer;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class DetailNotificationActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Request codes that onActivityResult switches on. FB_AUTHORIZE_ACTIVITY is also handed to
	 * FacebookTextView.init, so the login result comes back under this code.
	 */
	static final int FB_AUTHORIZE_ACTIVITY = 1;
	static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
	static final int ALARM_SETTINGS_ACTIVITY =3;
	static final int TWITTER_POST_ACTIVITY = 4;

	private ImageFetcher mImageFetcher;
	private ImageResizer mImageWorker;
	private NotificationBase mCurrentNotification;
	private ArrayList<NotificationLocation> mLocationsAvailable;

	private TextView mTitleTextView;
	private TextView mDescriptionView;
	private FacebookTextView mFacebookButton;
	private boolean mOpenFromStatusBar;
	private String mUrlLinkToInfo;

	private LinearLayout mMediaContainer;
	private View mMediaFrameContainerView;
	private View mProgressBarView;
	private View mViewContainer;
	private TextView mDeleteView;

	/**
	 * Bit mask of the media kinds found for the notification. onPreExecute resets it to
	 * flag_no_media, and loadNotificationVideos ORs in flag_media_video. onPostExecute hides the
	 * media frame only while the mask is still zero.
	 */
	private byte media_flag;

	private View mDescriptionContainerView;

	private NotificationUpdateReceiver mNotificationUpdateReceiver;

	private SharedPreferences mPreferences;
	private String mColor1,mColor2,mColor3;
    private TextView btnCompartir,btnLlamar,btnTwitter,btnMap,btnAlarma;
    private RelativeLayout mHeadBar;
	/**
	 * Dialog id that onCreateDialog turns into a progress dialog. It has the same value as
	 * FB_AUTHORIZE_ACTIVITY, but the two live in separate id spaces.
	 */
	private final int LOAD_LOCATIONS_DIALOG = 1;
	/**
	 * The media flags are separate bits (0, 1, 2), so image and video can both be set in
	 * media_flag at once, giving 3.
	 */
	private byte flag_no_media = 0;
	private byte flag_media_image = 1;
	private byte flag_media_video = 2;
	/**
	 * Replaced by loadNotificationImages with the provider result, so it becomes null when the
	 * notification has no images. imageUriAdapter, the pager fragments and the gallery intent all
	 * read whatever list is current.
	 */
	private ArrayList<String> mImagesPaths = new ArrayList<String>();
	/**
	 * Created during field initialisation on the UI thread, so posted runnables run on the main
	 * thread. This is how the background task and the delayed result actions reach the views.
	 */
	private Handler mHandler = new Handler();
	private ViewPager mPagerView;
	private LinearLayout mDotsContainer,layoutData;
	private ImageView mAuxDot,imageData;
	private Context mContext;
	private boolean cancelTweet = false;
	private ViewGroup mLayoutRootNode;
	private int contador = 0;
	/**
	 * Filled in onCreate. An empty urlTw makes shareByTwitter fall back to appName.
	 */
	private String email = "";
	private String url_market = "";
	private String appName = "";
	private String urlTw ="";
	private ImagePagerAdapter mAdapter;
	private View mHeadBarView;
	private LinearLayout layoutButtons;
    private TextView dateCalendar,textData;
    private Fragment commentsFragment;
    /**
     * Becomes true only when the push category maps to a known Categoria whose extra data holds
     * "comments".
     */
    private boolean  has_comments = false;

	/**
	 * Looks the list up through the field on every call, so it always sees the list most recently
	 * assigned by loadNotificationImages.
	 */
	private final ImageWorker.ImageWorkerAdapter imageUriAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int index) {
			return mImagesPaths.get(index);
		}

		@Override
		public int getSize() {
			return mImagesPaths.size();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notification_m1);
		// Must be assigned before setupImageWorker, because the cache parameters and the fetcher
		// are built with mContext.
		mContext = this;
        setupImageWorker();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		email = Util.getCfg(this).email;
		url_market = mPreferences.getString("market", "");
		appName = Util.getCfg(this).title;
		urlTw= Util.getCfg(this).twitter;

		if (!urlTw.equals("")) {
			urlTw= "@"+urlTw.substring(urlTw.indexOf(".com/")+5, urlTw.length());
		}

		// Set general options for activity
		mColor1 = Util.getCfg(this).mainColorHEX;
		mColor2 = Util.getCfg(this).hoverColorHEX;
		mColor3 = Util.getCfg(this).foregroundHEX;

		setupWidgets();


		// Retrieve current notification from extra
		Intent messengerIntent = getIntent();
		// Every later step dereferences this notification, so the launching intent has to carry
		// it.
		mCurrentNotification = messengerIntent
				.getParcelableExtra("com.welnetix.puublix2.extra.notification");
		mOpenFromStatusBar = messengerIntent.getBooleanExtra(
				"com.welnetix.puublix2.extra.from_status_bar", false);

		// Maps the notification's push category to a category id. When there is no mapping, the
		// lookup gives null and the comments block is skipped.
		Integer catIdPush = Util.getCfg(mContext).categoryIdMapFromPushId.get(mCurrentNotification.getCategory());

		if (catIdPush != null){
			Categoria categoria = Util.getCfg(this).categoryMapById.get(catIdPush.intValue());
			if (categoria != null){
				has_comments = (Boolean) categoria.extraData.get("comments");
			}
		}

		// The comments fragment receives this notification's id as an argument and replaces
		// whatever is in frame_container.
		if (has_comments){
			Bundle args = new Bundle();
			args.putString("idNotification", mCurrentNotification.get_id());
			commentsFragment = new ComentariosFragment();
			commentsFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, commentsFragment).commit();
		}

		// Load notification for user
		new LoadNotificationTask().execute();
	}



	/**
	 * Binds the views of the layout and their listeners.
	 */
	private void setupWidgets() {
        // The head bar takes the configured main color.
        mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(mColor1));

		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		layoutButtons = (LinearLayout) findViewById(R.id.linearLayoutActions);

		mTitleTextView = (TextView) findViewById(R.id.txtTitle);
		mDescriptionView = (TextView) findViewById(R.id.txtDescription);
		mMediaContainer = (LinearLayout) findViewById(R.id.galleryContainer);

		mPagerView = (ViewPager) findViewById(R.id.pager);
		// The true argument makes the pager draw pages in reverse order, which the depth
		// transformer relies on so the incoming page stays on top.
		mPagerView.setPageTransformer(true, new DepthPageTransformer());

		mDotsContainer = (LinearLayout) findViewById(R.id.dotsContainer);
		layoutData = (LinearLayout) findViewById(R.id.layoutData);
		imageData = (ImageView) findViewById(R.id.imageData);
        textData = (TextView) findViewById(R.id.textData);

		mDescriptionContainerView = findViewById(R.id.descriptionContainer);
		mMediaFrameContainerView = findViewById(R.id.media_frame_container);
		mHeadBarView = findViewById(R.id.logoEmpresa);

        // Every toolbar button uses the same toolbar typeface, and each is dispatched by identity
        // in onClick.
        btnLlamar=(TextView)findViewById(R.id.btnPhone);
        btnLlamar.setTypeface(Util.getToolbarFont(this));
        btnMap=(TextView)findViewById(R.id.btnLocation);
        btnMap.setTypeface(Util.getToolbarFont(this));
        btnTwitter=(TextView)findViewById(R.id.btnTwitter);
        btnTwitter.setTypeface(Util.getToolbarFont(this));
        btnCompartir=(TextView)findViewById(R.id.btnShare);
        btnCompartir.setTypeface(Util.getToolbarFont(this));
        btnAlarma=(TextView)findViewById(R.id.btnAlarm);
        btnAlarma.setTypeface(Util.getToolbarFont(this));

		btnTwitter.setOnClickListener(this);
		btnCompartir.setOnClickListener(this);
		btnLlamar.setOnClickListener(this);
		btnMap.setOnClickListener(this);
        btnAlarma.setOnClickListener(this);

        mProgressBarView = findViewById(R.id.progressBar);
		mViewContainer = findViewById(R.id.viewContainer);
		mDeleteView = (TextView) findViewById(R.id.delete_view);
		// The delete label uses the configured foreground color.
		mDeleteView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mDeleteView.setTypeface(Util.getToolbarFont(this));

		dateCalendar = (TextView) findViewById(R.id.dateCalendar);

		mHeadBarView.setOnClickListener(this);

		mDeleteView.setOnClickListener(this);
		mTitleTextView.setSelected(true);

		mFacebookButton = (FacebookTextView) findViewById(R.id.btnFacebook);
		// Passing the request code makes the Facebook authorization result arrive in the
		// FB_AUTHORIZE_ACTIVITY case of onActivityResult.
		mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
		mFacebookButton.setTypeface(Util.getToolbarFont(this));
		mFacebookButton.setOnClickListener(this);

		FontUtils.setTypeFace(this, 
	            mLayoutRootNode,
	            FontUtils.Font.ROBOTO_LIGHT, true, false);

		mDeleteView.setVisibility(View.VISIBLE);

	}

	/**
	 * Decode size is half the longer screen edge. On a 1080 x 1920 screen that is 1920 / 2 = 960
	 * pixels. The memory cache gets a quarter of the available memory, and the cache is attached
	 * through the fragment manager. mImageWorker points to the same fetcher.
	 */
	private void setupImageWorker() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		int longest = (height > width ? height : width) / 2;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				mContext, "welnetixCache");
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(mContext, longest);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageWorker = mImageFetcher;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOAD_LOCATIONS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog
					.setMessage(getResources().getString(R.string.loading_locations));
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FB_AUTHORIZE_ACTIVITY:
			// Hands the result to the Facebook session so it can finish authorization.
			mFacebookButton.getFacebookInstance().authorizeCallback(requestCode,
					resultCode, data);
			break;
		case REQUEST_PERSONAL_INFO_ACTIVITY:
			// Saves the name and phone under the same keys used for the extras. The mail is sent
			// 600 ms later from the handler, not straight away from within the result callback.
			if (resultCode == RESULT_OK) {
			final String	userName = data
						.getStringExtra("com.welnetix.puublix2.extra.user_name");
			final String	userPhoneNumber = data
						.getStringExtra("com.welnetix.puublix2.extra.user_phone");
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("com.welnetix.puublix2.extra.user_name", userName);
				editor.putString("com.welnetix.puublix2.extra.user_phone", userPhoneNumber);
				SharedPreferencesCompat.apply(editor);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendMailOfInterest(userName,userPhoneNumber);
					}
				}, 600);

			}
			break;
		case ALARM_SETTINGS_ACTIVITY:

				// The chosen date arrives as a serialized Calendar. The calendar intent is started
				// 400 ms later through the handler.
				if (resultCode == RESULT_OK) {
					final Calendar dateAlarm = (Calendar) data
							.getSerializableExtra("com.welnetix.puublix.extra2.calendar_date");
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							createCalendarAlarm(dateAlarm);
						}
					}, 400);

			}
            break;

		case TWITTER_POST_ACTIVITY:
			// Set whatever the result code was; onBackPressed then decrements contador.
			cancelTweet = true;
			break;
		}

	}

	public void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mImageWorker != null) {
			mImageWorker.setExitTasksEarly(false);
		}
		mFacebookButton.getFacebookInstance().extendAccessTokenIfNeeded(this,
				null);
		if (mNotificationUpdateReceiver == null) {
			mNotificationUpdateReceiver = new NotificationUpdateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnetix.puublix2.action.remote_delete_notification");
		intentFilter.addAction("com.welnetix.puublix2.action.remote_update_notification");
		registerReceiver(mNotificationUpdateReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mImageWorker != null) {
			mImageWorker.setExitTasksEarly(true);
		}
		// Must stay matched with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(mNotificationUpdateReceiver);
	}

	@Override
	public void onClick(View view) {
		if (view == btnAlarma) {
			// Launched for a result, so the picked date comes back in the ALARM_SETTINGS_ACTIVITY
			// case.
			Intent intentActivity =
                    new Intent(mContext, SetDateSettingsDialog.class);
			startActivityForResult(intentActivity,
					ALARM_SETTINGS_ACTIVITY);


		} else if (view == mDeleteView) {
			// The id is parsed as a long, so a non-numeric id throws NumberFormatException. The
			// screen closes only when NotificationUpdateReceiver gets a delete broadcast carrying
			// this id.
			Intent intentService = new Intent(mContext,
					DeleteNotificationService.class);
			intentService.putExtra("com.welnetix.puublix2.extra.notification_id",
					Long.parseLong(mCurrentNotification.get_id()));
			startService(intentService);
			Utils.vibrate(mContext);
		} else if (view == btnLlamar) {
			Animation disappearAnimation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disappear);
            view.startAnimation(disappearAnimation);
			Intent intentPhoneOptions = new Intent(this,PhoneOptionsDialog.class);
			startActivity(intentPhoneOptions);
		}
		else if (view == mFacebookButton) {
			// With no network, a toast is shown and nothing is posted. Otherwise the post is
			// published directly when the session is valid, or after logging in when it is not.
			if (Utils.networkAvailable(this)) {
				ISocialContract socialNetwork = (ISocialContract) view;
				final IWallPost wallPost = getFacebookWallEntry();
				if (socialNetwork.isSessionValid()) {
					socialNetwork.publishOnWall(wallPost, getVersionCodeToShare(mCurrentNotification),getApplicationContext());
				} else {
					socialNetwork.LogInAndPublish(wallPost, getVersionCodeToShare(mCurrentNotification),getApplicationContext());


				}
			} else {
				showToast(R.string.error_network_not_available);
			}
		}

		else if (view == btnCompartir) {
            Utils.share(mContext, null, mCurrentNotification.getTitle(),mCurrentNotification.getDescription());
		} else if (view == btnMap) {
			// The locations list opens only when loadNotificationLocations found at least one row;
			// otherwise a toast explains that none are available.
			if (mLocationsAvailable != null
					&& mLocationsAvailable.size() > 0) {
				Intent intent = new Intent(this,
						LocationsListDialog.class);
				intent.putParcelableArrayListExtra(
						"com.welnetix.puublix2.extra.notification_locations",
						mLocationsAvailable);
				startActivity(intent);

			} else {
				showToast(R.string.location_not_available);
			}
		} else if (view == btnTwitter) {
            shareByTwitter();
		} else if (view == mHeadBarView) {
			// When opened from the status bar, MainActivity is started with
			// FLAG_ACTIVITY_CLEAR_TOP so leaving this screen lands on the main list and not on
			// whatever task was behind it.
			if (mOpenFromStatusBar) {
				Intent intentActivity = new Intent(mContext,
						MainActivity.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentActivity);
			}
			closeActivity();
		}

	}

	/**
	 * The body reads "<name label>: userName", a line break, "<phone label>: userPhone", a blank
	 * line, then the more-info template followed by the title in single quotes and a full stop. It
	 * goes to the configured email address with the im_interested subject.
	 */
	protected void sendMailOfInterest(String userName, String userPhone) {
		Resources res = getResources();
		StringBuilder bodyBuffer = new StringBuilder();
		bodyBuffer.append(res.getString(R.string.name)).append(": ")
				.append(userName).append('\n').append(
						res.getString(R.string.phone_number)).append(": ")
				.append(userPhone).append("\n\n").append(
						res.getString(R.string.more_info_template)).append(
						'\'' + mCurrentNotification.getTitle() + "'.");

		Utils.requestSendMail(mContext, email, res
				.getString(R.string.im_interested), bodyBuffer.toString());

	}

	public void createCalendarAlarm(Calendar dateAlarm) {
		// Asks a calendar app to edit a new event that starts at the chosen time and lasts one
		// hour: 60 * 60 * 1000 = 3,600,000 ms are added for the end time.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", dateAlarm.getTimeInMillis());
		intent.putExtra("endTime", dateAlarm.getTimeInMillis() + 60 * 60 * 1000);
		intent.putExtra("title", mCurrentNotification.getTitle());
		intent.putExtra("description", mCurrentNotification.getDescription());

		String eventLocations = "";

		if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
			for (NotificationLocation location : mLocationsAvailable) {
				// The first location stands alone, and later ones are appended after a blank line.
				if (eventLocations.length() == 0) {
					eventLocations = location.toString();
				} else {
					eventLocations += "\n\n" + location.toString();
				}
			}
		}

		intent.putExtra("eventLocation", eventLocations);

		// When no app handles the event intent, ActivityNotFoundException is caught, logged, and
		// turned into a toast.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Debug.LogError(e);
			showToast(R.string.error_not_calendar_app_available);
		}

	}

	public FacebookWallPost getFacebookWallEntry() {

		String urlCoverImage = null;

		// With no cover image, a logo URL is built from the advertiser id in the config. With no
		// related link, the market URL from preferences is used.
		if (mCurrentNotification.getCoverImage() == null) {
			urlCoverImage = "http://www.sample-app.example/img/advrec/"
					+ Util.getCfg(mContext).idAdvertiser + "/logo.png";
		} else {
			urlCoverImage = mCurrentNotification.getCoverImage();
		}

		String urlLinkToInfoRelated = null;

		if (mUrlLinkToInfo == null) {
			urlLinkToInfoRelated = url_market;
		} else {
			urlLinkToInfoRelated = mUrlLinkToInfo;
		}

		// The post carries the notification title, an app-name string as subtitle, the
		// description, the picture URL and the link.
		FacebookWallPost infoToPublish = new FacebookWallPost();
		infoToPublish.setTitleInfo(mCurrentNotification.getTitle());
		infoToPublish.setSubtitleInfo(this.getResources().getString(
				R.string.app_name));
		infoToPublish.setDescriptionInfo(mCurrentNotification.getDescription());
		infoToPublish.setURLMainPictureInfo(urlCoverImage);
		infoToPublish.setLinkInfo(urlLinkToInfoRelated);

		return infoToPublish;

	}

	@Override
	public void onBackPressed() {
		// Back behaves like the head-bar button: it goes to MainActivity when opened from the
		// status bar, then closes with the custom transition.
		if (mOpenFromStatusBar) {
			Intent intentActivity = new Intent(mContext,
					MainActivity.class);
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentActivity);
		}
		if (cancelTweet) {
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
		// overridePendingTransition has to come right after finish so the close animation replaces
		// the default one.
		finish();
		overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
	}

	/**
	 * @return The image worker used by the detail fragments.
	 */
	public ImageWorker getImageWorker() {
		// This is the same object as mImageFetcher, so the fragments share its cache and the
		// exit-early flag set in onPause and onResume.
		return mImageWorker;
	}

	/** The adapter that backs the image ViewPager. */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The page count is fixed when the adapter is built, and the fragment array has that same
		 * length.
		 */
		private final int mSize;
		private ArrayList<String> pathsImage = new ArrayList<String>();
		/**
		 * Holds the fragment currently live at each position. destroyItem clears a slot, so
		 * getDetailFragment returns null for pages that are not instantiated.
		 */
		ImageDetailFragmentM1[] detailFragmentsCollection;

		public ImagePagerAdapter(FragmentManager fm, int size,
				ArrayList<String> mPaths) {
			super(fm);
			mSize = size;
			detailFragmentsCollection = new ImageDetailFragmentM1[size];
			pathsImage = mPaths;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public String getPageTitle(int position) {
			return pathsImage.get(position);
		}

		public ImageDetailFragmentM1 getDetailFragment(int position) {
			return detailFragmentsCollection[position];
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment receives the whole path list plus its own position, and is
			// recorded in the array before being returned.
			ImageDetailFragmentM1 detailFranment = ImageDetailFragmentM1
					.newInstance(position, mImagesPaths);
			detailFragmentsCollection[position] = detailFranment;

			return detailFranment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The slot is cleared and the fragment's pending image work is cancelled before the
			// base class removes and saves the fragment.
			detailFragmentsCollection[position] = null;
			ImageDetailFragmentM1 fragment = (ImageDetailFragmentM1) object;
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}

	}

	/**
	 * Runs once from onCreate and again on each remote update. onPreExecute resets the UI,
	 * doInBackground queries the provider, and onPostExecute either reveals the content or leaves
	 * the screen.
	 */
	class LoadNotificationTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resetting here matters on reloads, so media and view state from an earlier run do
			// not carry over.
			media_flag = flag_no_media;
			mMediaContainer.removeAllViews();
			mDotsContainer.removeAllViews();
			mViewContainer.setVisibility(View.GONE);
			mProgressBarView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result;

			if (isNotificationAvailable()) {

				// A new notification is marked read by setting is_new to 0 on its own _id row. The
				// status-bar notification posted with id 100 is then cancelled.
				if (mCurrentNotification.isNew()) {
					Debug.Log("NUEVA NOTIFICACION. Marcarla como leida");
					// Update de notification and mark as readed
					ContentValues updateValue = new ContentValues();
					updateValue.put("is_new", 0);
					mContext.getContentResolver().update(
							NotificationsContract.Notifications.CONTENT_URI, updateValue,
							"_id = ?",
							new String[] { mCurrentNotification.get_id() });

					// Cancel associated notification in status bar
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
							.cancel(100);
				} else {
					Debug.Log("NO ES nueva notificacion");
				}
				// Videos load before images, and both before locations. The title and description,
				// the video row and the images are posted to the main thread rather than set here.
				loadNotificationTitleAndDescription();
				loadNotificationVideos();
				loadNotificationImages();
				loadNotificationLocations();

				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean notificationAvailable) {
			// A missing row means the notification was deleted meanwhile, so the screen returns to
			// MainActivity and closes.
			if (!notificationAvailable) {
				Intent intentActivity = new Intent(mContext,
						MainActivity.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentActivity);
				closeActivity();
			} else {

				// The media frame is shown only when some media bit was set during loading.
				if (media_flag == flag_no_media) {
					mMediaFrameContainerView.setVisibility(View.GONE);
				} else {
					mMediaFrameContainerView.setVisibility(View.VISIBLE);
				}
				// The spinner is hidden and the content container fades in. The container is made
				// visible in the same step as the animation starts.
				mProgressBarView.setVisibility(View.INVISIBLE);
				Animation showAnimation = AnimationUtils.loadAnimation(
						DetailNotificationActivity.this,
						android.R.anim.fade_in);
				showAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mViewContainer.startAnimation(showAnimation);
				mViewContainer.setVisibility(View.VISIBLE);
			

			}
		}

		/**
		 * @return true if associated notification still exist in the data
		 *         source
		 */
		public boolean isNotificationAvailable() {
			Uri selectUri = ContentUris.withAppendedId(
					NotificationsContract.Notifications.CONTENT_URI,
					Long.parseLong(mCurrentNotification.get_id()));
			Cursor cursor = getContentResolver().query(selectUri,
					new String[] { "_id" }, null, null, null);
			boolean hasRows = (cursor != null) && (cursor.getCount() > 0);
			if (cursor != null) {
				cursor.close();
			}
			return hasRows;
		}

        private Calendar cal;
        /**
         * The date is shown as two-digit day, short month name and four-digit year, using the
         * default locale.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

		private void loadNotificationTitleAndDescription() {
			// Posted to the handler so the text views are touched on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTitleTextView.setText(mCurrentNotification.getTitle());
                    mDescriptionView.setText(mCurrentNotification.getDescription());

                    // Null or empty dates hide the date view.
                    if (mCurrentNotification.getDateCalendar() != null && !TextUtils.isEmpty(mCurrentNotification.getDateCalendar())) {

                        cal = Calendar.getInstance();
                        try {
                            cal.clear();
                            // The stored value is split on dashes as year, month and day. The
                            // month in the text is one-based, while Calendar.set takes a
                            // zero-based month, hence the minus one. A missing part throws
                            // NoSuchElementException and a non-numeric part throws
                            // NumberFormatException; both are caught and the date view is hidden.
                            StringTokenizer st = new StringTokenizer(mCurrentNotification.getDateCalendar(), "-");
                            String y = st.nextToken();
                            String m = st.nextToken();
                            String d = st.nextToken();

                            cal.set(Integer.parseInt(y), Integer.parseInt(m)-1, Integer.parseInt(d));
                            dateCalendar.setText(formatter.format(cal.getTime()));
                            dateCalendar.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                            dateCalendar.setVisibility(View.GONE);
                        }
                    } else {
                        dateCalendar.setVisibility(View.GONE);
                    }
				}
			});
		}

		private void loadNotificationImages() {
			// A null list, meaning no rows, and an empty list are handled the same way: the pager
			// and the dots are hidden.
			mImagesPaths = getImagesURL();
			// The pager and the dots are views, so they are filled on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mImagesPaths != null) {
							if (mImagesPaths.size() != 0) {
							mAdapter = new ImagePagerAdapter(
									getSupportFragmentManager(), mImagesPaths.size(),
									mImagesPaths);
							mPagerView.setAdapter(mAdapter);
							// Pages are spaced 80 dp apart, converted to pixels for the current screen
							// density.
							mPagerView.setPageMargin(Utils.convertFromDipToPixels(
									mContext, 80));
							mPagerView.setOnPageChangeListener(pageChangeListener);
							mPagerView.setCurrentItem(0);

							// One dot is added per image. The first is the filled dot tinted with the main
							// color, which matches lastPosition starting at 0 in pageChangeListener; the
							// rest are grey.
							for (int pos = 0; pos < mImagesPaths.size(); pos++) {
								ImageView imageView = new ImageView(mContext);

								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								imageView.setTag("image:" + pos);

								if (pos == 0) {
									imageView.setImageResource(R.drawable.dot_on);
									imageView.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));

								} else {
									imageView.setImageResource(R.drawable.dot_off);
									imageView.setColorFilter(Color.parseColor("#808080"));
								}


								imageView.setPadding(0, 0, 5, 0);
								mDotsContainer.addView(imageView);
							}

						} else {
							mPagerView.setVisibility(View.GONE);
							mDotsContainer.setVisibility(View.GONE);
						}

					} else {
						mPagerView.setVisibility(View.GONE);
						mDotsContainer.setVisibility(View.GONE);
					}
				}
			});
		}

		private void loadNotificationVideos() {
			// A null result means there are no video rows, and the whole data row is then hidden.
			final List<String> urlVideos = getVideosURL();
			// The video row is a view, so it is filled on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (urlVideos != null) {
						Debug.Log("Hay videos disponibles");
						layoutData.setVisibility(View.VISIBLE);
						media_flag = (byte) (media_flag | flag_media_video);
						for (String urlVideo : urlVideos) {

							imageData.setClickable(true);
							imageData.setOnClickListener(mediaClickListener);
							// The tag format "video:" + URL is what mediaClickListener splits to decide
							// how to open the link.
							imageData.setTag("video:" + urlVideo);
							imageData.setColorFilter(Color.parseColor("#4D4D4D"));

                            textData.setText(urlVideo);
                            textData.setTag("video:" + urlVideo);
                            textData.setOnClickListener(mediaClickListener);

						}

					} else {
						Debug.Log("NO hay videos disponibles");
						layoutData.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * Reads the address fields and coordinates of every location row linked to this
		 * notification.
		 */
		private void loadNotificationLocations() {
			final String[] projection = { "country",
					"city", "address",
					"alias", "latitude",
					"longitude" };

			final String selection = "id_notification = ?";
			String[] selectionArgs = { mCurrentNotification.get_id() };

			Cursor cursor = getContentResolver().query(
					NotificationsContract.Locations.CONTENT_URI,
					projection, selection, selectionArgs, null);

			// A new list is built only when rows exist. With no rows, mLocationsAvailable keeps
			// its earlier value, null on first load, so the map button shows its toast.
			if (cursor != null && cursor.getCount() > 0) {
				Debug.Log("Hay localizaciones disponibles");
				mLocationsAvailable = new ArrayList<NotificationLocation>();
				while (cursor.moveToNext()) {
					NotificationLocation location = new NotificationLocation();

					location.setCountry(cursor.getString(cursor
							.getColumnIndex("country")));
					location.setCity(cursor.getString(cursor
							.getColumnIndex("city")));
					location.setAddress(cursor.getString(cursor
							.getColumnIndex("address")));
					location.setAlias(cursor.getString(cursor
							.getColumnIndex("alias")));
					location.setLatitude(cursor.getString(cursor
							.getColumnIndex("latitude")));
					location.setLongitude(cursor.getString(cursor
							.getColumnIndex("longitude")));

					mLocationsAvailable.add(location);
				}

		} else {
			Debug.Log("NO hay localizaciones disponibles");
		}
			if (cursor != null) {
				cursor.close();
			}
	}

		/**
		 * Returns the image URLs newest-first by _id. It returns null, never an empty list, when
		 * there are no rows.
		 */
		private ArrayList<String> getImagesURL() {
			ArrayList<String> imgPaths = null;
			final String[] projection = { "image_url" };
			final String selection = "id_notification = ?";
			String[] selectionArgs = { mCurrentNotification.get_id() };

			Cursor cursor = getContentResolver().query(
					NotificationsContract.Images.CONTENT_URI,
					projection, selection, selectionArgs, "_id desc");

            Debug.Log("Recuperar las imagenes de la id " + mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				imgPaths = new ArrayList<String>();

				while (cursor.moveToNext()) {
					imgPaths.add(cursor.getString(cursor
							.getColumnIndex(projection[0])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return imgPaths;
		}

		/**
		 * Returns the video URLs for this notification, or null when there are none.
		 */
		private List<String> getVideosURL() {
			List<String> urlVideos = null;
			String[] projection = { "url_video" };
			String selection = "id_notification = ?";
			String[] selectionArgs = { mCurrentNotification.get_id() };

			Cursor cursor = getContentResolver().query(
					NotificationsContract.Videos.CONTENT_URI,
					projection, selection, selectionArgs, null);

            Debug.Log("Recuperar los videos de la id " + mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				urlVideos = new ArrayList<String>();

				while (cursor.moveToNext()) {
					urlVideos.add(cursor.getString(cursor
							.getColumnIndex(projection[0])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return urlVideos;
		}
	}

	/**
	 * Tags have the form "type:path" and are split at the first colon. For example, "video:abc"
	 * gives type "video" and path "abc"; any colons inside a URL stay in the path, because the
	 * first colon is the one after the prefix.
	 */
	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String mediaPath = (String) view.getTag();
			String mediaType = mediaPath.substring(0, mediaPath.indexOf(":"));
			String mediaPathRoot = mediaPath.substring(mediaPath.indexOf(":") + 1);

			if (mediaType.compareTo("video") == 0) {
				// For a long-form watch link, the id is everything after the 20-character
				// "youtube.com/watch?v=" marker. For a short link, 9 characters skip "youtu.be"
				// and the slash after it. Both play in YoutubeDialog, and any other link is opened
				// with ACTION_VIEW in a new task.
				if(mediaPathRoot.contains("youtube")){
					String idVideo = mediaPathRoot.substring(mediaPathRoot.indexOf("youtube.com/watch?v=") + 20, mediaPathRoot.length());
					Intent intentYoutube = new Intent(mContext, YoutubeDialog.class);
	                intentYoutube.putExtra("idVideo", idVideo);
					startActivity(intentYoutube);
				}else if(mediaPathRoot.contains("youtu.be")){
					String idVideo = mediaPathRoot.substring(mediaPathRoot.indexOf("youtu.be") + 9, mediaPathRoot.length());
					Intent intentYoutube = new Intent(mContext, YoutubeDialog.class);
	                intentYoutube.putExtra("idVideo", idVideo);
					startActivity(intentYoutube);
				}else{
					Intent intentVideo = new Intent(Intent.ACTION_VIEW);
					intentVideo.setData(Uri.parse(mediaPathRoot));
					intentVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentVideo);
				}

			} else if (mediaType.compareTo("image") == 0) {
				// Open the gallery on the selected image
				Intent intent = new Intent(DetailNotificationActivity.this,
						ImageGalleryActivity.class);
				// For image tags, the path part is parsed as an integer position, and the gallery
				// opens at that position with the full list.
				intent.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths",
						mImagesPaths);
				intent.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer
						.parseInt(mediaPathRoot));
				startActivity(intent);

				overridePendingTransition(R.anim.activity_open_enter,
                        R.anim.activity_close_exit);
			}
		}
	};

	/**
	 * Both branches act only when the broadcast's id matches the one on screen; broadcasts for
	 * other notifications are ignored.
	 */
	public class NotificationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent messengerIntent) {

			if (messengerIntent.getAction().equals(
					"com.welnetix.puublix2.action.remote_update_notification")) {
				// An update replaces the displayed notification with the broadcast's copy, runs
				// LoadNotificationTask again and tells the user.
				NotificationBase notificationUpdated = messengerIntent
						.getParcelableExtra("com.welnetix.puublix2.extra.notification");
				if (mCurrentNotification.get_id().equals(
						notificationUpdated.get_id())) {
					mCurrentNotification = messengerIntent
							.getParcelableExtra("com.welnetix.puublix2.extra.notification");
					// reload new content
					(new LoadNotificationTask()).execute();

					// notify user
					Toast.makeText(context,
							R.string.notify_update_notification,
							Toast.LENGTH_SHORT).show();
				}
			}

			else if (messengerIntent.getAction().equals(
					"com.welnetix.puublix2.action.remote_delete_notification")) {
				// The id arrives as a long, defaulting to -1 when absent, and is compared through
				// its string form. A match shows the one-item deletion message centred on screen
				// and closes the activity.
				long idNotificationDeleted = messengerIntent.getLongExtra(
						"com.welnetix.puublix2.extra.notification_id", -1);
				if (String.valueOf(idNotificationDeleted).equals(
						mCurrentNotification.get_id())) {
					// Show toast
					String deleteConfirmationMsg = getResources()
							.getQuantityString(R.plurals.deletedNotifications,
									1, 1);

					Toast toast = Toast.makeText(mContext, deleteConfirmationMsg,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					closeActivity();
				}
			}
		}
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// Starts at 0 because loadNotificationImages draws the first dot as selected. Each
		// selection turns the previous dot grey, tints the new one with the main color and
		// remembers it.
		private int lastPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {

			mAuxDot = (ImageView) mDotsContainer.getChildAt(lastPosition);
			mAuxDot.setImageResource(R.drawable.dot_off);
			mAuxDot.setColorFilter(Color.parseColor("#808080"));
			mAuxDot = (ImageView) mDotsContainer.getChildAt(position);
			mAuxDot.setImageResource(R.drawable.dot_on);
			mAuxDot.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));


			lastPosition = position;

		}
	};

    public void shareByTwitter() {
		try {
			Intent shareIntent = findTwitterClient();
			if (!urlTw.equals("")) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + urlTw + " " + url_market);
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + appName + " " + url_market);
            }

			startActivity(Intent.createChooser(shareIntent, "Twitter"));
		} catch (Exception e) {
			Toast.makeText(
					mContext,
					R.string.no_dispone_de_twitter_para_poder_compartir_la_notificacion,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Looks for installed activities that handle plain text and picks the first one whose package
	 * starts with a listed prefix. The order of the array sets the priority, and the result is
	 * null when nothing matches.
	 */
	public Intent findTwitterClient() {
        final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" };
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean nameFound = false;
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					nameFound = true;
					break;
				}

			}
			if (nameFound) {
				break;
			}
		}
		if (!nameFound) {
			return null;
		}
		return tweetIntent;

	}

}
