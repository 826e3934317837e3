// Stand-in for the Xtify push SDK's XtifyBroadcastReceiver, which can't be had here (not served
// by any registry). A push reaches the app as the broadcast ACTION_MESSAGE carrying the payload
// as extras; registration done by XtifySDK.start arrives as ACTION_REGISTERED.
package com.xtify.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class XtifyBroadcastReceiver extends BroadcastReceiver {

	/** The broadcast that carries one push message; its extras are the payload. */
	public static final String ACTION_MESSAGE = "com.xtify.sdk.api.MESSAGE";
	/** The broadcast sent to this app when XtifySDK.start has registered it. */
	public static final String ACTION_REGISTERED = "com.xtify.sdk.api.REGISTERED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			Bundle extras = intent.getExtras();
			onMessage(context, extras != null ? extras : new Bundle());
		} else if (ACTION_REGISTERED.equals(action)) {
			onRegistered(context);
		}
	}

	/** A push message arrived; msgExtras holds its payload. */
	public abstract void onMessage(Context context, Bundle msgExtras);

	/** This install is registered (XtifySDK.getXidKey and getRegistrationId are set). */
	public abstract void onRegistered(Context context);

	/** Registration with the push service failed. */
	public abstract void onC2dmError(Context context, String errorId);
}
