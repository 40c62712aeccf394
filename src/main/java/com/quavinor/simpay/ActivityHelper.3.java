package com.quavinor.simpay;
import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;

public class ActivityHelper {
    /**
     * These static fields are written on worker threads and read by callbacks that the handler
     * posts back.
     */
    public static String cachedValue = "";
    public static String cachedValue2 = "";
    public static String resultMessage = "";        // last response/result text displayed to user
    public static boolean busy = false;
    public static int mode = 1;
    public static boolean finished = false;
    /**
     * These parts of a server address are not used by the requests shown, which take their URL
     * from the keyUrl preference.
     */
    public static String urlScheme = "https://";
    public static String portSuffix = ":444";
    public static String servicePath = "/EcSoap";
    public static int retryCount;
    public static int attempt = 0;
    public static String softVersion;
    public static String appCode = "64039";
    /**
     * 120000 ms is two minutes.
     */
    public static long timeoutMillis = 120000L;
    public static byte[] keyBytes;
    public static ArrayList<String> recentItems = new ArrayList<String>();
    public static String lastReceipt = "";

    /**
     * Self-registers a bank account with the server. On success stores the
     * returned terminal id and keys and resets the encryption sequence.
     */
    public static void registerBankAccount(final Context context, final Handler handler, final Runnable callback, final String serial, final String simBrand, final String accountNo, final String branchCode, final String firstExtLoadAmount, final String subAccIncrement, final String nextExtLoadAmount){
        // Perform the registration request on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            // Each call starts a new thread. Concurrent calls all write the static resultMessage
            // and flags, so the callback sees whichever thread wrote last.
            @Override
            public void run() {

                // Clearing the message first keeps an earlier result from showing if this run sets
                // nothing else.
                resultMessage = "";
                String baseURL = "";
                // Read server URL from preferences, defaulting to empty
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String tokenId = "REGISTRATION_TOKEN";
                String soapNamespace = "http://tempuri.org/";

                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                ActivityHelper.accessPref(context, "keyCountry", null, true);
                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "Process");
                    // Arguments fill the elements by position, not by their names: serial goes
                    // into AccName, simBrand into AccLastName and firstExtLoadAmount into
                    // Password. The Token is the fixed tokenId, and no terminal id or password is
                    // sent because none is stored yet.
                    String soapString = "<RequestXml>"
                            + "<Type>SelfRegisterSt</Type>"
                            + "<BankAccount>"
                            + escapeXml(accountNo)
                            + "</BankAccount>"
                            + "<BranchID>"
                            + escapeXml(branchCode)
                            + "</BranchID>"
                            + "<AccName>"
                            + escapeXml(serial)
                            + "</AccName>"
                            + "<AccLastName>"
                            + escapeXml(simBrand)
                            + "</AccLastName>"
                            + "<Token>"
                            + tokenId
                            + "</Token>"
                            + "<Password>"
                            + escapeXml(firstExtLoadAmount)
                            + "</Password>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a()
                                .toString();

                    } catch (Exception e) {

                        // The return below still runs the finally block, so isTransactionMode ends
                        // true on this path too. The exception message may be null, and
                        // resultMessage then becomes null.
                        resultMessage = e.getMessage();
                        // A transport failure sets both flags before the callback runs. The
                        // finally block sets isTransactionMode again anyway.
                        Result.isDirectMode = true;
                        Result.isTransactionMode = true;
                        handler.post(callback);
                        return;
                    }
                    PinlessResponse response = parseResponse(context,responseXML);
                    String statusCode = response.getStatusCode();
                    // Only the status code "0" counts as success. If the code is null, equals
                    // throws, and the outer catch reports the failure.
                    if (statusCode.equals("0")) {
                        // This is the only path in these methods that clears isDirectMode. Every
                        // failure sets it to true.
                        Result.isTransactionMode = true;
                        Result.isDirectMode = false;
                        resultMessage = context.getString(R.string.ID_INITD);

                        String companyName = response.getCompanyZip();
                        String companyAdd = response.getCompanyAddress();
                        String companyCountry = response.getCompanyCountry();

                        // Every later payment request reads keyTer back as its TerminalId. After a
                        // successful registration, that id comes from getCompanyZip.
                        ActivityHelper.accessPref(context, "keyTer", companyName, false);
                        ActivityHelper.accessPref(context, "keySaveUTK", companyAdd, false);
                        ActivityHelper.accessPref(context, "keySaveUPK", companyCountry, false);

                        // Resets the stored keyENSeq to the eight-digit, zero-padded string
                        // "00000001" on every successful registration.
                        ActivityHelper.accessPref(context, "keyENSeq", "00000001", false);

                        handler.post(callback);
                        return;
                    } else {
                        Result.isDirectMode = true;
                        String description = response.getStatusDescription();
                        resultMessage = description;
                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {
                    Result.isDirectMode = true;
                    // An exception without a message is reported as the error text followed by the
                    // timeout text. An exception with a message gets the error text followed by
                    // that message.
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context
                                .getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    System.gc();
                    Result.isTransactionMode = true;
                }
            }
        };
        t.start();
    }
    /**
     * Self-registers using an email address and a phone number. Results are reported through
     * resultMessage and the CheckHealthAndGetSMS flags, not the Result flags, and no keys or
     * terminal id are stored.
     */
    public static void registerEmailAccount(final Context context, final Handler handler, final Runnable callback, final String firstExtPin, final String firstExtLoadAmount, final String email, final String subAccIncrement){
        // Perform the registration request on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                resultMessage = "";
                String baseURL = "";
                // Read server URL from preferences, defaulting to empty
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String tokenId = "REGISTRATION_TOKEN";
                String soapNamespace = "http://tempuri.org/";

                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "Process");

                    // Arguments fill the elements by position, not by their names: firstExtPin
                    // goes into AccName, firstExtLoadAmount into AccLastName and subAccIncrement
                    // into Phone. This request has no Password element.
                    String soapString = "<RequestXml>"
                            + "<Type>SelfRegisterSt</Type>"
                            + "<Email>"
                            + escapeXml(email)
                            + "</Email>"
                            + "<Phone>"
                            + escapeXml(subAccIncrement)
                            + "</Phone>"
                            + "<AccName>"
                            + escapeXml(firstExtPin)
                            + "</AccName>"
                            + "<AccLastName>"
                            + escapeXml(firstExtLoadAmount)
                            + "</AccLastName>"
                            + "<Token>"
                            + tokenId
                            + "</Token>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a()
                                .toString();

                    } catch (Exception e) {

                        resultMessage = e.getMessage();
                        // On a transport failure this method sets the CheckHealth flags, while a
                        // server-reported failure sets the CheckHealthAndGetSMS flags instead.
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        handler.post(callback);
                        return;
                    }
                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    if (statusCode.equals("0")) {

                        resultMessage = context.getString(R.string.ID_INITD);
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        handler.post(callback);
                        return;
                    } else {
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        CheckHealthAndGetSMS.checkFailed = true;

                        String description = response.getStatusDescription();
                        resultMessage = description;
                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context
                                .getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    System.gc();
                    // checkSucceeded ends true on every path, including exceptions, so it only
                    // shows that the attempt has finished. On a server-reported failure
                    // checkFailed is set as well.
                    CheckHealthAndGetSMS.checkSucceeded = true;
                }
            }
        };
        t.start();

    }

    /**
     * Sends a pinless payment request for an account number.
     */
    public static void pinlessPayAccount(final Context context, final String prodCode, final String amount, final String accountNo, final Handler handler, final Runnable callback){
        // Perform account payment on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                if(sequence==""){
                    sequence = "0";
                }
                String baseURL = "";
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "Process");
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Amount>"
                            + escapeXml(amount)
                            + "</Amount>"
                            + "<ProdCode>"
                            + escapeXml(prodCode)
                            + "</ProdCode>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<AccountNo>"
                            + escapeXml(accountNo)
                            + "</AccountNo>"
                            + "<Type>PinlessRequest</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();

                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    // Keys and merchant info are saved whatever the status code is.
                    // pinlessPurchase and pinlessPurchaseChecked save them only when the status is
                    // 0.
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        resultMessage = response.getStatusDescription();
                        Result.isTransactionMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isDirectMode = true;
                        // A failed response that carries a PreOrderRefNo element is handed to the
                        // caller as raw XML, not as the description, so the caller can read the
                        // reference itself.
                        if(responseXML.contains("<PreOrderRefNo>")){
                            resultMessage = responseXML;
                        } else{
                            String description = response.getStatusDescription();
                            resultMessage = description;
                        }

                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();

    }

    /**
     * Sends a pinless payment request for a product and amount.
     */
    public static void pinlessPay(final Context context, final String prodCode, final String amount, final Handler handler, final Runnable callback){
        // Perform the payment on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                if(sequence==""){
                    sequence = "0";
                }
                String baseURL = "";
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "Process");
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Amount>"
                            + escapeXml(amount)
                            + "</Amount>"
                            + "<ProdCode>"
                            + escapeXml(prodCode)
                            + "</ProdCode>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<Type>PinlessRequest</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();

                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        resultMessage = response.getStatusDescription();
                        Result.isTransactionMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isDirectMode = true;
                        // As in pinlessPayAccount, a failure that contains PreOrderRefNo returns
                        // the whole response XML.
                        if(responseXML.contains("<PreOrderRefNo>")){
                            resultMessage = responseXML;
                        } else{
                            String description = response.getStatusDescription();
                            resultMessage = description;
                        }

                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();

    }

    /**
     * Sends a pinless purchase request. The full response XML is returned
     * in resultMessage.
     */
    public static void pinlessPurchase(final Context context, final String amount, final String prodCode, final Handler handler, final Runnable callback){
        // Perform pinless purchase on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                resultMessage = "";
                String baseURL = "";
                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                ActivityHelper.accessPref(context, "keyPV", "", true);
                // A missing or empty stored sequence is sent as 0.
                if(sequence.equals("")){
                    sequence = "0";
                }
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "PinlessRequest");
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Amount>"
                            + escapeXml(amount)
                            + "</Amount>"
                            + "<ProdCode>"
                            + escapeXml(prodCode)
                            + "</ProdCode>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<Language>"
                            + getLanguageCode(context)
                            + "</Language>"
                            + "<SoftVer>"
                            + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        // The operation is PinlessRequest, not Process, so the action and the
                        // request element name must change together.
                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();
                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = context
                                .getString(R.string.ID_COMFAIL)
                                + "\nDetails:" + e.getMessage();
                        handler.post(callback); //error
                        return;
                    }
                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    // Response keys and merchant info are stored only on status 0. A failed
                    // purchase leaves the stored values as they were.
                    if(statusCode.equals("0")){
                        saveResponseKeys(context, responseXML, response);
                        saveMerchantInfo(context, response);
                    } else{
                        Result.isDirectMode = true;
                    }

                    // The caller always gets the full response XML, whether the status code is 0
                    // or not, and has to read the status out of it.
                    resultMessage = responseXML;
                    handler.post(callback);
                    return;


                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context
                                .getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();
    }

    /**
     * Sends a pinless purchase request. Only the status description of the
     * response is returned in resultMessage.
     */
    public static void pinlessPurchaseChecked(final Context context, final String amount, final String prodCode, final Handler handler, final Runnable callback){
        // Perform pinless purchase on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                resultMessage = "";
                String baseURL = "";
                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                ActivityHelper.accessPref(context, "keyPV", "", true);
                if(sequence.equals("")){
                    sequence = "0";
                }
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "PinlessRequest");
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Amount>"
                            + escapeXml(amount)
                            + "</Amount>"
                            + "<ProdCode>"
                            + escapeXml(prodCode)
                            + "</ProdCode>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<Language>"
                            + getLanguageCode(context)
                            + "</Language>"
                            + "<SoftVer>"
                            + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();
                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = context
                                .getString(R.string.ID_COMFAIL)
                                + "\nDetails:" + e.getMessage();
                        handler.post(callback); //error
                        return;
                    }
                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    if(statusCode.equals("0")){
                        saveResponseKeys(context, responseXML, response);
                        saveMerchantInfo(context, response);
                    } else{
                        Result.isDirectMode = true;
                    }

                    // Unlike pinlessPurchase, only the status description is returned, on success
                    // and on failure alike.
                    resultMessage = response.getStatusDescription();
                    handler.post(callback);
                    return;


                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context
                                .getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();
    }

    /**
     * Sends an EFRDEP deposit request to the server. On success builds the
     * receipt text, or hands over to confirmPinless when the response carries
     * no receipt data; on failure shows the error message.
     */
    public static void depositPayment(final Context context, final String phoneNumber, final String voucherNo, final Handler handler, final Runnable callback){
        // Perform the deposit request on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                if(sequence=="")sequence="0";
                String baseURL = "";
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                // This is the same action string the other Process requests build from
                // soapNamespace.
                String soapAction = "http://tempuri.org/IEcSoap/Process";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                String assignedKey = ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "Process");
                    // voucherNo fills the Amount element. ProdCode is fixed to EFRDEP and ClerkId
                    // to 00, and the stored keySaveMer value goes out as TransRef.
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Amount>"
                            + escapeXml(voucherNo)
                            + "</Amount>"
                            + "<ClerkId>00</ClerkId>"
                            + "<ProdCode>EFRDEP</ProdCode>"
                            + "<TransRef>"
                            + assignedKey
                            + "</TransRef>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<Type>PinlessRequest</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();

                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        // Without receipt data the work passes to confirmPinless along with the
                        // handler and callback, and this path never posts callback itself. The
                        // finally block still runs on this return, so isTransactionMode is set
                        // before confirmPinless has done anything.
                        if(response.getReceiptData()==null){

                            confirmPinless(context, phoneNumber, voucherNo, handler, callback);
                            return;
                        }
                        // The receipt text is built from the caller's phone number and voucher
                        // number together with the terminal id that was sent in the request.
                        resultMessage = buildSuccessReceipt(context, phoneNumber, terminalID, response, voucherNo);
                        Result.isTransactionMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isDirectMode = true;
                        // As in the other Process requests, a failure that contains PreOrderRefNo
                        // returns the whole response XML.
                        if(responseXML.contains("<PreOrderRefNo>")){
                            resultMessage = responseXML;
                        } else{
                            String description = response.getStatusDescription();
                            resultMessage = description;
                        }

                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context
                                .getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();
    }

    /**
     * Reports a Square payment result back to the server.
     */
    public static void reportSquareReceipt(final Context context, final String prodCode, final String amount, final String Squareerr, final String Squaredes, final String SquareID, final Handler handler, final Runnable callback){
        // Perform the report on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                if(sequence==""){
                    sequence = "0";
                }
                String baseURL = "";
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                org.a.b.b androidHttpTransport = new org.a.b.b(baseURL, 20000);

                String receiptNo = ActivityHelper.accessPref(context, "keyRec", null, true);
                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                // The transaction reference is the terminal id with the current timestamp appended
                // directly.
                String squareTrans = terminalID + getCurrentTimestamp();
                try {

                    org.a.a.j request = new org.a.a.j(soapNamespace, "PinlessRequest");
                    // The Square fields sit inside a CDATA section, so the server does not decode
                    // entities there. The escaped text arrives as written: an ampersand in
                    // SquareDes reaches the server as "&amp;". Because escapeXml turns '>' into
                    // "&gt;", no field value can contain "]]>" and end the section early.
                    String soapString = "<RequestXml>"
                            + "<TerminalId>"
                            + terminalID
                            + "</TerminalId>"
                            + "<Password>"
                            + password
                            + "</Password>"
                            + "<Language>"
                            + getLanguageCode(context)
                            + "</Language>"
                            + "<Sequence>"
                            + sequence
                            + "</Sequence>"
                            + "<ReceiptNo>"
                            + receiptNo
                            + "</ReceiptNo>"
                            + "<ProdCode>"
                            + escapeXml(prodCode)
                            + "</ProdCode>"
                            + "<Amount>"
                            + escapeXml(amount)
                            + "</Amount>"
                            + "<Receipt>"
                            + receiptNo
                            + "</Receipt>"
                            + "<ClerkId>"
                            + "NUL"
                            + "</ClerkId>"
                            + "<SoftVer>"
                            + ActivityHelper.getVersionName(context)
                            + "</SoftVer>"
                            + "<ProductVer>"
                            + ActivityHelper.accessPref(context, "keyPV", null, true)
                            + "</ProductVer>"
                            + "<TerminalParameter>"
                            + "<![CDATA[" + "<SquareID>"
                            + escapeXml(SquareID)
                            + "</SquareID>"
                            + "<SquareData>"
                            + "Very Meta"
                            + "</SquareData>"
                            + "<SquareTrans>"
                            + squareTrans
                            + "</SquareTrans>"
                            + "<SquareErr>"
                            + escapeXml(Squareerr)
                            + "</SquareErr>"
                            + "<SquareDes>"
                            + escapeXml(Squaredes)
                            + "</SquareDes>"
                            + "]]>"
                            + "</TerminalParameter>"
                            + "<Type>PinlessRequest</Type>"
                            + "</RequestXml>";
                    request.b("RequestXml", soapString);


                    org.a.a.l soapEnvelope = new org.a.a.l(
                            110);
                    soapEnvelope.o = true;
                    soapEnvelope.b = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.a(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.a().toString();

                    } catch (Exception e) {
                        Result.isDirectMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PinlessResponse response = parseResponse(context, responseXML);
                    String statusCode = response.getStatusCode();
                    // The record count goes up before the status code is checked, so failed
                    // reports are counted as well.
                    incrementRecordCount(context);

                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {

                        // This success path does not set resultMessage, and this method never
                        // clears it. The callback sees whatever value it already held.
                        handler.post(callback);
                        return;
                    } else {
                        Result.isDirectMode = true;
                        String description = response.getStatusDescription();
                        resultMessage = description;


                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    Result.isDirectMode = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + context
                                .getString(R.string.ID_TIMEOUT);
                    } else {
                        resultMessage = context.getString(R.string.ID_ERROR)
                                + e.getMessage();

                    }

                    handler.post(callback);

                } finally {
                    Result.isTransactionMode = true;
                    System.gc();
                }
            }
        };
        t.start();
    }

    /**
     * Replaces the five XML special characters with their entity forms and copies every other
     * character unchanged. A null input returns null rather than an empty string. For example,
     * "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". The builder starts at the input length and
     * grows as entities lengthen the text.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
