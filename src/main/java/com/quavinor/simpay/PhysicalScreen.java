/*
 * Shows an order screen built from a product XML template and turns the quantities typed into it
 * into an order summary. onCreate reads the template (a demo copy or product.bin) and parses it
 * with a SAX handler into SelectionItem groups. It then builds one AmountEntryItem per entry of
 * each enabled group, handing them to the row adapter and also keeping them in the items list. The
 * Next button walks items, totals quantities and prices, and builds display lines and a tagged
 * string. It hands these to ConfirmForBatch through the shared MainActivity.launchIntent, while
 * Back and the hardware back key return to NewMainScreen.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 实物输入界面 manual input screen
 */

public class PhysicalScreen extends Activity {

	Button nextButton;
	Button backButton;
	Button printButton;

	TextView titleView;
	EditText inputField;

	private ListView listView;
	public List<SelectionItem> products;
	RowAdapter listAdapter;

	/**
	 * Static, so one buffer is shared by all instances; each Next press replaces it with a new one
	 * before appending the tagged order lines.
	 */
	static StringBuffer sendBuffer;

	private String productXml = "";

	/**
	 * Filled once in onCreate with every entry row, in the order the rows were given to the
	 * adapter, and read by the Next handler.
	 */
	final List<AmountEntryItem> items = new ArrayList<AmountEntryItem>();

