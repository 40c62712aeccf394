// Stand-in for ksoap2-android's SoapEnvelope: writes the SOAP 1.1 request and reads the reply.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public String write() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>"
				+ body() + "</v:Body></v:Envelope>";
	}

	protected String body() {
		return ((SoapObject) bodyOut).toXml(true);
	}

	// Sets bodyIn to the text of the first element inside the method response (null if there is none).
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			body = (Element) f.newDocumentBuilder().parse(in).getDocumentElement()
					.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid SOAP reply: " + e.getMessage());
		}
		if (body == null)
			throw new IOException("No SOAP body in the reply");
		Element response = firstChild(body);
		// A Fault is thrown here at once, whereas ksoap2 stores the SoapFault in bodyIn and throws
		// it from getResponse.
		if (response != null && ENV.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName())) {
			Element fs = (Element) response.getElementsByTagNameNS("*", "faultstring").item(0);
			throw new SoapFault(fs == null ? response.getTextContent() : fs.getTextContent());
		}
		Element result = response == null ? null : firstChild(response);
		// bodyIn keeps only the result's text, where ksoap2 builds a SoapObject and getResponse
		// returns its first property.
		bodyIn = result == null ? null : result.getTextContent();
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}
}
