package com.quavinor.simpay;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ActivityHelper {
    public static int retryCount;
    public static byte[] keyBytes;
    public static String resultMessage = "";
    public static String urlScheme = "https://";
    public static String portSuffix = ":444";
    public static String servicePath = "/EcSoap";
    public static String cachedValue = "";
    public static String cachedValue2 = "";
    public static long timeoutMillis = 120000;
    public static String softVersion = null;
    public static String appCode = "64039";
    public static String lastSyncTime = "";
    public static String[] dateParts = new String[6];
    public static String[] nowParts = new String[6];
    public static String productVersion = "";
    public static String lastReceipt = "";
    public static int mode = 1;
    public static int levelTwo = 2;
    public static int levelFour = 4;
    public static int levelFive = 5;
    public static int counter;
    public static int counter2;
    public static boolean finished = false;

    public static String formatNow(boolean includeDate) {
        String dateStr = "";
        String timeStr = "";
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        while (dateStr == "") {
            nowParts[0] = String.valueOf(cal.get(1));
            nowParts[1] = padIfShort(String.valueOf(cal.get(2) + 1), "0");
            nowParts[2] = padIfShort(String.valueOf(cal.get(5)), "0");
            if (includeDate) {
                dateStr = nowParts[0] + "/" + nowParts[1] + "/" + nowParts[2];
            } else {
                dateStr = nowParts[0] + nowParts[1] + nowParts[2];
            }
        }
        while (timeStr == "") {
            nowParts[3] = padIfShort(String.valueOf(cal.get(11)), "0");
            nowParts[4] = padIfShort(String.valueOf(cal.get(12)), "0");
            nowParts[5] = padIfShort(String.valueOf(cal.get(13)), "0");
            if (includeDate) {
                timeStr = nowParts[3] + "/" + nowParts[4] + "/" + nowParts[5];
            } else {
                timeStr = nowParts[3] + nowParts[4] + nowParts[5];
            }
        }
        return dateStr + "  " + timeStr;
    }

    public static void splitTimeParts() {
        dateParts[0] = lastSyncTime.substring(0, 4);
        dateParts[1] = lastSyncTime.substring(5, 7);
        dateParts[2] = lastSyncTime.substring(8, 10);
        dateParts[3] = lastSyncTime.substring(11, 13);
        dateParts[4] = lastSyncTime.substring(14, 16);
        dateParts[5] = lastSyncTime.substring(17, 19);
    }

    public static void applyCountryType(Context ctx) {
        switch (Integer.parseInt(accessPref(ctx, "keyCountry", null, true))) {
            case 0:
                counter2 = mode;
                break;
            case 1:
                counter2 = levelTwo;
                break;
            case 2:
                counter2 = mode;
                break;
            case 3:
                counter2 = mode;
                break;
            case 4:
                counter2 = counter;
                break;
            case 5:
                counter2 = counter;
                break;
            case 6:
                counter2 = levelFour;
                break;
            case 7:
                counter2 = levelFive;
                break;
            case 8:
                counter2 = levelFour;
                break;
            case 9:
                counter2 = levelTwo;
                break;
            case 10:
                counter2 = 9;
                break;
            case 11:
                counter2 = 9;
                break;
            default:
                counter2 = 9;
                break;
        }
    }

    public static String accessPref(Context ctx, String key, String value, boolean isRead) {
        SharedPreferences prefs = ctx.getSharedPreferences("FirstTimeFile", 0);
        if (isRead) {
            return prefs.getString(key, "0");
        }
        prefs.edit().putString(key, value).commit();
        return "";
    }

    public static boolean saveStatusList(Context ctx, ArrayList<String> list) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("FirstTimeFile", 0).edit();
        editor.putInt("Status_size", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, list.get(i));
        }
        return editor.commit();
    }

    public static ArrayList<String> loadStatusList(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("FirstTimeFile", 0);
        int count = prefs.getInt("Status_size", 0);
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(prefs.getString("Status_" + i, null));
        }
        return result;
    }

    public static boolean hasNewProductVersion(Context ctx) {
        return !accessPref(ctx, "keyPV", "", true).equals(productVersion) && productVersion != null && !productVersion.equals("");
    }

    public static void saveResponseKeys(Context ctx, String xml, PinlessResponse resp) {
        try {
            String seq = resp.getSequence();
            String eb = resp.getEb();
            if (seq != null && !seq.startsWith("input") && !seq.equals("0") && !seq.equals("")) {
                accessPref(ctx, "keySeq", seq, false);
            }
            if (eb != null && eb.length() > 0) {
                accessPref(ctx, "keyEb", eb, false);
            }
            applyStatusFields(ctx, xml, resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyStatusFields(Context ctx, String xml, PinlessResponse resp) {
        try {
            String prodVer = resp.getProductVersion();
            String promoVer = resp.getPromoVersion();
            String softVer = resp.getSoftVersion();
            lastSyncTime = resp.getDate() + " " + resp.getTime();
            if (lastSyncTime != null) {
                splitTimeParts();
                accessPref(ctx, "time", lastSyncTime, true);
            }
            if (prodVer != null) {
                productVersion = prodVer;
                accessPref(ctx, "keyPVN", productVersion, false);
            }
            if (promoVer != null) {
                cachedValue2 = promoVer;
            }
            if (softVer != null) {
                cachedValue = softVer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveMerchantInfo(Context ctx, PinlessResponse resp) {
        try {
            String merchantId = resp.getMerchantId();
            String companyName = resp.getCompanyName();
            String nsm = resp.getNsm();
            accessPref(ctx, "keyMer", merchantId, false);
            accessPref(ctx, "keyCom", companyName, false);
            accessPref(ctx, "keyNsm", nsm, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveComInfo(Context ctx, PinlessResponse resp) {
        try {
            String compPhone = resp.getCompanyPhone();
            String compCity = resp.getCompanyCity();
            accessPref(ctx, "keyComPhone", compPhone, false);
            accessPref(ctx, "keyComCity", compCity, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public static String stripXmlTags(String input) {
        return input.replace("&lt;", "").replace("![CDATA[", "").replace("&#x1C;", "").replace("&#x0A;", "\n").replace("&gt;", "").replace("]]", "").replace("BEND", "");
    }

    public static void downloadProduct(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable, final boolean clearBeforeDownload) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String productVer = ActivityHelper.accessPref(ctx, "keyPV", "", true);
                // the stored product file is still current, no download needed
                if (!clearBeforeDownload && ActivityHelper.fileExists(ctx, "product.bin")) {
                    if (productVer.equals(ActivityHelper.productVersion)) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_SAVEF);
                        DownLoadProdAndProm.downloadDone = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                }
                ActivityHelper.accessPref(ctx, "keySeq", "", true);
                String termId = ActivityHelper.accessPref(ctx, "keyTer", "", true);
                String termPass = ActivityHelper.accessPref(ctx, "keyPas", "", true);
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                org.a.b.b transport = new org.a.b.b(wsUrl, 20000);
                try {
                    org.a.a.j soapRequest = new org.a.a.j("http://tempuri.org/", "Process");
                    soapRequest.b("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + ActivityHelper.getLanguageCode(ctx) + "</Language><FileType>0</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    org.a.a.l envelope = new org.a.a.l(110);
                    envelope.o = true;
                    envelope.b = soapRequest;
                    String rawXml;
                    try {
                        transport.a("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.a().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        callbackHandler.post(callbackRunnable);
                        Result.isDirectMode = true;
                        DownLoadProdAndProm.downloadError = true;
                        return;
                    }
                    PinlessResponse pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getReturnCode();
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        ActivityHelper.accessPref(ctx, "keyPV", ActivityHelper.productVersion, false);
                        String hexData = pinlessResponse.getFileData();
                        ActivityHelper.accessPref(ctx, "first", "1", false);
                        ActivityHelper.resultMessage = hexData;
                        byte[] fileBytes = ActivityHelper.hexToBytes(ActivityHelper.resultMessage);
                        // a valid product file starts with "<?"
                        if (fileBytes[0] != 60 || fileBytes[1] != 63) {
                            ActivityHelper.resultMessage = ctx.getString(R.string.ID_FAILED) + ctx.getString(R.string.ID_WRONGPROD);
                            Result.isTransactionMode = true;
                            DownLoadProdAndProm.downloadDone = true;
                            Result.isDirectMode = true;
                            DownLoadProdAndProm.downloadError = true;
                            callbackHandler.post(callbackRunnable);
                            return;
                        }
                        ActivityHelper.saveFile(ctx, "product.bin", fileBytes);
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_SAVEF);
                        Result.isTransactionMode = true;
                        DownLoadProdAndProm.downloadDone = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    String retMsg2 = pinlessResponse.getReturnMessage();
                    ActivityHelper.resultMessage = retMsg2;
                    Result.isTransactionMode = true;
                    DownLoadProdAndProm.downloadDone = true;
                    Result.isDirectMode = true;
                    DownLoadProdAndProm.downloadError = true;
                    callbackHandler.post(callbackRunnable);
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                        callbackHandler.post(callbackRunnable);
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                        callbackHandler.post(callbackRunnable);
                    }
                    Result.isDirectMode = true;
                    DownLoadProdAndProm.downloadError = true;
                } finally {
                    System.gc();
                    Result.isTransactionMode = true;
                    DownLoadProdAndProm.downloadDone = true;
                }
            }
        }.start();
    }

    public static void downloadPromotion(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String seq = ActivityHelper.accessPref(ctx, "keySeq", "", true);
                String termId = ActivityHelper.accessPref(ctx, "keyTer", "", true);
                String termPass = ActivityHelper.accessPref(ctx, "keyPas", "", true);
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                if (seq == "") {
                    seq = "0";
                }
                org.a.b.b transport = new org.a.b.b(wsUrl, 20000);
                try {
                    org.a.a.j soapRequest = new org.a.a.j("http://tempuri.org/", "Process");
                    soapRequest.b("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + ActivityHelper.getLanguageCode(ctx) + "</Language><Sequence>" + seq + "</Sequence><FileType>4</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    org.a.a.l envelope = new org.a.a.l(110);
                    envelope.o = true;
                    envelope.b = soapRequest;
                    String rawXml;
                    try {
                        transport.a("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.a().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        Result.isDirectMode = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    // drop the file payload before parsing the response
                    int fileDataStart = rawXml.indexOf("<FileData>");
                    int fileDataEnd = rawXml.indexOf("</FileData>") + 11;
                    String cleanedXml = rawXml.replace(rawXml.substring(fileDataStart, fileDataEnd), "");
                    PinlessResponse pinlessResponse = ActivityHelper.parseResponse(ctx, cleanedXml);
                    String retCode = pinlessResponse.getReturnCode();
                    ActivityHelper.saveResponseKeys(ctx, cleanedXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    ActivityHelper.saveComInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        ActivityHelper.accessPref(ctx, "keyPromVN", ActivityHelper.productVersion, false);
                        ActivityHelper.resultMessage = pinlessResponse.formatResult(true);
                        Result.isTransactionMode = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        String retMsg = pinlessResponse.getReturnMessage();
                        ActivityHelper.resultMessage = retMsg;
                        Result.isDirectMode = true;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                    }
                    Result.isDirectMode = true;
                    callbackHandler.post(callbackRunnable);
                } finally {
                    System.gc();
                }
            }
        }.start();
    }

    public static void downloadFileByType(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable, final int fileType) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                ActivityHelper.accessPref(ctx, "keyPV", "", true);
                String seq = ActivityHelper.accessPref(ctx, "keySeq", "", true);
                String termId = ActivityHelper.accessPref(ctx, "keyTer", "", true);
                String termPass = ActivityHelper.accessPref(ctx, "keyPas", "", true);
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                if (seq == "") {
                    seq = "0";
                }
                org.a.b.b transport = new org.a.b.b(wsUrl, 20000);
                try {
                    org.a.a.j soapRequest = new org.a.a.j("http://tempuri.org/", "Process");
                    soapRequest.b("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + ActivityHelper.getLanguageCode(ctx) + "</Language><Sequence>" + seq + "</Sequence><FileType>" + fileType + ",0</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    org.a.a.l envelope = new org.a.a.l(110);
                    envelope.o = true;
                    envelope.b = soapRequest;
                    String rawXml;
                    try {
                        transport.a("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.a().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        Result.isDirectMode = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PinlessResponse pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getReturnCode();
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        ActivityHelper.accessPref(ctx, "keyPV", ActivityHelper.productVersion, false);
                        pinlessResponse.getFileData();
                        ActivityHelper.resultMessage = ActivityHelper.stripXmlTags(pinlessResponse.getFileData()).replace("<", "");
                        ActivityHelper.resultMessage = ActivityHelper.resultMessage.replace(">", "");
                        Result.isTransactionMode = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        String retMsg = pinlessResponse.getReturnMessage();
                        ActivityHelper.resultMessage = retMsg;
                        Result.isDirectMode = true;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                    }
                    Result.isDirectMode = true;
                    callbackHandler.post(callbackRunnable);
                } finally {
                    System.gc();
                }
            }
        }.start();
    }

    public static void checkBalance(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String termId = ActivityHelper.accessPref(ctx, "keyTer", "", true);
                String termPass = ActivityHelper.accessPref(ctx, "keyPas", "", true);
                String productVer = ActivityHelper.accessPref(ctx, "keyPV", "", true);
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                org.a.b.b transport = new org.a.b.b(wsUrl, 20000);
                try {
                    org.a.a.j soapRequest = new org.a.a.j("http://tempuri.org/", "Process");
                    soapRequest.b("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + ActivityHelper.getLanguageCode(ctx) + "</Language><Sequence>0</Sequence><Type>GetbalanceSt</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer><ProductVer>" + productVer + "</ProductVer></RequestXml>");
                    org.a.a.l envelope = new org.a.a.l(110);
                    envelope.o = true;
                    envelope.b = soapRequest;
                    String rawXml;
                    try {
                        transport.a("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.a().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage();
                        ActivityHelper.resultMessage = exMsg;
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PinlessResponse pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getReturnCode();
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        String eb = pinlessResponse.getEb();
                        ActivityHelper.accessPref(ctx, "keyEb", eb, false);
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_INITD);
                        CheckHealth.checkPassed = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        String retMsg = pinlessResponse.getReturnMessage();
                        ActivityHelper.resultMessage = retMsg;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                        callbackHandler.post(callbackRunnable);
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                        callbackHandler.post(callbackRunnable);
                    }
                } finally {
                    System.gc();
                    CheckHealth.checkPassed = true;
                }
            }
        }.start();
    }

    public static void registerBankAccount(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable, final String firstName, final String lastName, final String bankCode, final String bankBranch, final String idType, final String idNumber) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                org.a.b.b transport = new org.a.b.b(wsUrl, 20000);
                ActivityHelper.accessPref(ctx, "keyCountry", null, true);
                try {
                    org.a.a.j soapRequest = new org.a.a.j("http://tempuri.org/", "Process");
                    soapRequest.b("RequestXml", "<RequestXml><Type>SelfRegisterSt</Type><BankAccount>" + ActivityHelper.xmlText(bankCode) + "</BankAccount><BranchID>" + ActivityHelper.xmlText(bankBranch) + "</BranchID><AccName>" + ActivityHelper.xmlText(firstName) + "</AccName><AccLastName>" + ActivityHelper.xmlText(lastName) + "</AccLastName><AccountNo>" + ActivityHelper.xmlText(bankBranch) + ActivityHelper.xmlText(bankCode) + "</AccountNo><Token>YOUR_TOKEN</Token></RequestXml>");
                    org.a.a.l envelope = new org.a.a.l(110);
                    envelope.o = true;
                    envelope.b = soapRequest;
                    String rawXml;
                    try {
                        transport.a("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.a().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage();
                        ActivityHelper.resultMessage = exMsg;
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PinlessResponse pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getReturnCode();
                    if (retCode.equals("0")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_INITD);
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        CheckHealthAndGetSMS.checkFailed = true;
                        String retMsg = pinlessResponse.getReturnMessage();
                        ActivityHelper.resultMessage = retMsg;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                        callbackHandler.post(callbackRunnable);
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                        callbackHandler.post(callbackRunnable);
                    }
                } finally {
                    System.gc();
                    CheckHealthAndGetSMS.checkSucceeded = true;
                }
            }
        }.start();
    }
}
