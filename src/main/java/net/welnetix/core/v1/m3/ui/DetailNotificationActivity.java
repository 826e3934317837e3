/*
 * Shows one stored notification in full: title, description, an optional calendar date, image and
 * video thumbnails, locations and a row of action buttons. onCreate reads the app config and the
 * notification from the launching intent, styles the widgets, attaches a comments fragment when
 * the notification's category allows it, and starts LoadNotificationTask. That task checks the
 * content provider off the main thread, marks the row read, collects media and locations, and
 * posts view changes back through mHandler. While resumed, NotificationUpdateReceiver listens for
 * remote update and delete broadcasts and either reloads the screen or closes it. Button clicks go
 * to calendar, mail, Facebook, Twitter, share, map and delete actions, several through
 * startActivityForResult.
 */
package net.welnetix.core.v1.m3.ui;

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
 * Implements View.OnClickListener so that one onClick method handles every toolbar button, telling
 * them apart by comparing the clicked view with the stored field references.
 */
public class DetailNotificationActivity extends FragmentActivity implements View.OnClickListener {
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; code 1
     * is also handed to the Facebook button so its authorization result comes back through the
     * same switch.
     */
    static final int FB_AUTHORIZE_ACTIVITY                  = 1;
    static final int REQUEST_PERSONAL_INFO_ACTIVITY         = 2;
    static final int ALARM_SETTINGS_ACTIVITY                = 3;
    static final int TWITTER_POST_ACTIVITY                  = 4;
    
    /**
     * Dialog id for onCreateDialog; it shares the value 1 with FB_AUTHORIZE_ACTIVITY without any
     * clash, because dialog ids and request codes are separate id spaces.
     */
    private final int LOAD_LOCATIONS_DIALOG                 = 1;
    
    private Context mContext;
    private SharedPreferences mPreferences;

    /**
     * The notification on screen; its string id is the key for every provider query here, and
     * NotificationUpdateReceiver replaces this object when an update for the same id arrives.
     */
    private NotificationBase mCurrentNotification;
    /**
     * True when the screen was opened from the status bar; in that case leaving through back or
     * the header also reopens MainActivity, so the user lands in the app instead of leaving it.
     */
    private boolean mOpenFromStatusBar;
    /**
     * Filled by loadNotificationLocations; the map button and createCalendarAlarm both treat null
     * and empty the same way, as no locations.
     */
    private ArrayList<NotificationLocation> mLocationsAvailable;
    
    private View mProgressBarView;
    private ViewGroup mLayoutRootNode;
    private View mViewContainer;
    private View mMediaFrameContainerView;
    private View mAuxNoMediaFrameContainerView;
    private View mDescriptionContainerView;
    private View mHeadBarView;
    
    private LinearLayout mMediaContainer;
    private TextView mTitleTextView;
    private TextView mDescriptionView;
    private ImageView imageSingle;
    private TextView btnMap, btnLlamar, btnTwitter, btnCompartir, btnAlarma, mDeleteView;
    private RelativeLayout mHeadBar;
    private LinearLayout layoutButtons;
    
    private NotificationUpdateReceiver mNotificationUpdateReceiver;
    private FacebookTextView mFacebookButton;
    
    private TextView dateCalendar;
    
    /**
     * Image URLs read from the provider; stays null when the notification has none, and
     * mediaClickListener passes the whole list to the gallery.
     */
    private ArrayList<String> mImagesPaths;
    private ImageResizer mImageWorker;
    private String mUrlLinkToInfo;
    
    /**
     * Bit flags: media_flag ORs in 1 for images and 2 for videos, so it ends as 0 (no media), 1, 2
     * or 3 (both), and onPostExecute only checks it against zero.
     */
    private byte flag_no_media=0;
    private byte flag_media_image=1;
    private byte flag_media_video=2;
    private byte media_flag;
    
    /**
     * A Handler built while the activity is constructed is bound to the main looper, so runnables
     * posted from doInBackground run on the UI thread in the order they were posted.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Set when a TWITTER_POST_ACTIVITY result comes back; onBackPressed decrements contador only
     * while it is true.
     */
    private boolean cancelTweet = false;
    private int contador = 0;
    
    private String email="" , url_market="", appName="";
    private String urlTw = "";
    
    /**
     * Hex color strings from the app config; they start empty and must be assigned before
     * setupWidgets runs, because Color.parseColor throws IllegalArgumentException on an empty
     * string.
     */
    private String mColor1="" , mColor2="" , mColor3="";
    

