/*
 * Collects the static helpers of a payment terminal app: preference access in the private
 * FirstTimeFile store, SOAP request senders, reply parsing, receipt and report text, template
 * tokenising, a DES block routine used to derive pin text, and barcode bitmaps. Each sender reads
 * the terminal id, password, sequence and service URL from preferences, builds a RequestXml
 * string, runs the call through ksoap2 on a new thread or a single-thread executor, parses the
 * reply with parseResponse and stores returned keys through saveResponseKeys and saveMerchantInfo.
 * Outcomes travel back only through the static resultMessage and the flags in Result, CheckHealth,
 * CheckHealthAndGetSMS and DownLoadProdAndProm, which callers read when the posted Runnable runs
 * on their Handler. storePinBatches depends on initOffsets and generateActivationCode, and
 * generateActivationCode in turn reads the static tables longTableA, feistelBoxLong and charTable.
 */
package com.quavinor.simpay;
import android.os.PowerManager;
import java.util.ArrayList;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import java.util.Calendar;
import java.util.TimeZone;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ActivityHelper {
	public static String[][] menuTable;
	// SOAP service endpoint
	public static String G_SERVICE_URL = "https://payment.example:2053/EcSoap";
	public static int AH_X;
	public static boolean statusFlag;
	public static int AH_Y;
	public static boolean optionFlag;
	public static boolean modeFlag;
	public static String AH_curColor = "";
	public static String AH_dateFmt = "";
	public static String AH_trideSC = "";
	public static int AH_SW_dpad;
	public static int AH_SW_nav;
	public static int AH_SW_reverb;
	public static int AH_activityManager;
	public static int AH_SW_scroller;
	public static int AH_eraserPaint;
	public static int AH_updatePaint;
	public static int AH_lastEntityZ;
	public static int AH_SW_pressed;
	public static int AH_prevTrGroup;
	public static int AH_checkFrame;
	public static String AHinitVars = "";
	public static int AH_insertRow;
	public static int AH_destRow;
	public static int AH_emptySlot;
	public static int AH_canAmpers;
	public static int AH_cntRows;
	public static int AH_ampKeyRow;
	private static boolean DF_pnum;
	private static String DF__Value = "";
	private static int A_C_IP;
	private static int B_C_IP;
	private static int C_C_IP;
	private static int D_C_IP;
	private static boolean G_pm;
	private static PowerManager.WakeLock AH_freshPoint;
	public static String AHoneTxn = "";
	public static String AH_curLine = "";
	public static String AH_soundOn = "";
	public static String G_logSW = "https://";
	public static String G_logPort = ":444";
	public static String G_rentUrl = "/EcSoap";
	public static String G_softVer;
	public static String G_KeyName = "keybmp";
	public static String G_attachPN = "64039";
	public static long G_tranTimeout = 120000L;
	public static boolean K_unionOpen;
	public static byte[] G_nfcConfig;
	public static int G_dopId;
	public static int G_breakWriteFile = 1;
	public static int G_BufferSize = 2;
	public static int G_DumblAttack = 3;
	public static int G_Buffer = 4;
	public static int G_InfoFile = 5;
	public static int AH_frms;
	public static String AH_curDeviceNo = "";
	public static boolean AH_doneLetters;
	public static String AH_allUuid = "";
	public static String AH_allName = "";
	public static String[] AH_typeDoc = new String[6];
	public static String[] AH_sysColorAnim = new String[6];
	public static String[] AH_sysDebPntSpn = new String[7];
	// Service icons
	public static int[] serviceIcons = {R.drawable.vivo0, R.drawable.oi1,
			R.drawable.tim2, R.drawable.ciaro3, R.drawable.recaraga4,
			R.drawable.cartao5, R.drawable.nextel6,
			R.drawable.estita7, R.drawable.mobitel8,
			R.drawable.zumme9, R.drawable.addc10,
			R.drawable.afghan11, R.drawable.africa12,
			R.drawable.arab13, R.drawable.bangladesh14,
			R.drawable.duevoucher15, R.drawable.etisalatevoucher16,
			R.drawable.etisalattopup17, R.drawable.flydubai18,
			R.drawable.games19, R.drawable.india20,
			R.drawable.intdata21, R.drawable.inttopup22,
			R.drawable.pakistan23, R.drawable.philipines24,
			R.drawable.salik25, R.drawable.srilanka26,
			R.drawable.paybills27, R.drawable.du28,
			R.drawable.applaed29, R.drawable.appleitun30,
			R.drawable.appleusd31, R.drawable.eprepaid32,
			R.drawable.etopup33, R.drawable.ewasel34,
			R.drawable.googleplay35, R.drawable.eidd36,
			R.drawable.international37, R.drawable.nepal38,
			R.drawable.ecovoucher39, R.drawable.flexepin40,
			R.drawable.neosurf41, R.drawable.paysafecard42,
			R.drawable.mercurysport43, R.drawable.edm44,
			R.drawable.mcel45, R.drawable.movitel46,
			R.drawable.nowprepay47, R.drawable.startimes48,
			R.drawable.tdm49, R.drawable.vodacom50};
	public static ArrayList<String> AH_allFmts = new ArrayList<>();
	public static String[] labelTexts = new String[7];
	public static String[][] subMenuTable;
	static long[][] AH_elg;
	static long[][] AH_dlg;
	static char[][] AH_myCharArray;
    public static int retryCount;
    public static byte[] keyBytes;
    /**
     * Shared output slot for every sender and for appendReport. Each sender writes its outcome
     * here before posting its Runnable, so the Runnable must read it at that point; a second
     * request started before that read writes over it. downloadOrderFile reads the reply that the
     * previous call left here.
     */
    public static String resultMessage = "";
    public static String urlScheme = "https://";
    public static String portSuffix = ":444";
    public static String servicePath = "/EcSoap";
    public static String cachedValue = "";
    public static String cachedValue2 = "";
    public static long timeoutMillis = 120000;
    /**
     * Sent as SoftVer by most senders; while it is null, string concatenation puts the four
     * letters null into the request.
     */
    public static String softVersion = null;
    public static String appCode = "64039";
    /**
     * Set by applyStatusFields as the transaction date, a space and the transaction time.
     * splitTimeParts cuts it at fixed positions, so it must have four year digits and two digits
     * for each later field, with one separator character after each field.
     */
    public static String lastSyncTime = "";
    /**
     * Year, month, day, hour, minute and second, cut from lastSyncTime by splitTimeParts; the date
     * helpers near the end read them when useDateParts is true.
     */
    public static String[] dateParts = new String[6];
    /**
     * Filled by formatNow from the device clock, in the same year-to-second order as dateParts,
     * and overwritten on every call.
     */
    public static String[] nowParts = new String[6];
    /**
     * Product file version last reported by the server. downloadProduct compares it with the
     * stored keyPV to decide whether product.bin needs fetching again, and hasNewProductVersion
     * makes the same comparison.
     */
    public static String productVersion = "";
    public static String lastReceipt = "";
    /**
     * Values that applyCountryType copies into counter2, chosen by the stored country code.
     */
    public static int mode = 1;
    public static int levelTwo = 2;
    public static int levelThree = 3;
    public static int levelFour = 4;
    public static int levelFive = 5;
    public static int counter;
    public static int counter2;
    public static boolean finished = false;

    /**
     * Reads the device clock in the default time zone and returns the date, two spaces, then the
     * time. With includeDate true both halves use slashes, giving yyyy/MM/dd  HH/mm/ss; with false
     * the fields run together as yyyyMMdd  HHmmss. Every field except the year is padded to two
     * digits.
     */
    public static String formatNow(boolean includeDate) {
        String dateStr = "";
        String timeStr = "";
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        while (dateStr == "") {
            nowParts[0] = String.valueOf(cal.get(1));
            // Calendar months count from zero, so one is added before padding: a raw month index
            // of 2 becomes 3 and then "03".
            nowParts[1] = padIfShort(String.valueOf(cal.get(2) + 1), "0");
            nowParts[2] = padIfShort(String.valueOf(cal.get(5)), "0");
            if (includeDate) {
                dateStr = nowParts[0] + "/" + nowParts[1] + "/" + nowParts[2];
            } else {
                dateStr = nowParts[0] + nowParts[1] + nowParts[2];
            }
        }
        while (timeStr == "") {
            // The raw field numbers are Calendar constants: 1 is YEAR, 2 MONTH and 5 DAY_OF_MONTH
            // above, and 11, 12 and 13 here are HOUR_OF_DAY, MINUTE and SECOND.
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

    /**
     * Takes characters 0 to 3 as the year, then two-character fields at 5, 8, 11, 14 and 17,
     * skipping one separator before each. A string shorter than 19 characters throws
     * StringIndexOutOfBoundsException, which applyStatusFields catches.
     */
    public static void splitTimeParts() {
        dateParts[0] = lastSyncTime.substring(0, 4);
        dateParts[1] = lastSyncTime.substring(5, 7);
        dateParts[2] = lastSyncTime.substring(8, 10);
        dateParts[3] = lastSyncTime.substring(11, 13);
        dateParts[4] = lastSyncTime.substring(14, 16);
        dateParts[5] = lastSyncTime.substring(17, 19);
    }

    /**
     * Maps the stored keyCountry code to counter2. A missing key reads as "0" and takes case 0,
     * and a stored value that is not an integer makes parseInt throw NumberFormatException to the
     * caller. Codes 10 and 11, and every code not listed, give 9.
     */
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

    /**
     * Single gateway to the private FirstTimeFile preferences. With isRead true it returns the
     * stored string, or "0" when the key is missing, and ignores value. With isRead false it
     * stores value, commits at once and returns an empty string; storing null through putString
     * removes the key, so it then reads back as "0".
     */
    public static String accessPref(Context ctx, String key, String value, boolean isRead) {
        SharedPreferences prefs = ctx.getSharedPreferences("FirstTimeFile", 0);
        if (isRead) {
            // The "0" default is why a fresh install reads keyCountry and keylan as code 0, and
            // keyRec as a number that incrementRecordCount can raise to 1.
            return prefs.getString(key, "0");
        }
        // commit writes synchronously and returns only when done, so a read on any thread right
        // after sees the new value; many of these writes run on the senders' worker threads.
        prefs.edit().putString(key, value).commit();
        return "";
    }

    /**
     * Stores the list as a count under Status_size and one Status_<i> entry per element, all in
     * one commit, and returns whether that commit succeeded. Entries left over from a longer
     * earlier list stay stored but are never read, because loadStatusList stops at the count.
     */
    public static boolean saveStatusList(Context ctx, ArrayList<String> list) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("FirstTimeFile", 0).edit();
        editor.putInt("Status_size", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, list.get(i));
        }
        return editor.commit();
    }

    /**
     * Reads Status_0 up to the stored count. With no count stored it returns an empty list, and a
     * missing entry is added as null.
     */
    public static ArrayList<String> loadStatusList(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("FirstTimeFile", 0);
        int count = prefs.getInt("Status_size", 0);
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(prefs.getString("Status_" + i, null));
        }
        return result;
    }

    /**
     * True only when the server has reported a non-empty productVersion that differs from the
     * stored keyPV. equals(null) returns false, so a null productVersion makes the first test true
     * and the null check then returns false. A missing keyPV reads "0", so any other reported
     * version counts as new.
     */
    public static boolean hasNewProductVersion(Context ctx) {
        return !accessPref(ctx, "keyPV", "", true).equals(productVersion) && productVersion != null && !productVersion.equals("");
    }

    /**
     * Persists the sequence and balance from a reply, then runs applyStatusFields. Any exception
     * is printed and swallowed, so a reply with missing fields never fails the request that called
     * this.
     */
    public static void saveResponseKeys(Context ctx, String xml, PaymentData resp) {
        try {
            String seq = resp.getReceiptNote();
            String eb = resp.getNewBalance();
            // The receipt note becomes keySeq, the Sequence that later requests send. A note that
            // is empty, "0" or starts with "input" is skipped, so the previous sequence stays in
            // use.
            if (seq != null && !seq.startsWith("input") && !seq.equals("0") && !seq.equals("")) {
                accessPref(ctx, "keySeq", seq, false);
            }
            // An empty or null balance leaves the stored keyEb unchanged.
            if (eb != null && eb.length() > 0) {
                accessPref(ctx, "keyEb", eb, false);
            }
            applyStatusFields(ctx, xml, resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the time and versions reported by the server into statics and preferences. Each
     * version field is applied only when present, so a reply that lacks one leaves the earlier
     * value in place.
     */
    public static void applyStatusFields(Context ctx, String xml, PaymentData resp) {
        try {
            String prodVer = resp.getProductVersion();
            String promoVer = resp.getPromoVersion();
            String softVer = resp.getSoftVersion();
            // The joined text is never null. If it is shorter than 19 characters, splitTimeParts
            // throws into the catch below and the version updates after it are skipped for that
            // reply.
            lastSyncTime = resp.getTransDate() + " " + resp.getTransTime();
            if (lastSyncTime != null) {
                splitTimeParts();
                accessPref(ctx, "time", lastSyncTime, true);
            }
            if (prodVer != null) {
                productVersion = prodVer;
                // keyPVN records the reported version at once, while keyPV changes only when a
                // product or file download succeeds.
                accessPref(ctx, "keyPVN", productVersion, false);
            }
            // cachedValue2 and cachedValue hold the promotion and software versions from the
            // latest reply, in memory only.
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

    /**
     * Stores the merchant id, the company name and the nsm value. Unlike saveResponseKeys it
     * writes without checking, so a null field in the reply removes the stored key, which then
     * reads as "0".
     */
    public static void saveMerchantInfo(Context ctx, PaymentData resp) {
        try {
            String merchantId = resp.getMerchantId();
            String companyName = resp.getCompany();
            String nsm = resp.getNsm();
            accessPref(ctx, "keyMer", merchantId, false);
            accessPref(ctx, "keyCom", companyName, false);
            accessPref(ctx, "keyNsm", nsm, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores company phone and city the same way; downloadPromotion is the only caller in this
     * class.
     */
    public static void saveComInfo(Context ctx, PaymentData resp) {
        try {
            String compPhone = resp.getCompanyPhone();
            String compCity = resp.getCompanyCity();
            accessPref(ctx, "keyComPhone", compPhone, false);
            accessPref(ctx, "keyComCity", compCity, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes pairs of hex digits, high nibble first: "3C3F" gives the bytes 0x3C and 0x3F. An odd
     * length throws StringIndexOutOfBoundsException on the last pair, and an empty string gives an
     * empty array. Character.digit returns -1 for a non-hex character, and that -1 enters the sum
     * unchanged.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * HTML-encodes a field for the first registerBankAccount overload. Null stays null and is then
     * concatenated as the text null.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Cleans file text from the server: escaped angle brackets, CDATA markers, the encoded 0x1C
     * entity and the word BEND are dropped, and the encoded line feed becomes a real newline.
     * Callers remove any literal angle brackets afterwards.
     */
    public static String stripXmlTags(String input) {
        return input.replace("&lt;", "").replace("![CDATA[", "").replace("&#x1C;", "").replace("&#x0A;", "\n").replace("&gt;", "").replace("]]", "").replace("BEND", "");
    }

    /**
     * Fetches the product file, FileType 0, on a new thread and saves it as product.bin. Callers
     * learn the outcome from resultMessage and the DownLoadProdAndProm flags when callbackRunnable
     * runs. The finally block sets downloadDone and Result.ecashTranMode again on every path, and
     * it can run after the callback.
     */
    public static void downloadProduct(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable, final boolean clearBeforeDownload) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String productVer = ActivityHelper.accessPref(ctx, "keyPV", "", true);
                // the stored product file is still current, no download needed
                if (!clearBeforeDownload && ActivityHelper.fileExists(ctx, "product.bin")) {
                    // Skipping the download needs both an existing product.bin and a stored keyPV
                    // equal to productVersion; clearBeforeDownload true always sends the request.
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
                // 20000 is the transport timeout in milliseconds. An unreachable or unset URL
                // surfaces as an exception from call below, not here.
                HttpTransportSE transport = new HttpTransportSE(wsUrl, 20000);
                try {
                    SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Process");
                    // The terminal id, password and softVersion are inserted without escaping, so
                    // they must not contain XML markup characters if the server is to parse the
                    // body.
                    soapRequest.addProperty("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + AppUtils.getLanguageCode(ctx) + "</Language><FileType>0</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    // 110 is the value of SoapEnvelope.VER11 in ksoap2, the same SOAP 1.1 envelope
                    // that the later senders build with the named constant. dotNet switches ksoap2
                    // to the serialization style that .NET services expect.
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    envelope.dotNet = true;
                    envelope.bodyOut = soapRequest;
                    String rawXml;
                    try {
                        transport.call("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.getResponse().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        callbackHandler.post(callbackRunnable);
                        Result.isVoucherMode = true;
                        DownLoadProdAndProm.downloadError = true;
                        return;
                    }
                    // A blank reply or a parse failure yields a PaymentData with client ref "-1",
                    // so the code below takes the failure branch instead of throwing.
                    PaymentData pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getClientRef();
                    // Sequence, balance and merchant data are saved before the status is tested,
                    // so a refused request still updates them when the reply carries them.
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    // Throughout this class the client ref serves as the status code, with "0"
                    // meaning success.
                    if (retCode.equals("0")) {
                        String hexData = pinlessResponse.getFileData();
                        // first is set to "1" once the server accepts a product download, before
                        // the content check below.
                        ActivityHelper.accessPref(ctx, "first", "1", false);
                        ActivityHelper.resultMessage = hexData;
                        // A payload shorter than two bytes makes the header check below throw into
                        // the outer catch.
                        byte[] fileBytes = ActivityHelper.hexToBytes(ActivityHelper.resultMessage);
                        // a valid product file starts with "<?"
                        if (fileBytes[0] != 60 || fileBytes[1] != 63) {
                            ActivityHelper.resultMessage = ctx.getString(R.string.ID_FAILED) + ctx.getString(R.string.ID_WRONGPROD);
                            Result.ecashTranMode = true;
                            DownLoadProdAndProm.downloadDone = true;
                            Result.isVoucherMode = true;
                            DownLoadProdAndProm.downloadError = true;
                            callbackHandler.post(callbackRunnable);
                            return;
                        }
                        ActivityHelper.saveFile(ctx, "product.bin", fileBytes);
                        // keyPV now names the server version that product.bin holds, so the next
                        // call with the same productVersion skips the download.
                        ActivityHelper.accessPref(ctx, "keyPV", ActivityHelper.productVersion, false);
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_SAVEF);
                        Result.ecashTranMode = true;
                        DownLoadProdAndProm.downloadDone = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    String retMsg2 = pinlessResponse.getStatusDescription();
                    ActivityHelper.resultMessage = retMsg2;
                    Result.ecashTranMode = true;
                    DownLoadProdAndProm.downloadDone = true;
                    Result.isVoucherMode = true;
                    DownLoadProdAndProm.downloadError = true;
                    callbackHandler.post(callbackRunnable);
                } catch (Exception e2) {
                    // An exception without a message is reported as a timeout; the other senders
                    // follow the same rule.
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                        callbackHandler.post(callbackRunnable);
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                        callbackHandler.post(callbackRunnable);
                    }
                    Result.isVoucherMode = true;
                    DownLoadProdAndProm.downloadError = true;
                } finally {
                    System.gc();
                    Result.ecashTranMode = true;
                    DownLoadProdAndProm.downloadDone = true;
                }
            }
        }.start();
    }

    /**
     * Requests the promotion file, FileType 4, with the stored sequence. On success resultMessage
     * gets the receipt text that PaymentData.buildReceipt builds from the reply. Success sets
     * Result.ecashTranMode, and every failure sets Result.isVoucherMode before the callback is
     * posted.
     */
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
                HttpTransportSE transport = new HttpTransportSE(wsUrl, 20000);
                try {
                    SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Process");
                    soapRequest.addProperty("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + AppUtils.getLanguageCode(ctx) + "</Language><Sequence>" + seq + "</Sequence><FileType>4</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    envelope.dotNet = true;
                    envelope.bodyOut = soapRequest;
                    String rawXml;
                    try {
                        transport.call("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.getResponse().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        Result.isVoucherMode = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    // drop the file payload before parsing the response
                    int fileDataStart = rawXml.indexOf("<FileData>");
                    // Adding 11, the length of "</FileData>", makes the end index include the
                    // closing tag: an opening tag at 40 with the closing tag at 90 cuts characters
                    // 40 to 100. With no file data the raw reply is parsed unchanged.
                    int fileDataEnd = rawXml.indexOf("</FileData>") + 11;
                    // replace removes every occurrence of that exact text, which keeps a large hex
                    // payload out of the SAX parse.
                    String cleanedXml = fileDataStart < 0 ? rawXml : rawXml.replace(rawXml.substring(fileDataStart, fileDataEnd), "");
                    PaymentData pinlessResponse = ActivityHelper.parseResponse(ctx, cleanedXml);
                    String retCode = pinlessResponse.getClientRef();
                    ActivityHelper.saveResponseKeys(ctx, cleanedXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    ActivityHelper.saveComInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        // The promotion version key is stamped with the current productVersion
                        // value.
                        ActivityHelper.accessPref(ctx, "keyPromVN", ActivityHelper.productVersion, false);
                        ActivityHelper.resultMessage = pinlessResponse.buildReceipt(true);
                        Result.ecashTranMode = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        String retMsg = pinlessResponse.getStatusDescription();
                        ActivityHelper.resultMessage = retMsg;
                        Result.isVoucherMode = true;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                    }
                    Result.isVoucherMode = true;
                    callbackHandler.post(callbackRunnable);
                } finally {
                    System.gc();
                }
            }
        }.start();
    }

    /**
     * Same exchange as downloadPromotion, but FileType is sent as the given number followed by
     * ",0", so 3 becomes "3,0". On success the file data comes back as plain text in
     * resultMessage.
     */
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
                HttpTransportSE transport = new HttpTransportSE(wsUrl, 20000);
                try {
                    SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Process");
                    soapRequest.addProperty("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + AppUtils.getLanguageCode(ctx) + "</Language><Sequence>" + seq + "</Sequence><FileType>" + fileType + ",0</FileType><Type>FileDownload</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer></RequestXml>");
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    envelope.dotNet = true;
                    envelope.bodyOut = soapRequest;
                    String rawXml;
                    try {
                        transport.call("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.getResponse().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage().toString();
                        ActivityHelper.resultMessage = exMsg;
                        Result.isVoucherMode = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PaymentData pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getClientRef();
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        // keyPV is stamped here too, so while it matches productVersion and
                        // product.bin exists, downloadProduct skips its request.
                        ActivityHelper.accessPref(ctx, "keyPV", ActivityHelper.productVersion, false);
                        // stripXmlTags drops the escaped forms first, and the two replaces then
                        // remove any literal angle brackets left, so tags inside the file data
                        // lose their brackets but keep their names.
                        ActivityHelper.resultMessage = ActivityHelper.stripXmlTags(pinlessResponse.getFileData()).replace("<", "");
                        ActivityHelper.resultMessage = ActivityHelper.resultMessage.replace(">", "");
                        Result.ecashTranMode = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        String retMsg = pinlessResponse.getStatusDescription();
                        ActivityHelper.resultMessage = retMsg;
                        Result.isVoucherMode = true;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    if (e2.getMessage() != null && !e2.getMessage().equals("")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + e2.getMessage();
                    } else {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_ERROR) + ctx.getString(R.string.ID_TIMEOUT);
                    }
                    Result.isVoucherMode = true;
                    callbackHandler.post(callbackRunnable);
                } finally {
                    System.gc();
                }
            }
        }.start();
    }

    /**
     * Sends GetbalanceSt with sequence 0 and the stored product version; success stores the new
     * balance in keyEb. CheckHealth.checkPassed ends true on every path, and the finally sets it
     * again, so it marks completion while checkFailed marks failure.
     */
    public static void checkBalance(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String termId = ActivityHelper.accessPref(ctx, "keyTer", "", true);
                String termPass = ActivityHelper.accessPref(ctx, "keyPas", "", true);
                String productVer = ActivityHelper.accessPref(ctx, "keyPV", "", true);
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                HttpTransportSE transport = new HttpTransportSE(wsUrl, 20000);
                try {
                    SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Process");
                    soapRequest.addProperty("RequestXml", "<RequestXml><TerminalId>" + termId + "</TerminalId><Password>" + termPass + "</Password><Language>" + AppUtils.getLanguageCode(ctx) + "</Language><Sequence>0</Sequence><Type>GetbalanceSt</Type><SoftVer>" + ActivityHelper.softVersion + "</SoftVer><ProductVer>" + productVer + "</ProductVer></RequestXml>");
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    envelope.dotNet = true;
                    envelope.bodyOut = soapRequest;
                    String rawXml;
                    try {
                        transport.call("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.getResponse().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage();
                        ActivityHelper.resultMessage = exMsg;
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PaymentData pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getClientRef();
                    ActivityHelper.saveResponseKeys(ctx, rawXml, pinlessResponse);
                    ActivityHelper.saveMerchantInfo(ctx, pinlessResponse);
                    if (retCode.equals("0")) {
                        String eb = pinlessResponse.getNewBalance();
                        // A null balance removes keyEb here, whereas saveResponseKeys skips empty
                        // balances.
                        ActivityHelper.accessPref(ctx, "keyEb", eb, false);
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_INITD);
                        CheckHealth.checkPassed = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        CheckHealth.checkPassed = true;
                        CheckHealth.checkFailed = true;
                        String retMsg = pinlessResponse.getStatusDescription();
                        ActivityHelper.resultMessage = retMsg;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    CheckHealth.checkPassed = true;
                    CheckHealth.checkFailed = true;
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

    /**
     * Self-registration by bank details, reported through CheckHealthAndGetSMS.checkSucceeded and
     * checkFailed rather than the Result flags. Nothing from a successful reply is stored.
     */
    public static void registerBankAccount(final Context ctx, final Handler callbackHandler, final Runnable callbackRunnable, final String firstName, final String lastName, final String bankCode, final String bankBranch, final String idType, final String idNumber) {
        new Thread() {
            @Override
            public void run() {
                ActivityHelper.resultMessage = "";
                String wsUrl = ActivityHelper.accessPref(ctx, "keyUrl", "", true);
                HttpTransportSE transport = new HttpTransportSE(wsUrl, 20000);
                ActivityHelper.accessPref(ctx, "keyCountry", null, true);
                try {
                    SoapObject soapRequest = new SoapObject("http://tempuri.org/", "Process");
                    // AccountNo joins branch and code with no separator: branch "012" and code
                    // "3456" give "0123456".
                    soapRequest.addProperty("RequestXml", "<RequestXml><Type>SelfRegisterSt</Type><BankAccount>" + ActivityHelper.xmlText(bankCode) + "</BankAccount><BranchID>" + ActivityHelper.xmlText(bankBranch) + "</BranchID><AccName>" + ActivityHelper.xmlText(firstName) + "</AccName><AccLastName>" + ActivityHelper.xmlText(lastName) + "</AccLastName><AccountNo>" + ActivityHelper.xmlText(bankBranch) + ActivityHelper.xmlText(bankCode) + "</AccountNo><Token>YOUR_TOKEN</Token></RequestXml>");
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                    envelope.dotNet = true;
                    envelope.bodyOut = soapRequest;
                    String rawXml;
                    try {
                        transport.call("http://tempuri.org/IEcSoap/Process", envelope);
                        rawXml = envelope.getResponse().toString();
                    } catch (Exception e) {
                        String exMsg = e.getMessage();
                        ActivityHelper.resultMessage = exMsg;
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        CheckHealthAndGetSMS.checkFailed = true;
                        callbackHandler.post(callbackRunnable);
                        return;
                    }
                    PaymentData pinlessResponse = ActivityHelper.parseResponse(ctx, rawXml);
                    String retCode = pinlessResponse.getClientRef();
                    if (retCode.equals("0")) {
                        ActivityHelper.resultMessage = ctx.getString(R.string.ID_INITD);
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        callbackHandler.post(callbackRunnable);
                    } else {
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        CheckHealthAndGetSMS.checkFailed = true;
                        String retMsg = pinlessResponse.getStatusDescription();
                        ActivityHelper.resultMessage = retMsg;
                        callbackHandler.post(callbackRunnable);
                    }
                } catch (Exception e2) {
                    CheckHealthAndGetSMS.checkSucceeded = true;
                    CheckHealthAndGetSMS.checkFailed = true;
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
    public static boolean busy = false;
    public static int attempt = 0;
    public static ArrayList<String> recentItems = new ArrayList<String>();

    /**
     * Self-registers a bank account with the server. On success stores the
     * returned terminal id and keys and resets the encryption sequence.
     */
    public static void registerBankAccount(final Context context, final Handler handler, final Runnable callback, final String serial, final String simBrand, final String accountNo, final String branchCode, final String firstExtLoadAmount, final String subAccIncrement, final String nextExtLoadAmount){
        // Perform the registration request on a background thread to avoid blocking the UI
        Thread t = new Thread() {
            @Override
            public void run() {

                // resultMessage is cleared first, so the callback never sees text from an earlier
                // request on the paths that set nothing new.
                resultMessage = "";
                String baseURL = "";
                // Read server URL from preferences, defaulting to empty
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String tokenId = "REGISTRATION_TOKEN";
                String soapNamespace = "http://tempuri.org/";

                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                ActivityHelper.accessPref(context, "keyCountry", null, true);
                try {

                    SoapObject request = new SoapObject(soapNamespace, "Process");
                    // In this overload serial is sent as AccName, simBrand as AccLastName,
                    // accountNo as BankAccount, branchCode as BranchID and firstExtLoadAmount as
                    // Password, each escaped by escapeXml.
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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse()
                                .toString();

                    } catch (Exception e) {

                        // The return below still runs the finally block, so ecashTranMode ends
                        // true on this path too. The exception message may be null, and
                        // resultMessage then becomes null.
                        resultMessage = e.getMessage();
                        // A transport failure sets both flags before the callback runs. The
                        // finally block sets ecashTranMode again anyway.
                        Result.isVoucherMode = true;
                        Result.ecashTranMode = true;
                        handler.post(callback);
                        return;
                    }
                    PaymentData response = parseResponse(context,responseXML);
                    String statusCode = response.getClientRef();
                    if (statusCode.equals("0")) {
                        // This is the only path in these methods that clears isVoucherMode. Every
                        // failure sets it to true.
                        Result.ecashTranMode = true;
                        Result.isVoucherMode = false;
                        resultMessage = context.getString(R.string.ID_INITD);

                        // A null value from the reply removes the matching key below, because
                        // accessPref writes through putString.
                        String terminalId = response.getTerminalId();
                        String utk = response.getUtk();
                        String upk = response.getUpk();

                        // Every later payment request reads keyTer back as its TerminalId. After a
                        // successful registration, that id comes from getTerminalId.
                        ActivityHelper.accessPref(context, "keyTer", terminalId, false);
                        ActivityHelper.accessPref(context, "keySaveUTK", utk, false);
                        ActivityHelper.accessPref(context, "keySaveUPK", upk, false);

                        // keyENSeq is reset to "00000001" on each successful registration,
                        // together with the new terminal id and keys.
                        ActivityHelper.accessPref(context, "keyENSeq", "00000001", false);

                        handler.post(callback);
                        return;
                    } else {
                        Result.isVoucherMode = true;
                        String description = response.getStatusDescription();
                        resultMessage = description;
                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {
                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
                }
            }
        };
        t.start();
    }
    /**
     * Self-registration by email: email goes in Email, subAccIncrement in Phone, firstExtPin in
     * AccName and firstExtLoadAmount in AccLastName, all escaped. Only the CheckHealthAndGetSMS
     * flags report the outcome; the Result flags stay untouched and nothing is stored on success.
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

                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                try {

                    SoapObject request = new SoapObject(soapNamespace, "Process");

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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse()
                                .toString();

                    } catch (Exception e) {

                        resultMessage = e.getMessage();
                        CheckHealthAndGetSMS.checkSucceeded = true;
                        CheckHealthAndGetSMS.checkFailed = true;
                        handler.post(callback);
                        return;
                    }
                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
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
                    CheckHealthAndGetSMS.checkSucceeded = true;
                    CheckHealthAndGetSMS.checkFailed = true;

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
                    // shows that the attempt has finished. On a failure checkFailed is set as
                    // well.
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

                // keySeq from the last accepted reply is echoed as Sequence; a missing key already
                // reads as "0".
                String sequence = ActivityHelper.accessPref(context, "keySeq", "", true);
                if(sequence==""){
                    sequence = "0";
                }
                String baseURL = "";
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    SoapObject request = new SoapObject(soapNamespace, "Process");
                    // The terminal id and password go in as stored. Amount, product code and
                    // account number pass through escapeXml, and a null one appears as the text
                    // null.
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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();

                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    // Sequence and merchant data are saved before the status check, so a refused
                    // payment can still advance keySeq.
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        resultMessage = response.getStatusDescription();
                        Result.ecashTranMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isVoucherMode = true;
                        // A refusal that carries a PreOrderRefNo returns the whole reply XML
                        // instead of a description, so the callback must tell raw XML apart from
                        // plain text.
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

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    SoapObject request = new SoapObject(soapNamespace, "Process");
                    // Same body as pinlessPayAccount without the AccountNo element; the result
                    // handling below is also the same.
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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/Process";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();

                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        resultMessage = response.getStatusDescription();
                        Result.ecashTranMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isVoucherMode = true;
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

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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
                if(sequence.equals("")){
                    sequence = "0";
                }
                baseURL = ActivityHelper.accessPref(context, "keyUrl", "", true);

                String terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
                String password = ActivityHelper.accessPref(context, "keyPas", "", true);

                String soapNamespace = "http://tempuri.org/";
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                try {

                    // This sender calls the PinlessRequest SOAP operation directly, with a
                    // matching SOAP action, instead of Process with a Type element, and it adds
                    // the Language element.
                    SoapObject request = new SoapObject(soapNamespace, "PinlessRequest");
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
                            + AppUtils.getLanguageCode(context)
                            + "</Language>"
                            + "<SoftVer>"
                            + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();
                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        // Transport errors here report the communication-failure text followed by
                        // the exception message after "Details:", which reads null when the
                        // exception has no message.
                        resultMessage = context
                                .getString(R.string.ID_COMFAIL)
                                + "\nDetails:" + e.getMessage();
                        handler.post(callback); //error
                        return;
                    }
                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    // In this sender keys and merchant data are saved only on success, whereas the
                    // Process senders save them before testing the status.
                    if(statusCode.equals("0")){
                        saveResponseKeys(context, responseXML, response);
                        saveMerchantInfo(context, response);
                    } else{
                        Result.isVoucherMode = true;
                    }

                    // The raw reply XML is returned on success and refusal alike, so the callback
                    // parses it itself, for example with extractTag.
                    resultMessage = responseXML;
                    handler.post(callback);
                    return;


                } catch (Exception e) {

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                try {

                    SoapObject request = new SoapObject(soapNamespace, "PinlessRequest");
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
                            + AppUtils.getLanguageCode(context)
                            + "</Language>"
                            + "<SoftVer>"
                            + ActivityHelper.softVersion + "</SoftVer>"
                            + "</RequestXml>";
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();
                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        resultMessage = context
                                .getString(R.string.ID_COMFAIL)
                                + "\nDetails:" + e.getMessage();
                        handler.post(callback); //error
                        return;
                    }
                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    if(statusCode.equals("0")){
                        saveResponseKeys(context, responseXML, response);
                        saveMerchantInfo(context, response);
                    } else{
                        Result.isVoucherMode = true;
                    }

                    // Same request as pinlessPurchase, but only the status description is
                    // returned, on success as well as on refusal.
                    resultMessage = response.getStatusDescription();
                    handler.post(callback);
                    return;


                } catch (Exception e) {

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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
                String soapAction = "http://tempuri.org/IEcSoap/Process";
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                // keySaveMer is sent as TransRef without escaping; when unset it reads "0".
                String assignedKey = ActivityHelper.accessPref(context, "keySaveMer", null, true);
                try {

                    SoapObject request = new SoapObject(soapNamespace, "Process");
                    // voucherNo is the value sent in Amount, and the product code is fixed to
                    // EFRDEP with clerk 00.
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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();

                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    if (statusCode.equals("0")) {
                        // Without receipt data the work passes to confirmPinless along with the
                        // handler and callback, and this path never posts callback itself. The
                        // finally block still runs on this return, so ecashTranMode is set
                        // before confirmPinless has done anything.
                        if(response.getAuthCode()==null){

                            // confirmPinless receives phoneNumber as its transRef and voucherNo as
                            // the value it sends in Amount.
                            confirmPinless(context, phoneNumber, voucherNo, handler, callback);
                            return;
                        }
                        // The receipt prints phoneNumber as the reference id and voucherNo as the
                        // amount.
                        resultMessage = buildSuccessReceipt(context, phoneNumber, terminalID, response, voucherNo);
                        Result.ecashTranMode = true;
                        handler.post(callback);
                        return;
                    } else {
                        Result.isVoucherMode = true;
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

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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
                HttpTransportSE androidHttpTransport = new HttpTransportSE(baseURL, 20000);

                // keyRec is sent as both ReceiptNo and Receipt; it reads "0" until
                // incrementRecordCount first raises it.
                String receiptNo = ActivityHelper.accessPref(context, "keyRec", null, true);
                ActivityHelper.accessPref(context, "keySaveMer", null, true);
                // The transaction tag is the terminal id followed by the 12-digit yyMMddHHmmss
                // stamp from getCurrentTimestamp, so terminal "T1" gives "T1" plus twelve digits.
                String squareTrans = terminalID + getCurrentTimestamp();
                try {

                    SoapObject request = new SoapObject(soapNamespace, "PinlessRequest");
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
                            + AppUtils.getLanguageCode(context)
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
                    request.addProperty("RequestXml", soapString);


                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                            110);
                    soapEnvelope.dotNet = true;
                    soapEnvelope.bodyOut = request;
                    String responseXML = "";
                    try {

                        String soapAction = soapNamespace + "IEcSoap/PinlessRequest";
                        androidHttpTransport.call(soapAction,
                                soapEnvelope);
                        responseXML = soapEnvelope.getResponse().toString();

                    } catch (Exception e) {
                        Result.isVoucherMode = true;
                        resultMessage = e.getMessage();
                        handler.post(callback);
                        return;
                    }


                    PaymentData response = parseResponse(context, responseXML);
                    String statusCode = response.getClientRef();
                    // keyRec rises as soon as any reply is parsed, whatever its status. A
                    // non-numeric keyRec makes parseInt throw into the outer catch.
                    incrementRecordCount(context);

                    saveResponseKeys(context, responseXML, response);
                    saveMerchantInfo(context, response);
                    // Success posts the callback without writing resultMessage.
                    if (statusCode.equals("0")) {

                        handler.post(callback);
                        return;
                    } else {
                        Result.isVoucherMode = true;
                        String description = response.getStatusDescription();
                        resultMessage = description;


                        handler.post(callback);
                        return;
                    }
                } catch (Exception e) {

                    Result.isVoucherMode = true;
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
                    Result.ecashTranMode = true;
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

	public static int TRANSACTION_TYPE;
	public static boolean REQUEST_RESULT;
	public static String PASSWORD = "";
	public static String PINLESS_RESPONSE = "";
	public static String Receipt = "";
	public static int COUNT;
	public static int STATE = 1;
	public static String URL = "https://";
	public static String URLPath = ":444";
	public static String URLPathEnd = "/EcSoap";
	public static byte[] soapResult;
	public static String TERMINAL_ID = "64039";
	public static long EXECUTE_TIME_OUT = 120000;

	
	/**
	 * Sends a PinlessRequest with imeiData as TerminalParameter and returns at once. On success
	 * Confirm.btnStr holds the PIN from the response; on any failure Result.isVoucherMode is set
	 * and resultMessage holds the message. The confirm Runnable is posted exactly once on every path.
	 */
	public static void requestPinlessWithParam(final Context c,
			final String productCode, final String amount,
			final String imeiData, final Handler handler,
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = accessPref(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = accessPref(c, "keyUrl", "", true);
				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				// keyRec fills both ReceiptNo and Receipt. It is read before the request and
				// raised by incrementRecordCount once a reply is parsed.
				String receipt = accessPref(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// Unlike the older senders, this body escapes the password and takes SoftVer
					// from the installed package through getVersionName rather than from
					// softVersion.
					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + AppUtils.getLanguageCode(c) + "</Language>"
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
							accessPref(c, "keyPV", null, true) + "</ProductVer>"
							+ "<Type>" + METHOD_NAME + "</Type>"
							+ "</RequestXml>";

					soapObject.addProperty("RequestXml", body);
					soapEnvelop = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					soapEnvelop.dotNet = true;
					soapEnvelop.bodyOut = soapObject;
					String soapResult;
					// A transport or fault error reports the raw exception message and returns
					// early. The finally block below still runs, so ecashTranMode is set on this
					// path too.
					try {
						ht.call(soapAction, soapEnvelop);
						soapResult = soapEnvelop.getResponse().toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(confirm);

						return;
					}

					PaymentData CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					// The receipt counter rises for every parsed reply, accepted or refused.
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {
						resultMessage = soapResult;
						// Confirm.btnStr gets the PIN from the reply, and resultMessage keeps the
						// full XML.
						Confirm.btnStr = CNewPinless.getPin();
						Result.ecashTranMode = true;

						handler.post(confirm);
						
					} else {

						Result.isVoucherMode = true;
						resultMessage = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}

		}.start();

	}

	/**
	 * Same request and result handling as requestPinlessWithParam, with the caller's pin sent
	 * escaped in a PIN element placed before TerminalParameter.
	 */
	public static void requestPinlessWithPin(final Context c,
			final String productCode, final String amount,
			final String imeiData, final String pin, final Handler handler,
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = accessPref(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = accessPref(c, "keyUrl", "", true);
				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = accessPref(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + AppUtils.getLanguageCode(c) + "</Language>"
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
							accessPref(c, "keyPV", null, true) + "</ProductVer>"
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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(confirm);

						return;
					}

					PaymentData CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {
						resultMessage = soapResult;
						Confirm.btnStr = CNewPinless.getPin();
						Result.ecashTranMode = true;

						handler.post(confirm);
						

					} else {

						Result.isVoucherMode = true;
						resultMessage = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Variant without TerminalParameter. On success Confirm.btnStr takes the tip amount from the
	 * reply instead of a PIN, and Result.ecashTranMode is set only by the finally block, after
	 * confirm has been posted.
	 */
	public static void requestPinlessBasic(final Context c,
			final String productCode, final String amount,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = accessPref(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = accessPref(c, "keyUrl", "", true);
				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);
				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = accessPref(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + AppUtils.getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							accessPref(c, "keyPV", null, true) + "</ProductVer>"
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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(confirm);

						return;
					}

					PaymentData CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {
						resultMessage = soapResult;
						Confirm.btnStr = CNewPinless.getTipAmount();

						handler.post(confirm);
						

					} else {

						Result.isVoucherMode = true;
						resultMessage = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Variant whose TerminalParameter repeats the escaped amount. Success returns the full reply
	 * XML and leaves Confirm.btnStr unchanged; ecashTranMode is set only in the finally block.
	 */
	public static void requestPinlessSimple(final Context c,
			final String productCode, final String amount,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = accessPref(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = accessPref(c, "keyUrl", "", true);
				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);

				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = accessPref(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + AppUtils.getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							+ "<TerminalParameter>" + escapeXml(amount) + "</TerminalParameter>"
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							accessPref(c, "keyPV", null, true) + "</ProductVer>"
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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(confirm);

						return;
					}

					PaymentData CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {

						resultMessage = soapResult;
						handler.post(confirm);
						

					} else {

						Result.isVoucherMode = true;
						resultMessage = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}

		}.start();

	}
	
	/**
	 * Variant that carries smsData in a CDATA section of TerminalParameter. Success posts confirm
	 * without writing resultMessage or Confirm.btnStr.
	 */
	public static void requestPinlessSms(final Context c,
			final String productCode, final String amount,
			final String smsData,
			final Handler handler, 
			final Runnable confirm) {
		new Thread() {
			@Override
			public void run() {
				String seq = accessPref(c, "keySeq", "", true);
				if (seq == "") {
					seq = "0";
				}
				String url = accessPref(c, "keyUrl", "", true);
				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);
				SoapSerializationEnvelope soapEnvelop;
				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				String METHOD_NAME = "PinlessRequest";
				String NAMESPACE = "http://tempuri.org/";

				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;
				String receipt = accessPref(c, "keyRec", null, true);
				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// Entities inside CDATA are not decoded, so the server receives smsData in its
					// escaped form, with an ampersand arriving as "&amp;".
					String body = "<RequestXml>"
							+ "<TerminalId>" + Text + "</TerminalId>"
							+ "<Password>" + escapeXml(Text2) + "</Password>"
							+ "<Language>" + AppUtils.getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<ReceiptNo>" + receipt + "</ReceiptNo>"
							+ "<ProdCode>" + escapeXml(productCode) + "</ProdCode>"
							+ "<Amount>" + escapeXml(amount) + "</Amount>" + "<Receipt>"
							+ receipt + "</Receipt>" + "<ClerkId>NUL</ClerkId>"
							+ "<TerminalParameter><![CDATA[<SMSDATA>" + escapeXml(smsData) + "</SMSDATA >]]></TerminalParameter>"
							+ "<SoftVer>"
							+ getVersionName(c) + "</SoftVer>"
							+ "<ProductVer>" +
							accessPref(c, "keyPV", null, true) + "</ProductVer>"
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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(confirm);

						return;
					}

					PaymentData CNewPinless = parseResponse(c, soapResult);
					String u = CNewPinless.getClientRef();
					incrementRecordCount(c);
					saveResponseKeys(c, soapResult, CNewPinless);
					saveMerchantInfo(c, CNewPinless);
					if (u.equals("0")) {

						handler.post(confirm);
						
					} else {

						Result.isVoucherMode = true;
						resultMessage = CNewPinless.getStatusDescription();
						
						handler.post(confirm);
						

					}
				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ e.getMessage();
					}

					handler.post(confirm);
					

				}

				finally {
					Result.ecashTranMode = true;
					
					System.gc();
				}
			}

		}.start();

	}

	/**
	 * Sends a ChangeStPass request. The run Runnable is posted once, after the outcome is
	 * recorded.
	 */
	public static void changeStationPassword(final Context c,
			final Handler handler, final Runnable run, final String newPass) {

		new Thread() {
			@Override
			public void run() {
				resultMessage = "";

				String Text = accessPref(c, "keyTer", "", true);
				String Text2 = accessPref(c, "keyPas", "", true);
				String url = accessPref(c, "keyUrl", "", true);

				HttpTransportSE ht = new HttpTransportSE(url, 20000);

				SoapSerializationEnvelope soapEnvelop;

				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "Process";
				String soapAction = NAMESPACE + "IEcSoap/" + METHOD_NAME;

				SoapObject soapObject;
				try {
					soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

					// The sequence is fixed at 0 for this request type. SoftVer here comes from
					// the static softVersion, not from getVersionName.
					String body = "<RequestXml>" + "<TerminalId>" + Text
							+ "</TerminalId>" + "<Password>" + escapeXml(Text2)
							+ "</Password>" + "<Language>"
							+ AppUtils.getLanguageCode(c) + "</Language>"
							+ "<Sequence>0</Sequence>" + "<Type>ChangeStPass</Type>"
							+ "<NewPassword>" + escapeXml(newPass) + "</NewPassword>"
							+ "<SoftVer>" + softVersion + "</SoftVer>"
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

						resultMessage = e.getMessage();
						Result.isVoucherMode = true;
						handler.post(run);

						return;
					}

					PaymentData CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						resultMessage = CPinless.getStatusDescription();
						// The new password replaces keyPas only once the server accepts it, so
						// after a refusal later requests keep sending the old one.
						accessPref(c, "keyPas", newPass, false);
						Result.ecashTranMode = true;
						// Only this success branch clears isVoucherMode. Every other exit sets it
						// to true.
						Result.isVoucherMode = false;
						handler.post(run);
						return;
					} else {
						resultMessage = CPinless.getStatusDescription();
						Result.isVoucherMode = true;
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					Result.isVoucherMode = true;
					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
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
	 * Runs on the caller's thread with no network call. The transaction is recorded and
	 * ecashTranMode is set before confirm is posted, so confirm sees both.
	 */
	public static void executeAndNotify(final Context c, final int transactionType,final String password,
			final Handler handler,
			final Runnable confirm) {
		// Both report buffers are cleared first, because appendReport appends to them for cases 0,
		// 1 and 3.
		resultMessage = "";
		lastMessage = "";
		// password is handed to appendReport as its timestamp range, which cases 1 and 3 split
		// after 12 characters.
		appendReport(c, transactionType, password);
		Result.ecashTranMode = true;
		
		handler.post(confirm);
		

	}

	/**
	 * Sends a GetLastTrans request using the stored sequence. On success resultMessage holds the receipt
	 * text from buildReceipt(false), not a status message.
	 */
	public static void fetchLastTransaction(final Context c,
			final Handler handler, final Runnable run) {
		new Thread() {
			@Override
			public void run() {

				resultMessage = "";
				String seq, Text, Text2, Text3, url;
				// The stored keySeq is sent as it is; a missing key reads "0", the same value the
				// other senders fall back to.
				seq = accessPref(c, "keySeq", "", true);
				Text = accessPref(c, "keyTer", "", true);
				Text2 = accessPref(c, "keyPas", "", true);
				Text3 = accessPref(c, "keyPV", "", true);
				url = accessPref(c, "keyUrl", "", true);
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
							+ AppUtils.getLanguageCode(c) + "</Language>"
							+ "<Sequence>" + seq + "</Sequence>"
							+ "<Type>GetLastTrans</Type>" + "<SoftVer>"
							+ softVersion + "</SoftVer>"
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

						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(run);

						return;
					}

					PaymentData CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						resultMessage = CPinless.buildReceipt(false);
						Result.ecashTranMode = true;
						handler.post(run);
						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = CPinless.getStatusDescription();
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					Result.isVoucherMode = true;

					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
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
	 * Sends a GetbalanceSt request on a new thread. The outcome is reported through resultMessage and the
	 * Result flags when run is posted.
	 */
	public static boolean fetchBalanceStatus(final Context c,
			final Handler handler, final Runnable run) {
		new Thread() {
			@Override
			public void run() {

				resultMessage = "";
				String Text, Text2, Text3, url;

				Text = accessPref(c, "keyTer", "", true);
				Text2 = accessPref(c, "keyPas", "", true);
				Text3 = accessPref(c, "keyPV", "", true);
				url = accessPref(c, "keyUrl", "", true);
				
				// keyRec is reset to "0" before the request is sent, whatever the outcome, so
				// receipt numbering restarts with this call.
				accessPref(c, "keyRec", "0", false);
				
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
							+ AppUtils.getLanguageCode(c) + "</Language>"
							+  "<Sequence>0</Sequence><Type>GetbalanceSt</Type><SoftVer>"
							+ softVersion + "</SoftVer>"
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

						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(run);

						return;
					}

					PaymentData CPinless = parseResponse(c, soapResult);
					String status = CPinless.getClientRef();

					saveResponseKeys(c, soapResult, CPinless);
					saveMerchantInfo(c, CPinless);
					if (status.equals("0")) {
						// Success reports the fixed text Init OK rather than the localized
						// ID_INITD that checkBalance uses.
						resultMessage = "Init OK";
						Result.ecashTranMode = true;
						handler.post(run);
						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = CPinless.getStatusDescription();
						handler.post(run);
						return;
					}

				}

				catch (Exception e) {

					Result.isVoucherMode = true;

					if (e.getMessage() == null
							|| e.getMessage().equals("")) {
						resultMessage = c.getString(R.string.ID_ERROR)
								+ c.getString(R.string.ID_TIMEOUT);
						handler.post(run);
					} else {
						resultMessage = c.getString(R.string.ID_ERROR)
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

		return Result.ecashTranMode;

	}
	

	public static byte[] key;
	public static int confirm_failure_count;
	public static String broadcast = "";
	public static String TempBal = "";
	public static String tx = "";
	public static long thread_time_out = 60 * 2 * 1000;
	public static boolean thread_status;
	public static String ServicePath = "/EcSoap";
	public static String AppCode = "64039";
	public static String[] res = new String[6];
	public static String[] addcardTemp = new String[7];

	/**
	 * Sends a Version request and reads the reply with extractTag instead of parseResponse: status
	 * 0 puts the Version element text in resultMessage, anything else the StatusDescription text.
	 * Nothing from the reply is stored.
	 */
	public static void checkVersion(final Context ctx, final Handler handler,
			final Runnable runnable) {

		Thread thread = new Thread() {
			public void run() {

				resultMessage = "";

				String Ser = accessPref(ctx, "keySeq", "", true);
				String Prode = accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				final String pUrlString = accessPref(ctx, "keyUrl", "",
						true);
				final String pTID = accessPref(ctx, "keyTer", "", true);
				final String pPas = accessPref(ctx, "keyPas", "", true);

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
									+ AppUtils.getLanguageCode(ctx)
									+ "</Language><Sequence>"
									+ Ser
									+ "</Sequence><Type>Version</Type><SoftVer>"
									+ softVersion + "</SoftVer><ProductVer>" + Prode
									+ "</ProductVer></RequestXml>");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					try {

						androidHttpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						// resultMessage holds the raw reply only briefly; the status check below
						// replaces it.
						resultMessage = envelope.getResponse().toString();

						Result.ecashTranMode = true;
					} catch (Exception e) {
						// e.toString includes the exception class name, unlike the getMessage text
						// that most senders report.
						resultMessage = e.toString();

						Result.isVoucherMode = true;
						handler.post(runnable);
						errorstatu = true;
					}
					if (!errorstatu) {
						String tempstr = envelope.getResponse()
								.toString();
						// extractTag returns "null" or "no such tag!" when nothing matches, and
						// neither equals "0", so such replies take the description branch.
						String statudcode = extractTag(tempstr, "StatusCode");
						resultMessage = statudcode.equals("0") ? extractTag(
								tempstr, "Version") : extractTag(tempstr,
								"StatusDescription");
						handler.post(runnable);
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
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
					// isVoucherMode and early returns. It runs after the post, so the runnable
					// cannot count on seeing this flag set yet.
					Result.ecashTranMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}


	/**
	 * Places an order for the product string pPFB with card data, sent as type Order with
	 * TerminalOption ps. On success it stores the order number as KeyOrd and returns a
	 * physical-products receipt built by buildReceipt, and the callback runs four seconds later.
	 */
	public static void submitPayment(final Context ctx, final Handler handler,
			final Runnable runnable, final String pPFB, final String mag,
			final String pcardData) {

		// A fresh single-thread executor for each call runs the task off the caller's thread.
		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {

				String Ser = accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = accessPref(ctx, "keyUrl", "", true);
				String pTID = accessPref(ctx, "keyTer", "", true);
				String pPas = accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				try {
					// pPFB goes inside PRODUCTSTRING unescaped, so it must already be well-formed
					// XML. mag and pcardData are HTML-encoded and joined by a comma, and
					// String.valueOf first turns a null into the text null.
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + AppUtils.getLanguageCode(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><PRODUCTSTRING><VERSION>3.0</VERSION>"
							+ "<ALLOWPARTIAL>false</ALLOWPARTIAL>"
							+ "<CONFIRM></CONFIRM>" + pPFB
							+ "</PRODUCTSTRING><Type>Order</Type><SoftVer>"
							+ softVersion + "</SoftVer>"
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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(runnable);
						return;
					}

					PaymentData resp = parseResponse(ctx, reallyResMsg);

					String sttuscodeStr = resp.getClientRef();

					saveResponseKeys(ctx, reallyResMsg, resp);

					if (sttuscodeStr.equals("0")) {
						resultMessage = resp.getStatusDescription();

						String resStr = reallyResMsg;
						int pStart = resStr.indexOf("<OrderNo>");
						int pEnd = resStr.indexOf("</OrderNo>");
						// 9 is the length of "<OrderNo>", so the cut starts right after the
						// opening tag. A successful reply without that element makes substring
						// throw into the outer catch.
						String Data = resStr.substring(pStart + 9, pEnd);
						accessPref(ctx, "KeyOrd", Data, false);

						saveMerchantInfo(ctx, resp);

						// The receipt replaces the status description set above, with mag printed
						// as the sales person and the transaction number as the reference.
						resultMessage = buildReceipt(ctx, mag, resp.getTransNum());

						// Posted with a 4000 ms delay, not at once.
						handler.postDelayed(runnable, 4000);

						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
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

					Result.ecashTranMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * Assembles the physical-products receipt: current time, stored merchant and terminal ids, app
	 * version, stored product version, demo flag, sales person and reference, then each saved
	 * status line.
	 */
	public static String buildReceipt(Context ctx, String mag,
			String pcth_code) {

		ArrayList<String> list = loadStatusList(ctx);

		StringBuilder sb = new StringBuilder();
		sb.append("Date/Time: ");
		sb.append(formatNow(true) + "\n");
		sb.append("Merchint ID: ");
		sb.append(accessPref(ctx, "keyMer", null, true) + "\n");
		sb.append("Terminal ID: ");
		sb.append(accessPref(ctx, "keyTer", null, true) + "\n");
		sb.append("Software: ");
		sb.append(getVersionName(ctx) + "\n");
		sb.append("Product Version: ");
		sb.append(accessPref(ctx, "keyPV", "", true) + "\n");
		sb.append("Demo: ");
		sb.append((LoginScreen.demoMode ? "ON" : "OFF") + "\n");
		sb.append("Sales Person: ");
		sb.append(mag + "\n");
		sb.append("Reference: ");
		sb.append(pcth_code + "\n");
		sb.append("Physical products purchase" + "\n");

		for (int i = 0; i < list.size(); i++) {
			// Status lines are appended as stored with no newline added, so each saved entry must
			// end with its own.
			sb.append("" + list.get(i));

		}
		sb.append("End of receipt...................\n");

		return sb.toString();
	}

	public static void submitOrder(final Context ctx, final Handler handler,
			final Runnable runnable, final String pPFB) {

		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {
				// The product string is saved as keySavePFB before the request, so it stays stored
				// even when the order fails.
				accessPref(ctx, "keySavePFB", pPFB, false);

				String Ser = accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = accessPref(ctx, "keyUrl", "", true);
				String pTID = accessPref(ctx, "keyTer", "", true);
				String pPas = accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);
				try {
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + AppUtils.getLanguageCode(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><PRODUCTSTRING><VERSION>3.0</VERSION>"
							+ "<ALLOWPARTIAL>false</ALLOWPARTIAL>"
							+ "<CONFIRM></CONFIRM>" + pPFB
							+ "</PRODUCTSTRING><Type>Order</Type><SoftVer>"
							+ softVersion + "</SoftVer>" + "</RequestXml>";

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
						Result.isVoucherMode = true;
						resultMessage = e.getMessage();

						handler.post(runnable);
						return;
					}

					PaymentData resp = parseResponse(ctx, resStr);
					String sttuscodeStr = resp.getClientRef();

					if (sttuscodeStr.equals("0")) {
						int pStart = resStr.indexOf("<OrderNo>");
						int pEnd = resStr.indexOf("</OrderNo>");
						String order = resStr.substring(pStart + 9, pEnd);
						accessPref(ctx, "KeyOrd", order, false);

						// On success the reply's keys are saved after the order number; a refusal
						// also saves them, in the branch below.
						saveResponseKeys(ctx, resStr, resp);
						saveMerchantInfo(ctx, resp);

						// keySaveSFB is written as "1" only on success, and resultMessage keeps
						// the raw reply XML for the callback.
						accessPref(ctx, "keySaveSFB", "1", false);

						handler.postDelayed(runnable, 4000);

						return;
					} else {
						saveResponseKeys(ctx, resStr, resp);
						Result.isVoucherMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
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

					Result.ecashTranMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * Requests the order file, FileType 9, for an order number. With order_number_input true the
	 * stored KeyOrd is sent at once; otherwise the previous reply must show status 0 and a usable
	 * KeyOrd, which is also copied to KeyLastOrd. Success returns the full XML and sets
	 * Result.batchPending.
	 */
	public static void downloadOrderFile(final Context ctx, final Handler handler,
			final Runnable runnable, final boolean order_number_input) {

		ExecutorService eventThread = Executors.newSingleThreadExecutor();

		eventThread.execute(new Runnable() {
			public void run() {

				String OrdNo = "";

				if (order_number_input) {

					OrdNo = accessPref(ctx, "KeyOrd", "", true);
				} else {
					try {
						// This inspects the reply that the previous request left in resultMessage,
						// so it must run after submitOrder's callback and before another request
						// overwrites it.
						String is_available = extractTag(
								resultMessage, "StatusCode");

						if (is_available.equals("0")) {

							OrdNo = accessPref(ctx, "KeyOrd", "", true);

							if (OrdNo != null && !OrdNo.equals("input")) {
								accessPref(ctx, "KeyLastOrd", OrdNo, false);
							} else {
								Result.isVoucherMode = true;
								// The error is written in the server's StatusCode and
								// StatusDescription tag form, so callers can read it with
								// extractTag just like a real reply.
								resultMessage = "<StatusCode>1</StatusCode><StatusDescription>Order Number is empty!</StatusDescription>";
								handler.post(runnable);
								return;
							}

						} else {
							// A non-zero earlier status returns with resultMessage still holding
							// that earlier reply.
							Result.isVoucherMode = true;
							handler.post(runnable);
							return;
						}
					} catch (Exception e) {
						// An exception here is only printed, and the request still goes out with
						// an empty order number.
						e.printStackTrace();
					}
				}

				String Ser = accessPref(ctx, "keySeq", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = accessPref(ctx, "keyUrl", "", true);
				String pTID = accessPref(ctx, "keyTer", "", true);
				String pPas = accessPref(ctx, "keyPas", "", true);

				String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
				String XSD_TAG = "http://tempuri.org/";
				String method_name_process = "Process";

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);

				try {
					String request_data = "<RequestXml><TerminalId>" + pTID
							+ "</TerminalId><Password>" + pPas
							+ "</Password><Language>" + AppUtils.getLanguageCode(ctx)
							+ "</Language><Sequence>" + Ser
							+ "</Sequence><OrderNo>" + OrdNo
							+ "</OrderNo><Type>FileDownload</Type>"
							+ "<FileType>9</FileType><SoftVer>" + softVersion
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

						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}
					extractTag(tempResultMessage, "StatusCode");
					PaymentData resp = parseResponse(ctx, tempResultMessage);
					String getAuthcode = resp.getClientRef();
					if (getAuthcode.equals("0")) {
						saveResponseKeys(ctx, tempResultMessage, resp);
						saveMerchantInfo(ctx, resp);
						resultMessage = tempResultMessage;
						Result.batchPending = true;
						handler.post(runnable);
					} else {
						saveResponseKeys(ctx, tempResultMessage, resp);
						Result.isVoucherMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ e.getMessage();
					} else {
						resultMessage = ctx.getString(R.string.ID_ERROR)
								+ ctx.getString(R.string.ID_TIMEOUT);
					}
					handler.post(runnable);
				} finally {

					Result.ecashTranMode = true;

					System.gc();
				}
			}
		});

	}

	/**
	 * Sends GetBalanceSt, with a capital B unlike checkBalance. On success it stores the balance
	 * in keyEb and builds a balance receipt from the new balance and AppUtils.buildReceiptText.
	 */
	public static void checkBalanceWithReceipt(final Context ctx, final Handler handler,
			final Runnable runnable) {

		Thread thread = new Thread() {
			public void run() {

				String Ser = accessPref(ctx, "keySeq", "", true);
				String Prode = accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = accessPref(ctx, "keyUrl", "", true);
				String pTID = accessPref(ctx, "keyTer", "", true);
				String pPas = accessPref(ctx, "keyPas", "", true);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(pUrlString, 20 * 1000);

				try {

					SoapObject request = new SoapObject("http://tempuri.org/", "Process");
					request.addProperty(
							"RequestXml",
							"<RequestXml><TerminalId>" + pTID
									+ "</TerminalId><Password>" + pPas
									+ "</Password><Language>" + AppUtils.getLanguageCode(ctx)
									+ "</Language><Sequence>" + Ser
									+ "</Sequence><Type>GetBalanceSt</Type>"
									+ "<SoftVer>" + softVersion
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

						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;

					}
					PaymentData resp = parseResponse(ctx, reallyResMsg);
					String sttuscodeStr = resp.getClientRef();
					saveResponseKeys(ctx, reallyResMsg, resp);
					saveMerchantInfo(ctx, resp);
					if (sttuscodeStr.equals("0")) {

						accessPref(ctx, "keyEb", resp.getNewBalance(), false);

						resultMessage = "***Balance***\n\n";
						resultMessage += ctx.getString(R.string.ID_NEWBAL)
								+ resp.getNewBalance() + "\n";
						resultMessage += AppUtils.buildReceiptText(ctx, "Balance");
						// On success both flags may end up set, because ecashTranMode is set
						// here and again in the finally.
						Result.ecashTranMode = true;
						handler.post(runnable);
						return;
					} else {

						Result.isVoucherMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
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
					Result.ecashTranMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}

	/**
	 * Formats the e-cash success text. rmId and amt are printed as given; the terminal code, the
	 * company code under the balance label, the transaction number, date and time come from the
	 * reply.
	 */
	private static String buildSuccessReceipt(final Context ctx,
			final String rmId, final String terminalId,
			final PaymentData resp, final String amt) {
		return "<" + ctx.getString(R.string.ID_ECASHTSUCCESS) + ">" + "\n"
				+ ctx.getString(R.string.ID_ECASHRMID) + " " + rmId + "\n"
				+ ctx.getString(R.string.ID_ECASHRB) + " " + resp.getTerminalCode() + "\n"
				+ ctx.getString(R.string.amount) + " " + amt
				+ "\n--------------------------------\n"
				+ ctx.getString(R.string.ID_ECASHMYBALANCE) + " "
				+ resp.getCompanyCode() + "\n"
				+ ctx.getString(R.string.ID_ECASHTRANSNO) + " " + resp.getTransNum() + "\n"
				+ ctx.getString(R.string.ID_ECASHTID) + " " + terminalId + "\n"
				+ resp.getTransDate() + " " + resp.getTransTime();
	}

	/**
	 * Formats the collection receipt: the stored keyMer as source merchant, localRef under the
	 * collected-amount label, and the reply's date and time. payEcash passes the payment amount as
	 * localRef.
	 */
	private static String buildCollectReceipt(final Context ctx, final String localRef,
			final PaymentData resp) {
		return "<" + ctx.getString(R.string.ID_COLLECTSUC) + ">" + "\n"
				+ ctx.getString(R.string.ID_SOURCEMER) + " "
				+ accessPref(ctx, "keyMer", "", true) + "\n"
				+ ctx.getString(R.string.ID_COLLECTEDAMU) + " " + localRef + "\n"
				+ resp.getTransDate() + " " + resp.getTransTime();
	}

	/**
	 * Sends an EFRDEP deposit with amt and rmId HTML-encoded and clerk 00. A success reply without
	 * an auth code goes on to confirmPinless; one with an auth code yields the receipt from
	 * buildSuccessReceipt.
	 */
	public static void payPinless(final Context ctx, final String rmId,
			final String amt, final Handler handler, final Runnable runnable) {

		Thread thread = new Thread() {
			public void run() {

				String Ser = accessPref(ctx, "keySeq", "", true);
				accessPref(ctx, "keyPV", "", true);
				if (Ser == "") {
					Ser = "0";
				}

				String pUrlString = accessPref(ctx, "keyUrl", "", true);
				String pTID = accessPref(ctx, "keyTer", "", true);
				String pPas = accessPref(ctx, "keyPas", "", true);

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
							+ "<Type>PinlessRequest</Type><SoftVer>" + softVersion
							+ "</SoftVer></RequestXml>");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String reallyResMsg;
					try {

						androidHttpTransport.call("http://tempuri.org/IEcSoap/Process", envelope);
						reallyResMsg = envelope.getResponse().toString();
					} catch (Exception e) {

						Result.isVoucherMode = true;
						resultMessage = e.getMessage();
						handler.post(runnable);
						return;

					}
					PaymentData resp = parseResponse(ctx, reallyResMsg);
					String sttuscodeStr = resp.getClientRef();
					saveResponseKeys(ctx, reallyResMsg, resp);
					saveMerchantInfo(ctx, resp);
					if (sttuscodeStr.equals("0")) {
						// without a confirmation the payment still has to be confirmed
						if (resp.getAuthCode() == null) {
							// confirmPinless runs on its own thread and posts runnable itself.
							// This thread returns at once, and its finally sets ecashTranMode
							// before the second step has finished.
							confirmPinless(ctx, rmId, amt, handler, runnable);
						} else {
							resultMessage = buildSuccessReceipt(ctx, rmId, pTID,
									resp, amt);
							Result.ecashTranMode = true;
							handler.post(runnable);
						}
						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = resp.getStatusDescription();
						handler.post(runnable);
						return;
					}
				} catch (Exception e) {
					Result.isVoucherMode = true;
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
					Result.ecashTranMode = true;

					System.gc();
				}

			}
		};

		thread.start();
	}

	public static String cachedValue3 = "";


	// vertical position where drawWrappedText puts the next block of text
	public static int cursorY;
	public static int state;

	/*
	 * confirm the pinless request
	 */
	public static void confirmPinless(final Context context,
			final String transRef, final String securedPinBlock,
			final Handler handler, final Runnable runnable) {
		Thread thread = new Thread() {

			public void run() {
				String sequenceNo = accessPref(context, "keySeq", "", true);
				accessPref(context, "keyPV", "", true);
				if (sequenceNo == "") {
					sequenceNo = "0";
				}
				String wsdlUrl = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				String terminalPassword = accessPref(context, "keyPas", "",
						true);

				HttpTransportSE httpTransport = new HttpTransportSE(wsdlUrl, 20000);

				try {
					final String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
					final String NAMESPACE = "http://tempuri.org/";
					final String METHOD_NAME = "Process";
					final String XMLstr = "<RequestXml>" + "<TerminalId>"
							+ terminalId + "</TerminalId>" + "<Password>"
							+ terminalPassword + "</Password>" + "<Amount>"
							+ securedPinBlock + "</Amount>"
							+ "<ClerkId>NUL</ClerkId>"
							+ "<ProdCode>EFRDEP</ProdCode>" + "<TransRef>"
							+ transRef + "</TransRef>" + "<Sequence>"
							+ sequenceNo + "</Sequence>"
							+ "<Type>PinlessRequest2ndStep</Type>"
							+ "<SoftVer>" + softVersion + "</SoftVer>"
							+ "</RequestXml>";

					SoapObject request = new SoapObject(NAMESPACE,
							METHOD_NAME);
					request.addProperty("RequestXml", XMLstr);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							110);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String responseText;
					try {
						httpTransport.call(SOAP_ACTION, envelope);
						responseText = envelope.getResponse().toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						ActivityHelper.resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}

					PaymentData productResponse = parseResponse(context,
							responseText);

					String confirmationId = productResponse.getClientRef();
					saveResponseKeys(context, responseText, productResponse);
					saveMerchantInfo(context, productResponse);

					if (confirmationId.equals("0")) {
						resultMessage = buildSuccessReceipt(context, transRef,
								terminalId, productResponse, securedPinBlock);
						// keyEb takes the same company code value that buildSuccessReceipt prints
						// under the balance label.
						accessPref(context, "keyEb",
								productResponse.getCompanyCode(), false);
						Result.ecashTranMode = true;
						handler.post(runnable);
						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = productResponse.getStatusDescription();
						handler.post(runnable);
						return;
					}

				} catch (Exception e) {
					Result.isVoucherMode = true;
					if ((e.getMessage() != null)
							&& (!e.getMessage().equals(""))) {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + e.getMessage());
					} else {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + context
								.getString(R.string.ID_TIMEOUT));
					}
					handler.post(runnable);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		};
		thread.start();
	}

	/*
	 * payment of the E-cash
	 */
	public static void payEcash(final Context context, final String sourceMerchantId,
			final String paymentAmount, final Handler handler,
			final Runnable runnable) {
		Thread thread = new Thread() {

			public void run() {
				accessPref(context, "keySeq", "", true);

				// keyRef is sent as ReferenceNo. Every value in this body goes in unescaped, and
				// no Sequence is sent.
				final String referenceNo = accessPref(context, "keyRef", null,
						true);
				String wsdlUrl = accessPref(context, "keyUrl", "", true);
				String terminalId = accessPref(context, "keyTer", "", true);
				String terminalPassword = accessPref(context, "keyPas", "",
						true);

				HttpTransportSE httpTransport = new HttpTransportSE(wsdlUrl, 20000);

				try {
					final String SOAP_ACTION = "http://tempuri.org/IEcSoap/Process";
					final String NAMESPACE = "http://tempuri.org/";
					final String METHOD_NAME = "Process";
					final String XMLstr = "<RequestXml><Type>ecashcollection</Type><ReferenceNo>"
							+ referenceNo + "</ReferenceNo>" + "<TerminalId>"
							+ terminalId + "</TerminalId>" + "<Password>"
							+ terminalPassword + "</Password>" + "<Amount>"
							+ paymentAmount + "</Amount>"
							+ "<Description></Description>"
							+ "<ClerkId>00</ClerkId>"
							+ "<SourceMerchantId>" + sourceMerchantId + "</SourceMerchantId>"
							+ "</RequestXml>";

					SoapObject request = new SoapObject(NAMESPACE,
							METHOD_NAME);
					request.addProperty("RequestXml", XMLstr);

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							110);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					String responseText;
					try {
						httpTransport.call(SOAP_ACTION, envelope);
						responseText = envelope.getResponse().toString();
					} catch (Exception e) {
						Result.isVoucherMode = true;
						ActivityHelper.resultMessage = e.getMessage();
						handler.post(runnable);
						return;
					}

					PaymentData productResponse = parseResponse(context,
							responseText);
					String confirmationId = productResponse.getClientRef();
					saveResponseKeys(context, responseText, productResponse);
					saveMerchantInfo(context, productResponse);

					if (confirmationId.equals("0")) {
						// The collection receipt shows paymentAmount as the collected amount.
						resultMessage = buildCollectReceipt(context,
								paymentAmount, productResponse);
						Result.ecashTranMode = true;
						handler.post(runnable);
						return;
					} else {
						Result.isVoucherMode = true;
						resultMessage = productResponse.getStatusDescription();
						handler.post(runnable);
						return;
					}

				} catch (Exception e) {
					Result.isVoucherMode = true;
					if ((e.getMessage() != null)
							&& (!e.getMessage().equals(""))) {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + e.getMessage());
					} else {
						resultMessage = (context
								.getString(R.string.ID_ERROR) + context
								.getString(R.string.ID_TIMEOUT));
					}
					handler.post(runnable);
				} finally {
					Result.ecashTranMode = true;
					System.gc();
				}
			}
		};
		thread.start();
	}


	/*
	 * save the file
	 */
	public static String saveFile(Context context, String fileName,
			byte[] content) {
		try {
			FileOutputStream outputStream = null;
			outputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			outputStream.write(content);
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return e.getMessage().toString();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage().toString();
		}
		return context.getString(R.string.ID_SAVE);
	}

	/**
	 * Tests existence by trying to open the private file; a missing file prints a stack trace and
	 * returns false.
	 */
	public static boolean fileExists(Context context, String fileName) {
		try {
			context.openFileInput(fileName);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * ask whether to exit the app
	 */
	public static void showExitDialog(final Context context) {
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.exit))
				.setPositiveButton(context.getString(R.string.ID_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process
										.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						})
				.setNegativeButton(context.getString(R.string.ID_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Never returns null: empty input, a parser setup failure and malformed XML all give a
	 * PaymentData with client ref "-1" and an error description, so callers can call getClientRef
	 * without a check. On good input ProductXmlHandler fills the object as the SAX reader walks
	 * the text.
	 */
	public static PaymentData parseResponse(
			final Context context, final String responseText) {
		if ((responseText == null) || (responseText.equals(""))) {
			PaymentData productResponse = new PaymentData();
			productResponse.setClientRef("-1");
			productResponse.setStatusDescription(context
					.getString(R.string.ID_ERROR));
			return productResponse;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		PaymentData productResponse;
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// external entities resolve to nothing
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId,
						String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			productResponse = new PaymentData();
			ProductXmlHandler wsPay = new ProductXmlHandler(
					productResponse);
			reader.setContentHandler(wsPay);
			reader.parse(new InputSource(new StringReader(responseText)));
		} catch (Exception e) {
			productResponse = new PaymentData();
			productResponse.setClientRef("-1");
			productResponse.setStatusDescription((context
					.getString(R.string.ID_ERROR)) + e.toString());
		}
		return productResponse;
	}

	/**
	 * Draws text at cursorY and then advances cursorY by the layout height, so repeated calls
	 * stack blocks down the canvas; save and restore undo the translate each time. Alignment 0
	 * left-aligns within 32 font sizes of width, capped at boundsWidth, with a margin of pixels on
	 * each side: fontSize 20 gives 640, capped at a boundsWidth of 384, and pixels 8 leaves 368.
	 * Any other alignment centres across boundsWidth. Only the text size of paint changes; drawing
	 * uses tPaint.
	 */
	public static void drawWrappedText(Canvas image, Paint paint, String text,
			int color, int fontSize, int boundsWidth, int alignment, int pixels) {
		int textWidth = 0;
		TextPaint tPaint = new TextPaint();
		Rect bounds = new Rect();
		StaticLayout sl;
		tPaint.setColor(color);
		paint.setTextSize(fontSize);
		tPaint.setTextSize(fontSize);
		if (alignment == 0) {
			textWidth = 32 * fontSize;
			if (textWidth > boundsWidth) {
				textWidth = boundsWidth;
			}
			sl = new StaticLayout(text, tPaint, textWidth - 2
					* pixels, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
			image.save();
			image.translate(pixels, cursorY);
		} else {
			sl = new StaticLayout(text, tPaint, boundsWidth, Layout.Alignment.ALIGN_CENTER, 1.0f,
					0, false);
			image.save();
			image.translate(0, cursorY);
		}

		sl.draw(image);
		cursorY += sl.getHeight();
		image.restore();
	}

	/*
	 * returns the bytes of the block with the given index, blocks start at ESC 'X'
	 */
	public static byte[] extractBlock(byte[] value, int selected) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Blocks are counted from 0, so bytes before the first ESC X form block 0 and each marker
		// belongs to the block it opens: selected 2 returns everything from the second marker up
		// to the third.
		int block = 0;

		try {
			for (int x = 0; x < value.length; x++) {
				// The look-ahead at x + 1 throws when the last byte is 27, and the catch then
				// returns null.
				if ((value[x] == 27) && (value[x + 1] == 88)) {
					block++;
				}
				if (block == selected) {
					writeByte(stream, (byte) value[x]);
				}
				if (block > selected) {
					break;
				}
			}
			return stream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeByte(ByteArrayOutputStream stream, byte b) {
		stream.write(b);
	}

	/**
	 * Loads the demo raw resource or the named private file, puts the bytes from the first ESC X
	 * onward into keyBytes, and returns the whole content decoded as UTF-8, header included. An
	 * absent file gives the not-found text, FileNotFoundException gives its message and any other
	 * error an empty string.
	 */
	public static String readTemplate(Context context, boolean demo,
			String fileName) {
		FileInputStream fileReader = null;
		InputStream readerFile = null;
		try {
			if (demo) {
				String content;
				int length = 0, start = 0;
				readerFile = context.getResources().openRawResource(
						R.raw.demoproduct);
				// available() is taken as the full length, and a single read fills the buffer.
				length = readerFile.available();
				byte[] tempByte = new byte[length];
				readerFile.read(tempByte);
				for (int i = 0; i < tempByte.length; i++) {
					// Without a marker, start stays 0 and keyBytes gets the whole content.
					if ((tempByte[i] == 27) && (tempByte[i + 1] == 88)) {
						start = i;
						break;
					}
				}
				byte[] pureByte = new byte[length - start];
				for (int x = 0; x < pureByte.length; x++) {
					pureByte[x] = tempByte[start + x];
				}
				length = pureByte.length;

				keyBytes = pureByte;
				content = org.apache.http.util.EncodingUtils.getString(tempByte, "UTF-8");
				return content;
			}
			if (fileExists(context, fileName)) {
				fileReader = context.openFileInput(fileName);
				String content;
				int length = 0, start = 0;
				readerFile = fileReader;
				length = readerFile.available();
				byte[] tempByte = new byte[length];
				readerFile.read(tempByte);
				for (int i = 0; i < tempByte.length; i++) {
					if ((tempByte[i] == 27) && (tempByte[i + 1] == 88)) {
						start = i;
						break;
					}
				}
				byte[] pureByte = new byte[length - start];
				for (int x = 0; x < pureByte.length; x++) {
					pureByte[x] = tempByte[start + x];
				}
				length = pureByte.length;

				keyBytes = pureByte;
				content = org.apache.http.util.EncodingUtils.getString(tempByte, "UTF-8");
				return content;
			}
			return context.getString(R.string.ID_FILENOTEX);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception f) {
			f.printStackTrace();
			return "";
		} finally {
			try {
				if (readerFile != null) {
					readerFile.close();
				}
				if (fileReader != null) {
					fileReader.close();
				}
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefixes b once when a has fewer than two characters: ("7", "0") gives "07", while ("12",
	 * "0") stays "12".
	 */
	public static String padIfShort(String a, String b) {
		if (a.length() < 2) {
			return b + a;
		} else {
			return a;
		}
	}

	/**
	 * xmlString is replaced by resultMessage on entry, so the tag is always read from the last
	 * stored result, whatever is passed.
	 */
	public static String getTagValue(Context context, String xmlString,
			String tag) {
		xmlString = ActivityHelper.resultMessage;
		String resultStr = null;
		try {
			resultStr = extractTag(xmlString, tag);
		} catch (Exception e) {
			e.printStackTrace();
			resultStr = e.toString();
		}
		return resultStr;
	}

	/**
	 * Returns the text between the first <tag> and the first </tag>. start + 2 + tag.length() is
	 * the index right after the opening tag: "<Code>" at 5 gives 5 + 2 + 4 = 11. Null, empty or
	 * the literal "null" returns "null", an absent opening tag returns "no such tag!", and a
	 * missing closing tag makes substring throw.
	 */
	public static String extractTag(String message, String tag) {
		if ((message == null) || (message.equals("")) || (message.equals("null"))) {
			return "null";
		}
		String tagOpen = "<" + tag + ">";
		String tagClose = "</" + tag + ">";
		if (message.contains(tagOpen)) {
			int start = message.indexOf(tagOpen);
			int end = message.indexOf(tagClose);
			tag = message.substring(start + 2 + tag.length(), end);
		} else {
			tag = "no such tag!";
		}
		return tag;
	}

	/**
	 * Keeps the first start characters, then cuts groups of sequence1, sequence2 and sequence3,
	 * adding a separator after each piece except the final one; "_" is swapped for " " and " " for
	 * "_" before use. When a group would reach the end, the rest is returned as it is:
	 * ("1234567890", "-", 2, 3, 3, 2) gives "12-345-678-90". A start at or past the end returns
	 * the string unchanged.
	 */
	public static String insertSeparators(String string, String separators,
			int start, int sequence1, int sequence2, int sequence3) {
		if (separators.equals("_")) {
			separators = " ";
		} else if (separators.equals(" ")) {
			separators = "_";
		}
		String[] separated = new String[4];
		if (start >= string.length()) {
			return string;
		}
		separated[0] = string.substring(0, start) + separators;
		separated[1] = null;
		separated[2] = null;
		separated[3] = null;
		if (sequence1 != 0) {
			if (sequence1 >= string.substring(start).length()) {
				return separated[0]
						+ string.substring(start);
			}
			separated[1] = string.substring(start,
					start + sequence1) + separators;
		} else {
			separated[1] = null;
		}
		if (sequence2 != 0) {
			if (sequence2 >= string.substring(start + sequence1).length()) {
				return separated[0]
						+ separated[1] + string.substring(start + sequence1);
			}
			separated[2] = string.substring(start + sequence1,
					start + sequence1 + sequence2) + separators;
		} else {
			separated[2] = null;
		}
		if (sequence3 != 0) {
			if (sequence3 >= string
					.substring(start + sequence1 + sequence2).length()) {
				return separated[0]
						+ separated[1]
						+ separated[2]
						+ string.substring(start + sequence1
								+ sequence2);
			}
			separated[3] = string.substring(start + sequence1 + sequence2,
					start + sequence1 + sequence2 + sequence3);
		} else {
			separated[3] = null;
		}
		return separated[0] + separated[1] + separated[2] + separated[3];
	}

	/*
	 * fills the '*' places of the mask from the end with the characters of the string
	 */
	public static String maskDigits(String string) {
		StringBuffer mask = new StringBuffer();
		int myLen = string.length() - 1;
		int maskLen = "**************** ***** ***** ***** ***** ***** *****"
				.length() - 1;

		do {
			if ("*".equals("**************** ***** ***** ***** ***** ***** *****"
					.substring(maskLen, maskLen + 1))) {
				mask.insert(0,
						string.substring(myLen, myLen + 1));
				--myLen;
			} else {
				mask.insert(
						0,
						"**************** ***** ***** ***** ***** ***** *****"
								.substring(maskLen, maskLen + 1));
			}
		} while ((--maskLen >= 0) && (myLen >= 0));

		return mask.toString();
	}

	/**
	 * True for the exact words STOP, FORCE, PPRT and !TALLFONT, and for any line starting with
	 * ISIMAGE!, PQRC or P128; the comparisons are case-sensitive.
	 */
	static boolean isSpecialCode(String line) {
		if (line.startsWith("ISIMAGE!") || line.equals("STOP")
				|| line.equals("FORCE") || line.equals("PPRT")
				|| line.equals("!TALLFONT") || line.startsWith("PQRC")
				|| line.startsWith("P128")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the template through splitLines, processTokens and compactNonNull in that order, so the
	 * result holds only the lines that survive deletion.
	 */
	public static String[] splitAndExpand(Context context, String template,
			boolean isFormat9, String[] data, boolean showMerchantName) {
		String[] lines = splitLines(template);
		lines = processTokens(context, lines, isFormat9, data,
				showMerchantName);
		return compactNonNull(lines);
	}

	/**
	 * Counts the non-null entries, then copies them in order into an array of exactly that size;
	 * an all-null input gives an empty array.
	 */
	public static String[] compactNonNull(String[] lines) {
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				count++;
			}
		}
		String[] compact = new String[count];
		int index = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				compact[index++] = lines[i];
			}
		}
		return compact;
	}

	/*
	 * expands the {..} tokens and removes the lines that are marked for deletion
	 * together with their formatting codes
	 */
	public static String[] processTokens(Context context, String[] tokens,
			boolean isFormat9, String[] data, boolean showMerchantName) {
		String[] expanded = new String[tokens.length];

		for (int x = 0; x < tokens.length; x++) {
			String token = tokens[x];
			// The braces are cut off before Utils.expandTag sees the name, so "{NAME}" passes
			// "NAME". A null expansion is later dropped by compactNonNull, unless a deletion word
			// just before it turns it into an empty line.
			if (token.startsWith("{")) {
				String tag = Utils.expandTag(context, token.substring(1, token.length() - 1),
								isFormat9, data, showMerchantName);
				token = tag;
			} else if (token.startsWith("|")) {
				// Line-break tokens become "!TALLFONTnext", the marker the deletion pass looks for
				// when blanking the break after a removed line.
				String newline = "!TALLFONT" + "next";
				token = newline;
			}
			expanded[x] = token;
		}
		for (int x = 0; x < expanded.length; x++) {
			String token = expanded[x];
			if (token != null) {
				// A token that expanded to one of these four words removes its line, together with
				// up to two formatting entries just before it (TALLFONT and the ESC a 1 or
				// INMIDDLE alignment), and blanks a following break marker.
				if (token.equals("NOREPT") || token.equals("PNUF")
						|| token.equals("NOPNUM") || token.equals("DELETELINE")) {
					// When the next entry is null it becomes an empty line and the word itself
					// stays, so nothing before it is removed.
					if ((x + 1 < expanded.length) && (expanded[x + 1] == null)) {
						expanded[x + 1] = "";
						continue;
					} else if ((x + 1 < expanded.length)
							&& (expanded[x + 1].equals("!TALLFONT" + "next"))) {
						expanded[x + 1] = "";
					}
					// Positions 0, 1 and 2 are handled separately, so the look-back never reads
					// before index 0.
					if (x == 0) {
						expanded[x] = null;
						continue;
					}
					if (x == 1) {
						if (expanded[(x - 1)].equals("TALLFONT")) {
							expanded[(x - 1)] = null;
						}
						expanded[x] = null;
						continue;
					}
					if (x == 2) {
						if (expanded[(x - 1)].equals("TALLFONT")) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						} else if ((expanded[(x - 2)]
								.equals(String.valueOf('\033')
										+ String.valueOf('a')
										+ String.valueOf('\001')))
								|| (expanded[(x - 2)].equals("INMIDDLE"))) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						} else {
							expanded[x] = null;
						}
						continue;
					}
					// From index 3 on, the two preceding entries are checked in both orders,
					// TALLFONT then alignment or alignment then TALLFONT, and only the matching
					// ones are cleared.
					if (expanded[(x - 1)].equals("TALLFONT")) {
						if ((expanded[(x - 2)]
								.equals(String.valueOf('\033')
										+ String.valueOf('a')
										+ String.valueOf('\001')))
								|| (expanded[(x - 2)].equals("INMIDDLE"))) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
							expanded[(x - 2)] = null;
						} else {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						}
					} else if ((expanded[(x - 1)]
							.equals(String.valueOf('\033')
									+ String.valueOf('a')
									+ String.valueOf('\001')))
							|| (expanded[(x - 1)].equals("INMIDDLE"))) {
						if (expanded[(x - 2)].equals("TALLFONT")) {
							expanded[x] = null;
							expanded[(x - 1)] = null;
							expanded[(x - 2)] = null;
						} else {
							expanded[x] = null;
							expanded[(x - 1)] = null;
						}
					} else {
						expanded[x] = null;
					}
				}
			}
		}
		return expanded;
	}

	/*
	 * splits the template into {..} tokens, line breaks ("|") and plain text
	 */
	public static String[] splitLines(String template) {
		// Holds at most 300 tokens; a longer template throws ArrayIndexOutOfBoundsException.
		String[] temp = new String[300];
		int counter = 0;
		String[] compact = null;

		// Pipes are turned into newlines first, so each becomes its own "|" token below: "ab{X}|c"
		// yields "ab", "{X}", "|" and "c".
		String treated = template.replace("|", "\n");
		for (int x = 0; x < treated.length(); x++) {
			if (treated.charAt(x) == '{') {
				int start = x;
				// A brace with no closing partner runs past the end and throws.
				while (true) {
					if (treated.charAt(x) != '}') {
						x++;
					} else {
						temp[counter] = treated.substring(start, x + 1);
						counter++;
						break;
					}
				}
			} else if (treated.charAt(x) == '\n') {
				temp[counter] = "|";
				counter++;
			} else {
				int start = x;
				while (true) {
					if ((treated.charAt(x) == '{')
							|| (treated.charAt(x) == '\n')) {
						break;
					}
					if (x != treated.length() - 1) {
						x++;
					} else {
						break;
					}
				}
				// Stepping back one lets the outer loop see the brace or newline that stopped the
				// scan; at the last character the remainder is taken whole.
				if (x != treated.length() - 1) {
					temp[counter] = treated.substring(start, x);
					x--;
				} else {
					temp[counter] = treated.substring(start, x + 1);
				}
				counter++;
			}
		}
		int count = 0;
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] != null) {
				count++;
			}
		}
		compact = new String[count];
		int index = 0;
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] != null) {
				compact[index++] = temp[i];
			}
		}
		temp = null;
		System.gc();
		return compact;
	}
	/**
	 * Offsets and lengths, in hex characters, into a pin-batch reply; initOffsets fills them and
	 * storePinBatches slices with them.
	 */
	public static int			codeA						= 0;
	public static int			codeB						= 0;
	public static int			checkLength					= 0;
	public static int			codeC						= 0;
	public static int			codeD						= 0;
	public static int			codeE						= 0;
	public static int			codeF						= 0;
	public static int			codeG						= 0;
	public static int			indexA						= 0;
	public static int			codeH						= 0;
	public static int			amountOffset				= 0;
	public static int			amountLength				= 0;
	public static int			indexA2						= 0;
	public static int			indexC2						= 0;
	public static int			indexD2						= 0;
	public static int			indexE2						= 0;
	public static int			codeK						= 0;

	/**
	 * Makes the date helpers read dateParts, cut from server time, instead of cachedValues; false
	 * by default.
	 */
	public static boolean		useDateParts				= false;



	public static String []		cachedValues				= new String [6];	//DATE, TIME

	/**
	 * Lookup tables read by buildKeySchedule, feistelRound and generateActivationCode; they must
	 * hold their values before any of those run.
	 */
	static long longTableA[][];
	static long feistelBoxLong[][];
	static char charTable[][];

	// Builds the date or time text in the given format (1, 2 or 3) and stores it
	static String storeFormattedDateTime(Context context, boolean isDate, int format, String dateValue, String timeValue)
	{
		// Demo mode uses fixed values; otherwise the fields come from cachedValues, or from
		// dateParts when useDateParts is true. With parts y, M, d, H, m, s, format 1 gives y/M/d
		// and H:m:s, format 2 gives d/M/y and m:s:H, and format 3 gives the run-together forms.
		// Any other format stores and returns an empty string.
		String date = "";
		String time = "";
		if (LoginScreen.demoMode) {
			if (format == 1) {
				time = "23:59:59";
				date = "2011/01/20";
			} else if (format == 2) {
				time = "59:59:23";
				date = "20/01/2011";
			} else if (format == 3) {
				time = "235959";
				date = "20110120";
			}
		} else if (!useDateParts) {
			if (format == 1) {
				time = cachedValues[3] + ":" + cachedValues[4] + ":" + cachedValues[5];
				date = cachedValues[0] + "/" + cachedValues[1] + "/" + cachedValues[2];
			} else if (format == 2) {
				time = cachedValues[4] + ":" + cachedValues[5] + ":" + cachedValues[3];
				date = cachedValues[2] + "/" + cachedValues[1] + "/" + cachedValues[0];
			} else if (format == 3) {
				time = cachedValues[3] + cachedValues[4] + cachedValues[5];
				date = cachedValues[0] + cachedValues[1] + cachedValues[2];
			}
		} else if (format == 1) {
			time = dateParts[3] + ":" + dateParts[4] + ":" + dateParts[5];
			date = dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2];
		} else if (format == 2) {
			time = dateParts[4] + ":" + dateParts[5] + ":" + dateParts[3];
			date = dateParts[2] + "/" + dateParts[1] + "/" + dateParts[0];
		} else if (format == 3) {
			time = dateParts[3] + dateParts[4] + dateParts[5];
			date = dateParts[0] + dateParts[1] + dateParts[2];
		}
		if (isDate) {
			accessPref(context, "redate", date, false);
			return date;
		}
		accessPref(context, "retime", time, false);
		return time;
	}

	/**
	 * In demo mode returns a fixed date and time without storing. With reload true it only reads
	 * redate and retime and discards them. Otherwise it stores the slash-joined date and the
	 * colon-joined time from the selected parts and returns "".
	 */
	static String storeDateTime(Context context, boolean reload, String dateValue, String timeValue)
	{
		if (LoginScreen.demoMode) {
			return "2011/01/20" + "    " + "23:59:59";
		}
		if (reload) {
			accessPref(context, "redate", "", true);
			accessPref(context, "retime", "", true);
			return "";
		}
		if (!useDateParts) {
			accessPref(context, "retime", cachedValues[3] + ":" + cachedValues[4] + ":" + cachedValues[5], false);
			accessPref(context, "redate", cachedValues[0] + "/" + cachedValues[1] + "/" + cachedValues[2], false);
			return "";
		}
		accessPref(context, "retime", dateParts[3] + ":" + dateParts[4] + ":" + dateParts[5], false);
		accessPref(context, "redate", dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2], false);
		return "";
	}

	/**
	 * Returns the stored redate or retime, whichever isDate asks for, or "0" if it was never
	 * stored.
	 */
	static String loadDateTime(Context context, boolean isDate, String dateValue, String timeValue)
	{
		String date = accessPref(context, "redate", null, true);
		String time = accessPref(context, "retime", null, true);
		if (isDate) {
			return date;
		}
		return time;
	}

	// Format "1" gives yyyy/MM/dd, anything else dd/MM/yyyy
	static String formatDate(String date, String format)
	{
		// "empty" passes through. With format "1" a yyyyMMdd text becomes yyyy/MM/dd. With any
		// other format an 8-character yyyyMMdd becomes dd/MM/yyyy, a text of 10 or more characters
		// in yyyy-MM-dd layout takes its fields from positions 8, 5 and 0, and other lengths come
		// back unchanged.
		if (date.equals("empty")) {
			return "empty";
		}
		if (format.equals("1")) {
			if (date.length() >= 8) {
				date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
			}
		} else if (date.length() < 10) {
			if (date.length() == 8) {
				date = date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
			}
		} else {
			date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
		}
		return date;
	}

	/**
	 * Sets the pin-batch offsets in hex characters. codeF = 8 + 26 + 2 + 8 = 44, so the 14-digit
	 * pin count sits at 44 to 57 and records start at 58. Within a record the name is 0 to 11, the
	 * amount 12 to 17 (amountOffset 12, length 6), the quantity field starts at codeK = 18 and
	 * runs indexA = 32, and the 34-digit pin id starts at indexD2 = 32 + 6 = 38. checkLength 8 is
	 * the length of the packed date.
	 */
	public static void initOffsets()
	{
        codeA = 6;
        codeB = codeA + 2;
        codeC = 26;
        codeD = codeB + codeC + 2;
		codeE = 8;
        codeF = codeD + codeE;
		
		indexA2 = 6;
        codeH = 12;
		amountOffset = codeH;
		amountLength =6;
		codeK = amountOffset + amountLength;
		codeG = 14;
		indexA = codeK + codeG;
		
		indexC2 = 6; 
		indexD2 = indexA + indexC2;

		indexE2 = 34;
		checkLength = 8;
	}

	

    /**
     * Decodes hex through hexToBytesWithLineBreaks, so 0x1C becomes a newline, then maps each byte
     * to a char. Bytes above 0x7F are negative and sign-extend to chars U+FF80 to U+FFFF, which
     * packThreeChars masks back to one byte.
     */
    public static String hexToText(String hexString)
    {
    	return bytesToString(hexToBytesWithLineBreaks(hexString));
    }
    /**
     * Decodes an hex encoded String to a bytes array; a decoded 0x1C becomes 0x0A.
     * @param hex The hex encoded String to be decoded.
     * @return Raw bytes array, or null for a null or empty String.
     */
    public static byte [] hexToBytesWithLineBreaks(String hex)
    {
    	if (hex == null || hex.equals("")){
    		return null;
    	} else {
     		// Upper-casing lets lower-case digits decode; any other character gives -1 from
     		// hexToByte, and an odd trailing digit is ignored.
     		hex = hex.toUpperCase();
    		int bytes_len = hex.length() / 2;//2A -> 1, 2AAB -> 2
	    	char [] hex_char = hex.toCharArray();
	    	byte [] bytes = new byte[bytes_len];//raw byte array
			for(int i = 0; i < bytes_len; i++){
				bytes[i] = (byte)((hexToByte(hex_char[2*i]) << 4) | hexToByte(hex_char[2*i + 1]));
				if(bytes[i] == (byte)0x1c){
					bytes[i] = 0xA;
				}
			}
	    	return bytes;
    	}
    }


	/**
	 * Position of the digit in the upper-case digit list, so 'A' gives 10; a character outside 0-9
	 * and A-F gives -1.
	 */
	private static byte hexToByte(char hex_char) {
		return (byte) ("0123456789ABCDEF".indexOf(hex_char));
	}

	
	/**
	 * Drops the first and last character, whatever they are; a string shorter than two characters
	 * throws.
	 */
	static String stripQuotes(String in)
	{
		int len = in.length();
		
		return in.substring(1, (len - 1));
	}
	

	
	/**
	 * Packs the low byte of each of the first three characters big-endian into 24 bits: "ABC"
	 * gives 65 * 65536 + 66 * 256 + 67 = 4276803. The 0xFF masks undo the sign extension from
	 * hexToText, so the amount hex "0004B0" decodes to 4 * 256 + 176 = 1200.
	 */
	public static long packThreeChars(String str)
	{
		long longValue = 0;
		long i = 16711680;
		long j = 65280;
		long k = 255;
		long charValue1 = 0xFF & str.charAt(0);
		long charValue2 = 0xFF & str.charAt(1);
		long charValue3 = 0xFF & str.charAt(2);

		longValue += charValue1 * 256 * 256 & i;
		longValue += charValue2 * 256 & j;
		longValue += charValue3 & k;
		return longValue;
	}
    
	// Decimal text of the byte given by two hex digits, or "0" when a digit is out of range
	public static String padByte(char lowDigit, char highDigit, String previous)
	{
        int lowValue = Integer.parseInt(AppUtils.hexDigitToDecimalString(lowDigit));

        if (lowValue > 15)
        	return "0";

        int highValue = Integer.parseInt(AppUtils.hexDigitToDecimalString(highDigit));

        if (highValue > 15)
        	return "0";

        // The first argument is the low digit: highDigit '3' and lowDigit 'A' give 3 * 16 + 10 =
        // "58".
        return Integer.toString(highValue * 16 + lowValue);
	}

	/**
	 * Counts ESC X pairs by sliding forward one byte at a time; a buffer shorter than two bytes
	 * gives 0.
	 */
	public static int countEscapeSequences(byte[] buffer)
	{
		int seqCount = 0;
		
		for (int i = 0; i < buffer.length; )
		{
			if (i + 1 < buffer.length) {
				if (buffer[i] == 0x1b && buffer[i+1] == 'X') {
					seqCount++;
				}
			} else {
				break;
			}
			i++;
		}
		
		return seqCount;
	}

	/**
	 * Passes straight through to buildKeySchedule and returns its result, which is always 0.
	 */
	static int scheduleKeys(String key, TimeRange[] slots)
	{
		return buildKeySchedule(key, slots);
	}

	// DES key schedule: fills the 16 round subkeys from an 8 character key
	static int buildKeySchedule(String key, TimeRange[] slots)
	{
		// A 0 means a one-bit rotation for that round and a 1 means two bits, giving the usual DES
		// pattern 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1.
		int[] shifts = {0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0};
		// The key's eight characters become two little-endian 32-bit words, so key.substring(4)
		// supplies the second half and a key shorter than eight characters throws.
		long c = packFourChars(key);
		long d = packFourChars(key.substring(4, key.length()));
		// These swap-and-mask steps perform the permuted choice of key bits on the two words
		// without a table, leaving two 28-bit halves in left and right.
		long t = (d >> 4 ^ c) & 0xf0f0f0fL;
		c ^= t;
		d ^= t << 4;
		t = (c << 18 ^ c) & 0xcccc0000L;
		c = c ^ t ^ t >> 18;
		t = (d << 18 ^ d) & 0xcccc0000L;
		d = d ^ t ^ t >> 18;
		t = (d >> 1 ^ c) & 0x55555555L;
		c ^= t;
		d ^= t << 1;
		t = (c >> 8 ^ d) & 0xff00ffL;
		d ^= t;
		c ^= t << 8;
		t = (d >> 1 ^ c) & 0x55555555L;
		c ^= t;
		d ^= t << 1;
		long right = (d & 0xffL) << 16 | d & 0xff00L | (d & 0xff0000L) >> 16 | (c & 0xf0000000L) >> 4;
		long left = c & 0xfffffffL;
		for (int i = 0; i < 16; i++) {
			if (shifts[i] != 0) {
				// The halves are 28 bits wide, so rotating by n is a right shift by n joined with
				// a left shift by 28 - n, trimmed back to 28 bits just below.
				left = left >> 2 | left << 26;
				right = right >> 2 | right << 26;
			} else {
				left = left >> 1 | left << 27;
				right = right >> 1 | right << 27;
			}
			left &= 0xfffffffL;
			right &= 0xfffffffL;
			// Each half is cut into four 6-bit groups that index longTableA; OR-ing the results
			// gives that round's 48 key bits, spread over two words.
			long leftBits = longTableA[0][(int) (left & 0x3fL)] | longTableA[1][(int) (left >> 6 & 3L | left >> 7 & 0x3cL)]
					| longTableA[2][(int) (left >> 13 & 0xfL | left >> 14 & 0x30L)]
					| longTableA[3][(int) (left >> 20 & 1L | left >> 21 & 6L | left >> 22 & 0x38L)];
			long rightBits = longTableA[4][(int) (right & 0x3fL)] | longTableA[5][(int) (right >> 7 & 3L | right >> 8 & 0x3cL)]
					| longTableA[6][(int) (right >> 15 & 0x3fL)] | longTableA[7][(int) (right >> 21 & 0xfL | right >> 22 & 0x30L)];
			// Slot i keeps round i's subkey as two 32-bit words in startTicks and endTicks, which
			// feistelRound XORs with the data half.
			slots[i].startTicks = AppUtils.rotateBits((rightBits << 16 | leftBits & 0xffffL) & 0xffffffffL, 30) & 0xffffffffL;
			slots[i].endTicks = AppUtils.rotateBits(leftBits >> 16 | rightBits & 0xffff0000L, 26) & 0xffffffffL;
		}
		return 0;
	}

	// Runs one 8 character block through DES; a non-zero mode runs the rounds forward
	static String desProcessText(String text, String copy, TimeRange[] slots, int mode)
	{
		// Only the first eight characters of text are used, as two little-endian words; text
		// shorter than eight characters throws.
		long[] block = cryptBlock(new long[]{packFourChars(text), packFourChars(text.substring(4, text.length()))}, slots, mode);
		String firstHalf = unpackFourChars(block[0]);
		copy.substring(4, copy.length());
		String result = firstHalf + unpackFourChars(block[1]);
		// The block words are cleared once the result string is built.
		block[1] = 0L;
		block[0] = 0L;
		return result;
	}

	/**
	 * Runs one 64-bit block, given as two 32-bit words, through the initial permutation, 16 rounds
	 * and the final permutation, and returns the swapped halves; block is overwritten with the
	 * same output.
	 */
	static long[] cryptBlock(long[] block, TimeRange[] slots, int mode)
	{
		long[] result = new long[2];
		long left = block[0];
		long right = block[1];
		// initial permutation
		long t = (right >> 4 ^ left) & 0xf0f0f0fL;
		left ^= t;
		right ^= t << 4;
		t = (left >> 16 ^ right) & 0xffffL;
		right ^= t;
		left ^= t << 16;
		t = (right >> 2 ^ left) & 0x33333333L;
		left ^= t;
		right ^= t << 2;
		t = (left >> 8 ^ right) & 0xff00ffL;
		right ^= t;
		left ^= t << 8;
		t = (right >> 1 ^ left) & 0x55555555L;
		// Both halves are rotated by 29 before the rounds, and the rotations by 3 at the end
		// restore them, since 29 + 3 makes a full 32-bit turn.
		left = AppUtils.rotateBits(left ^ t, 29) & 0xffffffffL;
		right = AppUtils.rotateBits(right ^ t << 1, 29) & 0xffffffffL;
		if (mode != 0) {
			// i steps 0, 8, 16, 24, so slot = i / 2 runs 0, 4, 8, 12 and the four calls cover
			// subkeys 0 to 15 in order.
			for (int i = 0; i < 32; i += 8) {
				int slot = i / 2;
				right = feistelRound(right, left, i + 0, slots[slot], 0L, 0L);
				left = feistelRound(left, right, i + 2, slots[slot + 1], 0L, 0L);
				right = feistelRound(right, left, i + 4, slots[slot + 2], 0L, 0L);
				left = feistelRound(left, right, i + 6, slots[slot + 3], 0L, 0L);
			}
		} else {
			// Here i steps 30, 22, 14, 6, so slot is 15, 11, 7, 3 and each pass walks down to slot
			// - 3, using subkeys 15 to 0, the DES decryption order.
			for (int i = 30; i > 0; i -= 8) {
				int slot = i / 2;
				right = feistelRound(right, left, i + 0, slots[slot], 0L, 0L);
				left = feistelRound(left, right, i - 2, slots[slot - 1], 0L, 0L);
				right = feistelRound(right, left, i - 4, slots[slot - 2], 0L, 0L);
				left = feistelRound(left, right, i - 6, slots[slot - 3], 0L, 0L);
			}
		}
		// final permutation
		right = AppUtils.rotateBits(right, 3) & 0xffffffffL;
		left = AppUtils.rotateBits(left, 3) & 0xffffffffL;
		t = (left >> 1 ^ right) & 0x55555555L;
		right ^= t;
		left ^= t << 1;
		t = (right >> 8 ^ left) & 0xff00ffL;
		left ^= t;
		right ^= t << 8;
		t = (left >> 2 ^ right) & 0x33333333L;
		right ^= t;
		left ^= t << 2;
		t = (right >> 16 ^ left) & 0xffffL;
		left ^= t;
		right ^= t << 16;
		t = (left >> 4 ^ right) & 0xf0f0f0fL;
		right ^= t;
		left ^= t << 4;
		// The output puts right before left, the usual undoing of the last round's swap.
		block[0] = right;
		block[1] = left;
		result[0] = right;
		result[1] = left;
		return result;
	}

	// Packs the first four characters little-endian into 32 bits
	static long packFourChars(String str)
	{
		// "ABCD" gives 0x44434241, with the first character in the low byte.
		return ((long) str.charAt(0) | str.charAt(1) << 8 | str.charAt(2) << 16 | str.charAt(3) << 24) & 0xffffffffL;
	}

	/**
	 * Inverse of packFourChars: 0x44434241 gives "ABCD", one char per byte from the low end.
	 */
	static String unpackFourChars(long value)
	{
		char[] chars = new char[4];
		StringBuffer buf = new StringBuffer();
		chars[0] = (char) (int) (value & 0xffL);
		chars[1] = (char) (int) (value >> 8 & 0xffL);
		chars[2] = (char) (int) (value >> 16 & 0xffL);
		chars[3] = (char) (int) (value >> 24 & 0xffL);
		return buf.append(chars[0]).append(chars[1]).append(chars[2]).append(chars[3]).toString();
	}

	/**
	 * One DES round: half is XOR-ed with both subkey words, the second result is rotated by 4, and
	 * eight 6-bit groups index the eight rows of feistelBoxLong; their XOR is folded into target
	 * and returned.
	 */
	static long feistelRound(long target, long half, int round, TimeRange slot, long spare1, long spare2)
	{
		long keyed = half ^ slot.startTicks;
		long rotated = AppUtils.rotateBits(half ^ slot.endTicks, 4);
		return target ^ (feistelBoxLong[0][(int) (keyed >> 2 & 0x3fL)] ^ feistelBoxLong[2][(int) (keyed >> 10 & 0x3fL)] ^ feistelBoxLong[4][(int) (keyed >> 18 & 0x3fL)]
				^ feistelBoxLong[6][(int) (keyed >> 26 & 0x3fL)] ^ feistelBoxLong[1][(int) (rotated >> 2 & 0x3fL)] ^ feistelBoxLong[3][(int) (rotated >> 10 & 0x3fL)]
				^ feistelBoxLong[5][(int) (rotated >> 18 & 0x3fL)] ^ feistelBoxLong[7][(int) (rotated >> 26 & 0x3fL)]);
	}
    
	/**
	 * Two lower-case hex digits from bits 4-7 and 0-3 of in: 'J', which is 0x4A, gives "4a";
	 * higher bits are dropped.
	 */
	private static String byteToHex(char in)
	{
		char []hexChars = new char[2];
		String hexString;
		hexChars[0] = "0123456789abcdef".charAt((in >>> 4) & 0x0F);
		hexChars[1] = "0123456789abcdef".charAt(in & 0x0F);
		
		hexString = new String(hexChars);
		
		return hexString;
	}
    
    /**
     * Copies each byte into a char of the same numeric value, sign-extended for negative bytes; a
     * null array throws.
     */
    public static String bytesToString(byte[] array)
    {
        int len = array.length;
        StringBuffer buf = new StringBuffer();
        char c[] = new char[len];
        
        for(int i = 0; i < len; i++)
            c[i] = (char)array[i];

        buf.append(c);
        return buf.toString();
    }
    
    /**
     * Derives pin text from a hex pin id. The digit pairs of the id become byte values, two 8-byte
     * blocks are run through DES in decrypt order with a key taken from charTable, and the first
     * decrypted byte says how many hex digits of the result to return. Error texts end in 1, 2 or
     * 3.
     */
    public static String generateActivationCode(Context ctx, int length, TimeRangeTable ksrt, String apkId)
    {
		String apkOrd[] = new String[17];
    	StringBuffer RetString = new StringBuffer();
    	int keyRow = 1;
    	int ord1;
    	// length 9 decodes apkId, 10 sets the key offset to 0, and any other length returns an
    	// empty string.
    	switch(length){
    	case 9:
			if(apkId.charAt(0) != 0x00)
			{
				ord1 = Integer.parseInt(String.valueOf(apkId.charAt(0)));
				if(ord1 < 0 || ord1 > 9)
				{
					return ctx.getString(R.string.ID_ERROR)+ "1";
				}
				
				// Short ids are padded on the right with '0' to 34 characters so both loops stay
				// in range; characters after index 33 are never read.
				if(apkId.length() < 34)
				{
					int blankNum = 34 - apkId.length();
					for(int i=0;i<blankNum;i++)
						apkId = apkId + "0";
				}

				String www = "";
				// The loop body also advances x, so x moves by two each pass: the pairs at 0-1 to
				// 32-33 give 17 values, with the second character of each pair as padByte's low
				// digit.
				for(int x=0,y=0; x<34; x=x+1,y++)
		    	{
					www = padByte(apkId.charAt(x+1), apkId.charAt(x), www);             // 1-34
					 apkOrd[y] = www;
					 x=x+1;
		    	}
				
		    	// This pass overwrites entries 0 to 15 with the pairs that start at odd positions,
		    	// 1-2 to 31-32, so only entry 16 keeps its value from the first pass.
		    	for(int x=1,y=0; x<33; x=x+1,y++)
		    	{
			    	www = padByte(apkId.charAt(x+1), apkId.charAt(x), www);             // 2-33
			    	apkOrd[y] = www;
			    	x=x+1;
		    	}
		    	break;
			}
			// an id starting with NUL is handled like case 10
    	case 10:
    		ord1 = 0;
    		break;
    	default:
    		return RetString.toString();
    	}

		if(ord1 < 0 || ord1 > 9)
		{
			return ctx.getString(R.string.ID_ERROR)+ "2";
		}

		// The first id digit picks an 8-character column of the key row: digit 3 gives offset 24,
		// that is characters 24 to 31.
		int keyOffset = ord1 * 8;
		// The country code picks the key row: 1 and 3 use row 0, 5 uses row 4, 0, 7, 9 and 10 keep
		// row 1, and every other code uses row 5. A missing key reads "0"; stored text that is not
		// a number makes parseInt throw.
		switch(Integer.parseInt(accessPref(ctx, "keyCountry", "", true)))
		{
		case 0:
		case 7:
		case 9:
		case 10:
			break;
		case 1:
		case 3:
			keyRow = 0;
			break;
		case 5:
			keyRow = 4;
			break;
		default:
			keyRow = 5;
			break;
		}

		StringBuffer desKey = new StringBuffer();
		for(int i=0;i<8;i++)
			desKey.append(charTable[keyRow][keyOffset + i]);
		// The eight key characters fill the 16 subkey slots of ksrt before either block is
		// processed.
		scheduleKeys(desKey.toString(), ksrt.slots);

		StringBuffer DesKeyByte1 = new StringBuffer();
		StringBuffer CardNumByte = new StringBuffer();
		for(int i=0;i<apkOrd.length;i++)
		{
			char c = (char) Integer.parseInt(apkOrd[i]);
			DesKeyByte1.append(c);
			CardNumByte.append(c);
		}
		// Mode 0 runs the subkeys in reverse. desProcessText uses only the first eight characters,
		// so this block is entries 0 to 7 and the next one is entries 8 to 15.
		String msgStr1 = desProcessText(String.valueOf(DesKeyByte1), String.valueOf(CardNumByte), ksrt.slots, 0);

		StringBuffer DesKeyByte2 = new StringBuffer();
		StringBuffer CardNumByte2 = new StringBuffer();
		for(int i=8;i<apkOrd.length;i++)
		{
			char c = (char) Integer.parseInt(apkOrd[i]);
			DesKeyByte2.append(c);
			CardNumByte2.append(c);
		}
		String msgStr2 = desProcessText(String.valueOf(DesKeyByte2), String.valueOf(CardNumByte2), ksrt.slots, 0);

		char logicNum = msgStr1.charAt(0);
		// The first decrypted character is the output length and must be 0 to 24; otherwise the
		// error with suffix 3 is returned.
		if(logicNum < 0x0 || logicNum > 0x18)
		{
		    return ctx.getString(R.string.ID_ERROR)+ "3";
		}

	    StringBuffer inTMP = new StringBuffer();
	    StringBuffer process1 = new StringBuffer(msgStr1 + msgStr2);
	    
	    // The two 8-character results become 32 hex digits.
	    for(int u=0;u<16;u++)
	    {
	    	inTMP.append(byteToHex(process1.charAt(u)));
	    }
	    
	    // Digits from index 2 on are returned, as many as the first character says, which skips
	    // that character's own two digits: a value of 12 returns digits 2 to 13.
	    for(int y=2;y<(msgStr1.charAt(0))+2;y++)
    	{
	    	RetString.append(inTMP.toString().charAt(y));
    	}
	    
    	return RetString.toString();
    }
    
    /**
     * Reads a packed date from hex after removing leading zeros: bits 17 to 22 hold the year
     * within the century, 23 to 26 the month and 27 to 31 the day. Each is padded to two digits
     * and the parts are returned as 20, year, month, day; a month field of 5 gives "05".
     */
    public static String hexToDate(String catch_date)
    {	
    	// A string of zeros is cut down to "0" before parsing.
    	while(catch_date.charAt(0)=='0')
    	{
    		catch_date = catch_date.substring(1, catch_date.length());
    		if(catch_date.length()==1)
    		{
    			catch_date = "0";
    			break;
    		}
    	}
    	long catch_int = Long.parseLong(catch_date, 16);
    	String YY = String.valueOf((catch_int>>17)&63);
    	if (YY.length() < 2)
    		YY = "0"+YY;
    	String YYYY = "20"+YY;
    	String MM = String.valueOf((catch_int>>23)&15);
    	if (MM.length() < 2)
    		MM = "0"+MM;
    	String DD = String.valueOf((catch_int>>27)&31);
    	if (DD.length() < 2)
    		DD = "0"+DD;
    	return YYYY+MM+DD;
    }

	/**
	 * Builds one product row and a total row, the total being price times amount: price "5" and
	 * amount 3 give 15. isL true gives the tighter tab spacing of the short receipt. price must be
	 * integer text, or parseInt throws NumberFormatException.
	 */
	public static StringBuffer buildReceiptLine(String detail, String price, boolean isL, int amount)
	{
		StringBuffer content = new StringBuffer();
		int i = Integer.parseInt(price) * amount;
		if (isL) {
			content.append(detail + "\t\t");
			content.append(price + "\t\t");
			content.append(amount + "\t\t");
			content.append(i);
			content.append("\nTotal: \t\t\t    " + amount + "\t\t\t\t" + i);
		} else {
			content.append(detail + "\t\t");
			content.append(price + "\t\t\t\t");
			content.append(amount + "\t\t\t\t");
			content.append(i);
			content.append("\nTotal: \t\t\t\t\t\t\t\t" + amount + "\t\t\t\t" + i);
		}

		content.trimToSize();

		return content;
	}
	
	/**
	 * Opens PinBatchDb, returns the count from resetLockedBatch and closes through the static
	 * close.
	 */
	public static int loadRecordCount(Context context){
		PinBatchDb mgr;
		mgr = new PinBatchDb(context);
		mgr.open();
		int cnt = mgr.resetLockedBatch();
		PinBatchDb.close();
		return cnt;
	}



	public static String resultShort = "", respCode = "";
	public static String resultReceipt = "";

	public static String server = "https://";
	public static String portServer = ":444";
	public static String soapPage = "/EcSoap";
	public static String defaultURL;

	/**
	 * Narrow-receipt counterpart of resultMessage, filled by appendReport alongside it.
	 */
	public static String lastMessage = "";

	public static String[] regionalSettings = new String[6];

	/**
	 * Parses a hex batch reply into pins and inserts each into PinBatchDb inside one transaction,
	 * then returns the full receipt in both[0] and the short one in both[1]. Each record holds
	 * fixed fields at the initOffsets positions, then a description, a code, a packed date and two
	 * extra fields separated by 1C or 1D markers, with a 1D before the next record. Any failure
	 * locks the terminal through keyLOCK and returns an error line naming the pin index.
	 */
	public static StringBuffer[] storePinBatches (Context context, String resultHex1, boolean offlineResult, boolean check_correctness)
	{
		Hashtable<String, Vector> orderTable = new Hashtable<String, Vector>();
		StringBuffer[] both = new StringBuffer[2];
		StringBuffer receiptFull = new StringBuffer();
		StringBuffer receiptShort = new StringBuffer();

		PinBatchDb pinBatchesAdapter = new PinBatchDb(context);
		pinBatchesAdapter.open();
		// setTransactionSuccessful is reached only after every pin has been handled, so a failure
		// part-way leaves the transaction unmarked.
		pinBatchesAdapter.beginTransaction();

		initOffsets();
		// The 14-digit count is read in base 16, so "0000000000000A" means ten pins.
		int numberOfPins = Integer.parseInt(resultHex1.substring(codeF, codeF+codeG), 16);
		int startOfPins = codeF+codeG;

		String keyTer = accessPref(context, "keyTer", "", true);
		String keyRef = accessPref(context, "keyRef", "", true);

		Vector<String[]> tempPin1 = new Vector<String[]>();
		String cutstr;
		String[] arraypinbatches = new String[10];
		int i = 0;
		String value = null;
		String name = "", key = "";
		try {
			for (i = 0; i < numberOfPins; ++i) {

				// each pin is read from what the previous pin left over
				cutstr = resultHex1.substring(startOfPins, resultHex1.length());

				arraypinbatches[5] = keyTer; //ext1
				arraypinbatches[6] = keyRef; //ext2
				// The name is hex digits 0 to 11 decoded to text, and the amount is digits 12 to
				// 17 packed by packThreeChars.
				name = hexToText(cutstr.substring(0,codeH));
				value = String.valueOf(packThreeChars(hexToText(cutstr.substring(amountOffset, amountOffset+amountLength))));
				// The last two digits are cents: 1200 becomes "12" and 1250 becomes "12.50". A
				// value below 10 has one digit and makes substring throw into the catch.
				String value1=value.substring(value.length()-2,value.length());
				if (value1.equals("00"))
				{
					value = value.substring(0,value.length()-2);
				} else {
					value = value.substring(0,value.length()-2)+"."+value.substring(value.length()-2);
				}
				key = name+";"+value;
				// The quantity is hex digits 18 to 49 with its last character dropped, kept as hex
				// text.
				arraypinbatches[1] = cutstr.substring(codeK, codeK+indexA).substring(0,cutstr.substring(codeK, codeK+indexA).length()-1); //qty
				
				// The 34-digit pin id starts at 38; its last digit is set to '0' before
				// generateActivationCode decodes it.
				String tmppin = cutstr.substring(indexD2, indexD2+indexE2);
				TimeRangeTable trt = new TimeRangeTable();
				StringBuffer tmpBuilder = new StringBuffer(tmppin);
				tmpBuilder.setCharAt(tmpBuilder.length()-1,'0');

				arraypinbatches[0] = generateActivationCode(context, 9, trt, tmpBuilder.toString()); //pin

				// the variable fields are ended by a "1D" or "1C" marker, whichever comes first
				int idx1D = cutstr.indexOf("1D",74);
				int idx1C = cutstr.indexOf("1C",74);
				// The nearer marker ends the field; a marker kind that no longer occurs (-1) is
				// passed over.
				int idx1 = (idx1C<0 || idx1D>=0 && idx1D<idx1C?idx1D:idx1C);
				// The description starts at 74, which is 38 + 34 + 2, and stays as hex text.
				String disstr = cutstr.substring(74, idx1);
				if (disstr.equals("") || disstr == null)
				{
					disstr = " ";
				}
				arraypinbatches[2] = disstr; //desc

				// Each later field starts two digits past the previous marker.
				int genStart = idx1+2;
				idx1D = cutstr.indexOf("1D",genStart);
				idx1C = cutstr.indexOf("1C",genStart);
				idx1 = (idx1C<0 || idx1D>=0 && idx1D<idx1C?idx1D:idx1C);
				String genstr = cutstr.substring(genStart, idx1);
				if (genstr.equals("") || genstr == null)
				{
					genstr = " ";
				}
				arraypinbatches[3] = genstr; //code

				// The 8 digits after the marker that ends the code are the packed date, decoded by
				// hexToDate.
				String datestr = hexToDate(cutstr.substring(idx1+2,idx1+2+checkLength));
				if (datestr.equals("") || datestr == null)
				{
					datestr = " ";
				}
				arraypinbatches[4] = datestr; //date

				// The first extra field starts after the date and one more two-digit marker.
				int extStart = idx1+2+checkLength+2;
				idx1D = cutstr.indexOf("1D",extStart);
				idx1C = cutstr.indexOf("1C",extStart);
				idx1 = (idx1C<0 || idx1D>=0 && idx1D<idx1C?idx1D:idx1C);
				if (idx1<0) {
					idx1 = cutstr.length();
				}
				int nextPin = idx1D;
				// When extStart lies past the end of the data, both extra fields are set to a
				// single space.
				if (extStart > cutstr.length())
				{
					arraypinbatches[8] = " ";
					arraypinbatches[9] = " ";
				} else {
					String ex1str = cutstr.substring(extStart, idx1);
					if (ex1str.equals("") || ex1str == null)
					{
						ex1str = " ";
					} else {
						// The extra fields are decoded from hex, unlike the description and the
						// code.
						ex1str = hexToText(ex1str);
					}
					arraypinbatches[8] = ex1str; //ext3
					idx1 += 2;
					idx1D = cutstr.indexOf("1D",idx1);
					// ext4 ends only at "1D", never at "1C", and that "1D" also marks where the
					// next pin starts. A pin whose data ends before it has an empty ext4.
					if (idx1D < 0) {
						idx1D = idx1 = cutstr.length();
					}
					ex1str = cutstr.substring(idx1, idx1D);
					if (ex1str.equals("") || ex1str == null)
					{
						ex1str = " ";
					} else {
						ex1str = hexToText(ex1str);
					}
					arraypinbatches[9] = ex1str; //ext4
					nextPin = idx1D;
				}				

				if (tempPin1 != null && arraypinbatches != null)
				{
					// Offline results insert the pin with check_correctness as the last flag; when
					// the pin then cannot be found, keyLOCK is set and the unlock dialog is shown.
					if (offlineResult)
					{
						if (check_correctness) {
							pinBatchesAdapter.insertPin(context, name, String.valueOf(value), arraypinbatches, false, true);
						}
						else {
							pinBatchesAdapter.insertPin(context, name, String.valueOf(value), arraypinbatches, false, false);
						}
						if (!pinBatchesAdapter.hasPin(arraypinbatches[0]))
						{
							accessPref(context, "keyLOCK", "1", false);
							AppUtils.showPinUnlockDialog(context);
						}
					}
					else
					{
						String tmpstr2 = regionalSettings[0]+"-"+regionalSettings[1]+"-"+regionalSettings[2]+" "+regionalSettings[3]+":"+regionalSettings[4]+":"+regionalSettings[5];
					}
					tempPin1.addElement(arraypinbatches);
				}
				orderTable.put(key, tempPin1);
				// nextPin is relative to cutstr, and cutstr becomes resultHex1, so each following
				// cut counts from the start of the current record.
				startOfPins = nextPin+2;
				resultHex1 = cutstr;
			}
			pinBatchesAdapter.setTransactionSuccessful();

			receiptFull = new StringBuffer();
			receiptShort = new StringBuffer();
			receiptFull.append("Product\t\tAmt.\t\tQty.\t\tValue \n");
			receiptShort.append("Product\t  Amt.\t  Qty.\t  Value \n");

			// Both receipts hold one row that uses the last parsed name and value, with the pin
			// count as quantity.
			receiptFull.append(buildReceiptLine(name, value, false, numberOfPins)+"\n");
			receiptShort.append(buildReceiptLine(name, value, true, numberOfPins)+"\n");
			receiptFull.trimToSize();
			receiptShort.trimToSize();
		}
		catch (Exception e)
		{
			// On error keyLOCK is set, the unlock dialog is shown, the transaction is ended and
			// the failing pin index is written into the full receipt.
			accessPref(context, "keyLOCK", "1", false);
			AppUtils.showPinUnlockDialog(context);
			pinBatchesAdapter.endTransaction();
			PinBatchDb.close();
			receiptFull = new StringBuffer();
			receiptShort = new StringBuffer();
			receiptFull.append("error while store pins loop:"+i);
			both[0] = receiptFull;
			both[1] = receiptShort;
			return both;
		}
		finally
		{
			pinBatchesAdapter.endTransaction();
			PinBatchDb.close();
		}
		
		// KeyLastOrd is cleared only after a fully stored batch, so a failed batch keeps the order
		// number.
		accessPref(context, "KeyLastOrd", "", false);
		both[0] = receiptFull;
		both[1] = receiptShort;
		return both;
	}

	/**
	 * Sets the app locale from keylan codes 0 to 6; other codes keep the current locale, and a
	 * missing key reads "0", English. updateConfiguration applies the change to this Resources
	 * object.
	 */
	public static void applyLanguage (Context c)
	{
		Resources resources = c.getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		int mLanguage = Integer.parseInt(accessPref(c, "keylan", "", true));
		if (mLanguage==0)
		{
			configuration.locale = Locale.ENGLISH;
		}
		else if (mLanguage==1)
		{
			configuration.locale = new Locale("ES");
		}
		else if (mLanguage==2)
		{
			configuration.locale = Locale.FRANCE;
		}
		else if (mLanguage==3)
		{
			configuration.locale = new Locale("PT");
		}
		else if (mLanguage==4)
		{
			configuration.locale = new Locale("AR");
		}
		else if (mLanguage==5)
		{
			configuration.locale = new Locale("LU");
		}
		else if (mLanguage==6)
		{
			configuration.locale = new Locale("SW");
		}
		resources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * Returns the installed versionName; when the package lookup fails, the blank PackageInfo
	 * yields null.
	 */
	public static String getVersionName(Context context) {
		PackageInfo packageInfo = new PackageInfo();
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}

	/**
	 * Encodes str with a UTF-8 hint as CODE_128 when length is 0 or as QR_CODE when it is 1;
	 * widths below 200 and heights below 50 are raised to those values. Any failure, including a
	 * length outside 0 and 1 that leaves the matrix null, is caught and returns null.
	 */
	public static Bitmap createQrBitmap(String str, Integer widthPix, Integer heightPix, int length) {
		if (widthPix == null || widthPix < 200)
			widthPix = 200;
		if (heightPix == null || heightPix < 50)
			heightPix = 50;
		try {
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			com.google.zxing.common.BitMatrix matrix19 = null;
			if (length==0)
			{
				matrix19 = new MultiFormatWriter().encode(str, com.google.zxing.BarcodeFormat.CODE_128, widthPix, heightPix, hst);
			}
			else if (length==1)
			{
				matrix19 = new MultiFormatWriter().encode(str, com.google.zxing.BarcodeFormat.QR_CODE, widthPix, heightPix, hst);
			}
			return matrixToBitmap(matrix19);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Paints set modules opaque black and clear ones opaque white, filling a row-major pixel
	 * array.
	 */
	private static Bitmap matrixToBitmap(com.google.zxing.common.BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int onColor = 0xFF000000;
		int offColor = 0xFFFFFFFF;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = (matrix.get(x, y)) ? onColor : offColor;
			}
		}
		return pixelsToBitmap(width, height, pixels);
	}

	private static Bitmap pixelsToBitmap(int width, int height, int[] pixels) {
		Bitmap bm = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bm.setPixels(pixels, 0, width, 0, 0, width, height);
		return bm;
	}

	/**
	 * Adds one to keyRec: a missing key reads "0" and becomes "1". Non-numeric text makes parseInt
	 * throw to the caller.
	 */
	public static void incrementRecordCount (Context cm)
	{
		String valrec = accessPref(cm, "keyRec", "", true);
		accessPref(cm, "keyRec", String.valueOf((Integer.parseInt(valrec)+1)), false);
	}

	/**
	 * Builds the 12 digits yyMMddHHmmss from the default time zone, taking the last two digits of
	 * a four-digit year.
	 */
	public static String getCurrentTimestamp ()
	{
		Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());	

		String strTimestamp=String.valueOf(mCalendar.get(Calendar.YEAR)).substring(2,4);
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.MONTH)+1),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.DATE)), "0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.MINUTE)),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.SECOND)),"0");
		return strTimestamp;
	}

	/**
	 * Turns 12 characters abcdefghijkl into "20ab:cd:ef gh:ij:kl", the form passed to the
	 * PinBatchDb queries; input shorter than 10 characters throws.
	 */
	public static String formatTimestamp (String mTimestamp)
	{
		String strTimestamp="";
		strTimestamp="20"+mTimestamp.substring(0,2)+":";
		strTimestamp+=mTimestamp.substring(2,4)+":";
		strTimestamp+=mTimestamp.substring(4,6)+" ";
		strTimestamp+=mTimestamp.substring(6,8)+":";
		strTimestamp+=mTimestamp.substring(8,10)+":";
		strTimestamp+=mTimestamp.substring(10);
		return strTimestamp;
	}

	// start and end of today, each as a 12-digit timestamp
	public static String getDayRange ()
	{
		Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());	

		// The result is 24 characters, the begin stamp then the end stamp, sharing yyMMdd followed
		// by 000000 and 235959; appendReport splits it at 12.
		String strTimestampBegin=String.valueOf(mCalendar.get(Calendar.YEAR)).substring(2,4);
		strTimestampBegin+=padIfShort(String.valueOf(mCalendar.get(Calendar.MONTH)+1),"0");
		strTimestampBegin+=padIfShort(String.valueOf(mCalendar.get(Calendar.DATE)), "0");
		String strTimestampEnd = strTimestampBegin+"23";
		strTimestampBegin+="00";
		strTimestampBegin+="00";
		strTimestampEnd+="59";
		strTimestampBegin+="00";
		strTimestampEnd+="59";
		return strTimestampBegin+strTimestampEnd;
	}

	/**
	 * Builds offline batch reports from PinBatchDb into resultMessage, the wide form, and
	 * lastMessage, the narrow one. Case 0 totals today's sales by product, case 1 does the same
	 * for the given 24-digit range, case 3 lists sales in that range, and case 4 replaces both
	 * buffers with a stock report; other cases add nothing. Cases 0, 1 and 3 append, so callers
	 * clear the buffers first, as executeAndNotify does.
	 */
	public static void appendReport (Context cm, int mCase, String givenTimestamp)
	{
		PinBatchDb pinBatchesAdapter = new PinBatchDb(cm);
		pinBatchesAdapter.open();
		Cursor c = null;
		StringBuffer tempPin1 = new StringBuffer();
		StringBuffer tempPin2 = new StringBuffer();
		int totalqty=0;
		float totalval=0;
		// ".00" with US symbols always prints a dot and two decimals, with no leading zero: 12
		// prints "12.00" and 0.5 prints ".50".
		DecimalFormat df = new DecimalFormat(".00", new DecimalFormatSymbols(Locale.US)); 

		if (mCase==0)
		{
			String strTimestamp = getDayRange();
			c = pinBatchesAdapter.querySoldCountByProduct(formatTimestamp(strTimestamp.substring(0,12)), formatTimestamp(strTimestamp.substring(12)));
			if(c.getCount()>0){
				tempPin1.append("\n");
				tempPin1.append("         offline batch trans:\n");
				tempPin1.append("Product    Value   Qty   Amt\n");
				tempPin2.append("\n");
				tempPin2.append("\n");
				tempPin2.append("   offline batch trans:\n");
				tempPin2.append("Product   Value   Qty   Amt\n");
				for(int i=0; i<c.getCount(); i++){
					// Column 1 is the product, 2 its value and 0 the count; the amount is the
					// rounded value times the count, so value 5 and count 3 give "15.00".
					tempPin1.append(c.getString(1)+"    ");
					tempPin2.append(c.getString(1)+"    ");
					String qt1 = df.format(Float.parseFloat(c.getString(2)));

					tempPin1.append(qt1+"    ");
					tempPin2.append(qt1+"   ");
					tempPin1.append(c.getString(0)+"     ");
					tempPin2.append(c.getString(0)+"   ");
					qt1 = df.format(Float.parseFloat(qt1)*Float.parseFloat(c.getString(0)));
					tempPin1.append(qt1+"\n");
					tempPin2.append(qt1+"\n");
					// Counts must be integer text, and the value total accumulates as a float.
					totalqty+=Integer.parseInt(c.getString(0));
					totalval+=Float.parseFloat(qt1);
					c.moveToNext();
				}
				tempPin1.append("\n         Total     "+totalqty+"      "+df.format(totalval)+"\n");
				tempPin2.append("\n      Total       "+totalqty+"   "+df.format(totalval)+"\n");
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==1)
		{
			// givenTimestamp must hold two 12-digit stamps back to back, as getDayRange builds
			// them.
			c = pinBatchesAdapter.querySoldCountByProduct(formatTimestamp(givenTimestamp.substring(0,12)), formatTimestamp(givenTimestamp.substring(12)));
			if(c.getCount()>0){
				tempPin1.append("\n");
				tempPin1.append("         offline batch trans:\n");
				tempPin1.append("Product    Value   Qty   Amt\n");
				tempPin2.append("\n");
				tempPin2.append("\n");
				tempPin2.append("   offline batch trans:\n");
				tempPin2.append("Product   Value   Qty   Amt\n");
				for(int i=0; i<c.getCount(); i++){
					tempPin1.append(c.getString(1)+"    ");
					tempPin2.append(c.getString(1)+"    ");
					String qt1 = df.format(Float.parseFloat(c.getString(2)));

					tempPin1.append(qt1+"    ");
					tempPin2.append(qt1+"   ");
					tempPin1.append(c.getString(0)+"     ");
					tempPin2.append(c.getString(0)+"  ");
					qt1 = df.format(Float.parseFloat(qt1)*Float.parseFloat(c.getString(0)));
					tempPin1.append(qt1+"\n");
					tempPin2.append(qt1+"\n");
					totalqty+=Integer.parseInt(c.getString(0));
					totalval+=Float.parseFloat(qt1);
					c.moveToNext();
				}
				tempPin1.append("\n         Total     "+totalqty+"      "+df.format(totalval)+"\n");
				tempPin2.append("\n      Total       "+totalqty+"   "+df.format(totalval)+"\n");
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==3)
		{
			c = pinBatchesAdapter.querySoldByDate(formatTimestamp(givenTimestamp.substring(0,12)), formatTimestamp(givenTimestamp.substring(12)));
			if (c.getCount()>0)
			{
				tempPin1.append("\n         offline batch trans:\n");
				tempPin1.append("Trans.   Prod.  Amt   mmddhhmm\n");
				tempPin2.append("\n   offline batch trans:\n");
				tempPin2.append("Trans.     Prod.  Amt   mmddhhmm\n");
				for (int i=0; i<c.getCount(); i++)
				{
					// Column 4 is printed from its fifth character on, and column 12 ends each
					// line.
					tempPin1.append(c.getString(4).substring(4)+" ");
					tempPin1.append(c.getString(1)+"  ");
					tempPin2.append(c.getString(4).substring(4)+" ");
					tempPin2.append(c.getString(1)+"  ");

					String amt = c.getString(2);
					// Amounts without a decimal point get ".00", so "5" prints "5.00" while "5.5"
					// stays as it is.
					if (!(amt.contains(".")))
						amt+=".00";
					tempPin1.append(amt+" ");
					tempPin1.append(c.getString(12)+"\n");
					tempPin2.append(amt+" ");
					tempPin2.append(c.getString(12)+"\n");
					c.moveToNext();
				}
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==4)
		{
			c = pinBatchesAdapter.queryBatchCounts();
			if(c.getCount()>0){
				tempPin1.append("******************Stock Report*******************\n");
				tempPin2.append("**********Stock Report**********\n");
				tempPin1.append("Date/Time: "+formatNow(true)+"\n");
				tempPin1.append("Terminal ID: "+accessPref(cm, "keyTer", null, true)+"\n");
				tempPin1.append("Software: "+getVersionName(cm)+"\n");
				tempPin1.append("Product Version: "+accessPref(cm, "keyPV", null, true)+"\n");
				tempPin1.append("DEMO: "+(LoginScreen.demoMode?"ON":"OFF")+"\n");
				tempPin1.append("Stock ********************************************\n");
				tempPin2.append("Date/Time: "+formatNow(true)+"\n");
				tempPin2.append("Terminal ID: "+accessPref(cm, "keyTer", null, true)+"\n");
				tempPin2.append("Software: "+getVersionName(cm)+"\n");
				tempPin2.append("Product Version: "+accessPref(cm, "keyPV", null, true)+"\n");
				tempPin2.append("DEMO: "+(LoginScreen.demoMode?"ON":"OFF")+"\n");
				tempPin2.append("Stock **************************\n");
				tempPin1.append("Prod.                        Amt                   Avl\n");
				tempPin2.append("Prod.      Amt       Avl\n");
				for (int i = 0; i < c.getCount(); i++) {
					tempPin1.append(c.getString(1) + "                ");
					tempPin2.append(c.getString(1) + "     ");
					String amt = c.getString(2);
					if (!(amt.contains(".")))
						amt += ".00";
					tempPin1.append(amt + "                ");

					tempPin1.append(c.getString(0) + "\n");

					tempPin2.append(amt + "     ");

					tempPin2.append(c.getString(0) + "\n");
					totalqty += Integer.parseInt(c.getString(0));
					c.moveToNext();
				}
				tempPin1.append("Total:                                                 " + totalqty + "\n");
				tempPin1.append("******************End of Report*******************\n");
				tempPin2.append("Total:               " + totalqty + "\n");
				tempPin2.append("*********End of Report*********\n");
				// The stock report replaces both buffers instead of appending, and an empty stock
				// sets both to "No stock!".
				resultMessage=tempPin1.toString();
				lastMessage=tempPin2.toString();
				System.gc();
			}
			else {
				resultMessage = "No stock!";
				lastMessage = "No stock!";
			}
		}
		PinBatchDb.close();
	}
}
