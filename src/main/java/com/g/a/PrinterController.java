/*
 * Runs a receipt print job on a thermal printer and reports the outcome through dialogs and
 * toasts. The constructor that takes lines stores them and posts code 9 to a PrintHandler, which
 * starts a PrintThread. That thread configures the printer, feeds the lines to printLines and maps
 * any failure to a handler code. It then drives the next voucher or a refund prompt from static
 * VoucherScreen and AmountScreen flags. The static context and handler are shared, so the latest
 * constructor or checkPrinter call decides where messages go.
 */
package com.g.a;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quavinor.simpay.AmountScreen;
import com.quavinor.simpay.AppUtils;
import com.quavinor.simpay.Confirm;
import com.quavinor.simpay.EcSoapClient;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.quavinor.simpay.VoucherScreen;
import com.zenridex.tps550.api.d;
import com.zenridex.tps550.api.printer.ThermalPrinter;

public class PrinterController {

	public static Context context;
	static ThermalPrinter printer = new ThermalPrinter();

	private boolean destroyed;
	private String errorMessage;
	private final BroadcastReceiver batteryReceiver;
	public static int printMode;
	public static int paperFeed;
	private final boolean initialized;
	public static String debugMessage = "Robin test!";

	/**
	 * Codes: 1 no paper, 2 refund follow-up, 4 low battery, 5 result toast, 9 start printing, 11
	 * any other print failure, 12 overheat.
	 */
	private class PrintHandler extends Handler{
		public void handleMessage(Message msg) {
			if(destroyed){
				return;
			}

			switch (msg.what) {
				case 1:
					showNoPaperDialog();
					break;
				case 2:
					// Only refund printing of several vouchers gets a follow-up, so a code 2
					// posted in any other state shows nothing.
					if (VoucherScreen.refundMode && VoucherScreen.multiVoucher) {
						if (AmountScreen.minOrderWaived) {
							AppUtils.showPrintPrompt(context, null, VoucherScreen.refundForm);
						} else {
							// Without the waiver only the last voucher gets the refund form: with
							// baseQuantity 3, indexes 0 and 1 get the refund lines and index 2
							// gets the form.
							if (VoucherScreen.currentIndex == Confirm.baseQuantity - 1) {
								AppUtils.showPrintPrompt(context, null, VoucherScreen.refundForm);
							} else {
								AppUtils.showPrintPrompt(context, null, VoucherScreen.refundLines);
							}
						}
					}
					break;
				case 4:
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("RESULT");
					builder.setMessage("low battery");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.show();
					break;

				case 5:
					if(msg.obj.equals("1"))	{

					} else {
						Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
					}
					break;

				case 9:
				{
					new PrintThread().start();
				}
				break;
				case 11:
					Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
					break;
				case 12:
					builder = new AlertDialog.Builder(context);
					builder.setTitle("result");
					builder.setMessage("over heat!");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.show();
					break;
			}
		}
	}

