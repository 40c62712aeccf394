/*
 * Sends pinless top-up requests to a SOAP service on background threads and interprets the
 * replies, passing results back through shared static fields rather than return values. Each send
 * method reads terminal settings from preferences, builds one RequestXml string, posts it with
 * ksoap2, parses the reply, sets the Result mode flags and resultMessage, then posts the caller's
 * Runnable on the given Handler. The two handle methods run on the caller's thread afterwards and
 * parse resultMessage again, so they must follow a send whose callback has already fired.
 * handlePinlessReply chains into sendPinlessReceiptRequest for a second step when a successful
 * reply carries no auth code.
 */
package com.quavinor.simpay;
import android.content.Context;
import android.os.Handler;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds shared static state and static request methods; every method here is static, so callers
 * use it without creating an instance, and all of them exchange results through static fields such
 * as resultMessage and the Result flags.
 */
public class TransactionClient extends ActivityHelper {
	public static int retries;
	public static boolean enabled;
	public static boolean finished;
	public static int attempt;
	public static byte[] keyBytes;

	public static String[][] menuGroups;
	public static int mode = 1;
	public static int secondMode = 2;
	public static int stepCount = 5;
	public static int counter;
	public static int counter2;
	public static String urlScheme = "https://";
	public static String portSuffix = ":444";
	public static String servicePath = "/EcSoap";

	public static String cachedValue = "";
	public static String cachedValue2 = "";
	public static String lastMessage = "";
	public static String appCode = "64039";
	/**
	 * 120000 milliseconds is two minutes, six times the 20000 ms timeout given to each
	 * HttpTransportSE in the request methods below.
	 */
	public static long timeoutMillis = 120000L;
	/**
	 * Six parts joined in order as a-b-c d:e:f whenever a logTime string is assembled in the
	 * handle methods.
	 */
	public static String[] recordBuffer = new String[6];
	public static String[] productBuffer = new String[7];

