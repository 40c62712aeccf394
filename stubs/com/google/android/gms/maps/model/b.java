// Stand-in for Google Maps' BitmapDescriptorFactory (renamed: a(int) = fromResource).
package com.google.android.gms.maps.model;

public class b {
	public static BitmapDescriptor a(int resId) {
		return new BitmapDescriptor();
	}
}
