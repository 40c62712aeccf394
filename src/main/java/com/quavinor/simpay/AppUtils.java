/*
 * Static helpers shared by the app's screens: a print confirmation dialog that hands receipt text
 * to PrinterSelector and restores buttons on VoucherScreen or AD1Result, a PIN lock dialog, checks
 * for the network and stored records, a wake lock, a receipt footer, a chained three-pass block
 * cipher over a PIN returned as hex, and filling of TopupInfo placeholders from the XML in
 * resultMessage. Settings are read through accessPref under string keys such as "keyPT" and
 * "keyLOCK". The dialogs act on static flags owned by other classes, so their effect depends on
 * those flags being set before the prompt is shown.
 */
package com.quavinor.simpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.widget.EditText;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * accessPref, formatNow, getVersionName and resultMessage are used here without qualification, so
 * they come through ActivityHelper's hierarchy.
 */
public class AppUtils extends ActivityHelper {
    public static int printGravity;
    public static int headerGravity;
    public static String res = "";
    /**
     * Created and acquired once by acquireWakeLock and then kept for the life of the process.
     */
    private static PowerManager.WakeLock wakeLock;
    public static String statusText = "";
    public static String urlScheme = "https://";
    public static String servicePath = "/EcSoap";
    public static String host;
    /**
     * Also serves as the PIN that showPinUnlockDialog compares the typed text against.
     */
    public static String appCode = "64039";
    public static long webTimeout = 120000L;
    public static boolean finishedSuccessfully;
    public static byte[] key3des;
    public static int state;

    public static String getLanguageCode(Context con) {
        String code = accessPref(con, "keylan", null, true);
        // The stored index picks the code, so "2" gives "fra"; any value outside "0" to "4" falls
        // back to "eng".
        return code.equals("0") ? "eng" : code.equals("1") ? "spa" : code.equals("2") ? "fra" : code.equals("3") ? "por" : code.equals("4") ? "cho" : "eng";
    }

    static String getFontCommand(boolean tall) {
        // A single space stands for the normal font, so callers always get a non-empty command.
        return tall ? "TALLFONT" : " ";
    }

    static String getBlankLine() {
        return " ";
    }

    /**
     * Rotates a 32-bit value right by n. For example, x = 1 and n = 1 gives right = 0 and left =
     * 2147483648, so the low bit wraps to the top. The mask drops everything the left shift pushes
     * past bit 31.
     */
    static long rotateBits(long x, int n) {
        long right = x >> n;
        long left = (x << (32 - n)) & 4294967295L;
        return left + right;
    }

