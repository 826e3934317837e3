// Stand-in for Google Maps' LatLngBounds (Google Play services maps), which can't be had here.
// Written from the project's callers only.
package com.google.android.gms.maps.model;

/**
 * The smallest latitude/longitude box holding a set of points. Longitudes may cross the
 * 180th meridian, in which case west is greater than east.
 */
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
		double lng = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
		return new LatLng((south + north) / 2.0, lng);
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(lng)) {
				// Grow the box on the side that needs the shorter stretch.
				double eastward = ((lng - east) % 360.0 + 360.0) % 360.0;
				double westward = ((west - lng) % 360.0 + 360.0) % 360.0;
				if (eastward < westward) {
					east = lng;
				} else {
					west = lng;
				}
			}
			return this;
		}

		private boolean containsLongitude(double lng) {
			if (west <= east) {
				return west <= lng && lng <= east;
			}
			return lng >= west || lng <= east;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(south, north, west, east);
		}
	}
}
