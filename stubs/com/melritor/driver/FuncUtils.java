// Stand-in for the serial printer SDK's com.melritor.driver.FuncUtils: byte helpers.
package com.melritor.driver;

public class FuncUtils {

	/** bytes as upper-case hex pairs separated by spaces, e.g. {0x52, 0x0a} gives "52 0A" */
	public static String ByteArrToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
