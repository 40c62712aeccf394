// Stand-in for Google Maps' CameraUpdateFactory (renamed: a(LatLng, float) = newLatLngZoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b {
	public static CameraUpdate a(LatLng target, float zoom) {
		return new CameraUpdate(target);
	}
}
