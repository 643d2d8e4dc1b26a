/*
 * Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory): makes the camera
 * moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres the bounds and zooms in as far as they still fit, padding pixels from each edge. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, padding, 0);
	}

	/** Keeps the target and sets the zoom level. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, 0, zoom);
	}
}
