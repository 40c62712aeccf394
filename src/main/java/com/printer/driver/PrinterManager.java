/*
 * Drives a serial receipt printer. The long constructor opens the shared serial port, starts a
 * ReaderThread on its input, takes a partial wake lock, builds a main-looper Handler and then
 * starts a PrintThread. The PrintThread powers the printer, streams the lines through printLines
 * and printBitmap, then powers off, closes the port, releases the wake lock and calls finishPrint.
 * finishPrint posts message codes to that Handler, which drives the follow-up voucher and result
 * screens on the UI thread. The port, streams, handler and flags are static, so a second instance
 * shares them with the first, and close nulls them for everyone.
 */
package com.printer.driver;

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
import com.quavinor.simpay.ActivityHelper;
import com.quavinor.simpay.AD1Result;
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
public class PrinterManager {

  private final byte paddingByte = ' ';
  /**
   * Set by the long constructor and read by the handler and by printLines for its preference
   * lookup, so printLines needs a constructed instance first.
   */
  public static Context context;

  public static int status;
  public static int state;
  private static String errorTitle = "";
  /**
   * Shared by writeBytes, printLines and printBitmap; close sets it to null, after which a write
   * throws NullPointerException rather than IOException.
   */
  protected static OutputStream outputStream;
  private static InputStream inputStream;
  protected static SerialPort serialPort;
  public static ReaderThread readerThread;
  String[] lines;
  public static boolean busy;
  PowerManager.WakeLock wakeLock;

  /**
   * Filled by onDataReceived only while recording is true; bufferIndex is the write position that
   * method keeps.
   */
  static byte[] receiveBuffer = new byte[300];
  static boolean recording = false;
  static int bufferIndex = 0;

  public static boolean capturing = false;
  /**
   * Slot 0 holds the last 0x13 or 0x11 byte read while capturing is set; beginImage and endImage
   * reset it to 0.
   */
  static byte[] flowControlBuffer = new byte[300];
  static Time time = new Time();
  /**
   * printBitmap waits before each row while any bit in mask 0b10011, that is bits 0, 1 and 4, is
   * set here.
   */
  static int statusFlags;

  private int offset = 0;
  static Handler messageHandler;

