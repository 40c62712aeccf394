/*
 * Prints a list of receipt lines on a background pool thread, reading marker tokens in each string
 * to pick alignment, font size, stored bitmaps, or QR and barcode images. The constructor creates
 * a Handler on the main looper, attaches a callback to the driver that only logs, and starts
 * printing at once. print() reads the static handler set by the constructor: after committing a
 * job, it posts message 1 there when the voucher flags say the run is over, and the Handler then
 * shows a prompt on the UI thread. State is shared through static fields here and static flags on
 * other screens.
 */
package com.h.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.printerservice.callback.PrinterCallback;
import com.printerservice.driver.PrinterDriver;
import com.quavinor.simpay.ActivityHelper;
import com.quavinor.simpay.AmountScreen;
import com.quavinor.simpay.AppUtils;
import com.quavinor.simpay.Confirm;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.quavinor.simpay.VoucherScreen;

public class SunmiPrinter {

    private static String TAG = "SunmiPrinterTest";

    private PrinterCallback listener;
    private PrinterDriver printer;
    /**
     * Static, so each construction replaces it; the Handler reads it when it shows a prompt.
     */
    public static Context appContext;
    /**
     * Created on the main looper so the prompts run on the UI thread; print() posts to whichever
     * handler was built most recently.
     */
    static Handler handler;

    /**
     * The strings in strs are printed in order; printing is queued on the pool, so this returns
     * before the job runs.
     */
    public SunmiPrinter(Context _appContext, String strResult, final String... strs) {
        appContext = _appContext;
        handler = new Handler(_appContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 comes from print() once a job is committed; every other value is
                // ignored.
                switch (msg.what) {
                    case 1:

                        // A prompt appears only when refundMode and multiVoucher are both set.
                        // With the minimum waived, the refundForm prompt is shown each time.
                        // Otherwise, the last voucher gets the extended prompt and earlier ones
                        // get refundLines; for example, with baseQuantity 3, only currentIndex 2
                        // takes the extended prompt.
                        if (VoucherScreen.refundMode && VoucherScreen.multiVoucher) {
                            if (AmountScreen.minOrderWaived) {
                                AppUtils.showPrintPrompt(appContext, null, VoucherScreen.refundForm);

                            } else {
                                if (VoucherScreen.currentIndex == (Confirm.baseQuantity - 1)) {
                                    AppUtils.showPrintPromptExtended(appContext, null, VoucherScreen.refundForm);
                                } else {
                                    AppUtils.showPrintPrompt(appContext, null, VoucherScreen.refundLines);
                                }
                            }
                        }

                        break;
                    default:

                        break;
                }
            }
        };

        printer =
                new PrinterDriver(_appContext);


        // Driver results and exceptions are only written to the log and never reach the caller.
        listener = new PrinterCallback() {

            @Override
            public void onRunResult(boolean oper) {
                Log.i(TAG, "onRunResult:" + oper);
            }

            @Override
            public void onReturnString(String result) {
                Log.i(TAG, "onReturnString:" + result);
            }

            @Override
            public void onRaiseException(int code, String msg) {
                Log.i(TAG, "onRaiseException:" + code + ":" + msg);
            }
        };