    /**
     * Comments fragment, created only when the notification's category has comments enabled.
     */
    private Fragment commentsFragment = null;
    private boolean has_comments = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notification_m3);
        mContext = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
       
        email = Util.getCfg(this).email;
        url_market = mPreferences.getString("market", "");
        appName = Util.getCfg(this).title;
        urlTw = Util.getCfg(this).twitter;
        // Keeps everything after the first ".com/" of the configured Twitter URL and prefixes it
        // with @, so a profile URL whose path is acme becomes @acme; an empty config value leaves
        // urlTw empty and shareByTwitter then falls back to appName.
        if(!urlTw.equals("")){
        	urlTw = "@"+urlTw.substring(urlTw.indexOf(".com/") + 5, urlTw.length());
        }
        
        // These colors must be set before setupWidgets on the next lines, which parses mColor1 and
        // mColor3.
        mColor1 = Util.getCfg(this).mainColorHEX;
        mColor2 = Util.getCfg(this).hoverColorHEX;
        mColor3 = Util.getCfg(this).foregroundHEX;

        setupWidgets();
      //obtener la notificación
        final Intent messengerIntent = getIntent();
        // Every later step calls methods on this notification, so the launching intent has to
        // carry this extra.
        mCurrentNotification = messengerIntent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
        mOpenFromStatusBar = messengerIntent.getBooleanExtra("com.welnetix.puublix2.extra.from_status_bar", false);

        // The push category maps to a category id and then to a Categoria; only when both lookups
        // succeed is the category's comments entry read into has_comments.
        Integer catIdPush = Util.getCfg(mContext).categoryIdMapFromPushId.get(mCurrentNotification.getCategory());
        if(catIdPush != null){
        	Categoria categoria = Util.getCfg(this).categoryMapById.get(catIdPush);
        	if(categoria != null){
        		has_comments = (Boolean) categoria.extraData.get("comments");
        	}
        	
        	if(has_comments){
          		// The fragment gets the notification id as an argument and replaces whatever is in
          		// frame_container.
          		Bundle args = new Bundle();
        		args.putString("idNotification", mCurrentNotification.get_id());
        		commentsFragment = new ComentariosFragment();
        		commentsFragment.setArguments(args);
        		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, commentsFragment).commit();
        	}
        }
        // Loading runs asynchronously; until it finishes, onPreExecute keeps the content hidden
        // and the progress bar visible.
        new LoadNotificationTask().execute();
    }
    
    /**
     * Looks up the views, colors the header, title and action bar with the configured colors,
     * applies the toolbar font to each button and registers this activity as their click listener.
     */
    private void setupWidgets() {
        mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
        
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        layoutButtons = (LinearLayout)findViewById(R.id.linearLayoutActions);
        layoutButtons.setBackgroundColor(Color.parseColor(mColor1));
        mTitleTextView = (TextView) findViewById(R.id.txtTitle);
        mTitleTextView.setBackgroundColor(Color.parseColor(mColor1));
        mTitleTextView.setTextColor(Color.parseColor(mColor3));
        mDescriptionView = (TextView) findViewById(R.id.txtDescription);
        mMediaContainer = (LinearLayout) findViewById(R.id.galleryContainer);
        imageSingle = (ImageView)findViewById(R.id.imageSingle);
        mDescriptionContainerView = findViewById(R.id.descriptionContainer);
        mMediaFrameContainerView = findViewById(R.id.media_frame_container);
        mAuxNoMediaFrameContainerView = findViewById(R.id.aux_no_media_frame_container);
        mHeadBarView = findViewById(R.id.logoEmpresa);
        
        btnLlamar = (TextView)findViewById(R.id.btnPhone);
        btnLlamar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        btnLlamar.setTypeface(Util.getToolbarFont(this));
        btnMap = (TextView)findViewById(R.id.btnLocation);
        btnMap.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        btnMap.setTypeface(Util.getToolbarFont(this));
        btnTwitter = (TextView)findViewById(R.id.btnTwitter);
        btnTwitter.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        btnTwitter.setTypeface(Util.getToolbarFont(this));
        btnCompartir = (TextView)findViewById(R.id.btnShare);
        btnCompartir.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        btnCompartir.setTypeface(Util.getToolbarFont(this));
        btnAlarma = (TextView)findViewById(R.id.btnAlarm);
        btnAlarma.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        btnAlarma.setTypeface(Util.getToolbarFont(this));

        // All five action buttons share onClick, which tells them apart by reference.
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

        mTitleTextView.setSelected(true);
        
        
        mFacebookButton = (FacebookTextView)findViewById(R.id.btnFacebook);
        // Passing FB_AUTHORIZE_ACTIVITY here ties the button's login flow to the request code that
        // onActivityResult forwards back to it.
        mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
        mFacebookButton.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        mFacebookButton.setTypeface(Util.getToolbarFont(this));
        mFacebookButton.setOnClickListener(this);
        
        FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);

        mDeleteView.setVisibility(View.VISIBLE);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case LOAD_LOCATIONS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.loading_locations));
            dialog = progressDialog;
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case FB_AUTHORIZE_ACTIVITY:
            // Hands the login result to the Facebook session behind the button so it can finish
            // authorization.
            mFacebookButton.getFacebookInstance().authorizeCallback(requestCode, resultCode, data);
            break;
        case REQUEST_PERSONAL_INFO_ACTIVITY:
            if (resultCode == RESULT_OK) {
                final String userName = data.getStringExtra("com.welnetix.puublix2.extra.user_name");
                final String userPhoneNumber = data.getStringExtra("com.welnetix.puublix2.extra.user_phone");
                
                // Save user personal data
                SharedPreferences.Editor editor = mPreferences.edit();
                // Stores name and phone under the same keys the result intent used, so they can be
                // read back later from the default preferences.
                editor.putString("com.welnetix.puublix2.extra.user_name", userName);
                editor.putString("com.welnetix.puublix2.extra.user_phone", userPhoneNumber);
                SharedPreferencesCompat.apply(editor);
                
                // Runs on the main thread 600 ms later, building the interest mail from the values
                // returned by the activity.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMailOfInterest(userName, userPhoneNumber);
                    }}, 600);
            }
            break;
        case ALARM_SETTINGS_ACTIVITY:
            if(resultCode == RESULT_OK) {
                // The chosen date arrives as a serialized Calendar and is turned into a calendar
                // event 400 ms later.
                final Calendar dateAlarm = (Calendar) data.getSerializableExtra("com.welnetix.puublix.extra2.calendar_date");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createCalendarAlarm(dateAlarm);
                    }
                }, 400);
            }
            break;
        case TWITTER_POST_ACTIVITY:
        	// Any result for this code sets cancelTweet, whatever the resultCode was.
        	cancelTweet = true;
        	break;
        }
    }

    /**
     * Short toast for a string resource, shown in this activity's context.
     */
    public void showToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // mImageWorker is null until the load task has created it, so resuming before that skips
        // this call.
        if(mImageWorker!=null)
            mImageWorker.setExitTasksEarly(false);
        
        // Lets the Facebook session renew its access token while the screen is in front.
        mFacebookButton.getFacebookInstance().extendAccessTokenIfNeeded(this, null);
        
        // Register Notification Broadcast receiver
        if(mNotificationUpdateReceiver==null)
            mNotificationUpdateReceiver = new NotificationUpdateReceiver();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welnetix.puublix2.action.remote_delete_notification");
        intentFilter.addAction("com.welnetix.puublix2.action.remote_update_notification");
        registerReceiver(mNotificationUpdateReceiver, intentFilter);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if(mImageWorker!=null)
            mImageWorker.setExitTasksEarly(true);
        
        // Matches the registerReceiver in onResume; broadcasts that arrive while paused are not
        // seen by this screen.
        unregisterReceiver(mNotificationUpdateReceiver);
    }
    
     
    @Override
    public void onClick(View v) {
    	if(v==btnAlarma){
    		Intent settingsIntent = new Intent(mContext, SetDateSettingsDialog.class);
            startActivityForResult(settingsIntent, ALARM_SETTINGS_ACTIVITY);
    	}else if(v==mDeleteView){
    		// Asks DeleteNotificationService to delete the row by its numeric id; the screen
    		// itself is not closed here and only closes when the receiver gets a remote-delete
    		// broadcast for this id.
    		Intent deleteIntent = new Intent(mContext, DeleteNotificationService.class);
    		deleteIntent.putExtra("com.welnetix.puublix2.extra.notification_id", Long.parseLong(mCurrentNotification.get_id()));
    		startService(deleteIntent);
    		Utils.vibrate(mContext);
    	}else if(v==btnLlamar){
    		// Plays the disappear animation on the button while the phone options screen opens.
    		v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disappear));
    		Intent phoneIntent = new Intent(this, PhoneOptionsDialog.class);
    		startActivity(phoneIntent);
    	}else if(v == mFacebookButton){
    	    // Without a network it only shows a toast; with one, a valid session publishes
    	    // straight away, otherwise the button logs in first and then publishes the same post.
    	    if(Utils.networkAvailable(this)) {
                ISocialContract authSession = (ISocialContract)v;
                IWallPost wallPost = getFacebookWallEntry();
                
                if(authSession.isSessionValid())
                    authSession.publishOnWall(wallPost, getVersionCodeToShare(mCurrentNotification), getApplicationContext());
                else
                    authSession.LogInAndPublish(wallPost, getVersionCodeToShare(mCurrentNotification), getApplicationContext());
            } else {
                showToast(R.string.error_network_not_available);
            }
    	}else if(v == btnCompartir){
    		// Shares the title and description with the first argument left null.
    		Utils.share(mContext, null, mCurrentNotification.getTitle(), mCurrentNotification.getDescription());
    	}else if(v == btnMap){
        	// The locations list opens only when at least one location was loaded; otherwise a
        	// toast says none are available.
        	if(mLocationsAvailable != null && mLocationsAvailable.size()>0){
                Intent intent = new Intent(this, LocationsListDialog.class);
                intent.putParcelableArrayListExtra("com.welnetix.puublix2.extra.notification_locations", mLocationsAvailable);
                startActivity(intent);
            } else {
                showToast(R.string.location_not_available);
            }
    	}else if(v == btnTwitter){
    		shareByTwitter();
    	}else if(v == mHeadBarView){
            // Same exit path as onBackPressed: reopen MainActivity on top when opened from the
            // status bar, then finish with the close animation.
            if(mOpenFromStatusBar) {
                Intent messengerIntent = new Intent(mContext, MainActivity.class);
                messengerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(messengerIntent);
            }
            closeActivity();
    	}
    }
    
    /**
     * Builds a plain-text body of lines "name: …", "phone: …", a blank line, then the more-info
     * template followed by the notification title in single quotes plus a period, and hands it to
     * the mail helper addressed to the configured email.
     */
    protected void sendMailOfInterest(String userName, String userPhone) {
        //Enviar un email mostrando el interes en la notificación
        
        Resources res = getResources();
        
        StringBuilder bodyBuffer = new StringBuilder();
        
        bodyBuffer.append(res.getString(R.string.name)).append(": ").append(userName).append('\n')
        .append(res.getString(R.string.phone_number)).append(": ").append(userPhone).append("\n\n")
        .append(res.getString(R.string.more_info_template)).append('\'' + mCurrentNotification.getTitle() + "'.");
        
        // Send Intent message
        Utils.requestSendMail(mContext, 
                email, res.getString(R.string.im_interested), bodyBuffer.toString());
        
    }
    
    /**
     * Opens the calendar app's edit screen for a new event, pre-filled with the notification's
     * title, description and locations.
     */
    public void createCalendarAlarm(Calendar dateAlarm) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", dateAlarm.getTimeInMillis());
        // The event lasts one hour: 60*60*1000 = 3,600,000 ms after the chosen start time.
        intent.putExtra("endTime", dateAlarm.getTimeInMillis() + 60*60*1000);
        intent.putExtra("title", mCurrentNotification.getTitle());
        intent.putExtra("description", mCurrentNotification.getDescription());
        String eventLocations = "";
        // Locations are joined with a blank line between them, so two locations A and B give
        // "A\n\nB"; with no locations an empty string is sent.
        if(mLocationsAvailable != null && mLocationsAvailable.size()>0) {
            for(NotificationLocation location : mLocationsAvailable)
                if(eventLocations.length() == 0)
                    eventLocations = location.toString();
                else
                    eventLocations += "\n\n" + location.toString();
        }
        intent.putExtra("eventLocation", eventLocations);
        
        // Devices without an app for this intent throw ActivityNotFoundException, which is logged
        // and turned into a toast.
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Debug.LogError(e);
            showToast(R.string.error_not_calendar_app_available);
        }
    }
    
    /**
     * Builds the post published on the Facebook wall from the current notification.
     */
    public FacebookWallPost getFacebookWallEntry() {
        String urlCoverImage = null;
        // Without a cover image, the picture falls back to a logo URL built from the advertiser id
        // in the config.
        if(mCurrentNotification.getCoverImage()==null)
            urlCoverImage = "http://www.publisher.example/img/advrec/"+Util.getCfg(mContext).idAdvertiser+"/logo.png";
        else
            urlCoverImage = mCurrentNotification.getCoverImage();
        
        String urlLinkToInfoRelated = null;
        // The link uses mUrlLinkToInfo when it is set and otherwise the market URL read from
        // preferences in onCreate.
        if(mUrlLinkToInfo==null)
            urlLinkToInfoRelated = url_market;
        else
            urlLinkToInfoRelated = mUrlLinkToInfo;
        
        FacebookWallPost infoToPublish = new FacebookWallPost();
        infoToPublish.setTitleInfo(mCurrentNotification.getTitle());
        infoToPublish.setSubtitleInfo(getResources().getString(R.string.app_name));
        infoToPublish.setDescriptionInfo(mCurrentNotification.getDescription());
        infoToPublish.setURLMainPictureInfo(urlCoverImage);
        infoToPublish.setLinkInfo(urlLinkToInfoRelated);
        
        return infoToPublish;
    }
    
    @Override
    public void onBackPressed() {
        if(mOpenFromStatusBar) {
            Intent messengerIntent = new Intent(mContext, MainActivity.class);
            messengerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(messengerIntent);
        }
        if(cancelTweet){
			contador --;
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

    private void closeActivity(){
        // finish comes first and the custom exit and enter animations are applied right after it,
        // replacing the default transition.
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    public void shareByTwitter(){
    	// findTwitterClient returns null when no known client is installed; putExtra on that null
    	// then throws, and the catch turns it into the no-Twitter toast.
    	try{
 			final Intent tweetIntent = findTwitterClient();
 			// The tweet reads "<title> via @handle <market url>", or uses the app name in place of
 			// the handle when no Twitter account is configured.
 			if(!urlTw.equals("")){
 				tweetIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + urlTw + " " + url_market);
 			}
 			else{
 				tweetIntent.putExtra(Intent.EXTRA_TEXT, mCurrentNotification.getTitle() + " via " + appName + " " + url_market);
 			}
 			// The chooser is titled "Twitter" even though the intent is already restricted to one
 			// package.
 			startActivity(Intent.createChooser(tweetIntent, "Twitter"));
           }
        catch(Exception e)
        {
	       Toast.makeText(mContext, R.string.no_dispone_de_twitter_para_poder_compartir_la_notificacion, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Asks the package manager for activities that accept text/plain and returns an intent bound
     * to the first installed package whose name starts with one of the listed prefixes.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = { "com.twitter.android", "com.twidroid",
            "com.handmark.tweetcaster", "com.thedeck.android"
        };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        
        // The outer loop walks the preference list, so an earlier entry wins over later ones
        // whatever order the package manager returns matches in; startsWith means any package with
        // that prefix counts as a match.
        for(int i = 0; i < twitterApps.length; i++) {
            for(ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if(p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        // No listed client is installed; the caller relies on the exception this null causes.
        return null;
    }
    
    /**
     * Loads the notification's content: onPreExecute resets the screen, doInBackground queries the
     * provider and posts view updates, and onPostExecute either leaves or reveals the content.
     */
    class LoadNotificationTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Formats the calendar date as day, abbreviated month and four-digit year.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        private Calendar cal;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the media flag and clears earlier thumbnails, so a reload after an update
            // does not stack new views on top of old ones.
            media_flag = flag_no_media;
            mMediaContainer.removeAllViews();
            mViewContainer.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false when the row is gone from the provider; in that case none of the
            // loaders run.
            boolean isNotificationAvailable = false;
            
            // Verify if the notification is already available
            if(isNotificationAvailable()) {
                isNotificationAvailable = true;
                
                // Si la notificacion esta marcada como "nueva", es la 
                // primera vez que ve esta notificacion, marcar como leida
                  if(mCurrentNotification.isNew()) {
                      Debug.Log("NUEVA NOTIFICACION. Marcarla como leida");
                      ContentValues updateValue = new ContentValues();
                      updateValue.put("is_new", 0);
                      mContext.getContentResolver().update(NotificationsContract.Notifications.CONTENT_URI, updateValue, "_id = ?", new String[]{mCurrentNotification.get_id()});
                      
                      // Limpiar la notificación del NotificationBar
                      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                      notificationManager.cancel(100);
                  } else {
                      Debug.Log("NO ES nueva notificacion");
                  }
      
                // Videos are loaded before images, and the posted runnables run in order, so video
                // thumbnails come first in the media strip.
                loadNotificationTitleAndDescription();
                loadNotificationVideos();
                loadNotificationImages();
                loadNotificationLocations();
            }
            
            return isNotificationAvailable;
        }

        @Override
        protected void onPostExecute(Boolean notificationAvailable) {
            // A missing notification sends the user to MainActivity and closes this screen;
            // otherwise the media frame follows media_flag and the content fades in.
            if(!notificationAvailable) {
                Intent messengerIntent = new Intent(mContext, MainActivity.class);
                messengerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(messengerIntent);
                closeActivity();
                
            } else {
                // With a flag of 0 nothing was found, so the media frame and single image are
                // hidden and the spacer frame used when there is no media is shown.
                if(media_flag == flag_no_media) {
                    mMediaFrameContainerView.setVisibility(View.GONE);
                    mAuxNoMediaFrameContainerView.setVisibility(View.VISIBLE);
                    imageSingle.setVisibility(View.GONE);
                } else {
                    mMediaFrameContainerView.setVisibility(View.VISIBLE);
                }
                mProgressBarView.setVisibility(View.INVISIBLE);
                Animation animationFadeIn = AnimationUtils.loadAnimation(DetailNotificationActivity.this, android.R.anim.fade_in);
                animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                });
                // The fade-in starts on the container and the container is made visible right
                // after.
                mViewContainer.startAnimation(animationFadeIn);
                mViewContainer.setVisibility(View.VISIBLE);
            }
        }
        
        /**
         * Queries the provider URI for this id, asking only for _id; the notification exists when
         * the cursor has at least one row.
         */
        public boolean isNotificationAvailable() {
            // Verify if the notification is already available
            Uri selectUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(mCurrentNotification.get_id()));
            Cursor cursor = getContentResolver().query(selectUri, new String[]{"_id"}, null, null, null);
            boolean isNotificationAvailable = cursor!=null && cursor.getCount()> 0;
            cursor.close();
            return isNotificationAvailable;
        }
        
        /**
         * All work happens in a runnable posted to the main thread, because the text views are
         * changed from the background task.
         */
        private void loadNotificationTitleAndDescription() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Title
                    mTitleTextView.setText(mCurrentNotification.getTitle());
                    // Description
                    mDescriptionView.setText(mCurrentNotification.getDescription());
                    
                    // DateCalendar
                    if(mCurrentNotification.getDateCalendar() != null && !TextUtils.isEmpty(mCurrentNotification.getDateCalendar())){
                    	cal = Calendar.getInstance();
                        
                    	try{
                    		cal.clear();
                            String y, m, d;
                            // The date is split on "-" into year, month and day; the month is
                            // reduced by one because Calendar months count from zero, so a month
                            // token of 3 becomes 2, the third month.
                            StringTokenizer st = new StringTokenizer(mCurrentNotification.getDateCalendar(), "-");
                            y = st.nextToken();
                            m = st.nextToken();
                            d = st.nextToken();
                            
                    		cal.set(Integer.parseInt(y), Integer.parseInt(m)-1, Integer.parseInt(d));
                            
                            dateCalendar.setText(formatter.format(cal.getTime()));
                            dateCalendar.setVisibility(View.VISIBLE);
                    	}
                    	catch(Exception e){
                    		Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                    		dateCalendar.setVisibility(View.GONE);
                    	}
                    }
                    else{
                    	dateCalendar.setVisibility(View.GONE);
                    }
                    
                }
            });
        }
        
        /**
         * Fetches image URLs, sets up the image fetcher with a shared disk cache, and fills either
         * the single image view or the thumbnail strip.
         */
        private void loadNotificationImages() {
            mImagesPaths = getImagesURL();
            
            // Init de la clase que se encarga de descargar las imagenes de internet
            mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
            mImageWorker.setLoadingImage(android.R.color.transparent);
            mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "welnetixCache"));
            mImageWorker.setImageFadeIn(true);
            
            if(mImagesPaths!=null) {
            	
                Debug.Log("Hay imagenes disponibles");
                
                // ORing the image bit keeps a video bit that was set earlier, giving 3 when both
                // kinds of media exist.
                media_flag = (byte)(media_flag | flag_media_image);
                
                // Add de las imagenes a la galeria
                if(mImagesPaths.size()== 1) {		//一つ画像の時
                	// These views are on screen, so they are changed on the main thread.
                	mHandler.post(new Runnable() {
                	    @Override
                	    public void run() {
                	        mMediaFrameContainerView.setVisibility(View.GONE);
                	        imageSingle.setClickable(true);
                	        // The tag "image:0" lets mediaClickListener open the gallery at the
                	        // first position.
                	        imageSingle.setTag("image:0");
                	        imageSingle.setOnClickListener(mediaClickListener);
                	        mImageWorker.loadImage(Utils.getUriForImageThumb(mImagesPaths.get(0)), imageSingle);
                	    }
                	});
                }
                else {
                	mHandler.post(new Runnable() {
                	    @Override
                	    public void run() {
                	        imageSingle.setVisibility(View.GONE);
                	    }
                	});
                    // Each thumbnail is 150x130 dp and sits inside a 160x140 dp border view.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 150), Utils.convertFromDipToPixels(mContext, 130));
                    LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 160), Utils.convertFromDipToPixels(mContext, 140));

                    
                    
                    // The border plus its 9 dp right margin takes 169 dp; the image's -164 dp left
                    // margin pulls it back so it starts 5 dp inside the border, with a 5 dp top
                    // margin, which leaves a 5 dp frame on every side (5+150+5 = 160, 5+130+5 =
                    // 140).
                    params.setMargins(Utils.convertFromDipToPixels(mContext, -164), Utils.convertFromDipToPixels(mContext, 5), Utils.convertFromDipToPixels(mContext, 9), 0);
                    paramsBorder.setMargins(0, 0, Utils.convertFromDipToPixels(mContext, 9), 0);
                    
                    for(int pos=0; pos < mImagesPaths.size(); pos++) {
                        final ImageView imageView = new ImageView(DetailNotificationActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setClickable(true);
                        // The tag holds the list position so a click opens the gallery at this
                        // image.
                        imageView.setTag("image:"+pos);
                        imageView.setOnClickListener(mediaClickListener);
                        final ImageView imageViewBorder = new ImageView(DetailNotificationActivity.this);
                        imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageViewBorder.setBackgroundColor(Color.WHITE);
                        imageViewBorder.setBackgroundResource(R.drawable.image_border);
                        mImageWorker.loadImage(Utils.getUriForImageThumb(mImagesPaths.get(pos)), imageView);
                        // Border and image are added in that order so the negative margin lays the
                        // image over its border.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            	mMediaContainer.addView(imageViewBorder, paramsBorder);
                            	mMediaContainer.addView(imageView, params);
                            }
                        });
                    }
                }
            } else
                Debug.Log("No hay imagenes disponibles");
        }
        
        /**
         * Adds one placeholder video icon per video URL to the media strip; the URL itself travels
         * in the view's tag.
         */
        private void loadNotificationVideos() {
            List<String> urlVideos = getVideosURL();
            if(urlVideos!=null) {
                Debug.Log("Hay videos disponibles");
                
                media_flag = (byte)(media_flag | flag_media_video);
                
                // Video thumbnails are 140x110 dp with a 6 dp gap to the right.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 140), Utils.convertFromDipToPixels(mContext, 110));
                params.setMargins(0, 0, Utils.convertFromDipToPixels(mContext, 6), 0);
                for(String urlVideo : urlVideos) {
                    final ImageView videoView = new ImageView(DetailNotificationActivity.this);
                    videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    videoView.setImageResource(R.drawable.video);
                    videoView.setClickable(true);
                    videoView.setOnClickListener(mediaClickListener);
                    // The tag is "video:" followed by the full URL, and mediaClickListener splits
                    // it at the first colon.
                    videoView.setTag("video:"+urlVideo);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMediaContainer.addView(videoView, params);
                            
                        }
                    });
                }
            } else
                Debug.Log("NO hay videos disponibles");
        }
        
        /**
         * Reads every location row for this notification into NotificationLocation objects; the
         * coordinates are kept as strings.
         */
        private void loadNotificationLocations() {
            // Se obtienen las localizaciones si existen
            String[] projection = {
                    "country",
                    "city",
                    "address",
                    "alias",
                    "latitude",
                    "longitude",
            };
            Cursor cursor = getContentResolver().query(NotificationsContract.Locations.CONTENT_URI,
                    projection, 
                    "id_notification = ?", 
                    new String[]{mCurrentNotification.get_id()}, null);
            // With no rows, mLocationsAvailable is left unchanged.
            if(cursor!=null && cursor.getCount()>0) {
                Debug.Log("Hay localizaciones disponibles");
                mLocationsAvailable = new ArrayList<NotificationLocation>();
                while(cursor.moveToNext()) {
                    NotificationLocation location = new NotificationLocation();
                    location.setCountry(cursor.getString(cursor.getColumnIndex(projection[0])));
                    location.setCity(cursor.getString(cursor.getColumnIndex(projection[1])));
                    location.setAddress(cursor.getString(cursor.getColumnIndex(projection[2])));
                    location.setAlias(cursor.getString(cursor.getColumnIndex(projection[3])));
                    location.setLatitude(cursor.getString(cursor.getColumnIndex(projection[4])));
                    location.setLongitude(cursor.getString(cursor.getColumnIndex(projection[5])));
                    mLocationsAvailable.add(location);
                }
            } else
                Debug.Log("NO hay localizaciones disponibles");
            if(cursor!=null) {
                cursor.close();
            }
        }

        /**
         * Returns the image URLs for this notification in cursor order, or null when there are
         * none, so callers check for null rather than for an empty list.
         */
        private ArrayList<String> getImagesURL() {
            ArrayList<String> imgPaths = null;
            String[] projection = {
                    "image_url"
            };
            Cursor cursor = getContentResolver().query(NotificationsContract.Images.CONTENT_URI, 
                    projection, 
                    "id_notification = ?", 
                    new String[]{mCurrentNotification.get_id()}, 
                    null);
            
            Debug.Log("Recuperar las imagenes de la id "+mCurrentNotification.get_id());
            
            // Generate ArrayList from cursor
            if(cursor != null && cursor.getCount() > 0) {
                imgPaths = new ArrayList<String>();
                while(cursor.moveToNext()) {
                    imgPaths.add(cursor.getString(cursor.getColumnIndex(projection[0])));
                }
            }
            if(cursor!=null) {
                cursor.close();
            }
            return imgPaths;
        }

        /**
         * Same pattern as getImagesURL: the video URLs, or null when the notification has none.
         */
        private List<String> getVideosURL() {
            List<String> urlVideos = null;
            String[] projection = {
                    "url_video"
            };
            Cursor cursor = getContentResolver().query(NotificationsContract.Videos.CONTENT_URI, 
                    projection, 
                    "id_notification = ?", 
                    new String[]{mCurrentNotification.get_id()}, 
                    null);
            
            Debug.Log("Recuperar los videos de la id "+mCurrentNotification.get_id());
            
            // Generate List from cursor
            if(cursor != null && cursor.getCount() > 0) {
                urlVideos = new ArrayList<String>();
                while(cursor.moveToNext()) {
                    urlVideos.add(cursor.getString(cursor.getColumnIndex(projection[0])));
                }
            }
            if(cursor!=null) {
                cursor.close();
            }
            return urlVideos;
        }
    }

    /**
     * Registered only between onResume and onPause; reacts to remote update and delete broadcasts
     * that refer to the notification on screen.
     */
    public class NotificationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent messengerIntent) {
            /** Updated notification event observed */
            if(messengerIntent.getAction().equals("com.welnetix.puublix2.action.remote_update_notification")) {
                final NotificationBase notificationUpdated = messengerIntent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
                
                // Verify if current notification is "updated"
                if(mCurrentNotification.get_id().equals(notificationUpdated.get_id())) {
                    mCurrentNotification = messengerIntent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
                    new LoadNotificationTask().execute();
                    
                    Toast.makeText(context, R.string.notify_update_notification, Toast.LENGTH_SHORT).show();
                }
            
            /*** Notification deleted event observed */
            } else if(messengerIntent.getAction().equals("com.welnetix.puublix2.action.remote_delete_notification")) {
                // Verificar si la notificacion borrada esta en curso, no hay forma 
                // de comprobarlo a través de la broadcast excepto, convertir el id extra a long y comparar
                // con la notificación actual, ya que está referenciada como cadena.
                long idNotificationDeleted = messengerIntent.getLongExtra("com.welnetix.puublix2.extra.notification_id", -1);
                if(String.valueOf(idNotificationDeleted).equals(mCurrentNotification.get_id())) {
                    // The plural resource is asked for a quantity of 1, which gives the
                    // single-notification wording.
                    String deleteConfirmationMsg = getResources().getQuantityString(R.plurals.deletedNotifications, 1, 1);
                    
                    Toast toast = Toast.makeText(mContext, deleteConfirmationMsg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    
                    closeActivity();
                }
            }
        }
    }
	
    /**
     * Handles clicks on media thumbnails by reading their tag, which has the form "type:data".
     */
    View.OnClickListener mediaClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            String tag = (String) view.getTag();
            // Splitting at the first colon keeps any later colons in data, so a tag of "video:"
            // plus a URL with a scheme gives the full URL back.
            String resourceType = tag.substring(0, tag.indexOf(":"));
            String data = tag.substring(tag.indexOf(":")+1);
            
            // Reproducir el video 
            if(resourceType.compareTo("video")==0) {
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setData(Uri.parse(data));
                videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(videoIntent);
            
            // Mostrar vista full screen de la imagen
            } else if(resourceType.compareTo("image")==0) {
                Intent imageIntent = new Intent(DetailNotificationActivity.this, ImageGalleryActivity.class);
                imageIntent.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths", mImagesPaths);
                // For images, data is the list position set when the thumbnail was built, and it
                // selects which image the gallery shows first.
                imageIntent.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer.parseInt(data));
                startActivity(imageIntent);
                // The open transition is applied right after starting the gallery, matching the
                // close animation used by closeActivity.
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
            }
        }
    };
}