  /**
   * An exception while opening the port is swallowed, so printing still starts; with no stream the
   * first writeBytes in printLines throws NullPointerException, which reaches the PrintThread
   * catch-all and becomes message 9.
   */
  public PrinterManager(Context c, String item, String... lines) {
    try {
      serialPort = openSerialPort();
      outputStream = serialPort.getOutputStream();
      inputStream = serialPort.getInputStream();
      readerThread = new ReaderThread();
      readerThread.start();
    } catch (SecurityException | IOException | InvalidParameterException localException) {

    }

    HdxUtil.SwitchSerialFunction(0);
    // Keeps the CPU running during the print; PrintThread releases it in its finally block.
    this.wakeLock = ((PowerManager) c.getApplicationContext().
        getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyNewPos");
    this.wakeLock.acquire();
    context = c;
    this.lines = lines;
    // Messages are handled on the main looper, so the dialogs and screen calls below run on the UI
    // thread even when posted from the print thread. Code 1 reports a finished job, 2 forwards
    // code 0 to VoucherScreen.handler and 9 shows msg.obj as an error title.
    messageHandler = new Handler(context.getMainLooper()) {

      @Override
      public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case 1:
            // Follow-up screens appear only when ActivityHelper.finished is set; the flag is
            // cleared afterwards either way.
            if (ActivityHelper.finished) {

              if (VoucherScreen.refundMode) {
                if (VoucherScreen.isQuery) {
                  VoucherScreen.showButtons();
                } else {
                  if (VoucherScreen.multiVoucher) {
                    if (AmountScreen.minOrderWaived) {
                      AppUtils.showPrintPrompt(context, null, VoucherScreen.refundForm);
                    } else {
                      // Only the last voucher gets refundForm: with baseQuantity 3, index 2 gets
                      // the form and indexes 0 and 1 get refundLines.
                      if (VoucherScreen.currentIndex == Confirm.baseQuantity - 1) {
                        AppUtils.showPrintPrompt(context, null, VoucherScreen.refundForm);
                      } else {
                        AppUtils.showPrintPrompt(context, null, VoucherScreen.refundLines);
                      }
                    }
                  } else {
                    AppUtils.showPrintPrompt(context, null, VoucherScreen.refundLines);
                  }
                }
              } else if (AD1Result.buttonsHidden) {
                AD1Result.showButtons();
              }
            }
            ActivityHelper.finished = false;
            break;
          case 2:
            VoucherScreen.handler.sendMessage(
                VoucherScreen.handler.obtainMessage(0));
            break;
          case 9:
            Dialog dialog = new AlertDialog.Builder(context)//新建警告对话框
                .setTitle((String) msg.obj)//出错信息
                .setPositiveButton(context.getString(R.string.ID_OK),//确定按钮
                    new DialogInterface.OnClickListener() {//点击处理事件
                      public void onClick(final DialogInterface dialog, int i) {
                        if (ActivityHelper.finished) {
                          if (VoucherScreen.refundMode) {
                            if (VoucherScreen.isQuery) {
                              VoucherScreen.showButtons();
                            } else {
                              if (VoucherScreen.multiVoucher) {
                                AppUtils.showPrintPrompt(context, null, VoucherScreen.refundForm);
                                // Unlike code 1, the error path clears multiVoucher, so a later
                                // prompt falls back to refundLines.
                                VoucherScreen.multiVoucher = false;
                              } else {
                                AppUtils.showPrintPrompt(context, null, VoucherScreen.refundLines);
                              }
                            }
                          } else if (AD1Result.buttonsHidden) {
                            AD1Result.showButtons();
                          }
                        }
                        ActivityHelper.finished = false;
                        dialog.dismiss();
                      }
                    }).//添加确定按钮
                create();//生成最终的警告对话框
            // Not cancelable, so the only way out is the OK handler, which runs the same follow-up
            // logic as code 1.
            dialog.setCancelable(false);
            dialog.show();
            break;
        }
      }
    };

