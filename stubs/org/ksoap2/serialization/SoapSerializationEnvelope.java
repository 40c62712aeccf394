// Stand-in for ksoap2-android's SoapSerializationEnvelope: the request body and the reply's result text.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	protected String body() {
		return ((SoapObject) bodyOut).toXml(dotNet);
	}

	public Object getResponse() {
		// Never throws, since parse has already thrown any fault.
		return bodyIn;
	}
}
