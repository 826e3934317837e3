// Stand-in for Google Maps' CameraUpdateFactory (Google Play services maps), which can't be had
// here. Written from the project's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera's target to the point (nothing is drawn), keeping the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(Float.NaN);
	}

	/** Sets the zoom level, keeping the target. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(zoom);
	}
}
