/*
 * Subclass of d that adds only a fixed serialVersionUID and a no-argument constructor.
 */
package com.zenridex.tps550.api.a;

import com.zenridex.tps550.api.d;

public class a_2 extends d {
	
	private static final long serialVersionUID = 6856857831426865055L;

	public a_2() {
		super();
	}
}
