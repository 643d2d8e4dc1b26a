/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.Circle): a circle on the map; as
 * nothing is drawn, a new radius changes nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {

	/** @param radius in meters */
	public void setRadius(double radius) {
	}
}
