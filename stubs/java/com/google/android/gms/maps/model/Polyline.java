/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): a line on the map, kept
 * with the options it was added with; visible until hidden.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

	private final PolylineOptions options;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public PolylineOptions getOptions() {
		return options;
	}
}