    // Started last so that messageHandler exists before finishPrint posts to it.
    new PrintThread(0).start();
  }

  /**
   * Reads up to 64 bytes per call until interrupted, the stream is null or a read fails;
   * interruption is checked only between reads, so a blocked read ends only when the port closes
   * under it.
   */
  private class ReaderThread
      extends Thread {

    @Override
    public void run() {
      super.run();
      while (!isInterrupted()) {
        try {
          byte[] buffer = new byte[64];
          if (inputStream == null) {
            return;
          }
          int size = inputStream.read(buffer);
          if (size > 0) {
            onDataReceived(buffer, size, offset);
          }
        } catch (IOException e) {
          e.printStackTrace();
          return;
        }
      }
    }
  }

  /**
   * Chooses the follow-up. With minOrderWaived, totalCount 3 and currentIndex 1, 2 > 1 posts code
   * 2; at currentIndex 2 it posts code 1. Outside refund mode, AD1Result.showButtons is called
   * directly on the calling thread.
   */
  private void finishPrint() {
    if (AmountScreen.minOrderWaived) {
      if (VoucherScreen.totalCount - 1 > VoucherScreen.currentIndex){
        messageHandler.sendMessage(
            messageHandler.obtainMessage(2, 1, 0, " "));
      } else {
        messageHandler.sendMessage(
            messageHandler.obtainMessage(1, 1, 0, " "));
      }

    } else {
      if (VoucherScreen.refundMode) {
        messageHandler.sendMessage(
            messageHandler.obtainMessage(1, 1, 0, " "));
      } else if (AD1Result.buttonsHidden) {
        AD1Result.showButtons();
      }
    }
  }

  /**
   * Does no port work; open uses it only as the outer instance for a ReaderThread.
   */
  public PrinterManager(Context c) {
  }

  /**
   * Only mode 0 prints; any other mode skips straight to the finally cleanup.
   */
  private class PrintThread extends Thread {

    int mode;

    public PrintThread(int mode) {
      this.mode = mode;
    }

    @Override
    public void run() {
      super.run();
      powerOnPrinter();
      if (!isReady()) {
        powerOffPrinter();
        close();
        return;
      }
      try {

        switch (mode) {
          case 0:
            powerOnPrinter();
            try {
              // An IOException from printLines is only printed, so the trailing bytes below are
              // still sent; other exceptions skip them and go to the outer catch.
              printLines(lines);
            } catch (IOException e) {
              e.printStackTrace();
            }
            writeBytes(0x1d, 0x56, 0x42, (byte) 0x020);
            writeBytes(0x1d, 0x56, 0x30);
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
        // The exception text becomes the title of the code 9 dialog.
        messageHandler.sendMessage(
            messageHandler.obtainMessage(9, 1, 0, e.toString()));
      } finally {

        // Runs on success and on failure, so the printer is powered off and the port and wake
        // lock released before the screens are told the job is done.
        powerOffPrinter();
        close();
        wakeLock.release();
        finishPrint();
      }
    }
  }

  static int getBufferIndex() {
    return bufferIndex;
  }

  static void setBufferIndex(int index) {
    bufferIndex = index;
  }

  /**
   * Copies bytes into receiveBuffer only while recording. In every case it scans each byte so
   * that, while capturing, flowControlBuffer[0] keeps the latest 0x13 or 0x11.
   */
  protected void onDataReceived(final byte[] buffer, final int size, int offset) {
    if (recording) {
      for (int i = 0; i < size; i++) {
        receiveBuffer[getBufferIndex()] = buffer[i];
        setBufferIndex(i + 1);
      }
    }
    StringBuilder hex = new StringBuilder();
    StringBuilder ascii = new StringBuilder();
    for (int i = 0; i < size; i++) {
      if (capturing && ((buffer[i] == 0x13) || (buffer[i] == 0x11))) {
        flowControlBuffer[0] = buffer[i];
      }
      hex.append(String.format(" %x", buffer[i]));
      ascii.append(String.format("%c", (char) buffer[i]));
    }
  }

  /**
   * Waits 500 ms after power-on before any write, and 100 ms after power-off.
   */
  static void powerOnPrinter() {
    HdxUtil.SetPrinterPower(1);

    delay(500);
  }

  static void powerOffPrinter() {
    HdxUtil.SetPrinterPower(0);
    delay(100);
  }

  /**
   * Opens the port and powers the printer without printing; returns false after a dialog when
   * isPowerOk reports failure, having powered off and closed.
   */
  public static boolean open(Context c) {
    PrinterManager pm = new PrinterManager(c);
    try {
      serialPort = openSerialPort();
      outputStream = serialPort.getOutputStream();
      inputStream = serialPort.getInputStream();
      // ReaderThread is an inner class, so it needs an enclosing instance for onDataReceived.
      readerThread = pm.new ReaderThread();
      readerThread.start();
    } catch (SecurityException | IOException | InvalidParameterException localException) {

    }

    HdxUtil.SwitchSerialFunction(0);
    powerOnPrinter();

    if (!isPowerOk()) {
      Dialog dialog = new AlertDialog.Builder(c)//新建警告对话框
          .setTitle(errorTitle)//出错信息
          .setPositiveButton(c.getString(R.string.ID_OK),//确定按钮
              new DialogInterface.OnClickListener() {//点击处理事件
                public void onClick(DialogInterface dialog, int i) {
                  dialog.dismiss();
                }
              })//添加确定按钮
          .create();//生成最终的警告对话框
      dialog.setCancelable(false);
      dialog.show();

      powerOffPrinter();
      close();
      return false;
    }
    return true;
  }

  /**
   * OutputStream.write(int) sends only the low 8 bits of each value. An IOException is printed and
   * ends the call, so the remaining bytes of that call are dropped.
   */
  private static void writeBytes(int... bytes) {
    try {
      for (int i = 0; i < bytes.length; i++) {
        outputStream.write(bytes[i]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void delay(int millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Interrupts the reader, then closes the port, then the streams; only outputStream is tested
   * because both streams are set and cleared together.
   */
  public static void close() {
    if (readerThread != null) {
      readerThread.interrupt();
    }
    closeSerialPort();
    try {
      // the streams are null when the port never opened
      if (outputStream != null) {
        outputStream.close();
        inputStream.close();
      }
      outputStream = null;
      inputStream = null;
      System.gc();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reuses an open port and opens one at 115200 baud only when none is held, so repeated calls are
   * cheap until closeSerialPort nulls it.
   */
  public static SerialPort openSerialPort() throws IOException {
    String port;
    if (serialPort == null) {
      port = HdxUtil.GetPrinterPort();
      serialPort = new SerialPort(new File(port), 115200, 0);
    }
    return serialPort;
  }

  public static void closeSerialPort() {
    if (serialPort != null) {
      serialPort.close();
      serialPort = null;
    }
  }

  /**
   * Preference values "0" to "5" each send the same prefix followed by that digit as a raw byte
   * from 0 to 5; any other value sends no prefix.
   */
  public static void printLines(String[] lines) throws IOException {

    // Select the printer model stored in the preferences
    String printerModel = ActivityHelper.accessPref(context, "keySavePED", null, true);
    if (printerModel.equals("0")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 0);
    } else if (printerModel.equals("1")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 1);
    } else if (printerModel.equals("2")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 2);
    } else if (printerModel.equals("3")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 3);
    } else if (printerModel.equals("4")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 4);
    } else if (printerModel.equals("5")) {
      writeBytes((int) 27, (int) 35, (int) 35, (int) 's', (int) 'p', (int) 'l', (int) 'v', 5);
    }

    // Every line first gets two reset commands. Then STOP, PPRT and FORCE lines print nothing,
    // because FORCE outside demo mode matches no other branch.
    for (int i = 0; i < lines.length; i++) {
      System.gc();
      writeBytes(0x1d, 0x21, 0);
      writeBytes((int) 0x1B, (int) 'a', 0x00);
      if (lines[i].equals("STOP")) {
        continue;
      } else if (lines[i].equals("FORCE")) {
        if (LoginScreen.demoMode) {
          continue;
        }
      } else if (lines[i].equals("PPRT")) {
        continue;
      } else if (lines[i].startsWith("ISIMAGE!")) {

        // The index is 1-based: "ISIMAGE!2" selects images[1]. A non-numeric suffix throws
        // NumberFormatException, which escapes the IOException catch in PrintThread.
        if (MyView.images != null && Integer.parseInt(lines[i].substring(8)) <= MyView.images.length) {
          printBitmap(0, MyView.images[Integer.parseInt(lines[i].substring(8)) - 1]);
        }
      } else if (lines[i].startsWith("PQRC")) {
        Bitmap qrCodeBitmap = ActivityHelper.createQrBitmap(lines[i].substring(4), 200, 200, 1);
        printBitmap(0, qrCodeBitmap);
      } else if (lines[i].startsWith("P128")) {
        // Integer.parseInt of the hex string gives back the char code, so "P128AB" yields {0x1d,
        // 0x6b, 0x41, 11, 65, 66}.
        String barcodeContent = lines[i].substring(4);
        int[] barcodeBytes = new int[barcodeContent.length() + 4];
        barcodeBytes[0] = 0x1d;
        barcodeBytes[1] = 0x6b;
        barcodeBytes[2] = 0x41;
        barcodeBytes[3] = 11;
        for (int j = 0; j < barcodeContent.length(); j++) {
          barcodeBytes[j + 4] = Integer
              .parseInt(Integer.toHexString(barcodeContent.charAt(j)), 16);
        }
        writeBytes(0x1d, 0x45, 0x43, 0x01);
        writeBytes(barcodeBytes);
      } else if (lines[i].indexOf("INMIDDLE") != -1) {
        String temp = lines[i].replace("INMIDDLE", "");
        if (temp.indexOf("TALLFONT") != -1) {
          String[] plList = temp.split("TALLFONT");
          StringBuffer tStrBuffer = new StringBuffer();
          for (int j = 0; j < plList.length; j++) {
            tStrBuffer.append(plList[j]);
          }
          // 0x61 is 'a', so this repeats the loop-top command with 1 in place of 0; the next
          // line's reset restores 0, as it does for the 0x1d 0x21 size bytes.
          writeBytes(0x1b, 0x61, 0x01);
          writeBytes(0x1d, 0x21, 0x01);
          writeBytes(0x1d, 0x21, 0x10);
          outputStream.write(tStrBuffer.toString().getBytes());
          writeBytes((int) 0x0A);
        } else {
          writeBytes(0x1b, 0x61, 0x01);
          outputStream.write((temp + '\n').getBytes());
        }
      } else if (lines[i].indexOf("TALLFONT") != -1) {
        String[] plList = lines[i].split("TALLFONT");
        StringBuffer tStrBuffer = new StringBuffer();
        for (int j = 0; j < plList.length; j++) {
          tStrBuffer.append(plList[j]);
        }
        writeBytes(0x1d, 0x21, 0x01);
        writeBytes(0x1d, 0x21, 0x10);
        outputStream.write((tStrBuffer + "\n").getBytes());
      } else if (lines[i] != null && !lines[i].equals("")) {
        outputStream.write(lines[i].getBytes());
      }
    }
    // Ends with four line feeds: three from the string and one more byte.
    outputStream.write("\n\n\n".getBytes());
    writeBytes((int) 0x0A);
  }

  /**
   * The width is capped at 384 dots and each row takes (width + 7) / 8 bytes. For a 200 by 200
   * bitmap at offset 0 that is 25 bytes per row, so cmd[4..7] are 25, 0, 200, 0 in low/high order.
   */
  public static void printBitmap(int offset, Bitmap bitmap) throws IOException {
    writeBytes(0x1b, 'J', (byte) '0');
    byte[] cmd = new byte[]{0x1d, 0x76, 0x30, 0x30, 0x00, 0x00, 0x01, 0x00};
    int width = bitmap.getWidth() + offset;
    int height = bitmap.getHeight();
    if (width > 384) {
      width = 384;
    }

    byte[] buffer;
    buffer = new byte[(width + 7) / 8];
    cmd[4] = (byte) (buffer.length % 256);
    cmd[5] = (byte) (buffer.length / 256);
    cmd[6] = (byte) (height % 256);
    cmd[7] = (byte) (height / 256);

    beginImage();
    outputStream.write(cmd);
    for (int i = 0; i < height; i++) {
      for (int k = 0; k < buffer.length; k++) {
        buffer[k] = 0x00;
      }
      // Bits fill from the most significant end: j = 10 sets bit 32 of byte 1. Since each bit is
      // added once to a cleared byte, += acts as OR.
      for (int j = offset; j < width; j++) {
        int color = bitmap.getPixel(j - offset, i);
        // A pixel with any colour channel at zero is printed as a dot
        if (Color.red(color) == 0 || Color.green(color) == 0 || Color.blue(color) == 0) {
          buffer[j / 8] += (128 >> (j % 8));
        }
      }
      while ((statusFlags & 0b10011) != 0) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException localInterruptedException) {
        }
      }
      try {
        // A 5 ms pause before every row paces output to the printer even when no status bit is
        // set.
        Thread.sleep(5);
      } catch (InterruptedException localInterruptedException) {
      }
      outputStream.write(buffer);
    }
    endImage();

  }

  /**
   * Resetting the slot ensures a byte seen before this image cannot be taken as one seen during
   * it.
   */
  static void beginImage() {
    capturing = true;
    flowControlBuffer[0] = (byte) 0x00;
    return;
  }

  static void endImage() {
    capturing = false;
    flowControlBuffer[0] = (byte) 0x00;
  }

  static boolean isPowerOk() {
    return true;
  }

  static boolean isReady() {
    return true;
  }
}
