// Stand-in for Google Maps' MarkerOptions (renamed chained setters): holds what a marker shows.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public LatLng position;
	public String title;
	public String snippet;
	public BitmapDescriptor icon;
	public float anchorU = 0.5f, anchorV = 1.0f;

	public MarkerOptions a(LatLng position) {
		this.position = position;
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
		this.icon = icon;
		return this;
	}

	public MarkerOptions a(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
