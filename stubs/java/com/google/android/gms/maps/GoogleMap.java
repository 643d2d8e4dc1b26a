/*
 * Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): draws nothing, but keeps what
 * the app adds (circles, polylines) and the camera position, so a run or a test can read the map
 * back. Camera moves are applied at once and reported to the camera change listener; a click on
 * the map's view is reported to the map click listener at the camera target.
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

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	/** Width of the whole world in dp at zoom 0. */
	private static final double WORLD_SIZE_DP = 256;

	private final View view;
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener onCameraChangeListener;

	/** @param view the map's view; its size is the viewport when fitting bounds */
	GoogleMap(View view) {
		this.view = view;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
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

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	private void applyCameraUpdate(CameraUpdate update) {
		if (update.bounds != null) {
			cameraPosition = new CameraPosition(update.bounds.getCenter(),
					clampZoom(zoomToFit(update.bounds, update.padding)));
		} else {
			cameraPosition = new CameraPosition(cameraPosition.target, clampZoom(update.zoom));
		}
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/**
	 * The highest zoom at which the bounds fit the view less the padding, on a Web Mercator map
	 * whose world is WORLD_SIZE_DP * 2^zoom dp wide. A single point fits at any zoom.
	 */
	private float zoomToFit(LatLngBounds bounds, int padding) {
		float density = view.getResources().getDisplayMetrics().density;
		double widthDp = (view.getWidth() - 2 * padding) / density;
		double heightDp = (view.getHeight() - 2 * padding) / density;

		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude)
				- mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);

		double lngZoom = log2(widthDp / WORLD_SIZE_DP / lngFraction);
		double latZoom = log2(heightDp / WORLD_SIZE_DP / latFraction);
		return (float) Math.min(lngZoom, latZoom);
	}

	private static double mercatorY(double latitude) {
		double radians = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + radians / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