	/**
	 * Sets print defaults only. It stores neither context nor lines and creates no handler, and
	 * checkPrinter uses it just as the outer instance for a PrintHandler.
	 */
	public PrinterController(Context context)	{
		this.initialized = false;
		grayLevel = 0;//灰度值
		lineSpacing = 0;//line spacing 行间距
		printSpeed = 10;//print speed 打印速度
		destroyed = false;

		batteryReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
					int current = intent.getIntExtra("level", 0);// 获得当前电量
					int total = intent.getIntExtra("scale", 0);// 获得手机总电量
					if(Build.MODEL.equals("TPS390")){
						// Low means at most 20 percent: level 20 of scale 100 gives 100 <= 100 and
						// counts as low, while level 21 gives 105 and does not. On this model the
						// charging state is ignored.
						lowBattery = current * 5 <= total;//小于电量的20%为低电量  less than 20%
					}else{
						if(status != BatteryManager.BATTERY_STATUS_CHARGING){
							lowBattery = current * 5 <= total;//小于电量的20%为低电量  less than 20%
						}else{
							lowBattery = false;
						}
					}
				}
			}
		};
	}

	/**
	 * Must be called on a thread with a looper, because the PrintHandler built below binds to that
	 * thread.
	 */
	public PrinterController(Context context, String uniqueID, String[] lines){
		this.initialized = false;
		grayLevel = 0;//灰度值
		lineSpacing = 0;//line spacing 行间距
		printSpeed = 10;//print speed 打印速度
		destroyed = false;
		PrinterController.context = context;
		this.lines = lines;

		batteryReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
					int current = intent.getIntExtra("level", 0);// 获得当前电量
					int total = intent.getIntExtra("scale", 0);// 获得手机总电量
					if(Build.MODEL.equals("TPS390")){
						lowBattery = current * 5 <= total;//小于电量的20%为低电量  less than 20%
					}else{
						if(status != BatteryManager.BATTERY_STATUS_CHARGING){
							lowBattery = current * 5 <= total;//小于电量的20%为低电量  less than 20%
						}else{
							lowBattery = false;
						}
					}
				}
			}
		};

		handler = new PrintHandler();
		handler.sendMessage(handler.obtainMessage(9, 1, 0, null));
	}

	private class PrintThread extends Thread {
		public void run() {
			super.run();
			this.setName("Content Print Thread");
			try {
				ThermalPrinter.a(context);
				ThermalPrinter.a();
				ThermalPrinter.f(grayLevel);
				ThermalPrinter.e(lineSpacing);
				ThermalPrinter.c(printSpeed);
				ThermalPrinter.d(0);
				ThermalPrinter.b(2);

				printLines(lines, printer);

				ThermalPrinter.a(100);
			}catch(Exception e){
				e.printStackTrace();
				errorMessage = e.toString();

				// The match is on the exact toString text, which for a Throwable is the bare class
				// name only when it has no message. Any other form falls through to code 11.
				if(errorMessage.equals("com.zenridex.tps550.api.printer.NoPaperException")) {
					noPaper = true;
				} else if(errorMessage.equals("com.zenridex.tps550.api.printer.OverHeatException")) {
					handler.sendMessage(handler.obtainMessage(12, 1, 0, null));
				} else {
					handler.sendMessage(handler.obtainMessage(11, 1, 0, null));
				}
			}
			finally {
				// Runs after success and after every failure, so overheat and generic failures
				// still go through the voucher follow-up below.
				if (noPaper) {
					handler.sendMessage(handler.obtainMessage(1, 1, 0, null));
					noPaper = false;
					return;
				} else {
					ThermalPrinter.b(context);
					if (VoucherScreen.multiVoucher) {
						if (AmountScreen.minOrderWaived) {
							// More vouchers remain while the index is below totalCount minus one.
							// With totalCount 3, index 1 asks VoucherScreen for the next voucher
							// and index 2 posts code 2.
							if (VoucherScreen.totalCount - 1 > VoucherScreen.currentIndex) {
								VoucherScreen.handler.sendMessage(VoucherScreen.handler.obtainMessage(0));
							} else {
								// With the waiver but outside refund mode, code 2 leads to no
								// prompt.
								handler.sendMessage(handler.obtainMessage(2, 1, 0, " "));
							}
						} else if (VoucherScreen.refundMode) {
							handler.sendMessage(handler.obtainMessage(2, 1, 0, " "));
						}
					}
				}
			}
		}
	}

	/**
	 * Sends each entry in order, treating some entries as markers. STOP, FORCE and PPRT print
	 * nothing, ISIMAGE!n prints stored page n, PQRC and P128 build a bitmap from the rest of the
	 * line, and INMIDDLE and TALLFONT tags are stripped from text. Every entry gets the same calls
	 * before and after it, and three newlines close the job.
	 */
	public static void printLines(String[] lines, ThermalPrinter printer)throws d {
		for (int n = 0; n < lines.length; n++) {
			ThermalPrinter.d(0);
			ThermalPrinter.a(1, 1);

			if (!lines[n].equals("STOP")) {
				if (lines[n].equals("FORCE")) {
					// the flag is read but has no effect here
					boolean forcePrint = LoginScreen.demoMode;
				} else if (!lines[n].equals("PPRT")) {
					if (lines[n].startsWith("ISIMAGE!")) {
						// Page numbers are 1-based: ISIMAGE!2 prints images[1], and a number above
						// the array length prints nothing.
						int pagenumber = Integer.parseInt(lines[n].substring(8));
						// without page images the line is skipped entirely
						if (MyView.images == null) {
							continue;
						}
						if (pagenumber <= MyView.images.length) {
							ThermalPrinter.a(MyView.images[pagenumber - 1]);
						}
					} else  if (lines[n].startsWith("PQRC")) {
						String url = lines[n].substring(4);
						// Both bitmap tags pass the remaining text to createQrBitmap: PQRC at 200
						// by 200 with flag 1, and P128 at 200 by 50 with flag 0.
						Bitmap ibitmap = EcSoapClient.createQrBitmap(url, 200, 200, 1);
						ThermalPrinter.a(ibitmap);
					}  else  if (lines[n].startsWith("P128")) {
						String url = lines[n].substring(4);
						Bitmap ibitmap = EcSoapClient.createQrBitmap(url, 200, 50, 0);
						ThermalPrinter.a(ibitmap);
					} else if (lines[n].indexOf("INMIDDLE") != -1 ) {
						String text = lines[n].replace("INMIDDLE", "");
						if (text.indexOf("TALLFONT") != -1 ) {
							// Splitting on TALLFONT and joining the pieces just removes every tag,
							// so "TALLFONTTotal" becomes "Total".
							String[] sgments = text.split("TALLFONT");
							StringBuffer formatted = new StringBuffer();
							for (int p=0; p<sgments.length; p++) {
								formatted.append(sgments[p]);
							}
							ThermalPrinter.d(1);
							ThermalPrinter.a(2, 2);
							ThermalPrinter.a(formatted+ "\n");
						} else {
							ThermalPrinter.d(1);
							ThermalPrinter.a(text + "\n");
						}
					} else if (lines[n].indexOf("TALLFONT") != -1 ) {
						String[] sgments = lines[n].split("TALLFONT");
						StringBuffer formatted = new StringBuffer();
						for (int p=0; p<sgments.length; p++) {
							formatted.append(sgments[p]);
						}
						ThermalPrinter.a(2, 2);
						ThermalPrinter.a(formatted + "\n");
					} else if (lines[n] != null && !lines[n].equals("")) {
						ThermalPrinter.a(lines[n]);
					}
				}
			}
			ThermalPrinter.d();
			ThermalPrinter.c();
		}
		ThermalPrinter.a("\n\n\n");
		ThermalPrinter.d();
		ThermalPrinter.c();
	}

	private void showNoPaperDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("NO PAPER");
		builder.setMessage("no paper");
		// The dialog is not cancelable, so only OK closes it, and OK makes the end-of-job call
		// that the print thread skipped on no paper.
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ThermalPrinter.b(context);
					}
				});
		builder.show();
	}

	/**
	 * Must run on a looper thread, and it replaces the shared handler with one owned by a
	 * throwaway instance. Returns true only for status 0.
	 */
	public static boolean checkPrinter(Context context) {
		PrinterController.context = context;
		PrinterController printer = new PrinterController(context);
		handler = printer.new PrintHandler();
		int ret;
		try {
			ThermalPrinter.a(context);
			ThermalPrinter.a();
			ret = ThermalPrinter.b();
		} catch (d e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(4, 1, 0, null));
			ThermalPrinter.b(context);
			return false;
		}
		ThermalPrinter.b(context);
		if (ret == 0)
			return true;
		// The status value is used directly as the message code: 1 shows the no-paper dialog, 12
		// the overheat dialog, and a value with no case shows nothing but still returns false.
		handler.sendMessage(handler.obtainMessage(ret, 1, 0, null));
		return false;
	}

	String[] lines;
	private int grayLevel;//打印灰度
	private int lineSpacing;//打印行间距  line spacing
	private int printSpeed;//打印速度 print speed
	static PrintHandler handler;
	/**
	 * Set by the print thread on a no-paper failure and cleared in its finally block once code 1
	 * has been posted.
	 */
	private Boolean noPaper= false;
	private boolean lowBattery = false;

}
