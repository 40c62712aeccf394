// Stand-in for Google Maps' SupportMapFragment; no rendering.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
	public final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
	private boolean created;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	// The map is ready once the fragment is created; earlier callers are called back then.
	public void getMapAsync(OnMapReadyCallback callback) {
		if (created)
			callback.onMapReady(map);
		else
			callbacks.add(callback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;
		for (OnMapReadyCallback callback : callbacks)
			callback.onMapReady(map);
		callbacks.clear();
	}
}
