// Stand-in for the Sinfone GPIO system service (com.sinfone.Sdk, context.getSystemService("sinfone_sdk")): keeps
// the mode and value last set on each IO pin so a test can read them.
package com.sinfone;

import java.util.HashMap;
import java.util.Map;

public class Sdk {

	public static final Map<Integer, int[]> io = new HashMap<Integer, int[]>();

	public void setIo(int pin, int mode, int value) {
		io.put(pin, new int[] { mode, value });
	}
}
