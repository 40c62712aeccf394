/*
 * Shows the products of one category as a grid and sends a chosen product to the next screen
 * according to its code. onCreate loads the product text, parses it with a SAX handler into the
 * static products list, and builds grid maps for the category named by the cate extra. A tile tap
 * calls onProductSelected, and so does a category with exactly one visible product.
 * onProductSelected finds the product's index, fills static fields on Confirm, AmountScreen,
 * EnterAmount and other screens, and reuses the shared MainActivity.launchIntent to start the next
 * activity. The search box filters by name across all categories, and a one-shot Timer returns to
 * LoginScreen after EcSoapClient.timeoutMillis unless Back or a tile cancels it first.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ProductScreen extends Activity implements SearchView.OnQueryTextListener {
	/**
	 * Raw product text last loaded, written by onCreate and by lookupProductValue when the list
	 * has to be rebuilt.
	 */
	private static String productXml = "";
	/**
	 * Parsed products shared by every method here and handed to AmountScreen and AmountForSQ;
	 * positions in this list are what lookupProductValue returns. It is null only when
	 * parseProducts could not create the parser or reader.
	 */
	public static List<SelectionItem> products;
	
	/**
	 * These four are written by onProductSelected for the chosen product and left for later
	 * screens to read; productType can differ from the product's code, because G3 is rewritten to
	 * G19.
	 */
	public static String productName = "";
	public static String selectedCategory = "";
	public static String productDetail = "";
	public static String productType = "";
	
	/**
	 * Static, so each onCreate replaces the reference. It is cancelled by Back, by a tile tap, by
	 * the single-product shortcut and by its own task when it fires.
	 */
	public static Timer idleTimer;
	/**
	 * Category from the cate extra, kept so that clearing the search text can rebuild the grid for
	 * this category.
	 */
	private static String currentCategory;
	
	private TextView titleView;
	private SearchView searchView;
	
	/**
	 * Grid data for the category; filterProducts clears and refills this same list.
	 */
	List<HashMap<String, Object>> itempaths = null;
	
	/**
	 * Order matters below: the layout must be set before any findViewById, and products must be
	 * parsed before loadCategoryItems reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" picks the small layout; any other value picks the big one.
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.productscreen);
		} else {
			setContentView(R.layout.productscreen_big);
		}
		
		// set listener for search
		searchView = (SearchView) findViewById(R.id.searchView1);
		searchView.setOnQueryTextListener(this);
		// No submit button is shown, because the grid is filtered on each text change in
		// onQueryTextChange.
		searchView.setSubmitButtonEnabled(false);
		
		// The launching intent is expected to carry a cate extra; it is read twice below, once for
		// the grid and once for currentCategory.
		extras = getIntent().getExtras();
		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(0xFFCCCCCC);
		titleView.setText(getString(R.string.ID_PRODUCTS));
		backButton = (Button) findViewById(R.id.BACK);
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// Both route flags are cleared so that a flag raised by an earlier RE or RP selection does
		// not carry into this one; onProductSelected raises them again for those codes.
		EnterAmount.productRoute = false;
		EnterAmount.referenceRoute = false;
		
		productGrid = (GridView) findViewById(R.id.gridView1);
		
		// When product.bin exists, it is read the same way in both modes. Without it, demo mode
		// falls back to the template read with true and no file name, while live mode builds a
		// ProductFile element holding only the ID_NOPROD text.
		if (LoginScreen.demoMode) {
			if (EcSoapClient.fileExists(this, "product.bin")) {
				productXml = EcSoapClient.readTemplate(this, false, "product.bin");
			} else {
				productXml = EcSoapClient.readTemplate(this, true, null);
			}
		} else {
			if (EcSoapClient.fileExists(this, "product.bin")) {
				productXml = EcSoapClient.readTemplate(this, false, "product.bin");
			} else {
				productXml = "<ProductFile>" + getString(R.string.ID_NOPROD) + "</ProductFile>";
			}
		}
		// keep everything up to and including the closing tag
		int endIndex = productXml.indexOf("</ProductFile>");
		// 14 is the length of "</ProductFile>", so the cut keeps the closing tag and drops any
		// trailing bytes after it. Text without that tag is kept whole.
		String xml = endIndex < 0 ? productXml : productXml.substring(0, endIndex + 14);
		// If the parser cannot be created, products is null here and the loop in loadCategoryItems
		// would throw.
		products = parseProducts(xml);
		
		// An empty result has already shown the empty-products dialog, so the grid stays blank and
		// the single-product check below does not fire.
		itempaths = loadCategoryItems(xml, extras.getString("cate"));
		currentCategory = extras.getString("cate");
		
		// The adapter binds itemText, image and backGround from each map; the cate and
		// itemTextShow keys stay on the map for the click handler to read.
		adapter = new ItemAdapter(ProductScreen.this, itempaths, R.layout.mttestgrid,
				new String[] { "itemText", "image", "backGround" }, new int[] {
						R.id.itemText, R.id.itembutton });
		
		// Back cancels the idle timer, opens NewMainScreen through the shared launchIntent and
		// finishes this screen.
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				idleTimer.cancel();
				
				Bundle b = new Bundle();
				
				// The no-network dialog sends the same where value of 0.
				b.putShort("where", (short) 0);
				
				MainActivity.launchIntent.setClass(ProductScreen.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(b);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		
		productGrid.setAdapter(adapter);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The timer is cancelled first because onProductSelected may start another screen
				// and finish this one.
				idleTimer.cancel();
				
				// The map comes from whichever adapter is bound now, so after a search it can be a
				// product from another category.
				HashMap hashmap = (HashMap) parent.getItemAtPosition(pos);
				
				// The category is taken from the tile's own cate entry rather than
				// currentCategory, so a search result is looked up under the category it belongs
				// to.
				onProductSelected(hashmap, (String) hashmap.get("cate"), ProductScreen.this);
			}
		});
		
		idleTimer = new Timer();
		// The task runs once on the Timer's own thread. Cancelling inside run also ends that
		// thread after the single firing.
		TimerTask timeoutTask = new TimerTask() {
			public void run() {
				idleTimer.cancel();
				
				MainActivity.launchIntent.setClass(ProductScreen.this, LoginScreen.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		};
		
		// One delay of EcSoapClient.timeoutMillis with no repeat, so any earlier cancel stops the
		// return to LoginScreen.
		idleTimer.schedule(timeoutTask, EcSoapClient.timeoutMillis);
		
		// fixedMode is cleared here on every entry, so only the single-product path below leaves
		// it true.
		AmountForSQ.fixedMode = false;
		// a single product in the category is opened directly
		if (itempaths.size() == 1) {
			// The timer is stopped before the shortcut because onProductSelected normally starts
			// the next screen and finishes this one during onCreate.
			idleTimer.cancel();
			
			AmountForSQ.fixedMode = true;
			onProductSelected(itempaths.get(0), extras.getString("cate"), ProductScreen.this);
		}
	}
	
	/**
	 * ProductXmlHandler appends to the list while the reader walks the text. On a parse error the
	 * stack trace is printed and whatever was appended so far is returned, so a broken file can
	 * give a partial or empty list.
	 */
	private static List<SelectionItem> parseProducts(String xml) {
		List<SelectionItem> products = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			products = new ArrayList<SelectionItem>();
			ProductXmlHandler handler = new ProductXmlHandler(products);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return products;
	}
	
	/**
	 * Keeps products that are not hidden and whose description equals the category, in list order;
	 * getDescription holds the category and getName the label. A null category matches nothing and
	 * ends in the dialog.
	 */
	private List<HashMap<String, Object>> loadCategoryItems(String xml, String category) {
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		List<String> descriptions = new ArrayList<String>();
		List<SelectionItem> filteredProducts = new ArrayList<SelectionItem>();
		
		for (SelectionItem item : products) {
			if ((!(item.isHidden())) && (item.getDescription().equals(category))) {
				descriptions.add(item.getName());
				filteredProducts.add(item);
			}
		}
		
		// The names list grows together with filteredProducts, so an empty list means no visible
		// product in this category.
		if (descriptions.isEmpty()) {
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.ID_EMPTYPRODUCTS))
					.setMessage(getString(R.string.ID_PHYSEEN))
					.setPositiveButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			// The dialog cannot be cancelled with Back, so OK is its only way out; it leaves the
			// user on this empty screen.
			dialog.setCancelable(false);
			dialog.show();
			return items;
		}
		
		return buildItemMaps(filteredProducts, null, null);
	}
	
	/**
	 * onProductSelected uses the result as a position in products, so each item's selected index
	 * is expected to match its place in the list. In demo mode a rebuild always reads the
	 * template, even when product.bin exists, which differs from onCreate.
	 */
	private static int lookupProductValue(String desc, String category, Context appContext) {
		// The list is rebuilt only while it is null, for example when a caller reaches this before
		// any ProductScreen has parsed it.
		if (products == null) {
			if (LoginScreen.demoMode) {
				productXml = EcSoapClient.readTemplate(appContext, true, null);
			} else {
				productXml = EcSoapClient.readTemplate(appContext, false, "product.bin");
			}
			
			int endIndex = productXml.indexOf("</ProductFile>");
			String xml = endIndex < 0 ? productXml : productXml.substring(0, endIndex + 14);
			products = parseProducts(xml);
		}
		
		// The first product that matches both the category and the name wins. For example, with
		// two products named B, one in category X and one in Y, a tile for B in Y returns the
		// index of the one in Y.
		for (int i = 0; i < products.size(); i++) {
			if ((category.equals(products.get(i).getDescription()))
					&& (desc.equals(products.get(i).getName()))) {
				return products.get(i).getSelectedIndex();
			}
		}
		// No match yields 0, so the caller then reads the first product in the list.
		return 0;
	}
	
	/**
	 * Replaced by a new adapter whenever the search text changes.
	 */
	SimpleAdapter adapter;
	
	Bundle extras = null;
	public Button backButton;
	/**
	 * Static, and rebound by both search paths.
	 */
	public static GridView productGrid;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
	
	// SearchView part
	
	public boolean onQueryTextSubmit(String query) {
		// Only hides the keyboard and drops focus, because the results are already on screen from
		// onQueryTextChange.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		// Returning true tells SearchView that the submit was handled.
		return true;
	}
	
	public boolean onQueryTextChange(String newText) {
		// Empty text rebuilds the category view from currentCategory instead of filtering by name.
		if (TextUtils.isEmpty(newText)) {
			// The restored grid below uses a fresh list, so itempaths stays empty until
			// filterProducts refills it.
			itempaths.clear();
			
			List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			List<String> currentNewText = new ArrayList<String>();
			List<SelectionItem> currentProducts = new ArrayList<SelectionItem>();
			
			for (SelectionItem item : products) {
				if ((!(item.isHidden())) && (item.getDescription().equals(currentCategory))) {
					currentNewText.add(item.getName());
					currentProducts.add(item);
				}
			}
			
			List<HashMap<String, Object>> currentItems = buildItemMaps(currentProducts, null, null);
			
			adapter = new ItemAdapter(ProductScreen.this, currentItems, R.layout.mttestgrid,
					new String[] { "itemText", "image", "backGround" }, new int[] {
							R.id.itemText, R.id.itembutton });
			// The fresh adapter replaces any search result grid.
			productGrid.setAdapter(adapter);
		} else {
			filterProducts(newText);
		}
		
		// Returning false lets SearchView apply its own default handling for the change.
		return false;
	}
	
	/**
	 * Matches on the product name only, case-insensitively and across all categories, skipping
	 * hidden products. For example, "top" matches both "Top Up" and "Laptop". toLowerCase uses the
	 * default locale.
	 */
	private void filterProducts(String newText) {
		itempaths.clear();
		
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		List<String> currentNewText = new ArrayList<String>();
		List<SelectionItem> currentProducts = new ArrayList<SelectionItem>();
		
		for (SelectionItem item : products) {
			if ((!(item.isHidden()))
					&& (item.getName().toLowerCase().contains(newText.toLowerCase()))) {
				currentNewText.add(item.getName());
				currentProducts.add(item);
			}
		}
		
		// itempaths is refilled in place, so the list the grid was first built from now holds the
		// search results.
		itempaths.addAll(buildItemMaps(currentProducts, null, null));
		
		adapter = new ItemAdapter(ProductScreen.this, itempaths, R.layout.mttestgrid,
				new String[] { "itemText", "image", "backGround" }, new int[] {
						R.id.itemText, R.id.itembutton });
		// A new adapter is bound so the grid shows the refilled list.
		productGrid.setAdapter(adapter);
	}
	
	/**
	 * Looks up the product by its shown name and category, publishes it to the static fields of
	 * later screens, and then picks the next activity from the product code. Most branches point
	 * the shared launchIntent at a class and add the bundle b. The G25 and G26 branches without a
	 * network return early, and so does CB with a fee; their dialogs decide what opens next.
	 */
	public void onProductSelected(HashMap<String, Object> item, String category, final Activity activity) {
		String itemShow = (String) item.get("itemTextShow");
		// itemTextShow holds the product name even on icon-only tiles, whose itemText is null, so
		// the lookup works for both kinds of tile.
		final int value = lookupProductValue(itemShow, category, activity.getApplicationContext());
		
		// AmountScreen receives the index and the whole list, not a single product, so it can find
		// the product itself.
		AmountScreen.setSelectedIndex(value);
		AmountScreen.setAmountGroups(products);
		
		productName = itemShow;
		selectedCategory = category;
		// value comes from lookupProductValue, so an unmatched name reads the first product here.
		productDetail = products.get(value).getExtraInfo();
		productType = products.get(value).getCode();
		
		// The hint travels as the pro extra and as Confirm.title in many branches, while the name
		// is used as Confirm.reference.
		final String productTitle = products.get(value).getHint();
		String ProductReference = products.get(value).getName();
		final Bundle b = new Bundle();
		// putExtras adds to the extras already held by the shared launchIntent, so keys left by
		// earlier screens stay on it unless a branch overwrites them.
		b.putString("pro", productTitle);
		
		// The null test comes first, so the equals calls below never run on a null code; null,
		// empty and EP all go to AmountScreen.
		if ((productType == null) || (productType.equals("EP"))
				|| (productType.equals(""))) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), AmountScreen.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("TF")) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			// Only this branch raises AmountScreen.isTestMode.
			AmountScreen.isTestMode = true;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), AmountScreen.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("TV")) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			
			// TV and VP raise EnterAmount.routeToPhone before opening EnterAmount.
			EnterAmount.routeToPhone = true;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("VR")) {
			// VR and VA send their own bundle instead of b, so pro is not added; the pin starts
			// empty, and VA also adds an empty amount.
			Bundle voucherExtras = new Bundle();
			voucherExtras.putString("eVoucherType", "VR");
			voucherExtras.putString("pin", "");
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPin.class);
			MainActivity.launchIntent.putExtras(voucherExtras);
		} else if (productType.equals("VA")) {
			Bundle voucherExtras = new Bundle();
			voucherExtras.putString("eVoucherType", "VA");
			voucherExtras.putString("pin", "");
			voucherExtras.putString("amount", "");
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPin.class);
			MainActivity.launchIntent.putExtras(voucherExtras);
		} else if (productType.equals("VP")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			EnterAmount.routeToPhone = true;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("FD")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			// FD opens EnterReference; the code is tested again further down, but that later test
			// is never reached because this one matches first.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterReference.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("DI")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			// DI, AD, NF and WA add their own code to the bundle under the type key.
			b.putString("type", "DI");
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPhone.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("AD")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			b.putString("type", "AD");
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAccount.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("NF")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			b.putString("type", "NF");
			
			// NF also raises EnterAmount.skipConfirm before opening EnterAmount.
			EnterAmount.skipConfirm = true;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G1")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("G2")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterDestSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G3")) {
			// G3 is recorded as G19 both in productType and in Confirm.transactionType, and it
			// opens EnterBankName, the same screen as G19.
			productType = "G19";
			
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G4")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G5")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G6")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G7")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G8")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G9")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G10")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G11")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G12")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G13")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), ConfirmSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G14")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G15")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G16")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G17")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G18")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G19")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G20")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G21")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G22")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G23")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G24")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(),
					SelectSourceAccountSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G25")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			// A network state of 0 shows the dialog and returns before the shared launch; any
			// other state goes on to EnterBankName.
			if (NetworkChecker.getNetworkState(this) == 0) {
				// This branch starts nothing. The dialog's OK button opens NewMainScreen.
				showNoNetworkDialog(activity, b);
				return;
			} else {
				MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBankName.class);
				MainActivity.launchIntent.putExtras(b);
			}
		}
		
		else if (productType.equals("G26")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			// Same network test as G25, but a connected device goes to EnterOrSwipe.
			if (NetworkChecker.getNetworkState(this) == 0) {
				showNoNetworkDialog(activity, b);
				return;
			} else {
				MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterOrSwipe.class);
				MainActivity.launchIntent.putExtras(b);
			}
		}
		
		else if (productType.equals("G27")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), MapActivity.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G28")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterInfo.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G29")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterInfo.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G30")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Enter3Info.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else if (productType.equals("G32")) {
			// G32 puts the name in Confirm.title and the hint in Confirm.pin, and adds no extras
			// before opening Confirm.
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
		} else if (productType.equals("QR")) {
			
			// QR, QG, QS and SV open Confirm directly with the hint as title and a null phone
			// number.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
			
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("QG")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("QS")) {
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
			
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("SQ")) {
			
			// SQ hands the list and the index to AmountForSQ, which chooses from the product's
			// amounts itself.
			AmountForSQ.setAmountGroups(products);
			AmountForSQ.selectedIndex = value;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), AmountForSQ.class);
			
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("SV")) {
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("WA")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			b.putString("type", "WA");
			
			// WA raises EnterAmount.optionalRoute; RE and RP below raise productRoute and
			// referenceRoute, the flags onCreate clears.
			EnterAmount.optionalRoute = true;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("RE")) {
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.transactionType = productType;
			
			EnterAmount.productRoute = true;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("RP")) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			
			EnterAmount.referenceRoute = true;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterReference.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("TB")) {
			// TB clears the selected phone and stores a null amount with result code 41 in Result
			// before opening Confirm.
			EnterPhone.selectedPhone = "";
			Confirm.title = productName;
			Confirm.transactionType = productType;
			
			Result.setAmountAndProduct(null, productTitle);
			Result.setResultCode(41);
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("DB")) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			// DB, CR and FP open EnterAmount with the product name as Confirm.title.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("CB")) {
			Confirm.title = productName;
			Confirm.transactionType = productType;
			Confirm.phoneNumber = null;
			
			// getItemName(0) of the product decides the CB path: "0" goes straight to Result with
			// amount "0", and any other value first asks a yes or no question whose text includes
			// getItemCode(0).
			final String frefNo = products.get(value).getItemName(0);
			if (!frefNo.equals("0")) {
				// Ask a question
				final AlertDialog dialog = new AlertDialog.Builder(ProductScreen.this)
						.setIcon(R.drawable.ic_warning)
						.setTitle("Warning").setMessage("Será cobrada uma taxa"+products.get(value).getItemCode(0)+" de cancelamento deste boleto, você quer prosseguir?")
						.setPositiveButton(getString(R.string.ID_YES),
								new DialogInterface.OnClickListener() {
									// Yes stores getItemName(0) as the amount with result code 43,
									// then opens Result and finishes this screen.
									public void onClick(DialogInterface dialog, int which) {
										
										Result.setAmountAndProduct(products.get(value).getItemName(0), productTitle);
										Result.setResultCode(43);
										MainActivity.launchIntent.setClass(
												activity.getApplicationContext(), Result.class);
										MainActivity.launchIntent.putExtras(b);
										activity.startActivity(MainActivity.launchIntent);
										activity.finish();
										dialog.dismiss();
										
									}
								})
						.setNegativeButton(getString(R.string.ID_NO),
								new DialogInterface.OnClickListener() {
									// No only closes the dialog, so the product grid stays on
									// screen.
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.setCancelable(false);
				dialog.show();
				// the answer decides what opens next
				return;
			} else {
				// With no fee the same result code 43 is stored, with "0" as the amount.
				Result.setAmountAndProduct("0", productTitle);
				Result.setResultCode(43);
				MainActivity.launchIntent.setClass(activity.getApplicationContext(), Result.class);
				MainActivity.launchIntent.putExtras(b);
			}
		} else if (productType.equals("CR")) {
			
			Confirm.title = productName;
			Confirm.transactionType = productType;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("FP")) {
			Confirm.title = productName;
			
			Confirm.transactionType = productType;
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("EL")) {
			
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			// EL opens EnterPhone with the name as title, the hint as pin and the reference set.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPhone.class);
			MainActivity.launchIntent.putExtras(b);
		} else if (productType.equals("SW")) {
			
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			// SW, RW and S31 add no extras; SW opens Confirm, RW opens EnterAmount and S31 opens
			// EnterBBAN.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), Confirm.class);
		} else if (productType.equals("RW")) {
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterAmount.class);
		} else if (productType.equals("FD")) {
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBBAN.class);
		} else if (productType.equals("S31")) {
			
			Confirm.title = productName;
			Confirm.pin = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterBBAN.class);
		} 
		
		else if (productType.equals("IN")) {
			Confirm.title = productTitle;
			Confirm.reference = ProductReference;
			Confirm.transactionType = productType;
			
			// IN opens EnterPinSMS with the bundle.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), EnterPinSMS.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		else {
			// A code that matches none of the branches is treated like EP and opens AmountScreen.
			MainActivity.launchIntent.setClass(activity.getApplicationContext(), AmountScreen.class);
			MainActivity.launchIntent.putExtras(b);
		}
		
		// Every branch but those that wait for a dialog's answer ends here. The shared
		// launchIntent is started with whatever class and extras it holds, and this screen is
		// finished.
		activity.startActivity(MainActivity.launchIntent);
		// Finishing here means Back from the next screen does not return to this grid.
		activity.finish();
	}
	
	/**
	 * Builds one grid entry per product in the given order. itemTextShow always holds the
	 * description and cate the category, so that onProductSelected can look the product up
	 * again.
	 */
	private List<HashMap<String, Object>> buildItemMaps(List<SelectionItem> productList, String category, String unused) {
		List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
		
		for (SelectionItem product : productList) {
			String description = product.getName();
			String iconCode = product.getDefaultValue();
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// A missing icon code gives a text tile on orange, with -1 as the image.
			if (iconCode == null) {
				map.put("image", -1);
				map.put("itemText", description);
				map.put("itemTextShow", description);
				map.put("backGround", "orange");
			} else {
				// A non-numeric icon code makes parseInt throw, and nothing here catches it.
				int iconIndex = Integer.parseInt(iconCode);
				// Codes within serviceIcons show the icon with no caption. For example, with 10
				// icon ids, codes 0 to 9 show an icon and code 10 falls back to text on orange.
				if (iconIndex <= EcSoapClient.serviceIcons.length - 1) {
					map.put("image", EcSoapClient.serviceIcons[iconIndex]);
					// A null itemText leaves the icon without a caption, and no backGround entry
					// is put for icon tiles.
					map.put("itemText", null);
					map.put("itemTextShow", description);
					
				} else {
					map.put("image", -1);
					map.put("itemText", description);
					map.put("itemTextShow", description);
					map.put("backGround", "orange");
				}
			}
			
			// cate comes from the product itself, so a search result keeps its own category for
			// the click lookup.
			map.put("cate", product.getDescription());
			maps.add(map);
		}
		
		return maps;
	}
	
	/**
	 * OK opens NewMainScreen with where set to 0 and finishes this screen.
	 */
	private void showNoNetworkDialog(final Activity activity, final Bundle b) {
		// The bundle passed in already holds pro, so NewMainScreen receives it together with
		// where.
		final AlertDialog dialog = new AlertDialog.Builder(ProductScreen.this)
				.setTitle("no net work!")
				.setMessage("This option requires data communication to the Bank, Connect and try again")
				.setNegativeButton(getString(R.string.ID_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								b.putShort("where", (short) 0);

								MainActivity.launchIntent.setClass(activity.getApplicationContext(),
										NewMainScreen.class);
								MainActivity.launchIntent.putExtras(b);
								activity.startActivity(MainActivity.launchIntent);
								activity.finish();

								dialog.dismiss();
							}
						}).create();
		// The dialog cannot be dismissed with Back, so its OK button, set as the negative button,
		// is the only exit.
		dialog.setCancelable(false);
		dialog.show();
	}

}
