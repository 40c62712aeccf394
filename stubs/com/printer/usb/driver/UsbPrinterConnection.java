// Stand-in for the USB ESC/POS printer SDK's com.printer.usb.driver.UsbPrinterConnection: connects when the app
// holds the USB permission for the device, and keeps the text a connected printer prints in text so a test can
// read it.
package com.printer.usb.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbPrinterConnection {

	public static final List<String> text = Collections.synchronizedList(new ArrayList<String>());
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
	}

	public void setFontStyle(int height, int width, int bold, int underline) {
	}

	public void setOption(int option, int value) {
	}

	public void printText(String s) {
		if (connected) {
			text.add(s);
		}
	}

	public void printBitmap(Bitmap bitmap) {
	}

	public void endPrint() {
	}
}
