// Stand-in for the built-in printer service SDK's com.printerservice.driver.PrinterDriver: text is queued between
// prepare() and commitPrint(); commitPrint() prints the queue into text (so a test can read what was printed)
// and reports the result to the callback.
package com.printerservice.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.printerservice.callback.PrinterCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterDriver {

	public static final List<String> text = Collections.synchronizedList(new ArrayList<String>());
	private PrinterCallback callback;
	private final List<String> queue = new ArrayList<String>();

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
	}

	public void setAlignment(int alignment) {
	}

	public void setFontSize(float size) {
	}

	public void printText(String s) {
		queue.add(s);
	}

	public void printBitmap(Bitmap bitmap) {
	}

	public void lineWrap(int lines) {
		for (int i = 0; i < lines; i++) {
			queue.add("\n");
		}
	}

	public void commitPrint() {
		text.addAll(queue);
		queue.clear();
		callback.onRunResult(true);
	}
}