        // The callback is attached before print() queues the job, so the job's results are
        // reported to it.
        printer.setCallback(listener);
        print(strs, printer);
    }

    /**
     * Static: it can drive any PrinterDriver, but its end-of-job messages go to the static handler
     * built by the constructor.
     */
    public static void print(final String[] strs, final PrinterDriver printer) {

        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {


                try {
                    // Waits 200 ms before preparing the printer; an interruption is ignored and
                    // printing continues.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {

                }

                // prepare and initPrinter run once per job, before any per-line settings.
                printer.prepare();
                printer.initPrinter();
                for (int i = 0; i < strs.length; i++) {
                    // Alignment and font size are reset for every entry, so the alignment 1 or
                    // size 32 set for one entry does not carry over to the next.
                    printer.setAlignment(0);
                    printer.setFontSize(24.0F);


                    // STOP, FORCE and PPRT are matched here only so they are not printed as text;
                    // none of them prints anything.
                    if (strs[i].equals("STOP")) {

                    } else if (strs[i].equals("FORCE")) {
                        if (LoginScreen.demoMode) {

                        }

                    } else if (strs[i].equals("PPRT")) {

                    } else if (strs[i].startsWith("ISIMAGE!")) {
                        // The number after "ISIMAGE!" is 1-based: id 1 prints MyView.images[0].
                        // Ids beyond the array length are skipped.
                        int id = Integer.parseInt(strs[i].substring(8));
                        if (MyView.images != null && id <= MyView.images.length) {
                            printer.setAlignment(1);
                            printer.printBitmap(MyView.images[id - 1]);
                        }

                    } else if (strs[i].startsWith("PQRC")) {
                        // Everything after the four-character PQRC prefix is drawn as a 200x200
                        // bitmap; P128 below uses 200x50 and a last argument of 0 instead of 1.
                        Bitmap bitmap = ActivityHelper.createQrBitmap(strs[i].substring(4), 200, 200, 1);
                        printer.printBitmap(bitmap);
                    } else if (strs[i].startsWith("P128")) {
                        Bitmap bitmap = ActivityHelper.createQrBitmap(strs[i].substring(4), 200, 50, 0);
                        printer.printBitmap(bitmap);

                    } else if (strs[i].indexOf("INMIDDLE") == -1) {
                        if (strs[i].indexOf("TALLFONT") != -1) {
                            String[] sArray = strs[i].split("TALLFONT");
                            StringBuffer s = new StringBuffer();
                            for (int j = 0; j < sArray.length; j++) {
                                s.append(sArray[j]);
                            }
                            printer.setFontSize(32.0F);
                            printer.printText(s + "\n");

                        } else {
                            if (strs[i] != null && strs[i].length() > 0) {
                                printer.printText(strs[i]);
                            }
                        }
                    } else {
                        // Every INMIDDLE marker is removed, and then the same TALLFONT handling
                        // applies with alignment 1; unlike plain entries, middle entries always
                        // get a trailing newline.
                        String inMiddle = strs[i].replace("INMIDDLE", "");
                        if (inMiddle.indexOf("TALLFONT") != -1) {
                            String[] sArray = inMiddle.split("TALLFONT");
                            StringBuffer s = new StringBuffer();
                            for (int j = 0; j < sArray.length; j++) {
                                s.append(sArray[j]);
                            }
                            printer.setAlignment(1);
                            printer.setFontSize(32.0F);
                            printer.printText(s + "\n");
                        } else {
                            printer.setAlignment(1);
                            printer.printText(inMiddle + "\n");
                        }

                    }



                }
                // One line feed is added after the last entry, then commitPrint sends the buffered
                // job.
                printer.lineWrap(1);
                printer.commitPrint();

                // With the minimum waived, the next voucher is requested through VoucherScreen's
                // handler (message 0) while more remain, e.g. totalCount 3 and currentIndex 1
                // gives 2 > 1. On the last voucher, message 1 is posted here instead. In refund
                // mode without the waiver, message 1 is posted after every job. The Handler itself
                // shows a prompt only when refundMode is set.
                if (VoucherScreen.multiVoucher) {
                    if (AmountScreen.minOrderWaived) {
                        if ((VoucherScreen.totalCount - 1) > VoucherScreen.currentIndex) {
                            VoucherScreen.handler.sendMessage(VoucherScreen.handler.obtainMessage(0));
                        } else {
                            handler.sendMessage(handler.obtainMessage(1, 1, 0, " "));
                        }
                    } else if (VoucherScreen.refundMode) {
                        handler.sendMessage(handler.obtainMessage(1, 1, 0, " "));
                    }

                }
            }
        });

    }
}
