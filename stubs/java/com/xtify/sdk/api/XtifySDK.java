// Stand-in for the Xtify push SDK's XtifySDK, which can't be had here (not served by any
// registry). There is no push service: start registers this install locally, keeping its ids
// in the app's SharedPreferences, and tells the app's receiver by the broadcast
// XtifyBroadcastReceiver.ACTION_REGISTERED.
package com.xtify.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class XtifySDK {

	private static final String PREFS = "com.xtify.sdk.api";
	private static final String KEY_XID = "xid";
	private static final String KEY_REGISTRATION_ID = "registrationId";

	private XtifySDK() {
	}

	/**
	 * Registers this install for pushes of the app key's application. The first time, a
	 * registration id is made and the app is told; later starts find it registered.
	 */
	public static void start(Context context, String appKey, String senderId) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getString(KEY_REGISTRATION_ID, null) != null) {
			return;
		}
		prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString()).commit();
		Intent registered = new Intent(XtifyBroadcastReceiver.ACTION_REGISTERED);
		registered.setPackage(context.getPackageName());
		context.sendBroadcast(registered);
	}

	/** The id of this install, made on first use and kept afterwards. */
	public static String getXidKey(Context context) {
		SharedPreferences prefs = prefs(context);
		String xid = prefs.getString(KEY_XID, null);
		if (xid == null) {
			xid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_XID, xid).commit();
		}
		return xid;
	}

	/** The push registration id, or null before start. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
