/*
 * Lets the user photograph a barcode or QR code and returns its text to the caller. Opening the
 * screen starts the camera at once, and the camera's reply arrives in onActivityResult. There,
 * decode turns the picture into pixels that ZXing's multi-format reader searches. Only a
 * successful decode closes the screen with a result.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * QR/barcode scanner. It asks the camera for a picture, decodes that frame with ZXing and returns
 * RESULT_OK with the text in the String extra "result". A frame without a code keeps the screen
 * open for another try; Back returns RESULT_CANCELED.
 */
public class TestScanActivity extends Activity {
	Button backButton, scanButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		setContentView(R.layout.activity_test_scan);
		backButton = (Button) findViewById(R.id.BACK);
		scanButton = (Button) findViewById(R.id.SCAN);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		});
		// Clicking straight away opens the camera without waiting for the user.
		scanButton.performClick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or another request code is ignored, and the screen stays open.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Because no output file is requested, the "data" extra holds only the camera's small
			// preview bitmap.
			String text = decode((Bitmap) data.getExtras().get("data"));
			if (text != null) {
				setResult(RESULT_OK, new Intent().putExtra("result", text));
				finish();
			}
		}
	}

	/** Returns the text of the code in the frame, or null when none is found. */
	private String decode(Bitmap frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		int[] pixels = new int[width * height];
		// getPixels fills ARGB ints row by row with a stride of width, which is the layout
		// RGBLuminanceSource expects.
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// HybridBinarizer turns the luminance into black and white, and then MultiFormatReader
			// tries each format it supports.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
