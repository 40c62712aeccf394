// Stand-in for Google Maps' CameraUpdate: the target of a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	public final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
