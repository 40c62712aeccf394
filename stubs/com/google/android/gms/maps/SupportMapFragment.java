// Stand-in for Google Maps' SupportMapFragment (renamed: a() = newInstance, a(e) = getMapAsync); no rendering.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
	public final c map = new c();
	private final List<e> callbacks = new ArrayList<e>();
	private boolean created;

	public static SupportMapFragment a() {
		return new SupportMapFragment();
	}

	// The map is ready once the fragment is created; earlier callers are called back then.
	public void a(e callback) {
		if (created)
			callback.a(map);
		else
			callbacks.add(callback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;
		for (e callback : callbacks)
			callback.a(map);
		callbacks.clear();
	}
}
