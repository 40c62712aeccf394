/*
 * Lets the user choose a receipt printer type, switch printing on or off, pick a print speed and a
 * multi-print setting, and, for some types, find a Bluetooth printer by scanning. Each choice is
 * written to preferences through ActivityHelper.accessPref under keyPT (type code), keyPA and
 * keyPANA (address and name), keySavePED (speed), keySaveIsMulti and keySavePUO, and onCreate
 * reads them back to rebuild the screen. The static LoginScreen.pushOn carries the on/off state
 * that decides which controls are visible. A search registers a receiver that fills the device
 * list and starts a twelve-second timer that cancels discovery, and tapping a found device stores
 * it as the selected printer.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer extends Activity implements OnClickListener {
	/**
	 * Order matters: the type spinner is filled from this array and its listener compares the
	 * chosen entry with it by index, so index i is spinner position i. The keyPT codes written for
	 * a type are not the index; for example, TPS390 at position 1 stores "2" and AP02 at position
	 * 6 stores "7".
	 */
	private final String[] printerTypes = { "BlueBamboo", "TPS390", "HST V1", "HST V2", "V1", "A8", "AP02" };
	/**
	 * Position 0 means on and position 1 means off, and onCreate selects 0 only when
	 * keySaveIsMulti is "1".
	 */
	private final String[] multiPrintOptions = { "Multi Print: ON", "Multi Print: OFF" };
	/**
	 * Static, so the last value written by any instance stays in place after this screen is
	 * closed; it is loaded from keySaveIsMulti in onCreate and then rewritten by the type,
	 * multi-print and power handlers.
	 */
	private static boolean multiPrintEnabled;
	private Button backButton;
	private TextView printerInfoText;
	private boolean isLoaded;
	private Context context;
	private final List<String> printerTypeList = new ArrayList<String>();
	private final List<String> multiPrintList = new ArrayList<String>();
	private Button searchButton;
	private Spinner printerTypeSpinner;
	private Spinner multiPrintSpinner;
	private Button testButton;
	private ProgressDialog progressDialog;
	private Button powerButton;
	private Spinner printSpeedSpinner;
	private TextView scanStatusText;

	private static boolean isReady;
	private BluetoothAdapter adapterBa;
	private ListView deviceList;
	/**
	 * Found devices in the order they were reported; because each device and its row in
	 * arrayAdapter are added together and cleared together, a row position in the list is also an
	 * index into this list.
	 */
	private ArrayList<BluetoothDevice> devices;
	private CountDownTimer scanTimer;
	/**
	 * Rebuilt on every search click, so each search starts with an empty list of rows.
	 */
	private ArrayAdapter<String> arrayAdapter;
	/** the receiver of the running scan, unregistered when a new scan starts and at destroy */
	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);

		// A layoutSize of "0" selects the normal layout and any other value selects the large one;
		// both must define every view id looked up below.
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.printer1);
		} else {
			setContentView(R.layout.printer1_big);
		}

		context = this;
		isLoaded = false;

		multiPrintSpinner = (Spinner) findViewById(R.id.multiPrint);
		printerTypeSpinner = (Spinner) findViewById(R.id.mySpin);
		backButton = (Button) findViewById(R.id.BACK);
		final Button nextButton = (Button) findViewById(R.id.NEXT);
		searchButton = (Button) findViewById(R.id.search);
		testButton = (Button) findViewById(R.id.testprinter);
		powerButton = (Button) findViewById(R.id.printeronoff);
		printSpeedSpinner = (Spinner) findViewById(R.id.setspeed);

		// True only when the stored value is exactly "1"; any other stored value means off.
		multiPrintEnabled = ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", null, true).equals("1");

		Collections.addAll(multiPrintList, multiPrintOptions);
		
		final ArrayAdapter<String> multiIt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, multiPrintList);
		multiIt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		multiPrintSpinner.setAdapter(multiIt);

		multiPrintSpinner.setSelection(multiPrintEnabled ? 0 : 1);

		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		nextButton.setVisibility(View.INVISIBLE);

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.ID_connectWeb));
		progressDialog.setMessage(getString(R.string.ID_PLEASEWAIT));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		devices = new ArrayList<BluetoothDevice>();

		TextView titleView = (TextView) findViewById(R.id.textView0);
		titleView.setBackgroundColor(Color.LTGRAY);
		titleView = (TextView) findViewById(R.id.textView2);
		printerInfoText = (TextView) findViewById(R.id.textView1);
		scanStatusText = (TextView) findViewById(R.id.textView3);

		// Taken once from the layout text before a name is appended, so every later update writes
		// baseInfo plus one line and names never pile up.
		final String baseInfo = printerInfoText.getText().toString();
		printerInfoText.setText(baseInfo + "\n" + ActivityHelper.accessPref(this, "keyPANA", null, true));

		deviceList = (ListView) findViewById(R.id.listView1);
		adapterBa = BluetoothAdapter.getDefaultAdapter();

		// pushOn sets the starting visibility: when printing is off, everything except the power
		// and back buttons is hidden.
		if (LoginScreen.pushOn) {
			testButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			powerButton.setText("Printer:ON");
			multiPrintSpinner.setVisibility(View.VISIBLE);
		} else {
			testButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.INVISIBLE);
			powerButton.setText("Printer:OFF");
			printerTypeSpinner.setVisibility(View.INVISIBLE);
			deviceList.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
			multiPrintSpinner.setVisibility(View.INVISIBLE);
		}

		// Tapping a row stops any running discovery, then saves the device's address as keyPA and
		// its name as keyPANA, which the test button and the restore code read later.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (null != adapterBa) {
					if (adapterBa.isEnabled()) {
						adapterBa.cancelDiscovery();
					}
				}
				BluetoothDevice d = devices.get(arg2);

				ActivityHelper.accessPref(Printer.this, "keyPA", d.getAddress(), false);
				ActivityHelper.accessPref(Printer.this, "keyPANA", d.getName(), false);

				final String name = d.getName();

				printerInfoText.setText(baseInfo + "\n" + name);

			}
		});

		Collections.addAll(printerTypeList, printerTypes);
		final List<String> timeList = getSpeedOptions();

		final ArrayAdapter<String> itemsSpin = new ArrayAdapter<String>(Printer.this, android.R.layout.simple_spinner_item, timeList);
		itemsSpin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		printSpeedSpinner.setAdapter(itemsSpin);

		// The speed listener stores the spinner position, so "0" to "5" map back to SPEED:0 to
		// SPEED:5; a stored value that is not a number makes parseInt throw here.
		final int savedSpeed = Integer.parseInt(ActivityHelper.accessPref(this, "keySavePED", null, true));

		printSpeedSpinner.setSelection(savedSpeed);

		final ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printerTypeList);

		items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		printerTypeSpinner.setAdapter(items);

		// Maps the stored type code back to a spinner position and its controls, for example "2"
		// to position 1 (TPS390) and "7" to position 6 (AP02); a code with no branch leaves the
		// spinner on its first entry and visibility unchanged.
		final String savedType = ActivityHelper.accessPref(context, "keyPT", null, true);

		if (savedType.equals("0")) {
			printerTypeSpinner.setSelection(0, true);
			testButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
		} else if (savedType.equals("2")) {
			printerTypeSpinner.setSelection(1, true);
			searchButton.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.VISIBLE);
		} else if (savedType.equals("3")) {
			printerTypeSpinner.setSelection(2, true);
			searchButton.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.VISIBLE);
		} else if (savedType.equals("4")) {
			printerTypeSpinner.setSelection(3, true);
			searchButton.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.VISIBLE);
		} else if (savedType.equals("5")) {
			printerTypeSpinner.setSelection(4, true);
			searchButton.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
		} else if (savedType.equals("6")) {
			printerTypeSpinner.setSelection(5, true);
			testButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
		} else if (savedType.equals("7")) {
			printerTypeSpinner.setSelection(6, true);
			testButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
		}

		// Each type writes its keyPT code and sets which controls show. Most types also write a
		// fixed keyPANA name. BlueBamboo and A8 instead keep the name of a scanned device, show
		// search, and force multi-print off.
		printerTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long l) {
				// isShown is false when the spinner or a parent is hidden, as when printing is
				// off, so a selection made then only hides controls and writes no preference.
				if (!printerTypeSpinner.isShown()) {
					testButton.setVisibility(View.INVISIBLE);
					searchButton.setVisibility(View.INVISIBLE);
					printSpeedSpinner.setVisibility(View.INVISIBLE);
				} else if (printerTypeList.get(position).equals(printerTypes[0]))
				{
					testButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
					ActivityHelper.accessPref(context, "keyPT", "0", false);
					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.INVISIBLE);
					// Only the flag and the stored setting are cleared; the multi-print spinner
					// itself is hidden here, not moved to "OFF".
					multiPrintEnabled = false;
					ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);
				} else if (printerTypeList.get(position).equals(printerTypes[1])) {
					ActivityHelper.accessPref(context, "keyPT", "2", false);

					searchButton.setVisibility(View.INVISIBLE);
					printerInfoText.setText(baseInfo + "\nTPS");

					ActivityHelper.accessPref(Printer.this, "keyPANA", "TPS", false);
					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.VISIBLE);
				} else if (printerTypeList.get(position).equals(printerTypes[2])) {
					ActivityHelper.accessPref(context, "keyPT", "3", false);
					searchButton.setVisibility(View.INVISIBLE);
					printerInfoText.setText(baseInfo + "\nHST");
					ActivityHelper.accessPref(Printer.this, "keyPANA", "HST", false);
					printSpeedSpinner.setVisibility(View.VISIBLE);
					multiPrintSpinner.setVisibility(View.VISIBLE);
				} else if (printerTypeList.get(position).equals(printerTypes[3])) {
					ActivityHelper.accessPref(context, "keyPT", "4", false);

					searchButton.setVisibility(View.INVISIBLE);
					printerInfoText.setText(baseInfo + "\nHST");

					ActivityHelper.accessPref(Printer.this, "keyPANA", "HST", false);
					printSpeedSpinner.setVisibility(View.VISIBLE);
					multiPrintSpinner.setVisibility(View.VISIBLE);
				} else if (printerTypeList.get(position).equals(printerTypes[4])) {
					ActivityHelper.accessPref(context, "keyPT", "5", false);

					searchButton.setVisibility(View.INVISIBLE);
					printerInfoText.setText(baseInfo + "\nV1");

					ActivityHelper.accessPref(Printer.this, "keyPANA", "V1", false);

					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.VISIBLE);
				} else if (printerTypeList.get(position).equals(printerTypes[5])) {
					testButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
					ActivityHelper.accessPref(context, "keyPT", "6", false);

					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.INVISIBLE);
					multiPrintEnabled = false;
					ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);

				} else if (printerTypeList.get(position).equals(printerTypes[6])) {
					ActivityHelper.accessPref(context, "keyPT", "7", false);
					searchButton.setVisibility(View.INVISIBLE);
					printerInfoText.setText(baseInfo + "\nAP02");
					ActivityHelper.accessPref(Printer.this, "keyPANA", "AP02", false);

					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.INVISIBLE);
				}
			}

			public void onNothingSelected(final AdapterView<?> arg0) {
				// Do nothing
			}
		});

		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				arrayAdapter = new ArrayAdapter<String>(Printer.this, android.R.layout.simple_list_item_1);

				int REQUEST_ENABLE_BT = 2;

				if (!adapterBa.isEnabled()) {
					Intent peduprit = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					peduprit.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 30);
					startActivityForResult(peduprit, REQUEST_ENABLE_BT);
					adapterBa.isEnabled();
				}

				// Both lists are cleared together so row positions and device indices stay aligned
				// for the row click handler.
				arrayAdapter.clear();
				devices.clear();

				adapterBa.startDiscovery();

				scanStatusText.setText(getString(R.string.ID_SCANING));

				// The receiver of an earlier search must be unregistered before it is replaced, or
				// it would keep adding rows to a list it no longer owns.
				if (mReceiver != null)
					unregisterReceiver(mReceiver);
				mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (BluetoothDevice.ACTION_FOUND.equals(action)) {
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							// BluetoothDevice equality compares hardware addresses, so a device
							// reported more than once in a search is listed once.
							if (!devices.contains(device)) {
								devices.add(device);
								// Each row reads name:address; a device with no name shows as null
								// followed by its address.
								arrayAdapter.add(device.getName() + ":" + device.getAddress());
							}
						}
						// Setting the adapter on each broadcast shows the rows built by this
						// search in the list.
						deviceList.setAdapter(arrayAdapter);
					}
				};

				final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				registerReceiver(mReceiver, filter);

				// Ticks every second with nothing to do there; only onFinish, after 12000 ms,
				// matters.
				scanTimer = new CountDownTimer(12000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() // stop the scan once the 12 seconds are up
					{
						// Discovery is cancelled and the status changed only while Bluetooth is
						// still on; otherwise the scanning text stays in place.
						if (adapterBa.isEnabled()) {
							adapterBa.cancelDiscovery();
							scanStatusText.setText(getString(R.string.ID_ALLDEVICES));
						}
					}
				};
				scanTimer.start();
			}// end onClick
		});

		// Back stops any discovery, then opens NewMainScreen with where set to 3 and finishes this
		// screen, so it does not stay on the back stack.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if ((adapterBa != null) && adapterBa.isEnabled()) {
					adapterBa.cancelDiscovery();
				}

				final Bundle extras = new Bundle();
				extras.putShort("where", (short) 3);
				// launchIntent is a shared static Intent: this overwrites its target class, and
				// putExtras merges into it, so extras left by earlier screens go along unless a
				// key is replaced.
				MainActivity.launchIntent.setClass(Printer.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(extras);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				MainActivity.launchIntent.setClass(Printer.this, ModeSel.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}// end onClick
		});

		// Reads the stored type code. For "0" and "6", which use a scanned device, it prints only
		// when keyPANA is not "0". Every other type prints straight away with whatever keyPA
		// holds. The address and a short test text are passed to PrinterSelector.
		testButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final String type = ActivityHelper.accessPref(context, "keyPT", null, true);
				if (type.equals("0")) {
					final String name = ActivityHelper.accessPref(Printer.this, "keyPANA", null, true);

					if (!name.equals("0")) {
						final String address = ActivityHelper.accessPref(Printer.this, "keyPA", "", true);
						new PrinterSelector(Printer.this, address, "test\n\n\n");
					}
				} else if (type.equals("6")) {
					final String name = ActivityHelper.accessPref(Printer.this, "keyPANA", null, true);

					if (!name.equals("0")) {
						final String address = ActivityHelper.accessPref(Printer.this, "keyPA", "", true);
						new PrinterSelector(Printer.this, address, "test\n\n\n");
					}
				} else {
					final String address = ActivityHelper.accessPref(Printer.this, "keyPA", "", true);

					new PrinterSelector(Printer.this, address, "test\n\n\n");
				}
			}// end onClick
		});

		// The button's own text holds the on/off state. Turning off stores OFF, forces multi-print
		// off, clears pushOn and hides the controls. Turning on stores ON, shows the controls and
		// reapplies the saved type.
		powerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// if printer in on
				if (powerButton.getText().equals("Printer:ON")) {
					powerButton.setText("Printer:OFF");
					ActivityHelper.accessPref(Printer.this, "keySavePUO", "OFF", false);
					ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);
					// Selecting position 1 also runs the multi-print listener, which clears
					// multiPrintEnabled as well.
					multiPrintSpinner.setSelection(1);
					LoginScreen.pushOn = false;
					testButton.setVisibility(View.INVISIBLE);
					searchButton.setVisibility(View.INVISIBLE);
					printerTypeSpinner.setVisibility(View.INVISIBLE);
					deviceList.setVisibility(View.INVISIBLE);
					printSpeedSpinner.setVisibility(View.INVISIBLE);
					multiPrintSpinner.setVisibility(View.INVISIBLE);
				}
				// if printer is off
				else if (powerButton.getText().equals("Printer:OFF")) {
					powerButton.setText("Printer:ON");
					LoginScreen.pushOn = true;
					ActivityHelper.accessPref(Printer.this, "keySavePUO", "ON", false);
					testButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
					printerTypeSpinner.setVisibility(View.VISIBLE);
					deviceList.setVisibility(View.VISIBLE);

					// Reapplies the visibility for the stored type code the way onCreate does, and
					// also rewrites the printer info line for that type.
					final String savedType = ActivityHelper.accessPref(context, "keyPT", null, true);

					multiPrintSpinner.setVisibility(View.VISIBLE);

					if (savedType.equals("0")) // BB
					{
						printerTypeSpinner.setSelection(0, true);
						testButton.setVisibility(View.VISIBLE);
						searchButton.setVisibility(View.VISIBLE);
						printSpeedSpinner.setVisibility(View.INVISIBLE);
						multiPrintSpinner.setVisibility(View.INVISIBLE);
						multiPrintEnabled = false;
						ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);
					} else if (savedType.equals("1")) // TPS
					{
						printerTypeSpinner.setSelection(1, true);
						searchButton.setVisibility(View.INVISIBLE);
						printerInfoText.setText(baseInfo + "\nTPS");
						printSpeedSpinner.setVisibility(View.INVISIBLE);
						multiPrintSpinner.setVisibility(View.VISIBLE);
					} else if (savedType.equals("2"))
					{
						printerTypeSpinner.setSelection(1, true);
						searchButton.setVisibility(View.INVISIBLE);
						printerInfoText.setText(baseInfo + "\nPOS");
						printSpeedSpinner.setVisibility(View.VISIBLE);
						multiPrintSpinner.setVisibility(View.VISIBLE);
					} else if (savedType.equals("3")) {
						printerTypeSpinner.setSelection(2, true);
						searchButton.setVisibility(View.INVISIBLE);
						printerInfoText.setText(baseInfo + "\nPOS");
						printSpeedSpinner.setVisibility(View.VISIBLE);
						multiPrintSpinner.setVisibility(View.VISIBLE);
					} else if (savedType.equals("4")) {
						printerTypeSpinner.setSelection(3, true);
						searchButton.setVisibility(View.INVISIBLE);
						printerInfoText.setText(baseInfo + "\nPOSV1");
						printSpeedSpinner.setVisibility(View.VISIBLE);
						multiPrintSpinner.setVisibility(View.VISIBLE);
						printSpeedSpinner.setVisibility(View.INVISIBLE);
					} else if (savedType.equals("6")) // BB A8
					{
						printerTypeSpinner.setSelection(5, true);
						testButton.setVisibility(View.VISIBLE);
						searchButton.setVisibility(View.VISIBLE);
						printSpeedSpinner.setVisibility(View.INVISIBLE);
						multiPrintSpinner.setVisibility(View.INVISIBLE);
						multiPrintEnabled = false;
						ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);
					} else if (savedType.equals("7")) // AP02
					{
						printerTypeSpinner.setSelection(6, true);
						searchButton.setVisibility(View.INVISIBLE);
						printerInfoText.setText(baseInfo + "\nAP02");
						printSpeedSpinner.setVisibility(View.INVISIBLE);
						multiPrintSpinner.setVisibility(View.INVISIBLE);
						printSpeedSpinner.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// The button text here still reflects pushOn from earlier in onCreate. When printing is
		// off, this stores OFF and hides the controls again, undoing what the saved-type restore
		// above may have shown; for example, type "0" makes test and search visible.
		if (powerButton.getText().equals("Printer:OFF")) {
			ActivityHelper.accessPref(Printer.this, "keySavePUO", "OFF", false);
			LoginScreen.pushOn = false;
			testButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.INVISIBLE);
			printerTypeSpinner.setVisibility(View.INVISIBLE);
			deviceList.setVisibility(View.INVISIBLE);
			printSpeedSpinner.setVisibility(View.INVISIBLE);
		}

		printSpeedSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long l) {
				// Stores the position as a string, which onCreate parses back with parseInt.
				ActivityHelper.accessPref(Printer.this, "keySavePED", Integer.toString(position), false);
			}

			public void onNothingSelected(final AdapterView<?> arg0) {
			}
		});

		multiPrintSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long l) {
				// Matches the chosen entry against multiPrintOptions and stores "1" or "0", the
				// values onCreate tests for.
				if (multiPrintList.get(position).equals(multiPrintOptions[0])) {
					multiPrintEnabled = true;
					ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "1", false);
				} else if (multiPrintList.get(position).equals(multiPrintOptions[1])) {
					multiPrintEnabled = false;
					ActivityHelper.accessPref(Printer.this, "keySaveIsMulti", "0", false);
				}
			}

			public void onNothingSelected(final AdapterView<?> arg0) {
			}
		});

	}// end onCreate

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(final View view) {
	}

	/**
	 * Unregisters the last search's receiver so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backButton.performClick();
			// keys never exit the application from here
			break;
		}
		return true;
	}

	/**
	 * Six entries, SPEED:0 to SPEED:5, whose positions are the numbers stored in keySavePED.
	 */
	private List<String> getSpeedOptions() {
		final List<String> timeList = new ArrayList<String>();

		timeList.add("SPEED:0");
		timeList.add("SPEED:1");
		timeList.add("SPEED:2");
		timeList.add("SPEED:3");
		timeList.add("SPEED:4");
		timeList.add("SPEED:5");

		return timeList;
	}

}
