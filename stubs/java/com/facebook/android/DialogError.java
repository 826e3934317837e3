// Stand-in for the legacy Facebook Android SDK's DialogError, which can't be had here (the SDK
// only talks to Facebook's sign-in service). Written from the project's callers only.
package com.facebook.android;

/** An error of a Facebook dialog itself. */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;
}
