/*
 * Runs a batch order screen for stock items. onCreate loads the product XML template and parses it
 * with SAX into SelectionItem products. Products that are neither required nor enabled get a
 * header and one AmountEntryRow per item, showing its stock count from PinBatchDb. On Next, the
 * typed quantities become display lines, priced result lines and a payload of <P> elements, which
 * go through the shared MainActivity.launchIntent to ConfirmForBatch. Outside demo mode, a saved
 * "keySaveSFB" value of "1" instead offers to resume at BatchResultScreen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BatchScreen extends Activity {
	Button nextButton;
	Button backButton;
	Button printButton;
	TextView titleView;
	EditText inputField;
	private ListView listView;
	RowAdapter adapter;
	/**
	 * Holds the template text read in onCreate; only the part up to the closing ProductFile tag is
	 * parsed.
	 */
	private String productXml = "";
	public List<SelectionItem> products;
	/**
	 * Every entry row built in onCreate, in the order they are added to the adapter; the Next
	 * handler reads quantities from their entryField.
	 */
	final List<AmountEntryRow> items = new ArrayList<AmountEntryRow>();
	final List<String> displayLines = new ArrayList<String>();
	final List<String> resultLines = new ArrayList<String>();
	/**
	 * Static, so the payload outlives this activity instance; it is rebuilt on each Next press and
	 * set to null when the over-limit warning is dismissed.
	 */
	static StringBuffer sendPayload;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on
		AppUtils.acquireWakeLock(this);

		// A layoutSize of "0" selects the normal layout; any other value selects the big one.
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.batch);
		} else {
			setContentView(R.layout.batch_big);
		}

		titleView = (TextView) findViewById(R.id.textView2);
		inputField = (EditText) findViewById(R.id.editText1);
		titleView.setText(R.string.ID_BATCH);

		titleView.setBackgroundColor(Color.LTGRAY);

		listView = (ListView) findViewById(R.id.myList);

		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		printButton = (Button) findViewById(R.id.print);
		printButton.setVisibility(View.INVISIBLE);
		// set portrait mode
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		adapter = new RowAdapter(this);

		// One open database and one transaction cover all stock counts in the loop below, ending
		// with the static close.
		PinBatchDb pinDb = new PinBatchDb(this);
		pinDb.open();

		pinDb.beginTransaction();
		if (LoginScreen.demoMode) {
			productXml = EcSoapClient.readTemplate(this, true, null);
		} else {
			productXml = EcSoapClient.readTemplate(this, false, "product.bin");
		}
		// keep only the content up to and including the closing ProductFile tag
		int marker = productXml.indexOf("</ProductFile>");
		// Adding 14, the length of "</ProductFile>", makes the substring end just after the
		// closing tag.
		String productFile = productXml.substring(0, marker + 14);
		// The loop bound calls loadProductNames at each test, which re-parses productFile and
		// replaces the products field before it is indexed.
		for (int i = 0; i < loadProductNames(productFile).size(); i++) {
			// Products flagged required or enabled get no header and no rows.
			if (products.get(i).isRequired() || products.get(i).isEnabled()) {
				// skip.
			} else {
				adapter.addLabel(products.get(i).getName());
				final ArrayList<RowItem> items1 = new ArrayList<RowItem>();
				for (int j = 0; j < products.get(i).getCount(); j++) {
					// Each row stores the item code as amount, "stock: N" as value, the product
					// name as caption, the product hint as unit and the item name as hint; Next
					// parses that hint as an integer price, so item names must be numeric.
					AmountEntryRow row = new AmountEntryRow();
					row.setAmount(products.get(i).getItemCode(j));
					row.setValue("stock: "
							+ pinDb.countPins(products.get(i).getHint(), products.get(i).getItemName(j), false));
					row.setCaption(products.get(i).getName());
					row.setUnit(products.get(i).getHint());
					row.setHint(products.get(i).getItemName(j));
					items1.add(row);
					items.add(row);
				}
				adapter.addItems(items1);
			}
		}
		pinDb.setTransactionSuccessful();
		pinDb.endTransaction();
		PinBatchDb.close();

		listView.setAdapter(adapter);
		nextButton // set next button listener
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Clearing per press keeps a second press from appending to the first
						// press's lines and payload.
						sendPayload = new StringBuffer();
						displayLines.clear();
						resultLines.clear();
						int flag = 1;
						boolean noOrder = true;
						int counter = 0;
						int totalValue = 0;
						for (int i = 0; i < items.size(); i++) {
							// Reading stops at the first row whose entryField is null, so later
							// rows are not counted.
							if (items.get(i).entryField == null) {
								break;
							}
							// Empty fields are skipped; any other non-numeric text makes parseInt
							// throw.
							if (items.get(i).entryField.length() < 1) {
								continue;
							}
							
							String order = items.get(i).
									entryField.getText().toString();
							counter += Integer.parseInt(order);
							String orderText = items.get(i).getCaption() 
									+ "\n" + items.get(i).getAmount() + " order: " + order;
							String priceText = items.get(i).getCaption()
									+ "   \n"
									+ items.get(i).getAmount()
									+ "  "
									+ items.get(i).getValue()
									+"\nOrder: "
									+ order
									+ "\nValue: "
									+ (Integer.parseInt(items.get(i).getHint())
											* Integer.parseInt(order)) + "\n";

							// Example: unit "X", hint "50" and order "3" give
							// <P><P>X</P><A>50</A><Q>3</Q></P>.
							String order1 = "<P><P>"
									+ items.get(i).getUnit() + "</P>" + "<A>"
									+ items.get(i).getHint() + "</A>" + "<Q>"
									+ order + "</Q></P>";

							// Price times quantity, e.g. hint 50 and order 3 add 150 to the total.
							totalValue = totalValue
									+ (Integer.parseInt(items.get(i).getHint()) * Integer
											.parseInt(order));
							displayLines.add(orderText);
							resultLines.add(priceText);
							sendPayload.append(order1);
							noOrder = false;
						}
						// The totals line is appended after all row lines, so it is always the
						// last result line.
						resultLines.add("\n" + getString(R.string.ID_TOTAL) 
								+ counter + "\n" + getString(R.string.ID_TOTALVALUE)
								+ totalValue + "\n");
						int overLimit = 0;
						// A total of 250 or more cards shows a warning and sets overLimit, which
						// blocks navigation only outside country 12.
						if (counter >= 250) {
							// warn when ordering 250 or more cards
							Dialog errorDialog = new AlertDialog.Builder(
									BatchScreen.this)
									.setTitle(
											getString(R.string.ID_WARN))
									.setMessage(
											getString(R.string.ID_WARNBATCH))
									.setNegativeButton(
											getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													displayLines.clear();
													resultLines.clear();
													sendPayload = null;
													dialog.dismiss();
												}
											}).create();
							errorDialog.setCancelable(false);
							errorDialog.show();
							overLimit = 1;
						}
						
						// country 12 requires a minimum order value of 100
						if (EcSoapClient.accessPref(BatchScreen.this, "keyCountry", null, true).equals(Integer.toString(12))) {
							if (totalValue < 100){
								Dialog errorDialog = new AlertDialog.Builder(
										BatchScreen.this)
										.setTitle(
												getString(R.string.ID_MINIORDER))
										.setPositiveButton(
												getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).create();
								errorDialog.setCancelable(false);
								
								errorDialog.show();
								
							}else{
								flag=0;
							}
						} else {
							flag = overLimit;
						}
						// Navigation needs at least one ordered row and flag 0; the casts hold
						// because both lists are created as ArrayList.
						if (noOrder == false && flag == 0) {
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("con",
									(ArrayList<String>) displayLines);
							bundle.putStringArrayList("batchResult", 
									(ArrayList<String>)resultLines);
							
							EcSoapClient
							.saveStatusList(BatchScreen.this, (ArrayList<String>) resultLines);
							bundle.putString("SEND",
									sendPayload.toString());
							bundle.putBoolean("FROMPHY", false);
							// The extras go into the shared launch intent, which is reused for
							// every screen change.
							MainActivity.launchIntent.putExtras(bundle);
							MainActivity.launchIntent.setClass(
									BatchScreen.this,
									ConfirmForBatch.class);
							startActivity(MainActivity.launchIntent);
							finish();
						} else {
							// Only an empty order gets a dialog here; a blocked order with rows
							// relies on the warning already shown.
							if (noOrder){
								Dialog errorDialog = new AlertDialog.Builder(
										BatchScreen.this)
										.setTitle(
												getString(R.string.ID_ORDEREMP))
										.setNegativeButton(
												getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).create();
								errorDialog.setCancelable(false);
								
								errorDialog.show();
							}
						}
					}
				});

		backButton // set cancel listener
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						MainActivity.launchIntent.setClass(
								BatchScreen.this,
								NewMainScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				});
		
		// Outside demo mode, "1" asks whether to go back to the main screen or to continue at
		// BatchResultScreen with the saved "keySavePFB" string as the SEND payload; "0" and other
		// values do nothing.
		if (!LoginScreen.demoMode){
			String resultFromPref = EcSoapClient.accessPref(BatchScreen.this, "keySaveSFB", "", true);
			if (resultFromPref.equals("0")) {
				// do nothing
			} else if (resultFromPref.equals("1")) {
				// pop a dialog
				Dialog errorDialog = new AlertDialog.Builder(BatchScreen.this)
				.setTitle(getString(R.string.ID_DOWNLOADPENDING))
				.setPositiveButton(
						getString(R.string.ID_BACK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.launchIntent.setClass(
										BatchScreen.this,
										NewMainScreen.class);
								startActivity(MainActivity.launchIntent);
								finish();
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						getString(R.string.ID_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Bundle bundle = new Bundle();
								bundle.putString(
										"SEND",
										EcSoapClient.accessPref(
												BatchScreen.this,
												"keySavePFB",
												"", true));
								MainActivity.launchIntent
										.putExtras(bundle);
								MainActivity.launchIntent
										.setClass(
												BatchScreen.this,
												BatchResultScreen.class);
								startActivity(MainActivity.launchIntent);
								finish();
								dialog.dismiss();
							}
						}).create();
				errorDialog.setCancelable(false);
				
				errorDialog.show();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the Back button's handler; returning true consumes every key, not only
		// back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

	/**
	 * Besides returning the names, this stores the parsed list in the products field that onCreate
	 * indexes.
	 */
	private List<String> loadProductNames(String str) {
		List<String> names = new ArrayList<String>();
		products = parseProducts(str);
		for (SelectionItem p : products) {
			names.add("" + p.getName());
		}
		return names;
	}

	/**
	 * On a parse exception the partly filled list is returned after the stack trace is printed; if
	 * the parser cannot be created, null is returned.
	 */
	private List<SelectionItem> parseProducts(String xml) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		List<SelectionItem> products = null;
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			products = new ArrayList<SelectionItem>();
			ProductXmlHandler productXmlHandler = new ProductXmlHandler(
					products);
			xr.setContentHandler(productXmlHandler);
			xr.parse(
					new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}
}
