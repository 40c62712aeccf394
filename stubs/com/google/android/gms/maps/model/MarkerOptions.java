// Stand-in for Google Maps' MarkerOptions (renamed chained setters): holds the title and snippet a marker shows.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public String title;
	public String snippet;

	public MarkerOptions a(LatLng position) {
		return this;
	}

	public MarkerOptions a(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions b(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions a(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions a(float u, float v) {
		return this;
	}
}
