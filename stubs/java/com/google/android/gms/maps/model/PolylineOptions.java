/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.PolylineOptions): the points and look
 * of a line, set by chained calls; nothing is drawn, so nothing is kept.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

	public PolylineOptions add(LatLng point) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}
}
