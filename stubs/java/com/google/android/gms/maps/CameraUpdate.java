// Stand-in for Google Maps' CameraUpdate (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps;

/** A change of the camera; the stand-in map only keeps the zoom. Made by CameraUpdateFactory. */
public final class CameraUpdate {

	/** New zoom, or NaN to keep the current one. */
	final float zoom;

	CameraUpdate(float zoom) {
		this.zoom = zoom;
	}
}
