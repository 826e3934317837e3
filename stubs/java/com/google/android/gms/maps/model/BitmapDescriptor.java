// Stand-in for Google Maps' BitmapDescriptor (Google Play services maps), which can't be had here.
// The stand-in map draws nothing, so an icon is only the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
