// Stand-in for Google Maps' LatLngBounds (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps.model;

/** The smallest latitude/longitude box holding a set of points. */
public final class LatLngBounds {

	private final double south;
	private final double north;
	private final double west;
	private final double east;

	private LatLngBounds(double south, double north, double west, double east) {
		this.south = south;
		this.north = north;
		this.west = west;
		this.east = east;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		return new LatLng((south + north) / 2.0, (west + east) / 2.0);
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(south, north, west, east);
		}
	}
}
