/*
 * Holds a single shared static bitmap that a voucher image is drawn into before it is saved.
 */
package com.quavinor.simpay;

import android.graphics.Bitmap;

/**
 * voucherBitmap is the buffer RefResult draws its screenshot into before saving it as
 * Vendtek/1.png to 21.png.
 */
public class ShowLast20Vouchers {
	public static Bitmap voucherBitmap;
}
