/*
 * Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory): makes the camera
 * moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres the bounds; the padding is for drawing, which this stand-in does not do. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Unlike Google Maps, the zoom is not fitted.
		return new CameraUpdate(bounds, 0);
	}

	/** Keeps the target and sets the zoom level. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
