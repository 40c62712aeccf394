/*
 * Subclass of a_2 that adds only its own serialVersionUID and constructor.
 */
package com.zenridex.tps550.api.a;

public class b extends a_2 {
	
	private static final long serialVersionUID = -2405024364586250998L;

	public b() {
		super();
	}
}