	/**
	 * Pinless request with TerminalOption "Query" (option 1) or "Activate" (option 2).
	 */
	public static void runPinlessQuery(final Context context, final String accountNumber, final String amount, final Handler handler, final Runnable nextAction, final int option)
	{
		// A fresh single-thread executor is created for each call so the network request never
		// runs on the caller's thread; the outcome comes back only through resultMessage, the
		// Result flags and the posted nextAction.
		Executors.newSingleThreadExecutor().execute(new Runnable()	{
					@Override
					public void run() {
						// Reset first because resultMessage is static state shared with the handle
						// methods and with whatever nextAction reads.
						resultMessage = "";

						String sequence = accessPref(context, "keySeq", "", true);
						// When no keySeq has been saved, the request carries Sequence 0.
						if(sequence == "") {
							sequence = "0";
						}
						// URL, terminal id, product version and password are all read from
						// preferences on each call, so a change to those settings takes effect on
						// the next request without a restart.
						String url = accessPref(context, "keyUrl", "", true);
						String terminalId = accessPref(context, "keyTer", "", true);
						String productVersion = accessPref(context, "keyPV", "", true);
						String productId = accessPref(context, "keyPas", "", true);
						// The second argument is the transport timeout in milliseconds, 20000 ms
						// or 20 seconds.
						HttpTransportSE httpTransport = new HttpTransportSE(url, 20000);

						try
						{
							// The SOAP operation is named Process, and the whole request travels
							// as one XML string property named RequestXml rather than as separate
							// SOAP fields.
							SoapObject request = new SoapObject("http://tempuri.org/", "Process");
							String xmlParams = "";
							// If option is neither 1 nor 2, xmlParams stays empty and an empty
							// RequestXml property is sent.
							if(option == 1)
							{
								// Query always sends Amount 0; amount is only sent for Activate.
								xmlParams = "<RequestXml>"
										+ ("<Type>" + "PinlessRequest" + "</Type>")
										+ ("<TerminalId>" + terminalId + "</TerminalId>")
										+ ("<Password>" + productId + "</Password>")
										+ ("<Language>" + AppUtils.getLanguageCode(context) + "</Language>")
										+ ("<Sequence>" + sequence + "</Sequence>")
										+ ("<SoftVer>" + softVersion+ "</SoftVer>")
										+ ("<ProductVer>" + productVersion+ "</ProductVer>")
										+ ("<ProdCode>" + Confirm.pin+ "</ProdCode>")
										+ ("<AccountNo>" + accountNumber+ "</AccountNo>")
										+ ("<Amount>" + "0" + "</Amount>")
										+ ("<TerminalOption>" + "Query" + "</TerminalOption>")
										+ "</RequestXml>";
							}
							else if(option == 2)
							{
								// Differs from the Query body only in the Amount element, which
								// carries the caller's amount, and TerminalOption, which is
								// Activate.
								xmlParams = "<RequestXml>"
										+ ("<Type>" + "PinlessRequest" + "</Type>")
										+ ("<TerminalId>" + terminalId + "</TerminalId>")
										+ ("<Password>" + productId + "</Password>")
										+ ("<Language>" + AppUtils.getLanguageCode(context) + "</Language>")
										+ ("<Sequence>" + sequence + "</Sequence>")
										+ ("<SoftVer>" + softVersion+ "</SoftVer>")
										+ ("<ProductVer>" + productVersion+ "</ProductVer>")
										+ ("<ProdCode>" + Confirm.pin+ "</ProdCode>")
										+ ("<AccountNo>" + accountNumber+ "</AccountNo>")
										+ ("<Amount>" + amount + "</Amount>")
										+ ("<TerminalOption>" + "Activate" + "</TerminalOption>")
										+ "</RequestXml>";
							}
							request.addProperty("RequestXml", xmlParams);
							// A SOAP 1.1 envelope; setting dotNet to true switches ksoap2 to the
							// encoding used by .NET-style services.
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

							envelope.dotNet = true;
							envelope.bodyOut = request;

							String result="";
							try
							{
								// On a transport failure the raw exception message, which may be
								// null, becomes resultMessage and the method returns early. The
								// outer finally still runs, so ecashTranMode ends up true on
								// this path too.
								httpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
								result = envelope.getResponse().toString();
							}
							catch (Exception e)
							{
								Result.isVoucherMode = true;
								resultMessage = e.getMessage();
								handler.post(nextAction);
								return;
							}

							// Parsing and saving happen before the status check, so keys and
							// merchant details are stored from every reply that parses, failures
							// included.
							PaymentData response = parseResponse(context, result);
							String code = response.getClientRef();
							saveResponseKeys(context, result, response);
							saveMerchantInfo(context, response);

							// Status "0" is success. If getClientRef returns null, the equals
							// call throws and the outer catch reports it as an error.
							if(code.equals("0"))
							{
								// On success resultMessage holds the full raw reply, which the
								// handle methods later parse a second time.
								resultMessage = result;
								EnterAmount.customerName = response.getStatusDescription();
								if(option == 2)
								{
									VoucherScreen.blankText = response.getStatusDescription();
									// For Activate only the text from the opening TopUpInfo tag up
									// to, but not including, the closing tag is kept, so a reply
									// containing <TopUpInfo>X</TopUpInfo> leaves "<TopUpInfo>X";
									// if either tag is absent, indexOf gives -1, substring throws
									// and the outer catch reports the error.
									resultMessage = result.substring(result.indexOf("<TopUpInfo>"), result.indexOf("</TopUpInfo>"));
								}
								Result.ecashTranMode = true;
								handler.post(nextAction);
							}
							else
							{

								// A non-zero status shows the service's own description rather
								// than the raw reply.
								Result.isVoucherMode = true;
								resultMessage = response.getStatusDescription();
								handler.post(nextAction);
							}
						}
						catch (Exception e)
						{
							// A null or empty exception message is shown as ID_ERROR followed by
							// ID_TIMEOUT, so a failure without detail reads as a timeout.
							Result.isVoucherMode = true;
							if(e.getMessage() != null && !e.getMessage().equals(""))
							{
								resultMessage = context.getString(R.string.ID_ERROR) + e.getMessage();
							}
							else
							{
								resultMessage = context.getString(R.string.ID_ERROR) + context.getString(R.string.ID_TIMEOUT);
							}
							handler.post(nextAction);
						}
						finally
						{
							// Because this runs on every path, ecashTranMode alone cannot tell
							// success from failure; the failure paths also set isVoucherMode,
							// which the success paths here leave untouched.
							Result.ecashTranMode = true;
							// System.gc only asks the JVM for a collection, and the JVM may ignore
							// the request.
							System.gc();
						}

					}
				});

	}

