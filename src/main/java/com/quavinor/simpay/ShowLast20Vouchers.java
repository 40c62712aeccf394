package com.quavinor.simpay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Viewer of the saved voucher pictures Vendtek/1.png to 21.png, newest first (the one keyPicInd
 * names); Next steps to the one saved before it. voucherBitmap is the buffer RefResult draws its
 * screenshot into.
 */
public class ShowLast20Vouchers extends Activity {
	public static Bitmap voucherBitmap;
	TextView titleView;
	ImageView voucherView;
	Button nextButton, backButton;
	int picIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		setContentView(R.layout.showpics);
		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);
		voucherView = (ImageView) findViewById(R.id.image);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		picIndex = Integer.parseInt(ActivityHelper.accessPref(this, "keyPicInd", null, true));
		showPicture();

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The files rotate through 1 to 21, so the one before 1 is 21.
				picIndex = picIndex > 1 ? picIndex - 1 : 21;
				showPicture();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putShort("where", (short) 1);
				MainActivity.launchIntent.setClass(ShowLast20Vouchers.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}

	/** A missing file shows an empty picture. */
	private void showPicture() {
		File file = new File(new File(Environment.getExternalStorageDirectory(), "Vendtek"), picIndex + ".png");
		titleView.setText(file.getName());
		voucherView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
