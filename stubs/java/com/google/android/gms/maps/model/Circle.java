/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.Circle): a circle on the map, kept
 * with the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Circle {

	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	/** @param radius in meters */
	public void setRadius(double radius) {
		options.radius(radius);
	}

	public double getRadius() {
		return options.getRadius();
	}

	public CircleOptions getOptions() {
		return options;
	}
}
