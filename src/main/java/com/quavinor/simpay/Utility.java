/*
 * Sends SOAP 1.1 requests to a payment gateway on background threads and records batches of pin
 * rows from a local database into shared static arrays. Each request method reads terminal
 * credentials and a sequence number through accessPref and builds a RequestXml string. It posts
 * the call with ksoap2, runs the reply through parseResponse, saveResponseKeys and
 * saveMerchantInfo, and puts the outcome in the shared static resultMessage. It then posts
 * workMessages to the caller's Handler, so the caller reads resultMessage only from that runnable.
 * The Result flags isVoucherMode and ecashTranMode carry whether the request failed or succeeded.
 */
package com.quavinor.simpay;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every field here is static, so all screens and every worker thread started below read and
 * overwrite the same values.
 */
public class Utility extends ActivityHelper {
	public static boolean			enabledA				= false;

	public static int				mode					= 1;
	public static String			cachedValue				= "";
	public static String			cachedValue2			= "";
	public static String			lastReceipt				= "";
	public static long				timeoutMillis			= 120000;							// 120
																								// sec
	public static String			servicePath				= "/EcSoap";
	/**
	 * In the code shown, only sendProcess reads this field; the other request methods take their
	 * endpoint from the keyUrl preference.
	 */
	public static String			serviceUrl				= "https://soap-gateway.example:2053/EcSoap";
	public static String			defaultPort				= "64039";
	public static byte[]			dataBytes;
	public static boolean			finished				= false;
	public static int				rowCount				= 0;

	/**
	 * Rebuilt by each processRows call as a_size rows of seven strings each, in the column order
	 * picked for l_Fields.
	 */
	public static String[][]		menuGroups;
	/**
	 * Its length sets the row width when processRows allocates menuGroups, and after a run it
	 * holds the last row read, so it stays at seven entries.
	 */
	public static String[]			cardFields				= new String[7];
	/**
	 * Holds column 0 of each row processRows reads, in cursor order, and is replaced with a new
	 * list on every call.
	 */
	public static ArrayList<String>	recentItems				= new ArrayList<String>();

	// Copies the queried rows into menuGroups and stores every row that is
	// not marked "M".
	public static void processRows(Context context, String a_response,
			String a_amount, String a_productName, Handler handler,
			Runnable a_workMessages, int a_size, boolean a_lastSplit) {

		// Cleared so a stale message from an earlier request is not mistaken for this run's
		// result.
		resultMessage = "";
		PinBatchDb l_batchManager = new PinBatchDb(context);
		l_batchManager.open();
		// Groups every insertPin call in the loop into one transaction, which is marked successful
		// and ended only after the loop finishes.
		l_batchManager.beginTransaction();
		int l_i = 0;
		// Sized before the loop from a_size, so the array has exactly as many rows as the loop
		// writes.
		menuGroups = new String[a_size][cardFields.length];

		// The query is limited to a_size rows for the given product and amount, and the loop below
		// reads that many rows without checking the cursor's count.
		Cursor l_cursor = l_batchManager.queryPins(a_productName, a_amount,
				a_size, false);
		recentItems = new ArrayList<String>();

		for (int i = 0; i < a_size; i++) {

			// Seven columns (3, 4, 5, 8, 9, 10, 11) go to the in-memory row, while l_Sent below
			// reorders them for storage and adds columns 6 and 7.
			String[] l_Fields = new String[] { l_cursor.getString(3),
					l_cursor.getString(4), l_cursor.getString(5),
					l_cursor.getString(8), l_cursor.getString(9),
					l_cursor.getString(10), l_cursor.getString(11) };
			String lastRecentItem = l_cursor.getString(0);
			recentItems.add(lastRecentItem);
			// Index 7 is left empty.
			String[] l_Sent = new String[] { l_cursor.getString(3),
					l_cursor.getString(4), l_cursor.getString(5),
					l_cursor.getString(8), l_cursor.getString(9),
					l_cursor.getString(6), l_cursor.getString(7),
					null, l_cursor.getString(10),
					l_cursor.getString(11) };
			// l_Sent[8] holds cursor column 10, so that column must not be null here. Rows whose
			// column 10 is "M" are not re-inserted, and the last insertPin flag is true for every
			// split except the last one.
			if (!l_Sent[8].equals("M"))
				l_batchManager.insertPin(context, a_productName, a_amount,
						l_Sent, true, !a_lastSplit);
			// Each iteration gets a fresh array, so menuGroups rows never share storage with one
			// another.
			cardFields = l_Fields;
			menuGroups[l_i] = cardFields;
			l_i++;
			// The cursor advances only at the end of the iteration, so every getString call above
			// reads the same row.
			l_cursor.moveToNext();
		}
		l_batchManager.setTransactionSuccessful();
		l_batchManager.endTransaction();
		PinBatchDb.close();
		// With both flags false the stamp has the form year-month-day hour:minute:second, and it
		// is split and stored under the "time" preference only when not null.
		lastSyncTime = formatTimestamp(context, false, false);
		if (lastSyncTime != null) {
			Utility.splitTimeParts();
			accessPref(context, "time", lastSyncTime, true);
		}
		incrementRecordCount(context);
		Result.ecashTranMode = true;
		// When a batch is split, only the call with a_lastSplit set notifies the caller, so one
		// batch yields one callback.
		if (a_lastSplit) {
			handler.post(a_workMessages);
		}
	}

