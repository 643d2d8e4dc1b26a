/*
 * Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): draws nothing, but keeps what
 * the app adds (circles, polylines), so a run or a test can read the map back. Camera moves are
 * applied at once (fitting bounds centres them and keeps the zoom) and reported to the camera change
 * listener; a click on the map's view is reported to the map click listener at the camera target.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final View view;
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener onCameraChangeListener;

	/** @param view the map's view, which takes the clicks on the map */
	GoogleMap(View view) {
		this.view = view;
	}

	public Circle addCircle(CircleOptions options) {
		// The options are not passed on, unlike Google Maps, where the circle takes them.
		Circle circle = new Circle();
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline();
		polylines.add(polyline);
		return polyline;
	}

	public void setOnMapClickListener(final OnMapClickListener listener) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapClick(cameraPosition.target);
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		applyCameraUpdate(update);
	}

	/** Nothing is animated here: the camera goes straight to the end of the move. */
	public void animateCamera(CameraUpdate update) {
		applyCameraUpdate(update);
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	private void applyCameraUpdate(CameraUpdate update) {
		if (update.bounds != null) {
			cameraPosition = new CameraPosition(update.bounds.getCenter(), cameraPosition.zoom);
		} else {
			cameraPosition = new CameraPosition(cameraPosition.target, update.zoom);
		}
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}
}
