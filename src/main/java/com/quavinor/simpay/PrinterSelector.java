/*
 * Starts a printer driver chosen by the "keyPT" preference, which must be non-null because it is
 * compared with equals. The constructor runs checkPrinter first, then builds the driver for key
 * "0" to "5" or "7", passing the text and extra arguments. Any other key builds no driver. Only
 * the key "0" driver is kept, in the static printer field.
 */
package com.quavinor.simpay;

import android.content.Context;

public class PrinterSelector {

	private static com.printer.bluetooth.BluetoothPrinter printer;
	private static String printerKey;
	
	public static int selectedType;
	
	public PrinterSelector(Context context, String txt, String... args) {
		
		printerKey = ActivityHelper.accessPref(context, "keyPT", null, true);
		
		checkPrinter(context, txt);
		
		if (printerKey.equals("0")) {
			printer = new com.printer.bluetooth.BluetoothPrinter(context, txt, args);
		}
		else if (printerKey.equals("1")) {
			new com.peltanex.printer.UsbPrinter(context, txt, args);
		}
		else if (printerKey.equals("2")) {
			new com.g.a.PrinterController(context, txt, args);
		}
		else if (printerKey.equals("3")) {
			new com.velraria.printer.Printer(context, txt, args);
		}

		else if (printerKey.equals("4")) {
			new com.printer.driver.PrinterManager(context, txt, args);
		}
		
		else if (printerKey.equals("5")) {
			new com.h.printer.SunmiPrinter(context, txt, args);
		}
		else if (printerKey.equals("7")) {
			new com.printer.content.ContentPrinter(context, txt, args);
		}
	}
	
	/**
	 * Only keys "2", "3" and "4" run a check, and "3" and "4" both go through PrinterManager.open.
	 * Every other key returns false.
	 */
	public static boolean checkPrinter(Context context, String txt) {
		
		boolean ret = false;
		
		printerKey = ActivityHelper.accessPref(context, "keyPT", null, true);
		
		if (printerKey.equals("0")) {
		}
		else if (printerKey.equals("1")) {
		}
		else if (printerKey.equals("2")) {
			ret = com.g.a.PrinterController.checkPrinter(context);
		}
		else if (printerKey.equals("3")) {
			ret = com.printer.driver.PrinterManager.open(context);
		}
		else if (printerKey.equals("4")) {
			ret = com.printer.driver.PrinterManager.open(context);
		}
		else if (printerKey.equals("5")) {
		}
		else if (printerKey.equals("7")) {
		}
		
		return ret;
	}
	
}