	/**
	 * Same request as runPinlessQuery without TerminalOption or AccountNo, with amount sent as
	 * Amount. Keys are saved whatever the status.
	 */
	public static void sendPinlessAmount(final Context context, final String amount, final Handler handler, final Runnable nextAction)
	{

		// Uses the same executor, preference reads, transport timeout and error handling as
		// runPinlessQuery; only the request body and the success handling differ.
		Executors.newSingleThreadExecutor().execute(new Runnable()	{
					@Override
					public void run() {
						resultMessage = "";

						String sequence = accessPref(context, "keySeq", "", true);
						if(sequence == "") {
							sequence = "0";
						}
						String url = accessPref(context, "keyUrl", "", true);
						String terminalId = accessPref(context, "keyTer", "", true);
						String productVersion = accessPref(context, "keyPV", "", true);
						String productId = accessPref(context, "keyPas", "", true);
						HttpTransportSE httpTransport = new HttpTransportSE(url, 20000);

						try
						{

							SoapObject request = new SoapObject("http://tempuri.org/", "Process");
							// No AccountNo or TerminalOption element is sent, so the service
							// receives only the product code and amount for this request.
							String xmlParams = "<RequestXml>"
									+ ("<Type>" + "PinlessRequest" + "</Type>")
									+ ("<TerminalId>" + terminalId + "</TerminalId>")
									+ ("<Password>" + productId + "</Password>")
									+ ("<Language>" + AppUtils.getLanguageCode(context) + "</Language>")
									+ ("<Sequence>" + sequence + "</Sequence>")
									+ ("<SoftVer>" + softVersion+ "</SoftVer>")
									+ ("<ProductVer>" + productVersion+ "</ProductVer>")
									+ ("<ProdCode>" + Confirm.pin+ "</ProdCode>")
									+ ("<Amount>" + amount + "</Amount>")
									+ "</RequestXml>";
							request.addProperty("RequestXml", xmlParams);
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

							envelope.dotNet = true;
							envelope.bodyOut = request;

							String result="";
							try
							{
								httpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
								result = envelope.getResponse().toString();
							}
							catch (Exception e)
							{
								Result.isVoucherMode = true;
								resultMessage = e.getMessage();
								handler.post(nextAction);
								return;
							}

							PaymentData response = parseResponse(context, result);
							String code = response.getClientRef();
							saveResponseKeys(context, result, response);
							saveMerchantInfo(context, response);

							// A successful reply is kept whole in resultMessage, with no TopUpInfo
							// extraction as in the Activate query.
							if(code.equals("0"))
							{
								resultMessage = result;
								EnterAmount.customerName = response.getStatusDescription();
								Result.ecashTranMode = true;
								handler.post(nextAction);
							}
							else
							{
								Result.isVoucherMode = true;
								resultMessage = response.getStatusDescription();
								handler.post(nextAction);
							}
						}
						catch (Exception e)
						{
							Result.isVoucherMode = true;
							if(e.getMessage() != null && !e.getMessage().equals("")) {
								resultMessage = context.getString(R.string.ID_ERROR) + e.getMessage();
							}
							else
							{
								resultMessage = context.getString(R.string.ID_ERROR) + context.getString(R.string.ID_TIMEOUT);
							}
							handler.post(nextAction);
						}
						finally
						{
							Result.ecashTranMode = true;
							System.gc();
						}

					}
				});

	}

