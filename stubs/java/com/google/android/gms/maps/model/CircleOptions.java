/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.CircleOptions): how a circle is
 * drawn, set by chained calls; nothing is drawn, so nothing is kept.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	public CircleOptions center(LatLng center) {
		return this;
	}

	/** @param radius in meters */
	public CircleOptions radius(double radius) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}
}
