// Stand-in for the legacy Facebook Android SDK's Facebook class, which can't be had here: the
// SDK only talks to Facebook's sign-in service. A plain stand-in of that service: authorize
// signs in at once with a stand-in token, and the "feed" dialog posts at once and answers with a
// new post id. Written from the project's callers only.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Facebook {

	/** How long a stand-in token lasts. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static final AtomicLong lastPostId = new AtomicLong();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);
	}

	private final String appId;
	private String accessToken;
	/** Expiry in milliseconds since the epoch; 0 means the token does not expire. */
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** A token is held and it has not expired. */
	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once (no Facebook app or login page here) with a new stand-in token, then
	 * reports onComplete.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		accessToken = "standin-" + appId + "-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
		listener.onComplete(new Bundle());
	}

	/** Runs the (feed) dialog at once: the post is published and answered with its new "post_id". */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(lastPostId.incrementAndGet()));
		listener.onComplete(values);
	}

	/** authorize never starts an activity here, so there is no result to take in. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The token is renewed through the Facebook app, which is not on this device: nothing is
	 * started and false is returned, as when that app is missing.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return false;
	}
}
