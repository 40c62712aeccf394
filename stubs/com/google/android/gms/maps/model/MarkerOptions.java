// Stand-in for Google Maps' MarkerOptions: holds the title and snippet a marker shows.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public String title;
	public String snippet;

	public MarkerOptions position(LatLng position) {
		// The position is dropped here, unlike Google Maps, which keeps it.
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
