/*
 * Drives a serial receipt printer and reports the outcome to the app's screens. The constructor
 * opens the port, starts a reader thread, waits for a ready status, takes a partial wake lock,
 * builds a main-looper handler and starts an init thread. That thread powers the printer, turns
 * the command strings into printer bytes, cuts, and then tears everything down and posts a result
 * message. The reader thread passes each reply to onSerialData. It either captures bytes for
 * readStatus or keeps the latest XON/XOFF byte while printBitmap streams raster rows. Port,
 * streams, buffers and handler are static, so instances share them.
 */
package com.velraria.printer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;

import android_serialport_api.SerialPort;

import com.quavinor.simpay.R;
import com.quavinor.simpay.AD1Result;
import com.quavinor.simpay.ActivityHelper;
import com.quavinor.simpay.AmountScreen;
import com.quavinor.simpay.AppUtils;
import com.quavinor.simpay.Confirm;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.quavinor.simpay.VoucherScreen;

import hdx.HdxUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

@SuppressLint("NewApi")
public class Printer {
	/**
	 * True only between beginBitmap and endBitmap; while set, onSerialData stores XON/XOFF bytes
	 * into pending[0].
	 */
	public static boolean flowPaused = false;
	/**
	 * Set by readStatus so that onSerialData copies incoming bytes into buffer.
	 */
	static boolean recording = false;
	static int bufferIndex = 0;
	/**
	 * Second-of-minute captured by markSecond, compared by isTimeout.
	 */
	static int startSecond;
	static byte[] buffer = new byte[300];
	static Time clock = new Time();
	static Handler handler;
	public static int mode = 0;
	public static Context context;
	private static InputStream input;
	protected static OutputStream output;
	protected static SerialPort serialPort;
	/**
	 * Only element 0 is used: it holds the last flow-control byte, and 0 means none.
	 */
	static byte[] pending = new byte[300];
	public static int status;
	public static ReadThread readThread;
	private int offset = 0;
	public static boolean ready = false;
	static int statusFlags = 0;
	private final byte spacing = 0x20;
	PowerManager.WakeLock wakeLock;
	String[] commands;
	private static String text = "";

