// Stand-in for the built-in printer service SDK's com.printerservice.driver.PrinterDriver: text and images are
// queued between prepare() and commitPrint(); commitPrint() prints the queue into text / images (so a test can
// read what was printed) and reports the result to the callback.
package com.printerservice.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.printerservice.callback.PrinterCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterDriver {

	public static final List<String> text = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Bitmap> images = Collections.synchronizedList(new ArrayList<Bitmap>());
	public int alignment;
	public float fontSize = 24.0F;
	private PrinterCallback callback;
	private final List<Object> queue = new ArrayList<Object>();

	public PrinterDriver(Context context) {
	}

	public void setCallback(PrinterCallback callback) {
		this.callback = callback;
	}

	/** starts a print job */
	public void prepare() {
		queue.clear();
	}

	/** default alignment and font size */
	public void initPrinter() {
		alignment = 0;
		fontSize = 24.0F;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setFontSize(float size) {
		fontSize = size;
	}

	public void printText(String s) {
		queue.add(s);
	}

	public void printBitmap(Bitmap bitmap) {
		queue.add(bitmap);
	}

	public void lineWrap(int lines) {
		for (int i = 0; i < lines; i++) {
			queue.add("\n");
		}
	}

	public void commitPrint() {
		for (Object item : queue) {
			if (item instanceof Bitmap) {
				images.add((Bitmap) item);
			} else {
				text.add((String) item);
			}
		}
		queue.clear();
		callback.onRunResult(true);
	}
}
