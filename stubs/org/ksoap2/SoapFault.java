// Stand-in for ksoap2-android's SoapFault: a SOAP Fault reply, carrying its faultstring as the message.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
