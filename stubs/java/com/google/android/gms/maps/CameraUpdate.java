/*
 * Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate): a camera move made by
 * CameraUpdateFactory, either to fit bounds or to a zoom level; GoogleMap applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** Bounds to fit, or null for a zoom-only move. */
	final LatLngBounds bounds;
	final float zoom;

	CameraUpdate(LatLngBounds bounds, float zoom) {
		this.bounds = bounds;
		this.zoom = zoom;
	}
}