	/**
	 * Builds and sends the same XML body as sendPinlessAmount and handles the reply the same way,
	 * including the flag updates; both already run the request on a background executor.
	 */
	public static void sendPinlessAmountAsync(final Context context, final String amount, final Handler handler, final Runnable nextAction)
	{

		Executors.newSingleThreadExecutor().execute(new Runnable()	{
			@Override
			public void run() {
				resultMessage = "";

				String sequence = accessPref(context, "keySeq", "", true);
				if(sequence == "") {
					sequence = "0";
				}
				String url = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				String productVersion = accessPref(context, "keyPV", "", true);
				String productId = accessPref(context, "keyPas", "", true);
				HttpTransportSE httpTransport = new HttpTransportSE(url, 20000);

				try
				{

					SoapObject request = new SoapObject("http://tempuri.org/", "Process");
					String xmlParams = "<RequestXml>"
							+ ("<Type>" + "PinlessRequest" + "</Type>")
							+ ("<TerminalId>" + terminalId + "</TerminalId>")
							+ ("<Password>" + productId + "</Password>")
							+ ("<Language>" + AppUtils.getLanguageCode(context) + "</Language>")
							+ ("<Sequence>" + sequence + "</Sequence>")
							+ ("<SoftVer>" + softVersion + "</SoftVer>")
							+ ("<ProductVer>" + productVersion + "</ProductVer>")
							+ ("<ProdCode>" + Confirm.pin + "</ProdCode>")
							+ ("<Amount>" + amount + "</Amount>")
							+ "</RequestXml>";
					request.addProperty("RequestXml", xmlParams);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

					envelope.dotNet = true;
					envelope.bodyOut = request;

					String result = "";
					try {
						// The SOAP action is the namespace path plus Process, matching the
						// operation name of the SoapObject above.
						httpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						result = envelope.getResponse().toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(nextAction);
						return;
					}

					PaymentData response = parseResponse(context, result);
					String code = response.getClientRef();
					saveResponseKeys(context, result, response);
					saveMerchantInfo(context, response);

					if (code.equals("0")) {
						resultMessage = result;
						EnterAmount.customerName = response.getStatusDescription();
						Result.ecashTranMode = true;
						handler.post(nextAction);
					} else {
						Result.isVoucherMode = true;
						resultMessage = response.getStatusDescription();
						handler.post(nextAction);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = context.getString(R.string.ID_ERROR) + e.getMessage();
					} else {
						resultMessage = context.getString(R.string.ID_ERROR) + context.getString(R.string.ID_TIMEOUT);
					}
					handler.post(nextAction);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}

			}
		});

	}

	/**
	 * Sends the same amount request as sendPinlessAmount, with the same status check, the same
	 * flag updates and the same fallback error texts.
	 */
	public static void sendPinlessPayment(final Context context, final String amount, final Handler handler, final Runnable nextAction)
	{

		Executors.newSingleThreadExecutor().execute(new Runnable()	{
					@Override
					public void run() {
						resultMessage = "";

						String sequence = accessPref(context, "keySeq", "", true);
						if(sequence == "") {
							sequence = "0";
						}
						String url = accessPref(context, "keyUrl", "", true);
						String terminalId = accessPref(context, "keyTer", "", true);
						String productVersion = accessPref(context, "keyPV", "", true);
						String productId = accessPref(context, "keyPas", "", true);
						HttpTransportSE httpTransport = new HttpTransportSE(url, 20000);

						try
						{
							SoapObject request = new SoapObject("http://tempuri.org/", "Process");
							String xmlParams = "<RequestXml>"
									+ ("<Type>" + "PinlessRequest" + "</Type>")
									+ ("<TerminalId>" + terminalId + "</TerminalId>")
									+ ("<Password>" + productId + "</Password>")
									+ ("<Language>" + AppUtils.getLanguageCode(context) + "</Language>")
									+ ("<Sequence>" + sequence + "</Sequence>")
									+ ("<SoftVer>" + softVersion+ "</SoftVer>")
									+ ("<ProductVer>" + productVersion+ "</ProductVer>")
									+ ("<ProdCode>" + Confirm.pin+ "</ProdCode>")
									+ ("<Amount>" + amount + "</Amount>")
									+ "</RequestXml>";
							request.addProperty("RequestXml", xmlParams);
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

							envelope.dotNet = true;
							envelope.bodyOut = request;

							String result="";
							try
							{
								// A transport failure here posts nextAction with the raw exception
								// message, which may be null, and skips the ID_ERROR prefix used
								// by the outer catch.
								httpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
								result = envelope.getResponse().toString();
							}
							catch (Exception e)
							{
								Result.isVoucherMode = true;
								resultMessage = e.getMessage();
								handler.post(nextAction);

								return;
							}

							PaymentData response = parseResponse(context, result);
							String code = response.getClientRef();
							saveResponseKeys(context, result, response);
							saveMerchantInfo(context, response);

							if(code.equals("0"))
							{
								resultMessage = result;
								EnterAmount.customerName = response.getStatusDescription();
								Result.ecashTranMode = true;
								handler.post(nextAction);
							}
							else
							{
								Result.isVoucherMode = true;
								resultMessage = response.getStatusDescription();
								handler.post(nextAction);
							}
						}
						catch (Exception e)
						{
							Result.isVoucherMode = true;
							if(e.getMessage() != null && !e.getMessage().equals(""))
							{
								resultMessage = context.getString(R.string.ID_ERROR) + e.getMessage();
							}
							else
							{
								resultMessage = context.getString(R.string.ID_ERROR) + context.getString(R.string.ID_TIMEOUT);
							}
							handler.post(nextAction);
						}
						finally
						{
							Result.ecashTranMode = true;
							System.gc();
						}

					}
				});



	}

