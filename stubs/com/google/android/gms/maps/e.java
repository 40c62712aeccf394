// Stand-in for Google Maps' OnMapReadyCallback (renamed: a(c) = onMapReady).
package com.google.android.gms.maps;

public interface e {
	void a(c map);
}
