// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which can't be had
// here (not served by any registry). The stand-in player never fails, so there is no reason to
// name; the methods exist for the failure path of the callers.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	;

	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return null;
	}
}