	/**
	 * Parses the reply left in resultMessage by an earlier request, so it must run after that
	 * request's callback. Records are keyed as prodCode + ";" + amount, for example "P1;500".
	 */
	public static void handlePinlessResponse(Context context, String param1,String amount, String prodCode, final Handler handler, final Runnable actionHandler, final boolean errorMode)
	{
		// Runs on the caller's thread, unlike the send methods, and parses whatever the last
		// request left in resultMessage.
		PaymentData response = parseResponse(context, resultMessage);

		final Hashtable<String, Object> container = new Hashtable<String, Object>();

		// Thirteen slots in the layout filled by the success branch: 0 time, 1 transaction number,
		// 2 auth code, 4 process code, 5 terminal id, 6 amount, 7 clerk, 8 merchant, 9 to 11
		// company name, city and phone, 12 date.
		String[] emptyArray = new String[13];
		// This local shadows the static field of the same name, so the static enabled field is not
		// changed by this method.
		int enabled;

		if(!response.getClientRef().equals("0"))
		{
			// The stored text is the status description with <Fail> appended.
			container.put("Error", response.getStatusDescription()+"<Fail>");

			// on failure an empty record is stored
			lastSyncTime = emptyArray[12]+" "+emptyArray[0];

			// Both slots of the empty record are null, so lastSyncTime is the text "null null",
			// and that text is what splitTimeParts and the time preference receive.
			splitTimeParts();
			accessPref(context, "time", lastSyncTime , true);
			// Both ids are null on this path, so keySeq is left unchanged while keyMer is written
			// with null.
			String mId = emptyArray[8];
			String seqId = emptyArray[3];
			if(seqId!=null)
			{
				if(!seqId.equals("")&&!seqId.equals("0"))
				{
					accessPref(context, "keySeq", seqId, false);
				}
			}
			accessPref(context, "keyMer", mId, false);
			// For example, prodCode P1 and amount 500 give the key "P1;500", the same shape the
			// success branch builds.
			final String key = prodCode + ";" + amount;

			final Vector<String[]> vd1 = new Vector<String[]>();
			vd1.addElement(emptyArray);
			container.put(key, vd1);

			String logTime = recordBuffer[0] +"-"+ recordBuffer[1] +"-"+ recordBuffer[2] +" "+ recordBuffer[3] +":"+ recordBuffer[4] + ":"+ recordBuffer[5];

			enabled = 0;
		}
		else
		{

			final String[] valueArray = new String[13];
			valueArray[0] = response.getTransTime();
			valueArray[1] = response.getTransNum();
			valueArray[2] = response.getAuthCode();


			enabled = 0;

			// A null or empty auth code sets the local enabled to 1; the flag is read only in the
			// Error check further down.
			if(valueArray[2] == null || valueArray[2].equals(""))
			{
				enabled = 1;
			}

			if(valueArray[3] != null)
			{
				if(!valueArray[3].equals("") && !valueArray[3].equals("0"))
				{
					accessPref(context, "keySeq", valueArray[3], false);
				}
			}

			// A missing process code becomes the literal text NULL so the slot is never null.
			valueArray[4] = response.getProcessCode();
			if(valueArray[4] == null) {
				valueArray[4] = "NULL";
			}
			// Slot 5 is the terminal id taken from preferences, not from the reply.
			valueArray[5] = accessPref(context, "keyTer", null, true);

			valueArray[6] = response.getAmount();
			// A reply without an amount falls back to the stored keyRef preference.
			if(valueArray[6] == null){
				valueArray[6] = accessPref(context, "keyRef", null, true);
			}

			valueArray[7] = response.getClerkId();
			// A missing clerk id becomes the literal text NULL, like the process code.
			if(valueArray[7] == null){

				valueArray[7] = "NULL";
			}

			valueArray[8] = response.getMerchantId();
			valueArray[9] = response.getCompany();
			valueArray[10] = response.getCompanyCity();
			valueArray[11] = response.getCompanyPhone();
			valueArray[12] = response.getTransDate();

			// Date first, then one space, then time, the same layout the failure branch uses.
			lastSyncTime = valueArray[12]+" "+valueArray[0];

			splitTimeParts();
			accessPref(context, "time", lastSyncTime , true);
			String mId = valueArray[8];
			String seqId = valueArray[3];

			if(seqId!=null)
			{
				if(!seqId.equals("")&&!seqId.equals("0"))
				{
					accessPref(context, "keySeq", seqId, false);
				}
			}
			accessPref(context, "keyMer", mId, false);

			final String key = prodCode;

			final Vector<String[]> vd1 = new Vector<String[]>();
			vd1.addElement(valueArray);
			// The record is stored under prodCode, a semicolon and amount, so "P1" and "500" give
			// "P1;500".
			container.put(key+";"+amount, vd1);

			String logTime = recordBuffer[0] +"-"+ recordBuffer[1] +"-"+ recordBuffer[2] +" "+ recordBuffer[3] +":"+ recordBuffer[4] + ":"+ recordBuffer[5];

		}

		Enumeration<Object> e = container.elements();

		Vector<String[]> vd2 = new Vector<String[]>();

		// A stored Error entry skips the record count; a successful reply calls
		// incrementRecordCount instead.
		if(container.containsKey("Error"))
		{
			if(enabled != 0)
			{
				@SuppressWarnings("unchecked")
				Vector<String[]> vd = (Vector<String[]>)e.nextElement();

				for(int c=0; c<vd.size(); c++)
				{
					vd2.addElement(vd.elementAt(c));
				}
				vd2.size();
			}
		}
		else
		{
			incrementRecordCount(context);
		}



		// Both mode flags are cleared on every path that reaches here, so the next screen sees
		// neither pinless nor batch mode after this method.
		Result.isPinlessMode = false;
		Result.isBatchMode = false;
		handler.post(actionHandler);
	}

