// Stand-in for Google Maps' GoogleMap (renamed): keeps the added markers and the camera position.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class c {
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public LatLng cameraTarget;

	// addMarker
	public void a(MarkerOptions options) {
		markers.add(options);
	}

	// moveCamera
	public void a(CameraUpdate update) {
		cameraTarget = update.target;
	}
}