	/**
	 * Display lines for the confirm screen: one per ordered entry, then a final totals line.
	 */
	final ArrayList<String> batchResults = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.acquireWakeLock(PhysicalScreen.this);
		// A layoutSize of "0" selects the normal batch layout; any other value selects the big
		// one.
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.batch);
		} else {
			setContentView(R.layout.batch_big);
		}

		titleView = (TextView) findViewById(R.id.textView2);
		inputField = (EditText) findViewById(R.id.editText1);
		titleView.setText(R.string.ID_PHYSICAL);
		titleView.setBackgroundColor(Color.LTGRAY);
		listView = (ListView) findViewById(R.id.myList);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		printButton = (Button) findViewById(R.id.print);
		//设置按钮不可见 set button invisiable
		printButton.setVisibility(View.INVISIBLE);

		//Set the screen orientation 设置横向或纵向
		if (LoginScreen.portraitMode)
			PhysicalScreen.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			PhysicalScreen.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		listAdapter = new RowAdapter(PhysicalScreen.this);

		if (LoginScreen.demoMode)
			productXml = ActivityHelper.readTemplate(PhysicalScreen.this, true, null);
		else
			productXml = ActivityHelper.readTemplate(PhysicalScreen.this, false,
					"product.bin");
		// 14 is the length of "</ProductFile>", so the cut keeps the text up to and including the
		// closing tag and drops anything after it.
		int prdend = productXml.indexOf("</ProductFile>");
		String xml = productXml.substring(0, prdend + 14);


		// The loop bound calls loadProductNames, which parses xml and assigns products, so
		// products is set before the first get in the body.
		for (int position = 0; position < loadProductNames(xml).size(); position++) {
			if (products.get(position).isEnabled()) {
				listAdapter.addLabel(products.get(position).getName());

				ArrayList<RowItem> prds = new ArrayList<RowItem>();

				for (int j = 0; j < products.get(position).getCount(); j++) {

					AmountEntryItem item = new AmountEntryItem();

					item.setTitle(products.get(position).getItemName(j));
					item.setValue(products.get(position).getItemCode(j));
					products.get(position).getHint();
					products.get(position).getItemCode(j);
					if (products.get(position).isReadOnly())
						item.setVisible(true);
					else
						item.setVisible(false);
					item.setCaption(products.get(position).getName());
					item.setSubtitle(products.get(position).getHint());
					item.setDescription(products.get(position).getItemCode(j));

					prds.add(item);

					// Each item goes into both the adapter section and the items field, so the
					// Next handler reads the same objects that were handed to the adapter.
					items.add(item);

				}

				listAdapter.addItems(prds);
			}
		}

		listView.setAdapter(listAdapter);


		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendBuffer = new StringBuffer();
				// the lines of an earlier press are not sent again
				batchResults.clear();

				Float tprice = 0.0F;

				int flag = 1;
				int tquantity = 0;
				DecimalFormat df = new DecimalFormat(".00");
				for (int i = 0; i < items.size(); i++) {
					// Stops at the first item whose entryEdit is still null, so no later item is
					// read in this press.
					if (items.get(i).entryEdit == null)
						break;

					//Filter out batches without a quantity
					if (items.get(i).entryEdit.length() >= 1) {
						String amount = "";

						// With no typed amount, the item's value is formatted instead; the ".00"
						// pattern always gives two decimals, e.g. 2.5 becomes "2.50" and 0.5
						// becomes ".50".
						if (items.get(i).amountEdit.length() < 1)
							amount = df.format(Float.valueOf(items.get(i).getValue()));
						else
							amount = df.format(Float.valueOf(items.get(i).amountEdit
									.getText().toString()));

						String ou = items.get(i).entryEdit.getText().toString();

						if (Integer.parseInt(ou) >= 1) {
							tquantity += Integer.parseInt(ou);
							// DecimalFormat follows the default locale, which may use a comma as
							// the decimal separator ("2,50"); it is turned into a dot so
							// parseFloat accepts it.
							if (amount.contains(","))
								amount = amount.replace(',', '.');
							float floatAm = Float.parseFloat(amount);
							int p = Integer
									.parseInt(items.get(i).entryEdit.getText()
											.toString());

							// Example: amount 2.50 with quantity 3 adds 7.5; a second line of 1.00
							// x 2 makes tprice 9.5 and tquantity 5, shown as "9.50".
							tprice = tprice + (floatAm * p);

							String result = items.get(i).getCaption()
									+ "\n"
									+ amount
									+ " order: "
									+ items.get(i).entryEdit.getText()
									.toString();

							// Each ordered entry becomes
							// <P><P>hint</P><D>value</D><A>amount</A><Q>quantity</Q></P>, appended
							// in item order to sendBuffer.
							String send = "<P>" + "<P>"
									+ items.get(i).getSubtitle() + "</P>"
									+ "<D>"
									+ df.format(Float.parseFloat(items.get(i).getValue()))
									+ "</D>" + "<A>" + amount + "</A>"
									+ "<Q>" + items.get(i).entryEdit.getText().toString()
									+ "</Q>" + "</P>";


							batchResults.add(result);

							sendBuffer.append(send);
							flag = 0;
						}

					}

				}

				// The totals line is added even when nothing was ordered, but in that case the
				// list is not sent anywhere.
				batchResults.add(getString(R.string.ID_TOTALQUAN) + tquantity + "\n"
						+ getString(R.string.ID_TOTALPRI) + df.format(tprice));

				Bundle physicalbundle = new Bundle();

				//If nothing was chosen that means nothing was appended
				//Therefore the append flag will still be set to 1
				if (flag == 0) {

					//Transfer what physical entries were made to confirmation screen
					physicalbundle.putStringArrayList("batchResult",
							batchResults);
					//记录历史
					ActivityHelper.saveStatusList(PhysicalScreen.this,batchResults);
					// SENDBATCHED carries the total quantity and SENDQUANTITY the formatted total
					// price.
					physicalbundle.putString("SENDPHY", sendBuffer.toString());
					physicalbundle.putString("SENDBATCHED", String
							.valueOf(tquantity));
					physicalbundle.putString("SENDQUANTITY", df.format(tprice));
					physicalbundle.putBoolean("FROMPHY", true);
					// launchIntent is a shared static intent; putExtras adds these keys to
					// whatever extras it already holds.
					MainActivity.launchIntent.setClass(PhysicalScreen.this,
							ConfirmForBatch.class);
					MainActivity.launchIntent.putExtras(physicalbundle);
					startActivity(MainActivity.launchIntent);

					// finish removes this screen so it is not left on the back stack behind the
					// confirm screen.
					finish();

				} else if (flag != 0) {

					//Prompt the user to enter a quantity at least one item
					Dialog alert = new AlertDialog.Builder(PhysicalScreen.this).setTitle(getString(R.string.ID_ORDEREMP)).setNegativeButton(
							getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													 int which) {
									dialog.dismiss();
								}
							}).create();
					// With cancelable off, neither the back key nor an outside touch closes the
					// dialog; only OK does.
					alert.setCancelable(false);
					alert.show();

				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle back = new Bundle();
				// The short 1 under "where" travels to NewMainScreen in the shared intent.
				back.putShort("where", (short) 1);
				MainActivity.launchIntent.setClass(PhysicalScreen.this,
						NewMainScreen.class);
				MainActivity.launchIntent.putExtras(back);
				startActivity(MainActivity.launchIntent);
				finish();
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		// Returns true for every key, so no key event reaches the default Activity handling; back
		// is routed through backButton so both paths share its navigation.
		return true;
	}

	private List<String> loadProductNames(String xml) {
		final List<String> list = new ArrayList<String>();

		// Side effect: replaces the products field, which onCreate then reads by index.
		products = parseProducts(xml);

		for (Iterator<SelectionItem> pit = products.iterator(); pit.hasNext(); ) {
			SelectionItem sitem = pit.next();
			// Concatenating "" turns a null name into the string "null".
			list.add(sitem.getName() + "");
		}
		return list;
	}

	private List<SelectionItem> parseProducts(String xml) {
		List<SelectionItem> items = null;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			// The list is created only after the parser and reader exist, so a failure there
			// returns null, while a failure during parse returns whatever the list holds at that
			// point.
			items = new ArrayList<SelectionItem>();

			// Do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			ProductXmlHandler myXMLHandler = new ProductXmlHandler(items);

			xr.setContentHandler(myXMLHandler);

			xr.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}

}
