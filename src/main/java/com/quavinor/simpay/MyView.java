/*
 * Draws voucher text lines as a custom view whose height is whatever the lines take to draw.
 * Measuring and drawing share one routine that runs VoucherScreen's static line renderer and then
 * reads back the vertical cursor it advances in ActivityHelper. Width, height and the decoded
 * images are static, so setScreenWidth and setScreenHeight must be called before loadImages and
 * before the view is measured.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	public static Bitmap getImage(int number) {
		// Numbers count from 1, so image 1 is images[0].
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
			// The scale is capped at 1, so small images keep their size. For example, a 960x400
			// image on a screen 480 wide and 800 high gives min(1, min(0.5, 2)) = 0.5 and becomes
			// 480x200.
			float scale = Math.min(1f, Math.min((float) screenWidth / image.getWidth(), (float) screenHeight / image.getHeight()));
			images[i] = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
		}
	}

	public void setStringVoucher(String[] lines) {
		this.lines = lines;
		// requestLayout makes onMeasure run again because the height depends on the new lines;
		// invalidate then redraws them.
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

	/** Draws the lines from the top through VoucherScreen.drawLines and returns their height. */
	private int drawLines(Canvas canvas) {
		// cursorY is shared static state, so it is set to 0 before drawing and again afterwards,
		// which leaves it at 0 for the next caller of the renderer.
		ActivityHelper.cursorY = 0;
		// The renderer reads its lines from this static field, so the field is assigned even when
		// lines is null.
		VoucherScreen.drawLines = lines;
		if (lines != null)
			VoucherScreen.drawLines(canvas, screenWidth);
		int height = ActivityHelper.cursorY;
		ActivityHelper.cursorY = 0;
		return height;
	}
}