	/**
	 * Handles a pinless reply; an empty auth code sends the second step request.
	 * @param context Context
	 * @param param1 String
	 * @param amount String amount
	 * @param prodCode String product code
	 * @param handler Handler
	 * @param actionHandler Runnable
	 * @param errorMode boolean
	 */
	public static void handlePinlessReply(Context context, String param1,String amount, String prodCode, final Handler handler, final Runnable actionHandler, final boolean errorMode)
	{
		// Reads the shared resultMessage once; the rest of the method works from this local copy.
		String message = resultMessage;

		if (errorMode)
		{
			message.startsWith("Error!:");
		}

		PaymentData response = parseResponse(context, message);

		// Entries go into this local table only, which is discarded when the method returns.
		final Hashtable<String, Object> container = new Hashtable<String, Object>();

		// On a non-zero status only the "Error" entry is built; both flags are cleared and
		// actionHandler is posted, as handlePinlessResponse does.
		if(!response.getClientRef().equals("0"))
		{
			container.put("Error", response.getStatusDescription()+"<Fail>");
			Result.isPinlessMode = false;
			Result.isBatchMode = false;
			handler.post(actionHandler);
		}
		else
		{

			final String[] valueArray = new String[13];
			valueArray[0] = response.getTransTime();
			valueArray[1] = response.getTransNum();
			valueArray[2] = response.getAuthCode();


			int enabled = 0;

			// an empty auth code needs the second step
			if(valueArray[2] == null || valueArray[2].equals(""))
			{
				enabled = 1;
			}

			if(valueArray[3] != null)
			{
				accessPref(context, "keySeq", valueArray[3], false);
			}

			// Same slot layout and NULL defaults as handlePinlessResponse, so the two methods
			// build identical records from the same reply.
			valueArray[4] = response.getProcessCode();
			if(valueArray[4] == null) {
				valueArray[4] = "NULL";
			}
			valueArray[5] = accessPref(context, "keyTer", null, true);

			valueArray[6] = response.getAmount();
			if(valueArray[6] == null){
				valueArray[6] = accessPref(context, "keyRef", null, true);
			}

			valueArray[7] = response.getClerkId();
			if(valueArray[7] == null){

				valueArray[7] = "NULL";
			}

			valueArray[8] = response.getMerchantId();
			valueArray[9] = response.getCompany();
			valueArray[10] = response.getCompanyCity();
			valueArray[11] = response.getCompanyPhone();
			valueArray[12] = response.getTransDate();
			// With an auth code present the record is completed here and pinless mode is set;
			// without one no record is built and the second step is requested instead.
			if(enabled == 0)
			{
				lastSyncTime = valueArray[12]+" "+valueArray[0];
				splitTimeParts();
				accessPref(context, "time", lastSyncTime , true);
				String mId = valueArray[8];
				String seqId = valueArray[3];

				if(seqId!=null)
				{
					if(!seqId.equals("")&&!seqId.equals("0"))
					{
						accessPref(context, "keySeq", seqId, false);
					}
				}
				accessPref(context, "keyMer", mId, false);

				final String key = prodCode;

				final Vector<String[]> vd1 = new Vector<String[]>();
				vd1.addElement(valueArray);
				container.put(key+";"+amount, vd1);

				String logTime = recordBuffer[0] +"-"+ recordBuffer[1] +"-"+ recordBuffer[2] +" "+ recordBuffer[3] +":"+ recordBuffer[4] + ":"+ recordBuffer[5];

				// Unlike handlePinlessResponse, a completed reply leaves isPinlessMode true rather
				// than clearing it.
				Result.isPinlessMode = true;
				Result.isBatchMode = false;
				handler.post(actionHandler);
			}
			else {
				// An unset or empty receipt number is sent as 0.
				String receiptNo = accessPref(context,"keyRec","",true);
				if(receiptNo == null || receiptNo.equals(""))
				{
					receiptNo = "0";
				}
				// second and ForAlt are both true, so the follow-up uses the PinlessRequest2ndStep
				// operation and on success sets pinless mode with batch off; actionHandler is then
				// posted by that request's thread, not by this method.
				sendPinlessReceiptRequest(context, receiptNo, amount, prodCode, handler, actionHandler,true,true);

			}
		}

	}

