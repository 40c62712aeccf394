/*
 * Prints an array of text lines on a USB printer and reads marker substrings in each line as
 * commands for images, QR or barcode bitmaps, centring and tall font. The constructor does all the
 * work on the caller's thread, one-second pause included. It saves the context, builds a
 * main-looper handler, finds the device, connects, prints, and then posts follow-up messages
 * chosen by static voucher state in other screens. The found device and the connection live in
 * static fields, so later instances reuse them instead of searching or connecting again.
 */
package com.peltanex.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.printer.usb.driver.UsbPrinterConnection;
import com.printer.usb.driver.util.UsbPrinterFilter;
import com.quavinor.simpay.AmountScreen;
import com.quavinor.simpay.AppUtils;
import com.quavinor.simpay.Confirm;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.quavinor.simpay.VoucherScreen;
import com.quavinor.simpay.EcSoapClient;

@SuppressLint("NewApi")
public class UsbPrinter {

	public static Context appContext;
	private Context context = null;
	static UsbPrinterConnection printer;
	static Handler uiHandler;

	/**
	 * Given to the printer connection as its callback; every message it receives is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};
	static boolean deviceFound;
	static UsbDevice usbDevice;

	public UsbPrinter(Context context, String formLine, String... printLines) {
		appContext = context;

		// Message 1 shows a print prompt only in refund multi-voucher mode. With the minimum order
		// waived it always uses refundForm. Otherwise the extended prompt is shown on the last
		// voucher (for example baseQuantity 3 and currentIndex 2), and refundLines is used before
		// that.
		uiHandler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if (VoucherScreen.refundMode) {
						if (VoucherScreen.multiVoucher) {
							if (AmountScreen.minOrderWaived) {
								AppUtils.showPrintPrompt(appContext, null, VoucherScreen.refundForm);
							} else {
								if (VoucherScreen.currentIndex == (Confirm.baseQuantity - 1)) {
									AppUtils.showPrintPromptExtended(appContext, null, VoucherScreen.refundForm);
								} else {
									AppUtils.showPrintPrompt(appContext, null, VoucherScreen.refundLines);
								}

							}

						}
					}
					break;
				}
			}
		};
		// When no device is found, nothing is printed and no follow-up message is sent.
		discoverDevice(context);
		Toast.makeText(context, "discovery done", Toast.LENGTH_SHORT).show();
		if (deviceFound) {
			connect(context);
			try {
				printLines(printLines, printer);

			} catch (Exception e) {
				Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
			} finally {

				if (VoucherScreen.multiVoucher) {
					if (AmountScreen.minOrderWaived) {
						// With totalCount 3, indexes 0 and 1 ask VoucherScreen for the next
						// voucher (message 0), while index 2 fails 2 > 2 and triggers the prompt
						// handler instead.
						if ((VoucherScreen.totalCount - 1) > VoucherScreen.currentIndex) {
							VoucherScreen.handler.sendMessage(VoucherScreen.handler.obtainMessage(0));
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(1, 1, 0, " "));
						}
					} else {
						if (VoucherScreen.refundMode) {
							uiHandler.sendMessage(uiHandler.obtainMessage(1, 1, 0, " "));
						}
					}
				}

			}
		}
	}

	/**
	 * Resets the printer, waits one second and prints each line in order. It ends with blank feed
	 * lines and endPrint and always returns true. Exceptions from parsing or the printer reach the
	 * caller.
	 */
	public static boolean printLines(String[] lines, UsbPrinterConnection lrpPrinter) {
		lrpPrinter.initialize();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < lines.length; i++) {
			// Lines exactly equal to STOP, FORCE or PPRT print nothing, whatever demoMode is.
			if (lines[i].equals("STOP")) {
				continue;
			}
			if (lines[i].equals("FORCE")) {
				if (LoginScreen.demoMode) {
					continue;
				}
				continue;
			}
			if (lines[i].equals("PPRT")) {
				continue;
			}
			// The text after the 8-character prefix must be a number and is a 1-based index, so
			// "ISIMAGE!2" prints images[1]. Numbers above the array length are skipped, and
			// non-numeric text throws NumberFormatException.
			if (lines[i].startsWith("ISIMAGE!")) {
				int val = Integer.parseInt(lines[i].substring(8));
				if (MyView.images != null && val <= MyView.images.length) {
					Bitmap[] images = MyView.images;
					lrpPrinter.printBitmap(images[val - 1]);
				}
			} else if (lines[i].startsWith("PQRC")) {
				// The text after the 4-character prefix becomes a bitmap: PQRC calls
				// createQrBitmap with 200, 200, 1 and P128 with 200, 50, 0.
				lrpPrinter.printBitmap(EcSoapClient.createQrBitmap(lines[i].substring(4), 200, 200, 1));
			} else if (lines[i].startsWith("P128")) {
				lrpPrinter.printBitmap(EcSoapClient.createQrBitmap(lines[i].substring(4), 200, 50, 0));
			} else if (lines[i].indexOf("INMIDDLE") != -1) {
				String temp = lines[i].replace("INMIDDLE", "");
				if (temp.indexOf("TALLFONT") != -1) {

					String[] textOne = temp.split("TALLFONT");
					StringBuffer combinedText = new StringBuffer();
					for (int i2 = 0; i2 < textOne.length; i2++) {
						combinedText.append(textOne[i2]);
					}
					lrpPrinter.setFontStyle(1, 1, 0, 0);
					lrpPrinter.setOption(13, 1);// center line
					lrpPrinter.printText(combinedText.toString() + "\n");
				} else {
					lrpPrinter.setFontStyle(0, 0, 0, 0);
					lrpPrinter.setOption(13, 1);// center line

					lrpPrinter.printText(temp + "\n");
				}
			} else if (lines[i].indexOf("TALLFONT") != -1) {

				String[] textOne = lines[i].split("TALLFONT");
				StringBuffer combinedText = new StringBuffer();
				for (int i2 = 0; i2 < textOne.length; i2++) {
					combinedText.append(textOne[i2]);
				}
				lrpPrinter.setFontStyle(1, 1, 0, 0);
				lrpPrinter.setOption(13, 0);
				lrpPrinter.printText(combinedText.toString() + "\n");
			} else {
				// Font and centring are set again for every line, so a previous line's style never
				// carries over.
				lrpPrinter.setFontStyle(0, 0, 0, 0);
				lrpPrinter.setOption(13, 0);
				lrpPrinter.printText(lines[i] + "\n");
			}

		}
		// Three extra line feeds are sent before endPrint.
		lrpPrinter.printText("\n\n\n");
		lrpPrinter.endPrint();
		return true;
	}

	/**
	 * A device cached in the static usbDevice skips the search. Otherwise only a device that
	 * passes UsbPrinterFilter and has vendor id 1155 and product id 22304 is taken; if several
	 * match, the last one wins.
	 */
	private void discoverDevice(Context context) {

		if (usbDevice != null) {
			deviceFound = true;
			return;
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		if (usbManager.getDeviceList().isEmpty()) {
			deviceFound = false;
			return;
		}
		for (UsbDevice device : usbManager.getDeviceList().values()) {

			if (UsbPrinterFilter.isPrinter(device)) {
				if (device.getVendorId() == 1155 && device.getProductId() == 22304) {
					usbDevice = device;
				}
			}
		}
		deviceFound = usbDevice != null;

	}

	/**
	 * Reuses the static connection when it is still connected, reconnects it when it is not, and
	 * creates one for usbDevice only on first use.
	 */
	public void connect(Context context) {

		if (printer != null) {
			if (printer.isConnected()) {

				return;
			} else {
				printer.connect();
			}
		} else {
			printer = new UsbPrinterConnection(context, usbDevice, handler);
			printer.connect();
		}
		return;
	}

}
