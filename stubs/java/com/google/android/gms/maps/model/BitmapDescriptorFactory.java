// Stand-in for Google Maps' BitmapDescriptorFactory (Google Play services maps), which can't be
// had here. Written from the project's callers only.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default marker pin in the given hue (degrees on the colour wheel, 0 to 360). */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
