// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which can't be had
// here (not served by any registry). The stand-in player never fails, so nothing in it makes
// these values; they exist for the failure path of the callers.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	/** The player service is not on the device; the user can install it. */
	SERVICE_MISSING(true),
	/** An error the user can do nothing about. */
	INTERNAL_ERROR(false);

	private final boolean userRecoverable;

	YouTubeInitializationResult(boolean userRecoverable) {
		this.userRecoverable = userRecoverable;
	}

	public boolean isUserRecoverableError() {
		return userRecoverable;
	}

	/** A dialog telling the user what went wrong (the stand-in offers no fix, only OK). */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("The YouTube player could not start: " + name())
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
