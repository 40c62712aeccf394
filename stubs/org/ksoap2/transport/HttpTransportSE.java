// Stand-in for ksoap2-android's HttpTransportSE: POSTs a SOAP 1.1 envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			// The action is always quoted, so a null is sent as "null"; ksoap2 sends the action as
			// given and an empty quoted pair for null.
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();
			int code = conn.getResponseCode();
			if (code / 100 == 2) {
				envelope.parse(conn.getInputStream());
				return;
			}
			// A non-2xx reply counts only when it is a SOAP Fault.
			try {
				envelope.parse(conn.getErrorStream());
			} catch (SoapFault f) {
				throw f;
			} catch (Exception e) {
			}
			throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
		} finally {
			conn.disconnect();
		}
	}
}
