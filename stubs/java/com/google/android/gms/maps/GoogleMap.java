// Stand-in for Google Maps' GoogleMap (Google Play services maps), which can't be had here.
// A renderer is not rebuilt: this map keeps its markers, zoom, listener and adapter and draws
// nothing. Written from the project's callers only.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole window for the marker, or null to ask getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The contents inside the default frame, or null for the default window. */
		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private float cameraZoom = 0f;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	/** Made by SupportMapFragment.getMap (one per fragment). */
	GoogleMap() {
	}

	/** Nothing is drawn, so there is no location dot to show. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		if (!Float.isNaN(update.zoom)) {
			cameraZoom = update.zoom;
		}
	}

	/** Nothing is drawn, so the animation ends at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	// --- Device side of the stand-in: what the screen shows and what a user's tap does. ---

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	/**
	 * The info window shown when the user taps the marker, built through the adapter: its
	 * getInfoWindow, else its getInfoContents; null when there is no adapter or it gave no view
	 * (the stand-in draws no default window).
	 */
	public View showInfoWindow(Marker marker) {
		checkOnMap(marker);
		if (infoWindowAdapter == null) {
			return null;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}

	/** The user taps the marker's info window: the listener, if any, is told. */
	public void clickInfoWindow(Marker marker) {
		checkOnMap(marker);
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	private void checkOnMap(Marker marker) {
		if (!markers.contains(marker)) {
			throw new IllegalArgumentException("marker is not on the map");
		}
	}
}
