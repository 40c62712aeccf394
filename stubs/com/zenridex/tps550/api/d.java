// Stand-in for the TPS550 thermal printer SDK (renamed): d is the SDK's checked printer exception.
package com.zenridex.tps550.api;

public class d extends Exception {

	private static final long serialVersionUID = 1L;

	public d() {
		super();
	}
}
