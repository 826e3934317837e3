// Stand-in for Google Maps' Marker (Google Play services maps), which can't be had here.
// Written from the project's callers only. A marker is one object per GoogleMap.addMarker call
// and compares by identity (callers use it as a HashMap key).
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final float hue;

	/** Made by the stand-in GoogleMap only. */
	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		// Without an icon the map shows the default (red) pin.
		this.hue = options.icon != null ? options.icon.hue : 0f;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	// --- Device side of the stand-in: what the screen would show for this marker. ---

	/** The hue of the marker's pin (BitmapDescriptorFactory.defaultMarker), 0 when none was set. */
	public float getHue() {
		return hue;
	}
}