	public Printer(Context context, String style, String... params) {
		try {
			Printer.serialPort = openPort();
			Printer.output = serialPort.getOutputStream();
			Printer.input = serialPort.getInputStream();
			readThread = new ReadThread();
			readThread.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
		// the status is asked through the port, so it is opened first
		waitReady();
		HdxUtil.SwitchSerialFunction(0);
		PowerManager pm = (PowerManager) context.getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyNewPos");
		// Released in InitThread's finally block after printing ends.
		wakeLock.acquire();
		
		Printer.context = context;
		commands = params;

		// Runs on the main looper so dialogs and screen calls happen on the UI thread. Message 1
		// comes from sendResultMessage for the last voucher or a refund, message 2 when more
		// vouchers remain, and message 9 carries an exception's text from InitThread.
		handler = new Handler(Printer.context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if (ActivityHelper.finished) {
						if (VoucherScreen.refundMode) {
							if (VoucherScreen.isQuery) {
								VoucherScreen.showButtons();
							} else if (VoucherScreen.multiVoucher) {
								if (AmountScreen.minOrderWaived) {
									AppUtils.showPrintPrompt(
											Printer.context, null,
											VoucherScreen.refundForm);
								} else {
									// Only the last voucher gets the form prompt. For example,
									// with baseQuantity 3 only currentIndex 2 shows refundForm,
									// and indexes 0 and 1 show refundLines.
									if (VoucherScreen.currentIndex == Confirm.baseQuantity - 1) {
										AppUtils.showPrintPrompt(
												Printer.context, null,
												VoucherScreen.refundForm);
									} else {
										AppUtils.showPrintPrompt(
												Printer.context, null,
												VoucherScreen.refundLines);
									}
								}
							} else {
								AppUtils.showPrintPrompt(Printer.context,
										null, VoucherScreen.refundLines);
							}
						} else if (AD1Result.buttonsHidden) {
							AD1Result.showButtons();
						}
					}
					// Cleared in every case, so a later message does nothing until finished is set
					// again.
					ActivityHelper.finished = false;
					break;
				case 2:
					VoucherScreen.handler
							.sendMessage(VoucherScreen.handler.obtainMessage(0));
					break;
				case 9:
					Dialog dlg = new AlertDialog.Builder(Printer.context)
							.setTitle((String) msg.obj)
							.setPositiveButton(
									context.getString(R.string.ID_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											if (ActivityHelper.finished) {
												if (VoucherScreen.refundMode) {
													if (VoucherScreen.isQuery) {
														VoucherScreen.showButtons();
													} else if (VoucherScreen.multiVoucher) {
														AppUtils
																.showPrintPrompt(
																		Printer.context,
																		null,
																		VoucherScreen.refundForm);
														// Unlike message 1, the error path clears
														// multiVoucher after showing the form prompt.
														VoucherScreen.multiVoucher = false;
													} else {
														AppUtils
																.showPrintPrompt(
																		Printer.context,
																		null,
																		VoucherScreen.refundLines);
													}
												} else if (AD1Result.buttonsHidden) {
													AD1Result.showButtons();
												}
											}
											ActivityHelper.finished = false;
											dialog.dismiss();
										}
									}).create();
					dlg.setCancelable(false);
					dlg.show();
					break;
				}
			}
		};
		new InitThread(0).start();
	}

	/**
	 * Chooses the result message. With the minimum order waived, totalCount 3 and currentIndex 1,
	 * 2 > 1 posts message 2; at currentIndex 2 it posts message 1. The AD1Result branch calls
	 * showButtons directly on the calling thread rather than through the handler.
	 */
	private void sendResultMessage() {
		if (AmountScreen.minOrderWaived) {
			if (((VoucherScreen.totalCount) - 1) > VoucherScreen.currentIndex) {
				handler.sendMessage(handler.obtainMessage(2, 1, 0, " "));
			} else {
				handler.sendMessage(handler.obtainMessage(1, 1, 0, " "));
			}
		} else if (VoucherScreen.refundMode) {
			handler.sendMessage(handler.obtainMessage(1, 1, 0, " "));
		} else if (AD1Result.buttonsHidden){
			AD1Result.showButtons();
		}
	}

	/**
	 * Reads up to 64 bytes per call and hands them to onSerialData. It stops when interrupted,
	 * when input has been nulled by close, or on an IOException.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				int size;
				try {
					byte[] buffer = new byte[64];
					if (input == null)
						return;
					size = input.read(buffer);
					if (size > 0) {
						onSerialData(buffer, size, offset);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public static void printCommands(String[] commands) throws IOException {
		String printoutIndicator = ActivityHelper.accessPref(context, "keySavePED", null,
				true);

		if (printoutIndicator.equals("0")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x00);
		} else if (printoutIndicator.equals("1")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x01);
		} else if (printoutIndicator.equals("2")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x02);
		} else if (printoutIndicator.equals("3")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x03);
		} else if (printoutIndicator.equals("4")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x04);
		} else if (printoutIndicator.equals("5")) {
			writeBytes(0x1b, 0x23, 0x23, 0x73, 0x70, 0x6c, 0x76, 0x05);
		}
		for (int i = 0; i < commands.length; ++i) {
			System.gc();
			writeBytes(0x1D, 0x21, 0x00); // Default font
			writeBytes(0x1b, 0x61, 0x00); // align left
			if (commands[i].equals("FORCE")) {
				if (LoginScreen.demoMode) {
					// do nothing
				} else if (!LoginScreen.demoMode) {
					// do nothing
				}
			} else if (commands[i].equals("PPRT")) {
				// do nothing
			} else if (commands[i].equals("STOP")) {
				// do nothing
			} else if (commands[i].startsWith("ISIMAGE!")) {
				// The number after "ISIMAGE!" is 1-based, so "ISIMAGE!2" prints MyView.images[1].
				int pic = Integer
						.parseInt(commands[i].substring(8, commands[i].length()));
				if (MyView.images != null) {
					if (pic <= MyView.images.length) {
						Printer.printBitmap(0, MyView.images[pic-1]);
					}
				}
			} else if (commands[i].startsWith("PQRC")) {
				int margin = 0;
				int width = 200;
				// Everything after "PQRC" is encoded as a 200 by 200 QR bitmap and printed with no
				// left pad.
				String content = commands[i].substring(4, commands[i].length());
				Bitmap qrbmp = ActivityHelper.createQrBitmap(content,
						width, width, 1);
				printBitmap(margin, qrbmp);
			} else if (commands[i].startsWith("P128")) {
				String contentext = commands[i].substring(4, commands[i]
						.length());
				// Four fixed header bytes, then one entry per character. The hex round trip yields
				// each character's code, so "P128AB" sends the header followed by 0x41 and 0x42.
				int[] contentextarray = new int[contentext.length() + 4];
				contentextarray[0] = 0x1d;
				contentextarray[1] = 0x6b;
				contentextarray[2] = 0x41;
				contentextarray[3] = 0x0b;
				for (int i2 = 0; i2 < contentextarray.length - 4; i2 += 1) {
					contentextarray[i2 + 4] = Integer.parseInt(Integer
							.toHexString(contentext.charAt(i2)), 16);
				}
				writeBytes(0x1d, 0x45, 0x43, 0x01);
				writeBytes(contentextarray);
			} else if (commands[i].indexOf("INMIDDLE") != -1) {
				// The marker is removed wherever it occurs. With TALLFONT also present, split and
				// rejoin drop those markers too, so "INMIDDLETALLFONTTotal" prints "Total"
				// centered.
				String alignMiddle = commands[i].replace("INMIDDLE", "");
				if (alignMiddle.indexOf("TALLFONT") != -1) {
					String tallPost[] = alignMiddle.split("TALLFONT");
					StringBuffer sb = new StringBuffer();
					for (int i2 = 0; i2 < tallPost.length; i2++) {
						sb.append(tallPost[i2]);
					}
					writeBytes(0x1b, 0x61, 0x01); // align center
					writeBytes(0x1D, 0x21, 0x01); // tall font
					writeBytes(0x1D, 0x21, 0x10); // double wide font
					output.write(sb.toString().getBytes());
					writeBytes(0x0A);
				} else { // not tall font
					writeBytes(0x1b, 0x61, 0x01);
					// This branch writes "\n" and then 0x0A, so a blank line follows the centered
					// text.
					output.write(
							(alignMiddle + "\n").getBytes());
					writeBytes(0x0A);
				} 
			} else if (commands[i].indexOf("TALLFONT") != -1) {
				String tallPost[] = commands[i].split("TALLFONT");
				StringBuffer sb = new StringBuffer();
				for (int i2 = 0; i2 < tallPost.length; i2++) {
					sb.append(tallPost[i2]);
				}
				writeBytes(0x1D, 0x21, 0x01); // tall font
				writeBytes(0x1D, 0x21, 0x10); // double wide font
				output.write(
						(sb + "\n").getBytes());
				writeBytes(0x0A);
			} else {
				// Empty strings produce no output, not even a blank line.
				if ((commands[i] != null) && !commands[i].equals("")) {
					output.write(commands[i].getBytes());
					writeBytes(0x0A);
				}
			}
		}
		// Feeds the last lines past the print head before InitThread sends the cut.
		output.write("\n\n\n".getBytes());
		writeBytes(0x0A);
	}

	/**
	 * With recording on, the first byte of a chunk lands at the current bufferIndex, and
	 * bufferIndex ends equal to the chunk size. After readStatus resets it, a one-byte reply goes
	 * to buffer[0] and sets the index to 1, which ends readStatus's wait.
	 */
	protected void onSerialData(byte[] data, int size, int offset) {
		int i;
		if (recording) {
			i = 0;
			while (i < size) {
				buffer[getBufferIndex()] = data[i];
				i++;
				setBufferIndex(i);
			}
		}
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		for (i = 0; i < size; ++i) {
			// XON/XOFF flow control bytes seen while a bitmap is sent
			if (flowPaused) {
				if (data[i] == 0x13 || data[i] == 0x11) {
					pending[0] = data[i];
				}
			}

			sb1.append(String.format(" %x", data[i]));
			sb2.append(String.format("%c", (char) data[i]));
		}
	}

	static int getBufferIndex() {
		return bufferIndex;
	}

	static void setBufferIndex(int index) {
		bufferIndex = index;
	}

	/**
	 * Sends a status query and polls every 50 ms until onSerialData stores a reply. If none
	 * arrives within the isTimeout window, it returns 0xff.
	 */
	static byte readStatus() {
		buffer[0] = 0;
		buffer[1] = 0;
		recording = true;
		setBufferIndex(0);
		writeBytes(0x1b, 0x76);
		// Starts the timeout window just after the query is written.
		markSecond();
		while (getBufferIndex() <= 0) {
			if (isTimeout(5)) {
				recording = false;
				return (byte) 0x000000ff; // error code
			}
			sleep(50);
		}
		recording = false;
		return buffer[0];
	}

	static void powerOn() {
		HdxUtil.SetPrinterPower(1);
		// Gives the printer half a second to settle after power is applied.
		sleep(500);
	}

	static void powerOff() {
		HdxUtil.SetPrinterPower(0);
		sleep(100);
	}

	/**
	 * Loops only while bit 0x20 of the status is set. A timeout's 0xff also returns true, so a
	 * silent printer does not block forever.
	 */
	boolean waitReady() {
		while (true) {
			int s = readStatus();
			if ((s & 0xff) == 255)
				return true;
			if ((s & 0x20) <= 0)
				return true;
			sleep(50);
		}
	}

	static void markSecond() {
		clock.setToNow();
		startSecond = clock.second;
	}

	/**
	 * Uses only the seconds field and adds 60 when it has wrapped. For example, start 58 and now 2
	 * gives 62 - 58 = 4, not over 5. A timeout needs a difference of more than the given seconds,
	 * and waits of a minute or longer cannot be measured.
	 */
	static boolean isTimeout(int seconds) {
		clock.setToNow();
		int sec = clock.second;
		if (sec < startSecond)
			sec += 60;
		if (sec - startSecond > seconds)
			return true;
		else
			return false;
	}

	private static void writeBytes(int... bytes) {
		try {
			for (int i = 0; i < bytes.length; i++)
				output.write(bytes[i]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interrupts the reader, closes the port and then the streams. Nulling input makes a
	 * still-running ReadThread return at its null check.
	 */
	public static void close() {
		if (readThread != null)
			readThread.interrupt();
		closePort();
		try {
			output.close();
			input.close();
			output = null;
			input = null;
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses an open port; otherwise it opens the device path HdxUtil reports at 115200 baud with
	 * flags 0.
	 */
	public static SerialPort openPort() throws IOException {
		if (serialPort == null) {
			String name = HdxUtil.GetPrinterPort();
			serialPort = new SerialPort(new File(name), 115200, 0);
		}
		return serialPort;
	}

	public static void closePort() {
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}

	/**
	 * Prints a bitmap as raster rows. The header gives the width in bytes and the height, each as
	 * a low and high byte. For a 200 by 200 bitmap with pad 0: bw = 200, bl = 25, cmd[4] = 25,
	 * cmd[5] = 0, cmd[6] = 200, cmd[7] = 0. The width including pad is capped at 384 dots.
	 */
	public static void printBitmap(int pad, Bitmap bitmap) throws IOException {
		writeBytes(0x1b, 0x4a, 0x30); // print and feed 48 dots
		byte[] cmd = { 0x1D, 0x76, 0x30, 0x30, (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0x00 };
		int bl;
		int bw = bitmap.getWidth() + pad;
		int bh = bitmap.getHeight();
		if (bw > 384)
			bw = 384;
		bl = (bw + 7) / 8;
		byte[] buf = new byte[bl];
		cmd[4] = (byte) (bl % 256);
		cmd[5] = (byte) (bl / 256);
		cmd[6] = (byte) (bh % 256);
		cmd[7] = (byte) (bh / 256);
		// Starts flow-control capture and clears any stale XOFF before the header is sent.
		beginBitmap();
		output.write(cmd);
		for (int y = 0; y < bh; y++) {
			for (int i = 0; i < bl; i += 1)
				buf[i] = 0;
			// Columns below pad stay blank. A pixel prints black if any color channel is 0; its
			// bit is 0x80 >> x % 8 in byte x / 8, so x = 10 sets 0x20 in buf[1].
			for (int x = pad; x < bw; x++) {
				int clr = bitmap.getPixel(x - pad, y);
				int red = Color.red(clr);
				int green = Color.green(clr);
				int blue = Color.blue(clr);
				if (red == 0 || green == 0 || blue == 0)
					buf[x / 8] += 0x80 >> x % 8;
			}
			// Each row waits while the last flow-control byte the printer sent is XOFF (0x13),
			// until its XON (0x11).
			while (pending[0] == 0x13) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			try {
				// A 5 ms pause between rows even when no XOFF is pending.
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
			output.write(buf);
		}
		endBitmap();
	}

	static boolean isSupported() {
		return true;
	}

	static void beginBitmap() {
		// Clearing pending keeps an XOFF from an earlier bitmap from stalling this one.
		flowPaused = true;
		pending[0] = 0;
	}

	static void endBitmap() {
		flowPaused = false;
		pending[0] = 0;
	}

	/**
	 * Only mode 0 prints; the constructor always passes 0.
	 */
	private class InitThread extends Thread {
		int mode;

		public InitThread(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			super.run();
			powerOn();
			if (!isSupported()) {
				powerOff();
				close();

				return;
			}
			try {
				if (mode == 0) {
					powerOn();
					try {
						printCommands(commands);
					} catch (IOException e) {
						e.printStackTrace();
					}
					writeBytes(0x1D, 0x56, 0x42, 0x20); // feed 32 dots and partial cut
					writeBytes(0x1D, 0x56, 0x30);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(9, 1, 0, e.toString()));
			}  finally {
				waitReady();
				wakeLock.release();
				powerOff();
				close();
				sendResultMessage();
			}
		}
	}
}