    public static void showPrintPrompt(final Context context, final String typeOfPrint, final String... list) {
        // A "keyPT" value of "3" skips the dialog and printing entirely but still reports success
        // through finishedSuccessfully.
        if (accessPref(context, "keyPT", null, true).equals("3")) {
            finishedSuccessfully = true;
            return;
        }
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= 20 ? new AlertDialog.Builder(context, android.R.style.Theme_Holo_Light_Dialog) : new AlertDialog.Builder(context);
        // "Yes" means the print came out fine and nothing is printed. In refund mode it either
        // posts message 0 to VoucherScreen's handler when several vouchers are pending, or shows
        // the voucher buttons again.
        AlertDialog dialog2 = builder.setTitle("Print OK?").setPositiveButton(context.getString(R.string.ID_YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (VoucherScreen.refundMode) {
                    if (VoucherScreen.multiVoucher) {
                        VoucherScreen.handler.sendMessage(VoucherScreen.handler.obtainMessage(0));
                    } else {
                        VoucherScreen.showButtons();
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton(context.getString(R.string.ID_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "No" prints the list again. In refund mode three blank lines are put in front
                // first, so {"A","B"} becomes {" \n \n \n","A","B"}, and refundMode is cleared so
                // the next prompt prints unpadded.
                if (VoucherScreen.refundMode) {
                    String[] newList = new String[list.length + 1];
                    newList[0] = " \n \n \n";
                    for (int i = 0; i < list.length; i++) {
                        newList[i + 1] = list[i];
                    }
                    new PrinterSelector(context, typeOfPrint, newList);
                    VoucherScreen.refundMode = false;
                    return;
                }
                new PrinterSelector(context, typeOfPrint, list);
            }
        }).create();
        // Not cancelable, so the user must answer Yes or No and one of the handlers always runs.
        dialog2.setCancelable(false);
        if (!dialog2.isShowing()) {
            dialog2.show();
        }
    }

    /**
     * Differs from showPrintPrompt in three ways: it never checks "keyPT", it also restores
     * AD1Result's buttons when they were hidden, and its refund reprint adds no blank lines.
     */
    public static void showPrintPromptExtended(final Context context, final String typeOfPrint, final String... list) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 20) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        AlertDialog dialog2 = builder.setTitle("Print OK?").setPositiveButton(context.getString(R.string.ID_YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (VoucherScreen.refundMode) {
                    if (VoucherScreen.multiVoucher) {
                        VoucherScreen.handler.sendMessage(VoucherScreen.handler.obtainMessage(0));
                    } else {
                        VoucherScreen.showButtons();
                    }
                } else if (AD1Result.buttonsHidden) {
                    AD1Result.showButtons();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(context.getString(R.string.ID_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch prints the same list. Only the screen whose buttons come back
                // differs, and refund mode takes precedence over AD1Result.
                if (VoucherScreen.refundMode) {
                    new PrinterSelector(context, typeOfPrint, list);
                    VoucherScreen.showButtons();
                    VoucherScreen.refundMode = false;
                } else if (AD1Result.buttonsHidden) {
                    new PrinterSelector(context, typeOfPrint, list);
                    AD1Result.showButtons();
                } else {
                    new PrinterSelector(context, typeOfPrint, list);
                }
            }
        }).create();
        dialog2.setCancelable(false);
        dialog2.show();
    }

    public static boolean showPinUnlockDialog(final Context con) {
        // Only a "keyLOCK" value of "1" shows the dialog. The method returns true as soon as it is
        // shown, without waiting for the PIN.
        if (accessPref(con, "keyLOCK", null, true).equals("1")) {
            final EditText unlockPin = new EditText(con);
            AlertDialog dialog2 = new AlertDialog.Builder(con).setTitle("ERROR : an error accoured when storing the pins!").setView(unlockPin).setMessage("Enter PIN to unlock your terminal").setPositiveButton(con.getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keep the dialog open until the right PIN is entered
                    try {
                        // Clearing the dialog's own showing flag makes the automatic close after
                        // the button press find nothing to dismiss, so a wrong PIN leaves the
                        // dialog open with no message.
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                    }
                    // A PIN equal to appCode writes "keyLOCK" = "0", so later calls return false
                    // without showing the dialog.
                    if (unlockPin != null && !unlockPin.equals("") && unlockPin.getText().toString().equals(AppUtils.appCode)) {
                        AppUtils.accessPref(con, "keyLOCK", "0", false);
                        try {
                            // The flag cleared above is restored first so that the dismiss() below
                            // actually closes the dialog.
                            Field field2 = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field2.setAccessible(true);
                            field2.set(dialog, true);
                        } catch (NoSuchFieldException e3) {
                            e3.printStackTrace();
                        } catch (IllegalAccessException e12) {
                            e12.printStackTrace();
                        } catch (IllegalArgumentException e22) {
                            e22.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            }).create();
            dialog2.setCancelable(false);
            dialog2.show();
            return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context x) {
        Context context;
        // A null context, or no active network, both give false. Otherwise the answer is whether
        // the active network reports itself available.
        if (x != null && (context = x) != null) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
            return false;
        }
        return false;
    }

    public static String buildReceiptText(Context context, String inParams) {
        StringBuffer docEnd = new StringBuffer();
        // Each line ends in "\n" and a blank line separates the fields from the closing marker.
        // For inParams "Report" the last line is "***End of Report***".
        docEnd.append("Date/Time: ").append(formatNow(true) + "\n");
        docEnd.append("Terminal ID: ").append(accessPref(context, "keyTer", null, true) + "\n");
        docEnd.append("Software: ").append(getVersionName(context) + "\n");
        docEnd.append("Demo: ").append(LoginScreen.demoMode ? "ON" : "OFF").append("\n");
        docEnd.append("Balance: ").append(accessPref(context, "keyEb", null, true) + "\n");
        // The merchant ID is read with "" as its default, unlike the other settings, which pass
        // null.
        docEnd.append("Merchant ID: ").append(accessPref(context, "keyMer", "", true) + "\n\n");
        docEnd.append("***End of " + inParams + "***");
        return new String(docEnd);
    }

    public static void acquireWakeLock(Context context) {
        // Later calls do nothing while a lock is held, so repeated calls never stack acquisitions.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService("power");
            wakeLock = pm.newWakeLock(536870913, "MyWakeLock");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * The steps run strictly in order: open, begin, count, mark successful, end, close. An
     * exception from countPins skips every later step. The result is true when at least one
     * matching record exists.
     */
    public static boolean hasStoredRecord(Context con, String id, String mid) {
        PinBatchDb database = new PinBatchDb(con);
        database.open();
        database.beginTransaction();
        int countRecord = database.countPins(id, mid, false);
        database.setTransactionSuccessful();
        database.endTransaction();
        PinBatchDb.close();
        return countRecord > 0;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked ones included, leaves
     * without being declared. The RuntimeException return type never returns; it only lets a
     * caller write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer BinFormat = new StringBuffer();
        for (int k = 0; k < bytes.length; k++) {
            int tmp = bytes[k];
            // Adding 256 turns a signed byte into 0..255, so -1 becomes 255 and prints as "FF".
            if (bytes[k] < 0) {
                tmp = bytes[k] + 256;
            }
            String temp = Integer.toHexString(tmp).toUpperCase();
            // Single digits are padded, so each byte yields exactly two uppercase hex digits: {10,
            // -1} gives "0AFF", and an empty array gives "".
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            BinFormat.append(temp);
        }
        return new String(BinFormat);
    }

    /**
     * bits is the number of PIN characters left to process. The PIN is taken eight characters at a
     * time, and each block is XORed with the previous block's output before three passes, each
     * with its own key and flags 1, 0, 1. Only the last block's output is returned, as hex. With
     * bits of zero or less the loop never runs and both zero halves are converted.
     */
    public static String encryptBlocks(byte[] blockKey1, byte[] blockKey2, byte[] blockKey3, int bits, String pin) {
        long[] toReturn = new long[2];
        TimeRangeTable keySchedule = new TimeRangeTable();
        long prevL = 0L;
        long prevR = 0L;
        int counter = 0;
        while (bits > 0) {
            long newL;
            long newR;
            if (bits >= 8) {
                newL = packFourChars(pin.substring(counter));
                counter += 4;
                newR = packFourChars(pin.substring(counter));
                counter += 4;
            } else {
                // The counter jumps past the leftover characters and then steps back. For "12"
                // with bits = 2, '2' is shifted 8 bits and '1' stays in the low byte, so newL =
                // 0x3231 and newR = 0.
                counter += bits;
                long mask;
                newL = 0L;
                newR = 0L;
                // Cases fall through on purpose: each step packs one more of the leftover
                // characters, from the last back to the first
                switch (bits) {
                    case 8:
                        mask = pin.charAt(--counter);
                        newR |= mask << 24;
                    case 7:
                        mask = pin.charAt(--counter);
                        newR |= mask << 16;
                    case 6:
                        mask = pin.charAt(--counter);
                        newR |= mask << 8;
                    case 5:
                        mask = pin.charAt(--counter);
                        newR |= mask;
                    case 4:
                        mask = pin.charAt(--counter);
                        newL |= mask << 24;
                    case 3:
                        mask = pin.charAt(--counter);
                        newL |= mask << 16;
                    case 2:
                        mask = pin.charAt(--counter);
                        newL |= mask << 8;
                    case 1:
                        newL |= pin.charAt(--counter);
                        break;
                    default:
                        newL = 0L;
                        newR = 0L;
                        break;
                }
            }
            // Chaining starts from zero halves, so the first block goes into the passes unchanged.
            toReturn[0] = newL ^ prevL;
            toReturn[1] = newR ^ prevR;
            try {
                // ISO-8859-1 maps each byte 0..255 to one char, so the key keeps its byte values
                // as a String. The single keySchedule is rebuilt before every pass, so each pass
                // must follow its own build.
                buildKeySchedule(new String(blockKey1, "ISO-8859-1"), keySchedule.slots);
                toReturn = cryptBlock(toReturn, keySchedule.slots, 1);
                buildKeySchedule(new String(blockKey2, "ISO-8859-1"), keySchedule.slots);
                toReturn = cryptBlock(toReturn, keySchedule.slots, 0);
                buildKeySchedule(new String(blockKey3, "ISO-8859-1"), keySchedule.slots);
                toReturn = cryptBlock(toReturn, keySchedule.slots, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            prevL = toReturn[0];
            prevR = toReturn[1];
            bits -= 8;
        }
        String left = unpackFourChars(prevL);
        String right = unpackFourChars(prevR);
        byte[] toConvert;
        try {
            toConvert = (left + right).getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            toConvert = null;
        }
        return bytesToHex(toConvert);
    }

    public static String applyTopupInfo(String s) {
        try {
            // Matches "{TopupInfo/Tag}" or "{TopupInfo/Tag:attr}", where the names are word
            // characters only. groupCount() is a property of the pattern and is always 2, so every
            // list holds two entries and the second is null when no ":attr" was given.
            Pattern myPat = Pattern.compile("\\{TopupInfo/(\\w+):?(\\w+)?\\}");
            Matcher myMatcher = myPat.matcher(s);
            Map<String, List<String>> tagMap = new HashMap<>();
            while (myMatcher.find()) {
                List<String> elements = new ArrayList<>();
                elements.add(myMatcher.group(1));
                if (myMatcher.groupCount() == 2) {
                    elements.add(myMatcher.group(2));
                }
                // The whole placeholder is the key, so repeated identical placeholders collapse
                // into one entry and are replaced together.
                tagMap.put(myMatcher.group(0), elements);
            }
            if (tagMap.isEmpty()) {
                return s;
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(resultMessage));
            int eventType = parser.getEventType();
            String tag = null;
            // The loop runs until END_DOCUMENT (1). START_DOCUMENT (0) and END_TAG (3) are passed
            // over, START_TAG (2) fills attribute placeholders, and TEXT (4) fills plain ones.
            while (eventType != 1) {
                if (eventType != 0) {
                    if (eventType == 2) {
                        tag = parser.getName();
                        for (Map.Entry<String, List<String>> entry : tagMap.entrySet()) {
                            String fullMatch = entry.getKey();
                            List<String> list = entry.getValue();
                            String tagName = list.get(0);
                            // With <Amt cur="USD">, the placeholder "{TopupInfo/Amt:cur}" becomes
                            // "USD". replace() swaps every copy, so the first matching element in
                            // the XML wins and later ones find nothing left to replace.
                            if (tag != null && tag.equals(tagName) && list.get(1) != null) {
                                String attrVal = parser.getAttributeValue(null, list.get(1));
                                if (attrVal != null) {
                                    s = s.replace(fullMatch, attrVal);
                                }
                            }
                        }
                    } else if (eventType != 3) {
                        if (eventType == 4) {
                            for (Map.Entry<String, List<String>> entry2 : tagMap.entrySet()) {
                                String fullMatch2 = entry2.getKey();
                                List<String> list2 = entry2.getValue();
                                String tagName2 = list2.get(0);
                                // tag still holds the last start tag's name after its end tag, so
                                // any text event is matched to the most recently opened element.
                                // <Amt>5</Amt> turns "{TopupInfo/Amt}" into "5".
                                if (tag != null && tag.equals(tagName2) && list2.get(1) == null) {
                                    String text = parser.getText();
                                    if (text != null) {
                                        s = s.replace(fullMatch2, text);
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // After a parse error the string keeps whatever replacements were made before it.
        return s;
    }

    public static String hexDigitToDecimalString(char c) {
        // Uppercase hex digits map to their values, so 'C' gives "12". Lowercase letters and any
        // other character give "20".
        switch (c) {
            case '0':
                return "0";
            case '1':
                return "1";
            case '2':
                return "2";
            case '3':
                return "3";
            case '4':
                return "4";
            case '5':
                return "5";
            case '6':
                return "6";
            case '7':
                return "7";
            case '8':
                return "8";
            case '9':
                return "9";
            default:
                switch (c) {
                    case 'A':
                        return "10";
                    case 'B':
                        return "11";
                    case 'C':
                        return "12";
                    case 'D':
                        return "13";
                    case 'E':
                        return "14";
                    case 'F':
                        return "15";
                    default:
                        return "20";
                }
        }
    }
}
