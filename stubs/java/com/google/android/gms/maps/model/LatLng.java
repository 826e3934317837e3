// Stand-in for Google Maps' LatLng (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
