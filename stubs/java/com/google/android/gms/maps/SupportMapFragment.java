/*
 * Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment): a support Fragment,
 * inflatable from a layout's <fragment android:name=...>, whose view is a plain empty view in
 * place of the rendered map. It holds one GoogleMap and hands it out through getMapAsync.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		map = new GoogleMap(view);
		return view;
	}

	/**
	 * Hands the map to the callback later on the main thread, posted to the map's view; the view
	 * must exist (the fragment has been created), and fitting bounds reads its laid-out size.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		// getView() is null before onCreateView here; Google Maps queues the callback instead.
		getView().post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
