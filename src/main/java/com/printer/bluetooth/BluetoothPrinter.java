/*
 * Sends a list of marked-up text lines to a Bluetooth printer over an RFCOMM socket that uses the
 * serial port profile UUID. The constructor does all the work. initDevice resolves the address to
 * a device, and any socket left from an earlier instance is closed and reopened. printLines turns
 * each entry into ESC/POS bytes on the socket's stream, and flushWithRetry pushes them out with
 * one reconnect on failure. The socket, its stream and the connected flag are static, so every
 * instance and the static closeConnection share one link. A failure at connect or write time shows
 * a dialog whose button closes that link.
 */
package com.printer.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.f.d.BitmapRaster;
import com.quavinor.simpay.R;
import com.quavinor.simpay.ActivityHelper;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.quavinor.simpay.VoucherScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothPrinter {
	private BluetoothAdapter adapter;
	/**
	 * Shared by all instances; when it is non-null, a link from an earlier print job may still be
	 * open, and the constructor closes it before reconnecting.
	 */
	private static BluetoothSocket socket;
	private static OutputStream outputStream;
	private static InputStream inputStream;
	/**
	 * Set only by connectSocket once a stream is obtained, and cleared by closeConnection; while
	 * it is true, connectSocket reuses the existing stream without touching the socket.
	 */
	private static boolean connected = false;

	/**
	 * Set by initDevice and needed by every toast and dialog, so initDevice must run before the
	 * other instance methods.
	 */
	private Context context = null;
	private String address = null;
	private BluetoothDevice device = null;
	/* SPP UUID service */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static String spacer = " ";
	public static int counter = 0;
    
	/**
	 * Connects and writes on the calling thread, so the call blocks until the socket connects or
	 * fails.
	 */
	@SuppressLint({ "ParserError", "WrongConstant" })
	public BluetoothPrinter(Context ctx, String btAddress, String... contents){
		if(initDevice(ctx, btAddress)){
			boolean isSocketConnected;
			// A socket left by an earlier instance is dropped, so this job opens a fresh link
			// instead of reusing the old stream through the connected flag.
			if(socket != null){
				closeConnection();
				// The 500 ms pause lies between closing the old link and opening the new one.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				isSocketConnected = connectSocket();
			}
			else{
				isSocketConnected = connectSocket();
			}

			if(!isSocketConnected){
				// Display error message
				showConnectFailDialog();
				// Nothing is printed when the connection fails; the dialog is the only feedback.
				return;
			}else{
				try {
					printLines(contents);
					// When VoucherScreen.skipFlush is set, the bytes are left unflushed; otherwise
					// flushing starts with flag 0, which allows one reconnect and retry.
					if(!VoucherScreen.skipFlush)
					flushWithRetry(0);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException from any write ends the job after the entries already
					// written; the link stays open until the dialog's button closes it.
					showConnectFailDialog();
				}
			}
		}
	}
	/**
	 * The string "0" is treated as no printer chosen and shows the dialog. An address that
	 * getRemoteDevice rejects with IllegalArgumentException returns false with no dialog at all.
	 */
	public boolean initDevice(Context ctx, String btAddress){
    	context = ctx;
    	address = btAddress;
		adapter = BluetoothAdapter.getDefaultAdapter();
        if(address.equals("0"))
        {
            showConnectFailDialog();
            return false;
        }

        try {
        	device = adapter.getRemoteDevice(address);
            return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so its button, which also closes the shared connection, is
	 * the only way to dismiss it.
	 */
	private void showConnectFailDialog(){
		Dialog alert = new AlertDialog.Builder(context).setTitle(context.getString(R.string.ID_CONNECTFAIL))
        .setMessage(context.getString(R.string.ID_POWERONRECON))
        .setNegativeButton(context.getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	BluetoothPrinter.closeConnection();
                dialog.dismiss();
            }
        }).create();
        alert.setCancelable(false);
        alert.show();
	}
	
	@SuppressWarnings("finally")
	public boolean connectSocket(){
		// When already connected, the existing stream is reused and device is not consulted.
		if (!connected) {
            try
            {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                int i = 20;
                while (!socket.isConnected() && i > 0)
                {
                    // connect() blocks until it succeeds or throws; a throw goes to the catch
                    // below, which shows the exception text in a toast and returns false.
                    socket.connect();
                    --i;
                }
                if (i > 0)
                {
                    // Only the output stream is fetched; inputStream stays null.
                    outputStream = socket.getOutputStream();
                    connected = true;
                    return true;
                }
                return false;
            }
            catch (Exception e)
            {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        else
            return true;
	}
	
	/**
	 * Static so the dialog's button can call it without an instance. The shared fields are reset
	 * only after both closes succeed, so that the next connectSocket builds a new socket; if a
	 * close throws, connected keeps its value.
	 */
	public static void closeConnection(){
		try {
			if (socket != null)
                socket.close();
            if(outputStream != null)
            	outputStream.close();
            socket = null;
            outputStream = null;
            inputStream = null;
            connected = false;
            System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        
	}
	
	/**
	 * Flag 0 marks the first attempt: a failed flush closes the link, reconnects and retries once
	 * with flag 1, which does not retry again. A failed first flush returns false even if the
	 * retry succeeds. When not connected, it only shows a toast and returns true.
	 */
	private boolean flushWithRetry(int flag){
		if(connected){
			try {
				outputStream.flush();
			} catch (IOException e) {
				Toast.makeText(context, context.getString(R.string.ID_SENDFAIL) + e.toString(), Toast.LENGTH_SHORT).show();
				closeConnection();
				if(flag == 0){
					if(connectSocket()){
						flushWithRetry(1);
					}
				}
				return false;
			}
		}
		else{
			Toast.makeText(context, context.getString(R.string.ID_DEVICENOTCON), Toast.LENGTH_SHORT).show();
			return true;
		}
		
		return true;
	}

	/**
	 * Each entry is tested against the markers in the order below, and the first match wins, so an
	 * entry holding both INMIDDLE and TALLFONT takes the centred tall path. Text is encoded with
	 * the platform default charset. The first failing write throws IOException, leaving earlier
	 * entries already sent.
	 */
	public boolean printLines(String[] str) throws IOException{
        StringBuffer tpBuffer = new StringBuffer();
		for(int i = 0; i<str.length;i++){
			
			// STOP and PPRT entries are skipped without output, and FORCE entries also write
			// nothing.
			if(str[i].equals("STOP"))
            {
                continue;
            }
            else if (str[i].equals("FORCE"))
            {
                // FORCE markers print nothing
                boolean demoMode = LoginScreen.demoMode;
            }
            else if(str[i].equals("PPRT"))
            {
                continue;
            }
            else if(str[i].startsWith("ISIMAGE!"))
            {
                // 8 is the length of "ISIMAGE!", so "ISIMAGE!3" gives imgNo 3. A non-numeric
                // suffix throws NumberFormatException, which the constructor's IOException handler
                // does not catch.
                String imgstr = str[i].substring(8);
                int imgNo = Integer.parseInt(imgstr);
                if(MyView.images!=null)
	                if (imgNo <= MyView.images.length)
	                {
	                    // The bytes written come from ActivityHelper.extractBlock by number, and
	                    // MyView.images is only used to bound that number. With no images, or with
	                    // a number past its length, the entry is skipped.
	                    byte[] d = ActivityHelper.extractBlock(ActivityHelper.keyBytes, imgNo);
	                    outputStream.write(d);
	                }
	                else
	                    continue;
                else
                    continue;
            }
            else if (str[i].startsWith("PQRC"))
            {
                // The text after the four-character PQRC prefix becomes a 200x200 bitmap.
                String bts = str[i].substring(4);
                // The QR bitmap is sent as a raster image (GS v 0). It is recycled right after
                // and cannot be used after that.
                Bitmap bm = ActivityHelper.createQrBitmap(bts, 200, 200, 1);
                byte[] d = BitmapRaster.toRasterBytes(bm);
                //清理位图占用的内存空间
                bm.recycle();

                outputStream.write(d);
            }
            else if (str[i].startsWith("P128"))
            {
                String count = str[i].substring(4);
                // P128 uses the same helper, with a 200x50 size and 0 instead of 1 as the last
                // argument.
                Bitmap bm = ActivityHelper.createQrBitmap(count, 200, 50, 0);
                byte[] d = BitmapRaster.toRasterBytes(bm);
                //清理位图占用的内存空间
                bm.recycle();

                outputStream.write(d);
            }
            else if (str[i].indexOf("INMIDDLE") != -1)
            {
                String prnStr;
                // Every INMIDDLE marker is removed, wherever it occurs in the entry.
                String content = str[i].replace("INMIDDLE", "");
                if ((content.indexOf("TALLFONT") != -1))
                {
                    // split removes every TALLFONT marker: for "TALLFONTTotal" the parts are ""
                    // and "Total", which are joined to "Total".
                    String[] newArray = content.split("TALLFONT");

                    StringBuffer buffer = new StringBuffer();
                    for (int j = 0; j < newArray.length; ++j)
                        buffer.append(newArray[j]);

                    // ESC a 1 centres the line and GS ! 0x11 enlarges it; no command in this
                    // method sets left alignment again, so the centring stays in effect for later
                    // entries.
                    prnStr = String.valueOf((char)0x1B)+String.valueOf((char)0x61)+String.valueOf((char)0x01)+String.valueOf((char)0x1D)+String.valueOf((char)0x21)+String.valueOf((char)0x11) + buffer + "\n";
                    tpBuffer.append(String.valueOf((char)0x1B)+String.valueOf((char)0x61)+String.valueOf((char)0x01)+String.valueOf((char)0x1D)+String.valueOf((char)0x21)+String.valueOf((char)0x11) + buffer + "\n");
                    outputStream.write(prnStr.getBytes(), 0, prnStr.getBytes().length);
                }
                else {
                    // Without TALLFONT the line is only centred and keeps the current character
                    // size.
                    prnStr = String.valueOf((char)0x1B)+String.valueOf((char)0x61)+String.valueOf((char)0x01)+ content + "\n" ;
                    tpBuffer.append(String.valueOf((char)0x1B)+String.valueOf((char)0x61)+String.valueOf((char)0x01)+ content + "\n");
                    outputStream.write(prnStr
                                       .getBytes(), 0, prnStr.getBytes().length);
                }
            }
            else if (str[i].indexOf("TALLFONT") != -1)
            {
                String[] newArray = str[i].split("TALLFONT");

                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < newArray.length; ++j)
                    buffer.append(newArray[j]);

                // Tall text without INMIDDLE keeps whatever alignment is current.
                tpBuffer.append(String.valueOf((char)0x1D)+String.valueOf((char)0x21)+String.valueOf((char)0x11) + buffer + "\n");
                String prnStr = String.valueOf((char)0x1D)+String.valueOf((char)0x21)+String.valueOf((char)0x11) + buffer + "\n";
                outputStream.write(prnStr.getBytes(), 0, prnStr.getBytes().length);
            }
            else
            {
                if (str[i] != null)
                {
                    // Plain entries get the ESC ! 1 print mode and no added line break, so callers
                    // must end them with their own newline.
                    tpBuffer.append(String.valueOf((char)0x1B)+String.valueOf((char)0x21)+String.valueOf((char)0x01) + str[i]);
                    outputStream.write((String.valueOf((char)0x1B)+String.valueOf((char)0x21)+String.valueOf((char)0x01) + str[i]).getBytes(), 0, ((String.valueOf((char)0x1B)+String.valueOf((char)0x21)+String.valueOf((char)0x01) + str[i])).getBytes().length);
                }
            }
		}
		
		// Three line feeds in the same print mode close the job and feed the paper.
		tpBuffer.append(String.valueOf((char)0x1B) + String.valueOf((char)0x21) + String.valueOf((char)0x01) + "\n\n\n");
		String prnStr = String.valueOf((char)0x1B) + String.valueOf((char)0x21) + String.valueOf((char)0x01) + "\n\n\n";
        outputStream.write((String.valueOf((char)0x1B) + String.valueOf((char)0x21) + String.valueOf((char)0x01) + "\n\n\n").getBytes(), 0, prnStr.getBytes().length);
        return true;
	}
	
	
	
	
}
