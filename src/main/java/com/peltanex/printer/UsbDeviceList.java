/*
 * Lists the attached USB devices that pass UsbPrinterFilter and hands the one the user taps back
 * to the calling activity. onCreate builds the list once, and the scan button rebuilds it. The
 * adapter rows and usbDevices are filled in the same order, so a row position picks the matching
 * device. The result stays RESULT_CANCELED unless a row is tapped.
 */
package com.peltanex.printer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.printer.usb.driver.util.UsbPrinterFilter;
import com.quavinor.simpay.R;
import com.quavinor.simpay.LoginScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbDeviceList<V> extends Activity {

	private Button scanButton;
	private ListView deviceListView;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Kept in step with deviceAdapter's rows and replaced on every refresh, so it only holds
	 * devices shown in the current list.
	 */
	private List<UsbDevice> usbDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Orientation follows a static flag owned by LoginScreen rather than the device's own
		// rotation.
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Set up front so that leaving with back, or with no device picked, reports a cancelled
		// result.
		setResult(Activity.RESULT_CANCELED);

		scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshDeviceList();
			}
		});

		deviceAdapter = new ArrayAdapter<String>(this, R.layout.device_item);
		deviceListView = (ListView) findViewById(R.id.paired_devices);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(itemClickListener);
		refreshDeviceList();
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// arg2 is the tapped row's position, which is also the device's index in usbDevices
			// because both are filled in the same loop.
			returnSelectedDevice(usbDevices.get(arg2));
		}
	};

	private void refreshDeviceList() {
		deviceAdapter.clear();
		// The system list is read fresh on each call, so devices attached after the screen opened
		// appear once scan is pressed.
		HashMap<String, UsbDevice> usbList = ((UsbManager) getSystemService(Context.USB_SERVICE)).getDeviceList();
		usbDevices = new ArrayList<UsbDevice>();
		for (UsbDevice device : usbList.values()) {
			if (UsbPrinterFilter.isPrinter(device)) {
				// Each row shows the device name on its first line and the vendor and product ids
				// in decimal on its second.
				deviceAdapter.add(device.getDeviceName() + "\n" + "vid: " + device.getVendorId() + " pid: "
						+ device.getProductId());
				usbDevices.add(device);
			}
		}
	}

	private void returnSelectedDevice(UsbDevice device) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		// The device is stored under UsbManager.EXTRA_DEVICE, so the caller must read it back with
		// that same key from the result intent.
		data.putParcelable(UsbManager.EXTRA_DEVICE, device);
		intent.putExtras(data);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
