package com.quavinor.simpay;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shared state for the request methods. Each request runs on its own new thread and reports back
 * only through these statics and the Result and Confirm flags, then posts its Runnable to the
 * given Handler, which runs it on that handler's thread.
 */
public class ActivityHelper {
	public static int TRANSACTION_TYPE;
	public static String RESULT = "";
	public static boolean REQUEST_RESULT;
	public static String PASSWORD = "";
	public static String PINLESS_RESPONSE = "";
	public static String Receipt = "";
	public static String SOFT_VER;
	public static int COUNT;
	public static int STATE = 1;
	/**
	 * Address pieces; the requests in this class take their full address from the keyUrl
	 * preference instead.
	 */
	public static String URL = "https://";
	public static String URLPath = ":444";
	public static String URLPathEnd = "/EcSoap";
	public static byte[] soapResult;
	public static String TERMINAL_ID = "64039";
	/**
	 * 120000 ms is two minutes.
	 */
	public static long EXECUTE_TIME_OUT = 120000;

	/**
	 * Replaces the five XML special characters so a value can sit inside element text without
	 * ending the tag early. For example, a<b&c becomes a&lt;b&amp;c. Null returns null, which the
	 * string concatenation then writes as the text null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Sized for the input; the builder grows when entities make the output longer.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sends a PinlessRequest with imeiData as TerminalParameter and returns at once. On success
	 * Confirm.btnStr holds the PIN from the response; on any failure Result.REQUEST_DIRECT is set
	 * and RESULT holds the message. The confirm Runnable is posted exactly once on every path.
	 */
	public static void requestPinlessWithParam(final Context c,
			final String productCode, final String amount,
			final String imeiData, final Handler handler,
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = preference(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = preference(c, "keyUrl", "", true);
				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				// 20000 ms network timeout for this call.
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = preference(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// The whole request is built as one string and sent as the single RequestXml
					// property. User-entered values go through escapeXml so they cannot break this
					// structure.
					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>"
							+ "<ClerkId>NUL</ClerkId>"
							+ "<TerminalParameter>" + escapeXml(imeiData)
							+ "</TerminalParameter>" + "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							preference(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					// ksoap2's .NET compatibility mode; it changes how the RequestXml parameter is
					// written, so it must stay in step with the service.
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					// A transport or fault error reports the raw exception message and returns
					// early. The finally block below still runs, so REQUEST_DATA is set on this
					// path too.
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();

						handler.post(confirm);

						return;
					}

					// The record count and the saved response data are updated before the status
					// check. This means they change for rejected responses as well as accepted
					// ones.
					PinlessResponse CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					// A client reference of "0" means the server accepted the request. If it is
					// null, equals throws and the outer catch reports a generic error.
					if (u.equals("0")) {
						// This is set before posting so the confirm Runnable can read the PIN when
						// it runs.
						Confirm.btnStr = CNewPinless.getPin();

						handler.post(confirm);
						
					} else {

						Result.REQUEST_DIRECT = true;
						RESULT = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;
					// A missing or empty message, which is typical of a timeout, is shown as the
					// timeout text.
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					// This runs on every exit, including the early return after a failed call.
					Result.REQUEST_DATA = true;
					System.gc();
				}
			}

		}.start();

	}

	/**
	 * Same flow as requestPinlessWithParam, with the caller's PIN added as a PIN element after
	 * ClerkId.
	 */
	public static void requestPinlessWithPin(final Context c,
			final String productCode, final String amount,
			final String imeiData, final String pin, final Handler handler,
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = preference(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = preference(c, "keyUrl", "", true);
				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = preference(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							+ "<PIN>" + escapeXml(pin) + "</PIN>"
							+ "<TerminalParameter>" + escapeXml(imeiData)
							+ "</TerminalParameter>" + "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							preference(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();

						handler.post(confirm);

						return;
					}

					PinlessResponse CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {
						Confirm.btnStr = CNewPinless.getPin();

						handler.post(confirm);
						

					} else {

						Result.REQUEST_DIRECT = true;
						RESULT = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.REQUEST_DATA = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Same flow, but with no TerminalParameter. On success Confirm.btnStr receives the tip amount
	 * rather than a PIN.
	 */
	public static void requestPinlessBasic(final Context c,
			final String productCode, final String amount,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = preference(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = preference(c, "keyUrl", "", true);
				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);
				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = preference(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							preference(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();

						handler.post(confirm);

						return;
					}

					PinlessResponse CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {
						Confirm.btnStr = CNewPinless.getTipAmount();

						handler.post(confirm);
						

					} else {

						Result.REQUEST_DIRECT = true;
						RESULT = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.REQUEST_DATA = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Same flow, with amount also sent as TerminalParameter. On success Confirm.btnStr is not
	 * touched, so the confirm Runnable sees whatever value it already held.
	 */
	public static void requestPinlessSimple(final Context c,
			final String productCode, final String amount,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = preference(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = preference(c, "keyUrl", "", true);
				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = preference(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							+ "<TerminalParameter>" + escapeXml(amount) + "</TerminalParameter>"
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							preference(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();

						handler.post(confirm);

						return;
					}

					PinlessResponse CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {

						handler.post(confirm);
						

					} else {

						Result.REQUEST_DIRECT = true;
						RESULT = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.REQUEST_DATA = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Same flow, with smsData wrapped in an SMSDATA element inside a CDATA section of
	 * TerminalParameter.
	 */
	public static void requestPinlessSms(final Context c,
			final String productCode, final String amount,
			final String smsData,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = preference(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = preference(c, "keyUrl", "", true);
				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);
				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = preference(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							+ "<TerminalParameter><![CDATA[<SMSDATA>" + escapeXml(smsData) + "</SMSDATA >]]></TerminalParameter>"
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							preference(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();

						handler.post(confirm);

						return;
					}

					PinlessResponse CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {

						handler.post(confirm);
						
					} else {

						Result.REQUEST_DIRECT = true;
						RESULT = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.REQUEST_DATA = true;
					
					System.gc();
				}
			}

		}.start();

	}

	/**
	 * Sends a ChangeStPass request. The run Runnable is posted once as soon as the call returns
	 * and again after the outcome is recorded, so it must tolerate running twice.
	 */
	public static void changeStationPassword(final Context c,
			final Handler handler, final Runnable run, final String newPass) {

		new Thread() {
			@Override
			public void run() {
				RESULT = "";

				String Text = preference(c, "keyTer", "", true);
				String Text2 = preference(c, "keyPas", "", true);
				String url = preference(c, "keyUrl", "", true);

				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				SoapSerializationEnvelope soapEnvelop;

				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "Process";
				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;

				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// The sequence is fixed at 0 for this request type. SoftVer here comes from
					// the static SOFT_VER, not from getVersionName.
					String body = "<RequestXml>" + "<TerminalId>" + Text
							+ "</TerminalId>" + "<Password>" + escapeXml(Text2)
							+ "</Password>" + "<Language>"
							+ getLanguageCode(c) + "</Language>"
							+ "<Sequence>0</Sequence>" + "<Type>ChangeStPass</Type>"
							+ "<NewPassword>" + escapeXml(newPass) + "</NewPassword>"
							+ "<SoftVer>" + SOFT_VER + "</SoftVer>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;

					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {

						RESULT = e.getMessage();
						handler.post(run);

						Result.REQUEST_DIRECT = true;
						return;
					}

					handler.post(run);

					PinlessResponse CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						RESULT = CPinless.getStatusDescription();
						// The new password is kept under keyPas only after the server accepts it.
						// On any failure the old password stays in place for later requests.
						preference(c, "keyPas", newPass, false);
						Result.REQUEST_DATA = true;
						// Only this success branch clears REQUEST_DIRECT. Every other exit sets it
						// to true.
						Result.REQUEST_DIRECT = false;
						handler.post(run);
						return;
					} else {
						RESULT = CPinless.getStatusDescription();
						Result.REQUEST_DIRECT = true;
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
						handler.post(run);
					}

					Result.REQUEST_DIRECT = true;
					return;

				}

				finally {

					System.gc();
				}

			}

		}.start();

	}
	
	/**
	 * Runs on the caller's thread with no network call. The transaction is recorded and
	 * REQUEST_DATA is set before confirm is posted, so confirm sees both.
	 */
	public static void executeAndNotify(final Context c, final int transactionType,final String password,
			final Handler handler,
			final Runnable confirm) {
		setTransaction(c, transactionType, password);
		Result.REQUEST_DATA = true;
		
		handler.post(confirm);
		

	}

	/**
	 * Sends a GetLastTrans request using the stored sequence. On success RESULT holds the receipt
	 * text from buildReceipt(false), not a status message.
	 */
	public static void fetchLastTransaction(final Context c,
			final Handler handler, final Runnable run) {
		new Thread() {
			@Override
			public void run() {

				RESULT = "";
				String seq, Text, Text2, Text3, url;
				seq = preference(c, "keySeq", "", true);
				Text = preference(c, "keyTer", "", true);
				Text2 = preference(c, "keyPas", "", true);
				Text3 = preference(c, "keyPV", "", true);
				url = preference(c, "keyUrl", "", true);
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				SoapSerializationEnvelope soapEnvelop;

				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "Process";
				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;

				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// Unlike the pinless requests, an empty stored sequence is sent as-is here.
					String body = "<RequestXml>" + "<TerminalId>" + Text
							+ "</TerminalId>" + "<Password>" + escapeXml(Text2)
							+ "</Password>" + "<Language>"
							+ getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<Type>GetLastTrans</Type>" + "<SoftVer>"
							+ SOFT_VER + "</SoftVer>"
							+ "<ProductVer>" + Text3 + "</ProductVer>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;

					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {

						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();
						handler.post(run);

						return;
					}

					PinlessResponse CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						RESULT = CPinless.buildReceipt(false);
						Result.REQUEST_DATA = true;
						handler.post(run);
						return;
					} else {
						Result.REQUEST_DIRECT = true;
						RESULT = CPinless.getStatusDescription();
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;

					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
						handler.post(run);
					}

					return;

				}

				finally {

					System.gc();
				}

			}

		}.start();

	}

	/**
	 * Sends a GetbalanceSt request on a new thread. The outcome is reported through RESULT and the
	 * Result flags when run is posted.
	 */
	public static boolean fetchBalanceStatus(final Context c,
			final Handler handler, final Runnable run) {
		new Thread() {
			@Override
			public void run() {

				RESULT = "";
				String Text, Text2, Text3, url;

				Text = preference(c, "keyTer", "", true);
				Text2 = preference(c, "keyPas", "", true);
				Text3 = preference(c, "keyPV", "", true);
				url = preference(c, "keyUrl", "", true);
				
				// The stored receipt number is reset to "0" before the request is sent. Pinless
				// requests sent afterwards use 0 for ReceiptNo and Receipt until the value is
				// changed again.
				preference(c, "keyRec", "0", false);
				
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				SoapSerializationEnvelope soapEnvelop;

				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "Process";
				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;

				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>" + "<TerminalId>" + Text
							+ "</TerminalId>" + "<Password>" + escapeXml(Text2)
							+ "</Password>" + "<Language>"
							+ getLanguageCode(c) + "</Language>"
							+  "<Sequence>0</Sequence><Type>GetbalanceSt</Type><SoftVer>"
							+ SOFT_VER + "</SoftVer>"
							+ "<ProductVer>" + Text3 + "</ProductVer>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;

					String soapResult;
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {

						Result.REQUEST_DIRECT = true;
						RESULT = e.getMessage();
						handler.post(run);

						return;
					}

					PinlessResponse CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						// On success a fixed message is shown instead of the server's status
						// description.
						RESULT = "Init OK";
						Result.REQUEST_DATA = true;
						handler.post(run);
						return;
					} else {
						Result.REQUEST_DIRECT = true;
						RESULT = CPinless.getStatusDescription();
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					Result.REQUEST_DIRECT = true;

					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						RESULT = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						RESULT = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
						handler.post(run);
					}

					return;

				}

				finally {

					System.gc();
				}

			}

		}.start();

		return Result.REQUEST_DATA;

	}
	
}
