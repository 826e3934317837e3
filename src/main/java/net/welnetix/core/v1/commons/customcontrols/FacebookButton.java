/*
 * Shares a wall post on Facebook from a button. init must run first: it binds the host activity,
 * the default shared preferences and the Facebook SDK object that every other method uses.
 * isSessionValid loads a saved token into that SDK object. LogInAndPublish authorizes, saves the
 * token, then calls publishOnWall, which opens the feed dialog.
 */
package net.welnetix.core.v1.commons.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.FacebookWallPost;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v2.asynctask.ShareNotificationTask;

public class FacebookButton extends Button implements ISocialContract {
	
	 /**
	  * Dialog action and parameter keys for the feed dialog that publishOnWall fills in.
	  */
	 private static final String FB_API_REQUEST = "feed";
	 private static final String FB_PARAM_NAME = "name";
	 private static final String FB_PARAM_CAPTION = "caption";
	 private static final String FB_PARAM_DESCRIPTION = "description";
	 private static final String FB_PARAM_PICTURE = "picture";
	 private static final String FB_PARAM_LINK = "link";
	 /**
	  * Preference keys written by LogInAndPublish and read back by isSessionValid, so renaming one
	  * loses a saved session.
	  */
	 private static final String FB_ACCESS_TOKEN = "access_token";
     private static final String FB_ACCESS_EXPIRES = "access_expires";
	
     private Activity mHostActivity;
     private SharedPreferences preferences;
     private int mActivityCode;
     
     private Facebook mFacebook;

 	
	/**
	 * No constructor sets up the Facebook fields, so init has to run before any ISocialContract
	 * method.
	 */
	public FacebookButton(Context context) {
		super(context);
		
	}
	
	public FacebookButton(Context context, AttributeSet attrs) {

		super(context, attrs);
	}
	
	public FacebookButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}
	
	@Override
	public void init(Object... params) {
		
		// params[0] must be an Activity and params[1] an Integer. A wrong type throws
		// ClassCastException, and fewer than two values throw ArrayIndexOutOfBoundsException.
		mHostActivity = (Activity) params[0];
		mActivityCode = ((Integer) params[1]).intValue();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(mHostActivity);
		
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public boolean isSessionValid() {
		
		// A missing token reads as null and a missing expiry as 0. In either case the SDK object
		// keeps the value it already had.
		String access_token = preferences.getString(FB_ACCESS_TOKEN, null);
        long token_expires = preferences.getLong(FB_ACCESS_EXPIRES, 0);
        
        if(access_token != null)
            mFacebook.setAccessToken(access_token);
 
        if(token_expires != 0)
            mFacebook.setAccessExpires(token_expires);
        
        Debug.Log("Facebook Session valid: " + String.valueOf(mFacebook.isSessionValid()));
 
        return mFacebook.isSessionValid();
	}

	@Override
	public void publishOnWall(IWallPost wallEntry, final String versionCode, final Context mContext) {
		
		// Only FacebookWallPost entries can be published; any other IWallPost throws
		// ClassCastException here.
		final FacebookWallPost facebookWallComment = (FacebookWallPost)wallEntry;
		
		Bundle params = new Bundle();
        params.putString(FB_PARAM_NAME,facebookWallComment.getTitleInfo());
        
        // The caption is left out when the subtitle is null, while the other four fields are
        // always put.
        if(facebookWallComment.getSubtitleInfo() != null)
        	params.putString(FB_PARAM_CAPTION, facebookWallComment.getSubtitleInfo());
        
        params.putString(FB_PARAM_DESCRIPTION, facebookWallComment.getDescriptionInfo());
        params.putString(FB_PARAM_PICTURE, facebookWallComment.getURLMainPictureInfo());
        params.putString(FB_PARAM_LINK, facebookWallComment.getLinkInfo());
 
        try {
        	mFacebook.dialog(mHostActivity, FB_API_REQUEST, params, new Facebook.DialogListener() {
 
                @Override
                public void onComplete(Bundle values) {
                    // Only a result with a post_id counts as published; without one nothing is
                    // shown or sent.
                    String postId = values.getString("post_id");
                    if (postId != null) {
                        showToast(R.string.facebook_confirm_publish);
                        
                        // An empty versionCode skips the share notification. Otherwise a
                        // ShareNotificationTask tagged FB is started with this version code and
                        // context.
                        if(!versionCode.equals("")){
                        	ShareNotificationTask shareNotification = new ShareNotificationTask();
                        	shareNotification.setIdVersionCode(versionCode);
                        	shareNotification.setRedSocial("FB");
                        	shareNotification.setmContext(mContext);
                        	shareNotification.execute();
                        }
                        
                    } 
                }
                
                @Override
                public void onFacebookError(FacebookError e) {
                	showToast(R.string.facebook_error);
                }
 
                @Override
                public void onError(DialogError e) {
                	showToast(R.string.facebook_error);
                }
 
                // Cancelling the dialog shows nothing and sends nothing.
                @Override
                public void onCancel() {
 
                }
            });
        } catch (Exception ex) {
    		// An exception thrown while opening the dialog is logged and then shown with the same
    		// error toast as an SDK error.
    		Debug.LogError(ex);
        	showToast(R.string.facebook_error);
        }
		
	}

	@Override
	public void LogInAndPublish(final IWallPost wallEntry, final String versionCode, final Context mContext) {
		
		// A negative activity code makes the SDK skip single sign-on and use its login dialog.
		int FOCE_AUTH_DIALOG = -1;
		
        mFacebook.authorize(mHostActivity, new String[] {"email"}, FOCE_AUTH_DIALOG, new Facebook.DialogListener() {
 
            @Override
            public void onComplete(Bundle values) {
                // The session is saved before publishing, so a later isSessionValid call restores
                // it without a new login.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(FB_ACCESS_TOKEN, mFacebook.getAccessToken());
                editor.putLong(FB_ACCESS_EXPIRES, mFacebook.getAccessExpires());
                
                SharedPreferencesCompat.apply(editor);
               
                publishOnWall(wallEntry, versionCode, mContext);
 
            }
 
            @Override
            public void onFacebookError(FacebookError error) {
            	showToast(R.string.facebook_error);
                Log.i("AppLog", error.getMessage());
            }
 
            @Override
            public void onError(DialogError e) {
            	showToast(R.string.facebook_error);
            }
 
            @Override
            public void onCancel() {
            }
        });
	}
	
	/**
	 * Returns the SDK object created in init, or null if init has not run.
	 */
	public Facebook getFacebookInstance(){
		
		return mFacebook;
	}
	
    /**
     * Needs init, because the toast is shown on the host activity.
     */
    protected void showToast(int resId) {
        Toast.makeText(mHostActivity, resId, Toast.LENGTH_LONG).show();
    }

}
