// Stand-in for Google Maps' MarkerOptions (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps.model;

/** What a new marker looks like; each setter returns this for chaining. */
public final class MarkerOptions {

	LatLng position;
	String title;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/** Nothing is drawn, so the snippet is not kept. */
	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
