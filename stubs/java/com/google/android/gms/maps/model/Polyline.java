/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): a line on the map,
 * visible until hidden.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

	private boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
