package com.quavinor.simpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The voucher on VoucherScreen (@id/realVoucher): draws the voucher lines it is given, with the same
 * markers the printers read. images holds the voucher images of product.bin; "ISIMAGE!n" shows and
 * prints image n, counting from 1.
 */
public class MyView extends View {

	public static Bitmap[] images;
	static int screenWidth;
	static int screenHeight;
	private String[] lines;
	private Paint paint = new Paint();

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	public static void setScreenHeitht(int height) {
		screenHeight = height;
	}

	public static Bitmap getImage(int number) {
		return images[number - 1];
	}

	/**
	 * Image n is block n of ActivityHelper.keyBytes (product.bin from the first ESC 'X' on): an
	 * encoded image after the two marker bytes. Images larger than the screen are scaled down to fit.
	 */
	public void loadImages(Context context, int count) {
		images = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			byte[] block = ActivityHelper.extractBlock(ActivityHelper.keyBytes, i + 1);
			Bitmap image = BitmapFactory.decodeByteArray(block, 2, block.length - 2);
			float scale = Math.min(1f, Math.min((float) screenWidth / image.getWidth(), (float) screenHeight / image.getHeight()));
			images[i] = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
		}
	}

	public void setStringVoucher(String[] lines) {
		this.lines = lines;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// a first pass on a canvas without a bitmap only measures the height
		setMeasuredDimension(screenWidth, drawLines(new Canvas()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		drawLines(canvas);
	}

	/**
	 * Draws the lines from the top, as VoucherScreen draws the voucher image, and returns their
	 * height. STOP, FORCE and PPRT draw nothing; INMIDDLE centres, TALLFONT uses the tall font.
	 */
	private int drawLines(Canvas canvas) {
		ActivityHelper.cursorY = 0;
		for (int i = 0; lines != null && i < lines.length; i++) {
			String line = lines[i];
			Bitmap image = null;
			if (line.equals("STOP") || line.equals("FORCE") || line.equals("PPRT")) {
				continue;
			} else if (line.startsWith("ISIMAGE!")) {
				int number = Integer.parseInt(line.substring(8));
				if (images != null && number <= images.length) {
					image = getImage(number);
				}
			} else if (line.startsWith("PQRC")) {
				image = ActivityHelper.createQrBitmap(line.substring(4), 200, 200, 1);
			} else if (line.startsWith("P128")) {
				image = ActivityHelper.createQrBitmap(line.substring(4), 200, 50, 0);
			} else {
				int size = line.contains("TALLFONT") ? VoucherScreen.tallFontSize : VoucherScreen.normalFontSize;
				ActivityHelper.drawWrappedText(canvas, paint, line.replace("INMIDDLE", "").replace("TALLFONT", ""),
						Color.BLACK, size, screenWidth, line.contains("INMIDDLE") ? 1 : 0, 50);
			}
			if (image != null) {
				canvas.drawBitmap(image, 0, ActivityHelper.cursorY, paint);
				ActivityHelper.cursorY += image.getHeight();
			}
		}
		int height = ActivityHelper.cursorY;
		ActivityHelper.cursorY = 0;
		return height;
	}
}