	/**
	 * htmlEncode escapes <, >, & and quotes, so caller-supplied values cannot break the
	 * RequestXml; for example "A&B" becomes "A&amp;B". A null stays null and is then concatenated
	 * as the text "null".
	 */
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Builds a timestamp from the device clock and default time zone. With a_isMini false it
	 * returns "YYYY-MM-DD hh:mm:ss"; mini with kept date gives the eight digits "MMDDhhmm"; mini
	 * without it gives "YYYY:MM:DD hh:mm:ss". a_isKeptDate is ignored unless a_isMini is set.
	 */
	public static String formatTimestamp(Context context, boolean a_isMini,
			boolean a_isKeptDate) {
		Calendar c = Calendar.getInstance();
		String myYear = Integer.toString(c.get(Calendar.YEAR));
		String myDay;
		String myHour;
		String myMinute;
		String mySecond;
		// Calendar.MONTH counts from 0, so 1 is added; every part is then left-padded to two
		// digits, so month 3 becomes "03" and hour 9 becomes "09".
		String myMonth = Integer.toString(c.get(Calendar.MONTH) + 1);
		if (myMonth.length() < 2) {
			myMonth = "0" + myMonth;
		}
		myDay = Integer.toString(c.get(Calendar.DATE));
		if (myDay.length() < 2) {
			myDay = "0" + myDay;
		}
		myHour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		if (myHour.length() < 2) {
			myHour = "0" + myHour;
		}
		myMinute = Integer.toString(c.get(Calendar.MINUTE));
		if (myMinute.length() < 2) {
			myMinute = "0" + myMinute;
		}
		mySecond = Integer.toString(c.get(Calendar.SECOND));
		if (mySecond.length() < 2) {
			mySecond = "0" + mySecond;
		}

		if (a_isMini) {
			if (a_isKeptDate)
				return myMonth + myDay + myHour + myMinute;
			else
				return myYear + ":" + myMonth + ":" + myDay + " " + myHour + ":"
						+ myMinute + ":" + mySecond;
		} else
			return myYear + "-" + myMonth + "-" + myDay + " " + myHour + ":"
					+ myMinute + ":" + mySecond;
	}

