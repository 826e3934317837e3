// Stand-in for the legacy Facebook Android SDK's FacebookError, which can't be had here (the
// SDK only talks to Facebook's sign-in service). Written from the project's callers only.
package com.facebook.android;

/** An error reported by the Facebook service. */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
