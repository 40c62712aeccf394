// Stand-in for the serial printer SDK's com.melritor.driver.HsComPrintDriver: once connected, every command goes
// out as raw ESC/POS bytes kept in written (so a test can read what was printed); images go as GS v 0 raster
// (com.f.d.BitmapRaster). The handler gets the state in the "flag" int of the message data: 0x22 while data is
// being printed, 0x21 when it is done.
package com.melritor.driver;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.f.d.BitmapRaster;

import java.io.ByteArrayOutputStream;

public class HsComPrintDriver {

	public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private static HsComPrintDriver instance;
	private Handler handler;
	private boolean connected;

	public static synchronized HsComPrintDriver getInstance() {
		if (instance == null) {
			instance = new HsComPrintDriver();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void connect() {
		connected = true;
	}

	/** ESC @: initialises the printer */
	public void Begin() {
		send(new byte[] { 0x1b, 0x40 });
	}

	/** left alignment and the normal character mode */
	public void SetDefaultSetting() {
		SetAlignMode((byte) 0);
		SetCharacterPrintMode((byte) 0);
	}

	/** ESC a n */
	public void SetAlignMode(byte mode) {
		send(new byte[] { 0x1b, 0x61, mode });
	}

	/** ESC ! n */
	public void SetCharacterPrintMode(byte mode) {
		send(new byte[] { 0x1b, 0x21, mode });
	}

	public void WriteCmd(String s) {
		send(s.getBytes());
	}

	/** GS v 0 raster image with the given mode */
	public void printImage(Bitmap bitmap, int mode) {
		byte[] raster = BitmapRaster.toRasterBytes(bitmap);
		raster[3] = (byte) mode;
		send(raster);
	}

	private void send(byte[] bytes) {
		if (!connected) {
			return;
		}
		report(0x22);
		written.write(bytes, 0, bytes.length);
		report(0x21);
	}

	private void report(int flag) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("flag", flag);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