	/**
	 * Uses a plain Thread rather than an executor. isVoucherMode is cleared on the caller's thread
	 * before the request starts.
	 */
	public static void sendPinlessReceiptRequest(final Context context, final String receiptNo, final String amount, final String prodCode, final Handler handler, final Runnable actionHandler,final boolean second,final boolean ForAlt) {
		Result.isVoucherMode = false;
		final Thread trd = new Thread()
		{
			@Override
			public void run() {

				// attempt and resultMessage are shared static state, reset on the new thread
				// before the request is built.
				attempt = 0;
				resultMessage = "";

				String sequence = accessPref(context, "keySeq", "", true);

				// As in the other send methods, a missing keySeq becomes Sequence 0.
				if(sequence == "") {
					sequence = "0";
				}

				String url = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				accessPref(context, "keyPV", "", true);
				String productCode = prodCode;
				String productId = accessPref(context, "keyPas", "", true);
				String receiptId = receiptNo;
				HttpTransportSE httpTransport = new HttpTransportSE(url, 20000);

				try
				{
					String command;
					// second selects the SOAP operation name, and the same test below selects the
					// action suffix, so the two always name the same operation.
					if(second) {
						command = "PinlessRequest2ndStep";
					}
					else{
						command = "PinlessRequest";
					}

					SoapObject request = new SoapObject("http://tempuri.org/", command);


					// AccountNo comes from the static EnterPhone.selectedPhone, not from a
					// parameter. ClerkId is always "NUL".
					String xmlParams = "<RequestXml>"
							+ ("<TerminalId>" + terminalId + "</TerminalId>")
							+ ("<Password>" + productId + "</Password>")
							+ ("<ReceiptNo>" + receiptId + "</ReceiptNo>")
							+ ("<AccountNo>" + EnterPhone.selectedPhone + "</AccountNo>")
							+ ("<Amount>" + amount + "</Amount>")
							+ ("<ClerkId>" + "NUL" + "</ClerkId>")
							+ ("<ProdCode>" + productCode + "</ProdCode>")
							+ ("<Sequence>" + sequence + "</Sequence>")
							+ ("<SoftVer>" + softVersion+ "</SoftVer>")
							+ "</RequestXml>";

					// The body carries ReceiptNo and ClerkId but no Type, Language or ProductVer
					// element, unlike the Process requests above.
					request.addProperty("RequestXml", xmlParams);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);


					envelope.dotNet = true;
					envelope.bodyOut = request;

					String result = "";
					try {
						String token;
						if (second) {
							token = "PinlessRequest2ndStep";
						} else {
							token = "PinlessRequest";
						}
						// With second true the action becomes the namespace path followed by
						// IEcSoap/PinlessRequest2ndStep; otherwise it ends in
						// IEcSoap/PinlessRequest.
						httpTransport.call("http://tempuri.org/IEcSoap/" + token, envelope);
						result = envelope.getResponse().toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(actionHandler);
						return;
					}

					PaymentData response = parseResponse(context, result);

					String code = response.getClientRef();


					// Keys and merchant details are saved only on success here, whereas the other
					// send methods save them before checking the status.
					if (code.equals("0")) {
						saveResponseKeys(context, result, response);
						saveMerchantInfo(context, response);
						resultMessage = result;
						// ForAlt selects alt mode with batch off. Otherwise batch mode is set and
						// isPinlessMode is left as it was.
						if (ForAlt) {
							Result.ecashTranMode = true;
							Result.isBatchMode = false;
							Result.isPinlessMode = true;
							handler.post(actionHandler);
						} else {

							Result.ecashTranMode = true;
							Result.isBatchMode = true;
							handler.post(actionHandler);
						}

					} else {
						// A failing reply containing any < or > is treated as XML and its status
						// description is shown; a reply without either character is shown as it
						// is.
						if (result.indexOf("<") >= 0 || result.indexOf(">") >= 0) {

							Result.isVoucherMode = true;
							resultMessage = response.getStatusDescription();
							handler.post(actionHandler);

						} else {
							Result.isVoucherMode = true;
							resultMessage = result;
							handler.post(actionHandler);
						}

					}
				}
				catch(Exception e)
				{
					// A null or empty exception message falls back to the timeout text, as in the
					// executor-based methods.
					Result.isVoucherMode = true;
					if(e.getMessage() != null && !e.getMessage().equals(""))
					{
						resultMessage = context.getString(R.string.ID_ERROR) + e.getMessage();
					}
					else
					{
						resultMessage = context.getString(R.string.ID_ERROR) + context.getString(R.string.ID_TIMEOUT);
					}
					handler.post(actionHandler);
				}

				finally
				{
					// Runs on every path, so ecashTranMode is true once the thread ends, whatever
					// the outcome.
					Result.ecashTranMode = true;
					System.gc();
				}

			}
		};


		// Returns as soon as the thread starts; the caller learns the outcome only when
		// actionHandler runs.
		trd.start();

	}
}
