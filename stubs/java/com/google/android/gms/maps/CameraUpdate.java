// Stand-in for Google Maps' CameraUpdate (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A change of the camera: a new target, a new zoom, or both. Made by CameraUpdateFactory. */
public final class CameraUpdate {

	/** New target, or null to keep the current one. */
	final LatLng target;
	/** New zoom, or NaN to keep the current one. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