	/**
	 * Requests a pin for a product and value code. Each call creates its own single-thread
	 * executor, so overlapping calls run at the same time and write the same static resultMessage.
	 */
	public static void sendPinRequest(final Context context,
			final String receipt, final String valueCode,
			final String productCode, final Handler handler,
			final Runnable workMessages) {

		// Run the single thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor's thread, so any screen update must come from the posted
				// workMessages runnable and not from here.
				resultMessage = "";
				boolean l_Success = false;
				String l_ReceiptNo;
				String l_Sequence;

				String l_Url;
				String l_TerminalId;
				String l_Password;

				String l_ProductVer;
				boolean l_Resume = true;

				// Every request reads the same preference keys: sequence, endpoint URL, terminal
				// id, product version and password, plus the receipt number for this request.
				l_Sequence = accessPref(context, "keySeq", "", l_Resume);
				if (l_Sequence == "")
					l_Sequence = "0";

				l_Url = Utility.accessPref(context, "keyUrl", "", l_Resume);

				l_TerminalId = accessPref(context, "keyTer", "", l_Resume);
				l_ProductVer = accessPref(context, "keyPV", "", l_Resume);
				l_Password = Utility.accessPref(context, "keyPas", "", l_Resume);
				// The transport below is built with a 20000 ms timeout, 20 seconds per call,
				// separate from the timeoutMillis field.
				l_ReceiptNo = Utility.accessPref(context, "keyRec", "", l_Resume);
				// Request for PIN code.
				HttpTransportSE l_transport = new HttpTransportSE(l_Url, 20000);

				try {
					SoapObject l_request = new SoapObject("http://tempuri.org/",
							"PinRequest");
					// Only the three caller arguments pass through xmlText; the preference values,
					// language code and softVersion are inserted exactly as stored.
					l_request
							.addProperty("RequestXml",
									"<RequestXml><TerminalId>"
											+ l_TerminalId
											+ "</TerminalId><Password>"
											+ l_Password
											+ "</Password><Language>"
											+ AppUtils.getLanguageCode(context)
											+ "</Language><Sequence>"
											+ l_Sequence
											+ "</Sequence><ReceiptNo>"
											+ l_ReceiptNo
											+ "</ReceiptNo><ProdCode>"
											+ xmlText(productCode)
											+ "</ProdCode><ValueCode>"
											+ xmlText(valueCode)
											+ "</ValueCode><Receipt>"
											+ xmlText(receipt)
											+ "</Receipt><ClerkId>NUL</ClerkId><SoftVer>"
											+ softVersion
											+ "</SoftVer><ProductVer>"
											+ l_ProductVer
											+ "</ProductVer></RequestXml>");
					SoapSerializationEnvelope l_envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					// dotNet makes ksoap2 write the body in the form a .NET SOAP service expects,
					// and bodyOut carries the PinRequest object built above.
					l_envelope.dotNet = true;
					l_envelope.bodyOut = l_request;

					String l_result;
					try {
						// The SOAPAction is the request namespace plus the service interface and
						// the method name, and it has to name the same method as the SoapObject.
						l_transport.call(
								"http://tempuri.org/IEcSoap/"
										+ "PinRequest", l_envelope);
						Object l_Response;
						l_Response = l_envelope.getResponse();
						l_result = l_Response.toString();
					} catch (Exception e) {
						// A transport or response failure lands here, sets resultMessage to the
						// raw exception message (which may be null), posts and returns, so the
						// outer catch does not run; the finally block still does.
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(workMessages);
						return;
					}
					// A parse failure or a null client reference throws into the outer catch,
					// which reports the error with the ID_ERROR prefix.
					PaymentData l_PinlessResponse = parseResponse(
							context, l_result);
					// A client reference of exactly "0" means success; any other value is treated
					// as a refusal.
					l_Success = l_PinlessResponse.getClientRef().equals("0");
					// Response keys and merchant info are saved before the outcome is checked, so
					// they are stored even for a refused request.
					saveResponseKeys(context, l_result, l_PinlessResponse);
					saveMerchantInfo(context, l_PinlessResponse);
					if (l_Success) {
						// Among the methods here, only the pin request bumps the record count on
						// success, and its resultMessage is the full response XML for the caller
						// to parse.
						Utility.incrementRecordCount(context);
						resultMessage = l_result;
						Result.ecashTranMode = true;
						handler.post(workMessages);
					} else {
						Result.isVoucherMode = true;
						resultMessage = l_PinlessResponse.getStatusDescription();
						handler.post(workMessages);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					// A missing or empty exception message is replaced by the ID_TIMEOUT text, so
					// the user always sees ID_ERROR followed by some detail.
					if (e.getMessage() != null && !e.getMessage().equals(""))
						resultMessage = context.getString(R.string.ID_ERROR)
								+ e.getMessage();
					else
						resultMessage = context.getString(R.string.ID_ERROR)
								+ (context.getString(R.string.ID_TIMEOUT));
					handler.post(workMessages);
				} finally {
					// This runs on every path, including the early return after a transport
					// failure, so ecashTranMode ends up true even when isVoucherMode was set.
					// Every request method ends this way.
					Result.ecashTranMode = true;
					System.gc();
				}

			}
		});
	}

	/**
	 * Sends a single pinless top-up request for an account, with the product code taken from
	 * Confirm.title. It keeps the same thread, error and result rules as sendPinRequest.
	 * sendAmount is not read in the body.
	 */
	public static void sendPinless(final Context context,
			final String sendAmount, final Handler handler,
			final Runnable workMessages, final String accountNo,
			final String amount) {

		// Run the single thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				resultMessage = "";
				boolean l_Success;

				String l_Url;
				String l_TerminalId;
				String l_Password;
				String l_Sequence;
				String l_ProductVer;
				boolean l_Resume = true;

				l_Sequence = accessPref(context, "keySeq", "", l_Resume);
				if (l_Sequence == "")
					l_Sequence = "0";

				l_Url = Utility.accessPref(context, "keyUrl", "", l_Resume);

				l_TerminalId = accessPref(context, "keyTer", "", l_Resume);
				l_ProductVer = accessPref(context, "keyPV", "", l_Resume);
				l_Password = Utility.accessPref(context, "keyPas", "", l_Resume);
				HttpTransportSE l_transport = new HttpTransportSE(l_Url, 20000);

				try {
					SoapObject l_request = new SoapObject("http://tempuri.org/",
							"PinlessRequest");

					String l_contained;

					// A null amount sends <Amount>0</Amount>, the same form the two-step methods
					// use for a query without a value; otherwise the escaped amount is sent.
					if (amount != null) {
						l_contained = "<RequestXml><TerminalId>"
								+ l_TerminalId + "</TerminalId><Password>"
								+ l_Password + "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>" + l_Sequence
								+ "</Sequence><SoftVer>" + softVersion
								+ "</SoftVer><ProductVer>" + l_ProductVer
								+ "</ProductVer><AccountNo>" + xmlText(accountNo)
								+ "</AccountNo><Amount>" + xmlText(amount)
								+ "</Amount><ProdCode>" + Confirm.title
								+ "</ProdCode></RequestXml>";

					} else {
						l_contained = "<RequestXml><TerminalId>"
								+ l_TerminalId + "</TerminalId><Password>"
								+ l_Password + "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>" + l_Sequence
								+ "</Sequence><SoftVer>" + softVersion
								+ "</SoftVer><ProductVer>" + l_ProductVer
								+ "</ProductVer><AccountNo>" + xmlText(accountNo)
								+ "</AccountNo>" + "<Amount>0</Amount>"
								+ "<ProdCode>" + Confirm.title
								+ "</ProdCode></RequestXml>";
					}
					l_request.addProperty("RequestXml", l_contained);

					SoapSerializationEnvelope l_envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					l_envelope.dotNet = true;
					l_envelope.bodyOut = l_request;

					String l_result;
					try {
						String l_Soapaction = "http://tempuri.org/IEcSoap/"
								+ "PinlessRequest";
						l_transport.call(l_Soapaction, l_envelope);
						Object l_Response;
						l_Response = l_envelope.getResponse();
						l_result = l_Response.toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(workMessages);
						return;
					}
					PaymentData l_PinlessResponse = parseResponse(
							context, l_result);
					// The same "0" client-reference test and save order as sendPinRequest, but
					// without incrementRecordCount.
					l_Success = l_PinlessResponse.getClientRef().equals("0");
					saveResponseKeys(context, l_result, l_PinlessResponse);
					saveMerchantInfo(context, l_PinlessResponse);
					if (l_Success) {
						resultMessage = l_result;
						Result.ecashTranMode = true;
						handler.post(workMessages);
					} else {
						Result.isVoucherMode = true;
						resultMessage = l_PinlessResponse.getStatusDescription();
						handler.post(workMessages);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals(""))
						resultMessage = context.getString(R.string.ID_ERROR)
								+ e.getMessage();
					else
						resultMessage = context.getString(R.string.ID_ERROR)
								+ (context.getString(R.string.ID_TIMEOUT));
					handler.post(workMessages);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		});
	}

	/**
	 * Runs one step of a two-step pinless flow: cas 1 calls PinlessRequest and cas 2 calls
	 * PinlessRequest2ndStep. includePin2 selects whether the real amount is sent or 0. It keeps
	 * the same result, error and finally rules as the other request methods.
	 */
	public static void sendPinlessStep(final Context context,
			final String queryAccountNo, final Handler handler,
			final Runnable workMessages, final int cas,
			final boolean includePin2, final String amount,
			final String accountNo) {

		// Run the single thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				resultMessage = "";
				boolean l_Success;

				String l_Url;
				String l_TerminalId;
				String l_Password;
				String l_Sequence;
				String l_ProductVer;

				boolean l_Resume = true;
				l_Sequence = accessPref(context, "keySeq", "", l_Resume);
				if (l_Sequence == "")
					l_Sequence = "0";
				l_Url = Utility.accessPref(context, "keyUrl", "", l_Resume);
				l_TerminalId = accessPref(context, "keyTer", "", l_Resume);
				l_ProductVer = accessPref(context, "keyPV", "", l_Resume);
				l_Password = Utility.accessPref(context, "keyPas", "", l_Resume);

				HttpTransportSE l_transport = new HttpTransportSE(l_Url, 20000);

				try {
					String l_functionName;

					// Any cas other than 1 picks the second-step method name, even though a body
					// is built only for 1 and 2.
					if (cas == 1)
						l_functionName = "PinlessRequest";
					else
						l_functionName = "PinlessRequest2ndStep";

					SoapObject l_request = new SoapObject("http://tempuri.org/",
							l_functionName);

					String l_contained = "";

					// For cas 1, includePin2 sends accountNo with the escaped amount; otherwise
					// queryAccountNo is sent with amount 0. For cas 2 no account is sent, only the
					// amount or 0.
					if (cas == 1) {
						if (includePin2)
							l_contained = "<RequestXml><TerminalId>"
									+ l_TerminalId + "</TerminalId><Password>"
									+ l_Password + "</Password><Language>"
									+ AppUtils.getLanguageCode(context)
									+ "</Language><Sequence>" + l_Sequence
									+ "</Sequence><SoftVer>" + softVersion
									+ "</SoftVer><ProductVer>" + l_ProductVer
									+ "</ProductVer><ProdCode>"
									+ Confirm.title
									+ "</ProdCode><AccountNo>" + xmlText(accountNo)
									+ "</AccountNo><Amount>" + xmlText(amount)
									+ "</Amount></RequestXml>";

						else
							l_contained = "<RequestXml><TerminalId>"
									+ l_TerminalId + "</TerminalId><Password>"
									+ l_Password + "</Password><Language>"
									+ AppUtils.getLanguageCode(context)
									+ "</Language><Sequence>" + l_Sequence
									+ "</Sequence><SoftVer>" + softVersion
									+ "</SoftVer><ProductVer>" + l_ProductVer
									+ "</ProductVer><ProdCode>"
									+ Confirm.title
									+ "</ProdCode><AccountNo>" + xmlText(queryAccountNo)
									+ "</AccountNo>"
									+ "<Amount>0</Amount></RequestXml>";

					} else if (cas == 2) {
						if (includePin2)
							l_contained = "<RequestXml><TerminalId>"
									+ l_TerminalId + "</TerminalId><Password>"
									+ l_Password + "</Password><Language>"
									+ AppUtils.getLanguageCode(context)
									+ "</Language><Sequence>" + l_Sequence
									+ "</Sequence><SoftVer>" + softVersion
									+ "</SoftVer><ProductVer>" + l_ProductVer
									+ "</ProductVer><ProdCode>"
									+ Confirm.title
									+ "</ProdCode><Amount>" + xmlText(amount)
									+ "</Amount></RequestXml>";

						else
							l_contained = "<RequestXml><TerminalId>"
									+ l_TerminalId + "</TerminalId><Password>"
									+ l_Password + "</Password><Language>"
									+ AppUtils.getLanguageCode(context)
									+ "</Language><Sequence>" + l_Sequence
									+ "</Sequence><SoftVer>" + softVersion
									+ "</SoftVer><ProductVer>" + l_ProductVer
									+ "</ProductVer><ProdCode>"
									+ Confirm.title
									+ "</ProdCode>"
									+ "<Amount>0</Amount></RequestXml>";
					}

					// For a cas other than 1 or 2, l_contained stays "" and the call goes out with
					// an empty RequestXml.
					l_request.addProperty("RequestXml", l_contained);
					SoapSerializationEnvelope l_envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					l_envelope.dotNet = true;
					l_envelope.bodyOut = l_request;

					String l_result;
					try {
						String l_Soapaction;
						// Both branches pass the method name that matches l_functionName, so the
						// SOAPAction and the body method stay in step.
						if (cas == 1) {
							l_Soapaction = "http://tempuri.org/IEcSoap/"
									+ "PinlessRequest";
							l_transport.call(l_Soapaction, l_envelope);
						} else {
							l_Soapaction = "http://tempuri.org/IEcSoap/"
									+ "PinlessRequest2ndStep";
							l_transport.call(l_Soapaction, l_envelope);
						}
						Object l_Response;
						l_Response = l_envelope.getResponse();
						l_result = l_Response.toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(workMessages);
						return;
					}
					PaymentData l_PinlessResponse = parseResponse(
							context, l_result);
					l_Success = l_PinlessResponse.getClientRef().equals("0");
					saveResponseKeys(context, l_result, l_PinlessResponse);
					saveMerchantInfo(context, l_PinlessResponse);

					if (l_Success) {
						resultMessage = l_result;
						Result.ecashTranMode = true;
						handler.post(workMessages);
					} else {
						Result.isVoucherMode = true;
						resultMessage = l_PinlessResponse.getStatusDescription();
						handler.post(workMessages);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals(""))
						resultMessage = context.getString(R.string.ID_ERROR)
								+ e.getMessage();
					else
						resultMessage = context.getString(R.string.ID_ERROR)
								+ (context.getString(R.string.ID_TIMEOUT));
					handler.post(workMessages);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		});
	}

	/**
	 * A shorter form of sendPinlessStep: cas 1 queries the phone number with amount 0, and cas 2
	 * sends only the escaped amount. The result and error handling are unchanged.
	 */
	public static void sendPinlessAmount(final Context context,
			final String cPhoneNo, final String cAmount, final Handler handler,
			final Runnable workMessages, final int cas) {

		// Run the single thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				resultMessage = "";
				boolean l_Success;

				String l_Url;
				String l_TerminalId;
				String l_Password;
				String l_Sequence;
				String l_ProductVer;

				boolean l_Resume = true;
				l_Sequence = accessPref(context, "keySeq", "", l_Resume);
				if (l_Sequence == "")
					l_Sequence = "0";
				l_Url = Utility.accessPref(context, "keyUrl", "", l_Resume);
				l_TerminalId = accessPref(context, "keyTer", "", l_Resume);
				l_ProductVer = accessPref(context, "keyPV", "", l_Resume);
				l_Password = Utility.accessPref(context, "keyPas", "", l_Resume);

				HttpTransportSE l_transport = new HttpTransportSE(l_Url, 20000);

				try {

					String l_functionName;
					// As in sendPinlessStep, any cas other than 1 names the second step, but only
					// 1 and 2 get a body; any other value sends "".
					if (cas == 1)
						l_functionName = "PinlessRequest";
					else
						l_functionName = "PinlessRequest2ndStep";

					SoapObject l_request = new SoapObject("http://tempuri.org/",
							l_functionName);

					String l_contained = "";

					if (cas == 1)
						l_contained = "<RequestXml><TerminalId>"
								+ l_TerminalId + "</TerminalId><Password>"
								+ l_Password + "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>" + l_Sequence
								+ "</Sequence><SoftVer>" + softVersion
								+ "</SoftVer><ProductVer>" + l_ProductVer
								+ "</ProductVer><ProdCode>"
								+ Confirm.title
								+ "</ProdCode><AccountNo>" + xmlText(cPhoneNo)
								+ "</AccountNo>"
								+ "<Amount>0</Amount></RequestXml>";
					else if (cas == 2)
						l_contained = "<RequestXml><TerminalId>"
								+ l_TerminalId + "</TerminalId><Password>"
								+ l_Password + "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>" + l_Sequence
								+ "</Sequence><SoftVer>" + softVersion
								+ "</SoftVer><ProductVer>" + l_ProductVer
								+ "</ProductVer><ProdCode>"
								+ Confirm.title
								+ "</ProdCode><Amount>" + xmlText(cAmount)
								+ "</Amount></RequestXml>";

					l_request.addProperty("RequestXml", l_contained);
					SoapSerializationEnvelope l_envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					l_envelope.dotNet = true;
					l_envelope.bodyOut = l_request;

					String l_result;
					try {
						// Built from l_functionName, so the SOAPAction always matches the method
						// named in the SoapObject.
						String l_Soapaction = "http://tempuri.org/IEcSoap/"
								+ l_functionName;
						l_transport.call(l_Soapaction, l_envelope);

						Object l_Response;
						l_Response = l_envelope.getResponse();
						l_result = l_Response.toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(workMessages);
						return;
					}
					PaymentData l_PinlessResponse = parseResponse(
							context, l_result);
					l_Success = l_PinlessResponse.getClientRef().equals("0");
					saveResponseKeys(context, l_result, l_PinlessResponse);
					saveMerchantInfo(context, l_PinlessResponse);

					if (l_Success) {
						resultMessage = l_result;
						Result.ecashTranMode = true;
						handler.post(workMessages);
					} else {
						Result.isVoucherMode = true;
						resultMessage = l_PinlessResponse.getStatusDescription();
						handler.post(workMessages);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals(""))
						resultMessage = context.getString(R.string.ID_ERROR)
								+ e.getMessage();
					else
						resultMessage = context.getString(R.string.ID_ERROR)
								+ (context.getString(R.string.ID_TIMEOUT));
					handler.post(workMessages);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		});
	}

	/**
	 * Calls the gateway's Process method with Type PinlessRequest and product code Confirm.pin.
	 * exécution 1 sends a Query with amount 0, and 2 sends an Activate with the escaped pin number
	 * as AccountNo and the pin type as Amount.
	 */
	public static void sendProcess(final Context context,
			final String pinNumber, final String pinType, final Handler handler,
			final Runnable workMessages, final int exécution) {

		// Run the single thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				resultMessage = "";
				boolean l_Success;

				String l_Url;
				String l_TerminalId;
				String l_Password;
				String l_Sequence;
				String l_ProductVer;

				boolean l_Resume = true;
				l_Sequence = accessPref(context, "keySeq", "", l_Resume);
				if (l_Sequence == "")
					l_Sequence = "0";
				// This request goes to the static serviceUrl, not to the keyUrl preference the
				// other methods use.
				l_Url = serviceUrl;
				l_TerminalId = accessPref(context, "keyTer", "", l_Resume);
				l_ProductVer = accessPref(context, "keyPV", "", l_Resume);
				l_Password = Utility.accessPref(context, "keyPas", "", l_Resume);
				HttpTransportSE l_transport = new HttpTransportSE(l_Url, 20000);

				try {
					SoapObject l_request = new SoapObject("http://tempuri.org/",
							"Process");

					String l_contained = "";

					// Step 1 queries, step 2 activates with account and amount.
					if (exécution == 1)
						l_contained = "<RequestXml><Type>PinlessRequest</Type><TerminalId>"
								+ l_TerminalId
								+ "</TerminalId><Password>"
								+ l_Password
								+ "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>"
								+ l_Sequence
								+ "</Sequence><SoftVer>"
								+ softVersion
								+ "</SoftVer><ProductVer>"
								+ l_ProductVer
								+ "</ProductVer><ProdCode>"
								+ Confirm.pin
								+ "</ProdCode><Amount>0</Amount><TerminalOption>Query</TerminalOption></RequestXml>";
					else if (exécution == 2)
						l_contained = "<RequestXml><Type>PinlessRequest</Type><TerminalId>"
								+ l_TerminalId
								+ "</TerminalId><Password>"
								+ l_Password
								+ "</Password><Language>"
								+ AppUtils.getLanguageCode(context)
								+ "</Language><Sequence>"
								+ l_Sequence
								+ "</Sequence><SoftVer>"
								+ softVersion
								+ "</SoftVer><ProductVer>"
								+ l_ProductVer
								+ "</ProductVer><ProdCode>"
								+ Confirm.pin
								+ "</ProdCode><AccountNo>"
								+ xmlText(pinNumber)
								+ "</AccountNo><Amount>"
								+ xmlText(pinType)
								+ "</Amount><TerminalOption>Activate</TerminalOption></RequestXml>";

					l_request.addProperty("RequestXml", l_contained);
					SoapSerializationEnvelope l_envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					l_envelope.dotNet = true;
					l_envelope.bodyOut = l_request;

					String l_result;
					try {
						String l_Soapaction = "http://tempuri.org/IEcSoap/"
								+ "Process";
						l_transport.call(l_Soapaction, l_envelope);
						Object l_Response;
						l_Response = l_envelope.getResponse();
						l_result = l_Response.toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(workMessages);
						return;
					}
					PaymentData l_PinlessResponse = parseResponse(
							context, l_result);
					l_Success = l_PinlessResponse.getClientRef().equals("0");
					saveResponseKeys(context, l_result, l_PinlessResponse);
					saveMerchantInfo(context, l_PinlessResponse);

					// On success the status description becomes the customer name for both steps;
					// step 2 also copies it to the voucher screen and narrows resultMessage.
					if (l_Success) {
						resultMessage = l_result;
						EnterAmount.customerName = l_PinlessResponse.getStatusDescription();
						if (exécution == 2) {
							VoucherScreen.blankText = l_PinlessResponse
									.getStatusDescription();
							// Keeps only the text between the TopUpInfo tags.
							String shareMessage = l_result.substring(l_result.indexOf("<TopUpInfo>")+11, l_result.indexOf("</TopUpInfo>"));
							// The +11 skips the eleven characters of "<TopUpInfo>", so
							// "<X><TopUpInfo>abc</TopUpInfo></X>" yields "abc". If either tag is
							// missing, substring throws and the outer catch replaces resultMessage
							// with an ID_ERROR message and sets isVoucherMode, after customerName
							// has already been set.
							resultMessage = shareMessage;
						}
						Result.ecashTranMode = true;
						handler.post(workMessages);
					} else {
						Result.isVoucherMode = true;
						resultMessage = l_PinlessResponse.getStatusDescription();
						handler.post(workMessages);
					}
				} catch (Exception e) {
					// Reached by parse failures and by the TopUpInfo substring failing; transport
					// failures are handled by the inner catch.
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals(""))
						resultMessage = context.getString(R.string.ID_ERROR)
								+ e.getMessage();
					else
						resultMessage = context.getString(R.string.ID_ERROR)
								+ (context.getString(R.string.ID_TIMEOUT));
					handler.post(workMessages);
				} finally {
					// As in the other request methods, ecashTranMode ends true on every path, so
					// the caller has to tell failure apart by isVoucherMode.
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		});
	}
}
