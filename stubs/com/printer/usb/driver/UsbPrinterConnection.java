// Stand-in for the USB ESC/POS printer SDK's com.printer.usb.driver.UsbPrinterConnection: connects when the app
// holds the USB permission for the device, and keeps what a connected printer prints in text / images (with the
// font style and options last set) so a test can read it; jobs counts the ended print jobs.
package com.printer.usb.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbPrinterConnection {

	public static final List<String> text = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Bitmap> images = Collections.synchronizedList(new ArrayList<Bitmap>());
	public static int[] fontStyle = new int[4];
	public static final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
	public static int jobs;
	private final Context context;
	private final UsbDevice device;
	private boolean connected;

	public UsbPrinterConnection(Context context, UsbDevice device, Handler handler) {
		this.context = context;
		this.device = device;
	}

	public void connect() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		connected = device != null && manager.hasPermission(device);
	}

	public boolean isConnected() {
		return connected;
	}

	/** ESC @: back to the default style and options */
	public void initialize() {
		fontStyle = new int[4];
		options.clear();
	}

	public void setFontStyle(int height, int width, int bold, int underline) {
		fontStyle = new int[] { height, width, bold, underline };
	}

	public void setOption(int option, int value) {
		options.put(option, value);
	}

	public void printText(String s) {
		if (connected) {
			text.add(s);
		}
	}

	public void printBitmap(Bitmap bitmap) {
		if (connected) {
			images.add(bitmap);
		}
	}

	public void endPrint() {
		if (connected) {
			jobs++;
		}
	}
}
