package com.quavinor.simpay;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Static helpers that send terminal requests as one SOAP "Process" call carrying a RequestXml
 * string. Outcomes come back through the static resultMessage and the Result flags, and the
 * caller's runnable is then posted on its handler.
 */
public class ActivityHelper {

	public static String urlScheme = "https://";
	public static String portSuffix = ":444";
	public static byte[] key;
	public static String SoftVer;
	public static int confirm_failure_count;
	public static String broadcast = "";
	public static String TempBal = "";
	public static String tx = "";
	/**
	 * 60 * 2 * 1000 = 120000 ms, which is two minutes.
	 */
	public static long thread_time_out = 60 * 2 * 1000;
	public static int mode = 1;
	public static boolean thread_status;
	public static String ServicePath = "/EcSoap";
	public static String AppCode = "64039";
	public static int temp0;
	public static String[] res = new String[6];
	public static String[] addcardTemp = new String[7];

	public static void checkVersion(final Context ctx, final Handler handler,
			final Runnable runnable) {

		// A plain thread per call, so checks started back to back can run at the same time.
		Thread thread = new Thread() {
			public void run() {

				resultMessage = "";

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				String Prode = (String) accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				final String pUrlString = (String) accessPref(ctx, "keyUrl", "",
						true);
				final String pTID = (String) accessPref(ctx, "keyTer", "", true);
				final String pPas = (String) accessPref(ctx, "keyPas", "", true);

				// The 20 * 1000 ms (20 s) timeout applies to the transport only. An expired call
				// lands in the catch and posts an error message.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				Boolean errorstatu = false;
				try {
					SoapObject request = new SoapObject("http://tempuri.org/", "Process");
					request.addProperty(
							"RequestXml",
							"<RequestXml><TerminalId>"
									+ pTID
									+ "</TerminalId><Password>"
									+ pPas
									+ "</Password><Language>"
									+ getLagu(ctx)
									+ "</Language><Sequence>"
									+ Ser
									+ "</Sequence><Type>Version</Type><SoftVer>"
									+ SoftVer + "</SoftVer><ProductVer>" + Prode
									+ "</ProductVer></RequestXml>");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					// ksoap2 writes the parameter elements in the form the .NET service expects.
					// The SOAP action string below must match the service contract exactly.
					envelope.dotNet = true;
					envelope.bodyOut = request;

					try {

						androidHttpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						resultMessage = envelope.getResponse().toString();

						Result.isTransactionMode = true;
						handler.post(runnable);
					} catch (Exception e) {
						resultMessage = e.toString();

						Result.isDirectMode = true;
						handler.post(runnable);
						errorstatu = true;
					}
					if (!errorstatu) {
						String tempstr = envelope.getResponse()
								.toString();
						String statudcode = extractTag(tempstr, "StatusCode");
						resultMessage = statudcode.equals("0") ? extractTag(
								tempstr, "Version") : extractTag(tempstr,
								"StatusDescription");
						handler.post(runnable);
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					// A null or empty message is replaced by the timeout text, so the user never
					// sees the error prefix alone.
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
				} finally {
					// The finally runs on every exit, including error paths that already set
					// isDirectMode and early returns. It runs after the post, so the runnable
					// cannot count on seeing this flag set yet.
					Result.isTransactionMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}

	/**
	 * Shared by every request method and by the posted runnables, so each path sets it before
	 * posting. A later call overwrites it, and downloadOrderFile reads the value an earlier call
	 * left here.
	 */
	public static String resultMessage = "";

	/**
	 * Sends an Order with card track data. pPFB is inserted as raw XML inside PRODUCTSTRING, so
	 * the caller must pass well-formed product elements.
	 */
	public static void submitPayment(final Context ctx, final Handler handler,
			final Runnable runnable, final String pPFB, final String mag,
			final String pcardData) {

		// Each call creates its own single-thread executor, so two calls are not queued behind
		// each other.
		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = (String) accessPref(ctx, "keyUrl", "", true);
				String pTID = (String) accessPref(ctx, "keyTer", "", true);
				String pPas = (String) accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				try {
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + getLagu(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><PRODUCTSTRING><VERSION>3.0</VERSION>"
							+ "<ALLOWPARTIAL>false</ALLOWPARTIAL>"
							+ "<CONFIRM></CONFIRM>" + pPFB
							+ "</PRODUCTSTRING><Type>Order</Type><SoftVer>"
							+ SoftVer + "</SoftVer>"
							+ "<TerminalOption>ps</TerminalOption><CardTrack>"
							+ TextUtils.htmlEncode(String.valueOf(mag)) + ","
							+ TextUtils.htmlEncode(String.valueOf(pcardData))
							+ "</CardTrack></RequestXml>";

					SoapObject request = new SoapObject(XSD_TAG, method_name_process);
					request.addProperty("RequestXml", request_data);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String reallyResMsg;
					try {

						androidHttpTransport.call(SOAP_ACTION, envelope);
						reallyResMsg = envelope.getResponse().toString();
						resultMessage = reallyResMsg;
					} catch (Exception e) {
						// Transport failure: getMessage() may be null here, unlike in the outer
						// catch, which substitutes the timeout text.
						Result.isDirectMode = true;
						resultMessage = e.getMessage();

						handler.post(runnable);
						return;
					}

					PinlessResponse resp = parseResponse(ctx, reallyResMsg);

					String sttuscodeStr = resp.getStatusCode();

					// Response keys are saved before the status check, so they are stored on
					// failure too.
					saveResponseKeys(ctx, reallyResMsg, resp);

					if (sttuscodeStr.equals("0")) {
						resultMessage = resp.getStatusDescription();

						String resStr = reallyResMsg;
						int pStart = resStr.indexOf("<OrderNo>");
						int pEnd = resStr.indexOf("</OrderNo>");
						// 9 is the length of "<OrderNo>". In "<OrderNo>123</OrderNo>", pStart = 0
						// and pEnd = 12, so the result is "123". If the tag is absent, indexOf
						// gives -1, substring throws, and the outer catch reports the error.
						String Data = resStr.substring(pStart + 9, pEnd);
						accessPref(ctx, "KeyOrd", Data, false);

						saveMerchantInfo(ctx, resp);

						// Replaces the status description set above, so the runnable receives the
						// receipt text.
						resultMessage = buildReceipt(ctx, mag, resp.getReference());

						// The runnable is posted 4000 ms (4 s) after success. Error paths post it
						// immediately.
						handler.postDelayed(runnable, 4000);

						return;
					} else {
						Result.isDirectMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
					return;
				} finally {

					Result.isTransactionMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * A missing keyMer or keyTer value is appended as "null" by string concatenation. Status list
	 * entries are appended with no separator of their own.
	 */
	public static String buildReceipt(Context ctx, String mag,
			String pcth_code) {

		ArrayList<String> list = loadStatusList(ctx);

		StringBuilder sb = new StringBuilder();
		sb.append("Date/Time: ");
		sb.append(formatNow(true) + "\n");
		sb.append("Merchint ID: ");
		sb.append((String) accessPref(ctx, "keyMer", null, true) + "\n");
		sb.append("Terminal ID: ");
		sb.append((String) accessPref(ctx, "keyTer", null, true) + "\n");
		sb.append("Software: ");
		sb.append(getVersionName(ctx) + "\n");
		sb.append("Product Version: ");
		sb.append((String) accessPref(ctx, "keyPV", "", true) + "\n");
		sb.append("Demo: ");
		sb.append((LoginScreen.demoMode ? "ON" : "OFF") + "\n");
		sb.append("Sales Person: ");
		sb.append(mag + "\n");
		sb.append("Reference: ");
		sb.append(pcth_code + "\n");
		sb.append("Physical products purchase" + "\n");

		for (int i = 0; i < list.size(); i++) {
			sb.append("" + list.get(i));

		}
		sb.append("End of receipt...................\n");

		return sb.toString();
	}

	/**
	 * Sends an Order without card data.
	 */
	public static void submitOrder(final Context ctx, final Handler handler,
			final Runnable runnable, final String pPFB) {

		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {
				// The product string is stored before the request, so it is kept even if the call
				// fails.
				accessPref(ctx, "keySavePFB", pPFB, false);

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = (String) accessPref(ctx, "keyUrl", "", true);
				String pTID = (String) accessPref(ctx, "keyTer", "", true);
				String pPas = (String) accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				try {
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + getLagu(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><PRODUCTSTRING><VERSION>3.0</VERSION>"
							+ "<ALLOWPARTIAL>false</ALLOWPARTIAL>"
							+ "<CONFIRM></CONFIRM>" + pPFB
							+ "</PRODUCTSTRING><Type>Order</Type><SoftVer>"
							+ SoftVer + "</SoftVer>" + "</RequestXml>";

					SoapObject request = new SoapObject(XSD_TAG, method_name_process);
					request.addProperty("RequestXml", request_data);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String resStr;
					try {

						androidHttpTransport.call(SOAP_ACTION, envelope);
						resStr = envelope.getResponse().toString();
						resultMessage = resStr;

					} catch (Exception e) {
						Result.isDirectMode = true;
						resultMessage = e.getMessage();

						handler.post(runnable);
						return;
					}

					PinlessResponse resp = parseResponse(ctx, resStr);
					String sttuscodeStr = resp.getStatusCode();

					if (sttuscodeStr.equals("0")) {
						int pStart = resStr.indexOf("<OrderNo>");
						int pEnd = resStr.indexOf("</OrderNo>");
						String order = resStr.substring(pStart + 9, pEnd);
						accessPref(ctx, "KeyOrd", order, false);

						saveResponseKeys(ctx, resStr, resp);
						saveMerchantInfo(ctx, resp);

						// keySaveSFB is set to "1" only after a successful order.
						accessPref(ctx, "keySaveSFB", "1", false);

						handler.postDelayed(runnable, 4000);

						return;
					} else {
						saveResponseKeys(ctx, resStr, resp);
						Result.isDirectMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
					return;
				} finally {

					Result.isTransactionMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * With order_number_input true, the stored order number is used directly. Otherwise the
	 * StatusCode in the current resultMessage, usually from the preceding order call, decides
	 * whether the stored number may be used.
	 */
	public static void downloadOrderFile(final Context ctx, final Handler handler,
			final Runnable runnable, final boolean order_number_input) {

		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {

				String OrdNo = "";

				if (order_number_input) {

					OrdNo = (String) accessPref(ctx, "KeyOrd", "", true);
				} else {
					try {
						String is_available = (String) extractTag(
								resultMessage, "StatusCode");

						if (is_available.equals("0")) {

							OrdNo = (String) accessPref(ctx, "KeyOrd", "", true);

							// A stored value of "input" counts as no order number. A usable number
							// is copied to KeyLastOrd.
							if (OrdNo != null && !OrdNo.equals("input")) {
								accessPref(ctx, "KeyLastOrd", OrdNo, false);
							} else {
								Result.isDirectMode = true;
								resultMessage = "<StatusCode>1</StatusCode><StatusDescription>Order Number is empty!</StatusDescription>";
								handler.post(runnable);

							}

						} else {
							Result.isDirectMode = true;
							handler.post(runnable);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = (String) accessPref(ctx, "keyUrl", "", true);
				String pTID = (String) accessPref(ctx, "keyTer", "", true);
				String pPas = (String) accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);

				try {
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + getLagu(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><OrderNo>" + OrdNo
							+ "</OrderNo><Type>FileDownload</Type>"
							+ "<FileType>9</FileType><SoftVer>" + SoftVer
							+ "</SoftVer>" + "</RequestXml>";

					SoapObject request = new SoapObject(XSD_TAG, method_name_process);
					request.addProperty("RequestXml", request_data);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String tempResultMessage;
					try {

						androidHttpTransport.call(SOAP_ACTION, envelope);
						tempResultMessage = envelope.getResponse().toString();
					} catch (Exception e) {

						Result.isDirectMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}
					extractTag(tempResultMessage, "StatusCode");
					PinlessResponse resp = parseResponse(ctx, tempResultMessage);
					String getAuthcode = resp.getStatusCode();
					if (getAuthcode.equals("0")) {
						saveResponseKeys(ctx, tempResultMessage, resp);
						saveMerchantInfo(ctx, resp);
						resultMessage = tempResultMessage;
						// isBatchPending is set only when the download succeeds.
						Result.isBatchPending = true;
						handler.post(runnable);
					} else {
						saveResponseKeys(ctx, tempResultMessage, resp);
						Result.isDirectMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
				} finally {

					Result.isTransactionMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * Requests the balance. On success the new balance is stored under keyEb and shown with the
	 * receipt text.
	 */
	public static void checkBalance2(final Context ctx, final Handler handler,
			final Runnable runnable) {

		Thread thread = new Thread() {
			public void run() {

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				String Prode = (String) accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = (String) accessPref(ctx, "keyUrl", "", true);
				String pTID = (String) accessPref(ctx, "keyTer", "", true);
				String pPas = (String) accessPref(ctx, "keyPas", "", true);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);

				try {

					SoapObject request = new SoapObject("http://tempuri.org/", "Process");
					request.addProperty(
							"RequestXml",
							"<RequestXml><TerminalId>" + pTID
									+ "</TerminalId><Password>" + pPas
									+ "</Password><Language>" + getLagu(ctx)
									+ "</Language><Sequence>" + Ser
									+ "</Sequence><Type>GetBalanceSt</Type>"
									+ "<SoftVer>" + SoftVer
									+ "</SoftVer><ProductVer>" + Prode
									+ "</ProductVer></RequestXml>");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String reallyResMsg;
					try {

						androidHttpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						reallyResMsg = envelope.getResponse().toString();
					} catch (Exception e) {

						Result.isDirectMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;

					}
					PinlessResponse resp = parseResponse(ctx, reallyResMsg);
					String sttuscodeStr = resp.getStatusCode();
					// Keys and merchant info are saved whatever the status code is.
					saveResponseKeys(ctx, reallyResMsg, resp);
					saveMerchantInfo(ctx, resp);
					if (sttuscodeStr.equals("0")) {

						accessPref(ctx, "keyEb", resp.getBalance(), false);

						resultMessage = "***Balance***\n\n";
						resultMessage += ctx.getString(R.string.ID_NEWBAL)
								+ resp.getBalance() + "\n";
						resultMessage += buildReceiptText(ctx, "Balance");
						// On success both flags may end up set, because isTransactionMode is set
						// here and again in the finally.
						Result.isTransactionMode = true;
						handler.post(runnable);
						return;
					} else {

						Result.isDirectMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
					return;
				} finally {
					Result.isTransactionMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}

	/**
	 * The amount printed is the caller's amt, not a value taken from the response.
	 */
	private static String buildSuccessReceipt(final Context ctx,
			final String rmId, final String terminalId,
			final PinlessResponse resp, final String amt) {
		return "<" + ctx.getString(R.string.ID_ECASHTSUCCESS) + ">" + "\n"
				+ ctx.getString(R.string.ID_ECASHRMID) + " " + rmId + "\n"
				+ ctx.getString(R.string.ID_ECASHRB) + " " + resp.getRb() + "\n"
				+ ctx.getString(R.string.amount) + " " + amt
				+ "\n--------------------------------\n"
				+ ctx.getString(R.string.ID_ECASHMYBALANCE) + " "
				+ resp.getMyBalance() + "\n"
				+ ctx.getString(R.string.ID_ECASHTRANSNO) + " " + resp.getTransNo() + "\n"
				+ ctx.getString(R.string.ID_ECASHTID) + " " + terminalId + "\n"
				+ resp.getDate() + " " + resp.getTime();
	}

	private static String buildCollectReceipt(final Context ctx, final String localRef,
			final PinlessResponse resp) {
		return "<" + ctx.getString(R.string.ID_COLLECTSUC) + ">" + "\n"
				+ ctx.getString(R.string.ID_SOURCEMER) + " "
				+ accessPref(ctx, "keyMer", "", true) + "\n"
				+ ctx.getString(R.string.ID_COLLECTEDAMU) + " " + localRef + "\n"
				+ resp.getDate() + " " + resp.getTime();
	}

	/**
	 * Sends a PinlessRequest. Amount and reference are escaped, and ClerkId is always 00.
	 */
	public static void payPinless(final Context ctx, final String rmId,
			final String amt, final Handler handler, final Runnable runnable) {

		Thread thread = new Thread() {
			public void run() {

				String Ser = (String) accessPref(ctx, "keySeq", "", true);
				accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = (String) accessPref(ctx, "keyUrl", "", true);
				String pTID = (String) accessPref(ctx, "keyTer", "", true);
				String pPas = (String) accessPref(ctx, "keyPas", "", true);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				try {

					SoapObject request = new SoapObject("http://tempuri.org/", "Process");
					request.addProperty("RequestXml", "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Amount>" + TextUtils.htmlEncode(String.valueOf(amt))
							+ "</Amount><ClerkId>00</ClerkId>"
							+ "<ProdCode>EFRDEP</ProdCode><TransRef>"
							+ TextUtils.htmlEncode(String.valueOf(rmId))
							+ "</TransRef><Sequence>" + Ser + "</Sequence>"
							+ "<Type>PinlessRequest</Type><SoftVer>" + SoftVer
							+ "</SoftVer></RequestXml>");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String reallyResMsg;
					try {

						androidHttpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						reallyResMsg = envelope.getResponse().toString();
					} catch (Exception e) {

						Result.isDirectMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;

					}
					PinlessResponse resp = parseResponse(ctx, reallyResMsg);
					String sttuscodeStr = resp.getStatusCode();
					// Saved before the status check, so a failed request still updates the stored
					// keys.
					saveResponseKeys(ctx, reallyResMsg, resp);
					saveMerchantInfo(ctx, resp);
					if (sttuscodeStr.equals("0")) {
						// without a confirmation the payment still has to be confirmed
						if (resp.getConfirmation() == null) {
							// confirmPinless receives the same handler and runnable, so this
							// thread posts nothing itself on this branch.
							confirmPinless(ctx, rmId, amt, handler, runnable);
						} else {
							resultMessage = buildSuccessReceipt(ctx, rmId, pTID,
									resp, amt);
							Result.isTransactionMode = true;
							handler.post(runnable);
						}
						return;
					} else {
						Result.isDirectMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isDirectMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
					return;
				} finally {
					Result.isTransactionMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}

}
