// Stand-in for the Sinfone GPIO system service (com.sinfone.Sdk, context.getSystemService("sinfone_sdk")): setting
// an IO pin does nothing here.
package com.sinfone;

public class Sdk {

	public void setIo(int pin, int mode, int value) {
	}
}
