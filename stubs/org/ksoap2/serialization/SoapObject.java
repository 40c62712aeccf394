// Stand-in for ksoap2-android's SoapObject: a SOAP method call with its named parameters.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<Object[]> properties = new ArrayList<Object[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new Object[] { name, value });
		return this;
	}

	// dotNet: parameters in the method's namespace (default namespace); otherwise a prefixed
	// method element with unqualified parameters.
	public String toXml(boolean dotNet) {
		String tag = dotNet ? name : "n0:" + name;
		StringBuilder sb = new StringBuilder("<" + tag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + escape(namespace) + "\">");
		for (Object[] p : properties)
			sb.append('<').append(p[0]).append('>').append(escape(String.valueOf(p[1]))).append("</").append(p[0]).append('>');
		return sb.append("</").append(tag).append('>').toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
