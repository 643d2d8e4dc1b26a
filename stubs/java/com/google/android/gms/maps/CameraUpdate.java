/*
 * Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate): a camera move made by
 * CameraUpdateFactory, either to fit bounds or to a zoom level; GoogleMap applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** Bounds to fit, or null for a zoom-only move. */
	final LatLngBounds bounds;
	/** Pixels kept free at each edge when fitting bounds. */
	final int padding;
	final float zoom;

	CameraUpdate(LatLngBounds bounds, int padding, float zoom) {
		this.bounds = bounds;
		this.padding = padding;
		this.zoom = zoom;
	}
}
