// Stand-in for the USB ESC/POS printer SDK's com.printer.usb.driver.util.UsbPrinterFilter: a device is a printer
// when one of its interfaces has the USB printer class.
package com.printer.usb.driver.util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbPrinterFilter {

	public static boolean isPrinter(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
				return true;
			}
		}
		return false;
	}
}
