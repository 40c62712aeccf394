// Stand-in for the TPS550 built-in thermal printer SDK (com.zenridex.tps550.api.printer.ThermalPrinter, renamed
// members): keeps every printed text block in text so a test can read what was printed; status is the
// printer state that b() reports (0 ready, 1 no paper, 4 low battery, 12 overheat).
package com.zenridex.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenridex.tps550.api.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermalPrinter {

	public static final List<String> text = Collections.synchronizedList(new ArrayList<String>());
	public static int status;
	public static boolean started;
	private static final StringBuilder buffer = new StringBuilder();

	/** start: powers the printer on */
	public static void a(Context context) throws d {
		started = true;
	}

	/** stop: powers the printer off */
	public static void b(Context context) {
		started = false;
	}

	/** reset: back to default settings with an empty buffer */
	public static void a() throws d {
		ready();
		buffer.setLength(0);
	}

	/** the printer status */
	public static int b() throws d {
		ready();
		return status;
	}

	public static void f(int level) {
	}

	public static void e(int space) {
	}

	public static void c(int level) {
	}

	/** alignment: 0 left, 1 centre */
	public static void d(int alignment) {
	}

	public static void b(int value) {
	}

	/** font size as width and height multipliers */
	public static void a(int width, int height) {
	}

	/** adds text to the print buffer */
	public static void a(String s) {
		buffer.append(s);
	}

	/** prints an image */
	public static void a(Bitmap bitmap) throws d {
		printable();
	}

	/** prints the buffer */
	public static void d() throws d {
		printable();
		if (buffer.length() > 0) {
			text.add(buffer.toString());
		}
	}

	/** clears the buffer */
	public static void c() {
		buffer.setLength(0);
	}

	/** feeds the paper by the given number of dots */
	public static void a(int dots) throws d {
		printable();
	}

	private static void ready() throws d {
		if (!started) {
			throw new d();
		}
	}

	private static void printable() throws d {
		ready();
		if (status == 1) {
			throw new NoPaperException();
		}
		if (status == 12) {
			throw new OverHeatException();
		}
	}
}
