/*
 * Parses XML into either a PaymentData or lists of categories and products, depending on which
 * constructor was used. startElement clears the shared text buffer and builds Category, Product
 * and Amount objects from attributes by position. endElement copies non-empty text into
 * PaymentData fields, and when a Product closes it adds the finished product to the list. Item
 * elements carry state between the two calls through static flags on PaymentData, which are raised
 * from an attribute at the start tag and lowered at the end tag.
 */
package com.quavinor.simpay;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductXmlHandler extends DefaultHandler {
	private SelectionItem currentProduct = null;
	private List<SelectionItem> products = null;
	private List<TitledContent> categories = null;
	private TitledContent currentCategory = null;
	private String currentElement = null;
	private PaymentData paymentData = null;
	private String currentCategoryId = "";
	private int productIndex = 0;
	private StringBuilder textBuffer = new StringBuilder();
	
	public ProductXmlHandler () {
	}
	
	public ProductXmlHandler(PaymentData paymentData) {
		this.paymentData = paymentData;
	}
	
	public ProductXmlHandler(List<SelectionItem> products) {
		this.products = products;
		categories = new ArrayList<TitledContent>();
	}
	
	public ProductXmlHandler(List<TitledContent> categories, int j) {
		this.categories = categories;
		this.products = new ArrayList<SelectionItem>();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Because the buffer is cleared at every start tag, a parent element that has children
		// keeps only the text that follows its last child.
		textBuffer.setLength(0);
		currentElement = qName;
		
		if (currentElement.equals("Category")) {
			currentCategory = new TitledContent();
			// Attribute 0 is the category id, which also becomes the description of the products
			// that follow. Attribute 2 is the title when at least three attributes are present.
			currentCategoryId = atts.getValue(0);
			currentCategory.setContent(currentCategoryId);
			if (atts.getLength() < 3) {
				currentCategory.setTitle(null);
			}
			else {
				currentCategory.setTitle(atts.getValue(2));
			}
			categories.add(currentCategory);
		}
		else if (currentElement.equals("Product")) {
			
			// A skipped product leaves currentProduct null, so its Amount children are ignored and
			// nothing is added at its end tag.
			if (atts.getValue(1).startsWith("EFR"))
				return;
			
			// Attribute 0 is the name, 1 the hint and 2 the code. Attribute 3 must parse as an
			// integer, or NumberFormatException propagates. Attribute 4 is an optional default
			// value.
			currentProduct = new SelectionItem(atts.getValue(0), Integer.parseInt(atts.getValue(3)));
			currentProduct.setName(atts.getValue(0));
			currentProduct.setHint(atts.getValue(1));
			currentProduct.setCode(atts.getValue(2));
			if (atts.getLength() < 5) {
				//item has no default value
				currentProduct.setDefaultValue(null);
			}
			else {
				String elem = atts.getValue(4);
				currentProduct.setDefaultValue(elem);
			}
			
			
			if (currentProduct.getCode().equals("TF") || currentProduct.getCode().equals("TV")
					|| currentProduct.getCode().equals("VR") || currentProduct.getCode().equals("VA")
					|| currentProduct.getCode().equals("VP") || currentProduct.getCode().equals("FD")
					|| currentProduct.getCode().equals("DI")) {
				
				currentProduct.setRequired(true);
			}
			currentProduct.setDescription(currentCategoryId);
			
		}
		else if (currentElement.equals("Voucher")) {
			
		}
		else if (currentElement.equals("Amount")) {
			if (currentProduct != null) {
				// Each Amount adds two entries, so a product with three Amount elements has six
				// items before loadItems runs.
				currentProduct.addItem(atts.getValue(0));
				currentProduct.addItem(atts.getValue(1));
			}
		}
		else if (currentElement.equals("Item")) {
			// Attribute 0 picks the flag: "16" is approved, "17" voided, "18" printed and "19"
			// declined.
			if (atts.getValue(0).equals("17")) {
				PaymentData.voided=true;
			}
			if (atts.getValue(0).equals("18")) {
				PaymentData.printed=true;
			}
			
			if (atts.getValue(0).equals("19")) {
				PaymentData.declined=true;
			}
			
			if (atts.getValue(0).equals("16")) {
				PaymentData.approved=true;
			}
		}
		else if (currentElement.equals("catelogo") || currentElement.equals("CompanyLogo")) {
		
		}
		else if (currentElement.equals("PhoneNumber1")) {
			
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		currentElement = qName;
		String text = textBuffer.toString();
		// Empty text or the literal "null" skips every field copy below, but the Product end
		// handling still runs. The setters below need the PaymentData constructor.
		if (text == null || text.equals("") || text.equals("null")) {
			
		}
		else {
			if (currentElement.equals("PhoneNumber1")) {
				LoginScreen.unusedText = text;
			}
			if (currentElement.equals("CompanyLogo")) {
				LoginScreen.logoIndex = Integer.parseInt(text);
				MainActivity.setLogo(text);
			}
			// Some elements feed setters under other names: CoinQR goes to setTipAmount, ProdCode
			// to setProcessCode, StatusCode to setClientRef and NewSequence to setReceiptNote.
			if (currentElement.equals("Pin")) {
				paymentData.setPin(text);
			}
			if (currentElement.equals("CoinQR")) {
				paymentData.setTipAmount(text);
			}
			if (currentElement.equals("Amount")) {
				paymentData.setAmount(text);
			}
			if (currentElement.equals("ProdCode")) {
				paymentData.setProcessCode(text);
			}
			if (currentElement.equals("ClerkId")) {
				paymentData.setClerkId(text);
			}
			if (currentElement.equals("TransNo")) {
				paymentData.setTransNum(text);
			}

			if (currentElement.equals("Custom1")) {
				paymentData.setCustom1(text);
			}
			if (currentElement.equals("Custom2")) {
				paymentData.setCustom2(text);
			}

			if (currentElement.equals("PinSerial")) {
				paymentData.setPinSerial(text);
			}

			if (currentElement.equals("PinBatch")) {
				paymentData.setPinBatch(text);
			}

			if (currentElement.equals("ExpiryDate")) {
				paymentData.setExpiryDate(text);
			}

			if (currentElement.equals("StatusCode")) {
				paymentData.setClientRef(text);
			}
			if (currentElement.equals("StatusDescription")) {
				paymentData.setStatusDescription(text);
			}
			if (currentElement.equals("NewSequence")) {
				paymentData.setReceiptNote(text);
			}
			if (currentElement.equals("MerchantId")) {
				paymentData.setMerchantId(text);
			}
			if (currentElement.equals("Company")) {
				paymentData.setCompany(text);
			}
			if (currentElement.equals("CompanyCity")) {
				paymentData.setCompanyCity(text);
			}
			if (currentElement.equals("CompanyPhone")) {
				paymentData.setCompanyPhone(text);
			}
			if (currentElement.equals("CompanyDbaName")) {
				paymentData.setCompanyDbaName(text);
			}
			
			if (currentElement.equals("TransDate")) {
				paymentData.setTransDate(text);
			}
			if (currentElement.equals("TransTime")) {
				paymentData.setTransTime(text);
			}
			if (currentElement.equals("ProductVer")) {
				paymentData.setProductVersion(text);
			}
			if (currentElement.equals("PromoVer")) {
				paymentData.setPromoVersion(text);
			}
			if (currentElement.equals("SoftVer")) {
				paymentData.setSoftVersion(text);
			}
			if (currentElement.equals("InvoiceNumber")) {
				paymentData.setInvoiceNumber(text);
			}
			if (currentElement.equals("NSM")) {
				paymentData.setNsm(text);
			}
			if (currentElement.equals("FileData")) {
				paymentData.setFileData(text);
			}
			if (currentElement.equals("AuthorizationCode")) {
				paymentData.setAuthCode(text);
			}
			if (currentElement.equals("Balance")) {
				// A balance without a decimal point gets ".00" appended, so "25" is stored as
				// "25.00" while "25.5" is stored unchanged.
				if (text.contains(".")) {
					paymentData.setNewBalance(text);
				} else {
					text+=".00";
				}
				paymentData.setNewBalance(text);
			}
			if (currentElement.equals("Item")) {

				// Each raised flag copies the text into two fields and is then lowered, so it
				// applies to one Item only. For example, attribute "16" with text "X" sets both
				// the session key and the pin serial to "X".
				if (PaymentData.approved) {
					paymentData.setSessionKey(text);
					paymentData.setPinSerial(text);
					PaymentData.approved = false;
				}
				if (PaymentData.voided) {
					paymentData.setTerminalCode(text);
					paymentData.setPinBatch(text);
					PaymentData.voided = false;
				}
				if (PaymentData.printed) {
					paymentData.setCompanyCode(text);
					paymentData.setCustom1(text);
					PaymentData.printed = false;
				}

				if (PaymentData.declined) {
					paymentData.setCompanyFlag(text);
					paymentData.setCustom2(text);
					PaymentData.declined = false;
				}
			}
			if (currentElement.equals("TerminalId")) {
				paymentData.setTerminalId(text);
			}
			if (currentElement.equals("UTK")) {
				paymentData.setUtk(text);
			}
			if (currentElement.equals("UPK")) {
				paymentData.setUpk(text);
			}
			// The markers {NWST}, {PHYSP} and {VAMT} switch on multi-select, enabled and read-only
			// respectively.
			if (currentElement.equals("Voucher") && currentProduct != null) {
				currentProduct.setExtraInfo(text);
				if (containsNwstTag(text))
					currentProduct.setMultiSelect(true);
				if (containsPhyspTag(text))
					currentProduct.setEnabled(true);
				if (containsVamtTag(text))
					currentProduct.setReadOnly(true);
			}
		}
		
		// The selected index counts only products that were added (0, 1, 2, ...), so skipped
		// products do not use a number.
		if (currentElement.equals("Product") && currentProduct != null) {
			currentProduct.loadItems();
			currentProduct.setSelectedIndex(productIndex);
			productIndex++;
			products.add(currentProduct);
			
			currentProduct = null;
		}
		
		currentElement = "";
	}
	
	private boolean containsNwstTag(String txt) {
		return txt.indexOf("{NWST}") != -1;
	}
	
	
	private boolean containsPhyspTag(String txt) {
		return txt.indexOf("{PHYSP}") != -1;
	}
	
	private boolean containsVamtTag(String txt) {
		return txt.indexOf("{VAMT}") != -1;
	}

	
}
