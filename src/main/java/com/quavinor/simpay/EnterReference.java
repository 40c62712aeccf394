/*
 * Asks for a payment reference, stores it together with the product from the "pro" extra in the
 * shared Confirm fields, and opens Result with result code 30. The back button and hardware back
 * key both return to NewMainScreen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterReference extends Activity
{
	EditText referenceInput;
	Button nextButton;
	Button backButton;
	TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.acquireWakeLock(this);

		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.enterreference);
		else
			setContentView(R.layout.enterreference_big);

		titleText = (TextView) findViewById(R.id.textView2);
		titleText.setBackgroundColor(Color.LTGRAY);

		referenceInput = (EditText) findViewById(R.id.editText2);
		// The keyboard's action key shows Done instead of moving focus to another field.
		referenceInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		// Declared final so the click listener below can read it and add "ref" to it. The
		// launching intent must carry extras.
		final Bundle extras = getIntent().getExtras();

		// set the orientation
		if (LoginScreen.portraitMode)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The reference should not be empty
				String text = referenceInput.getText().toString();
				// The input must not be empty. A non-cancelable alert keeps the user on this
				// screen until they tap OK.
				if (text == null || text.equals(""))
				{
					Dialog dialog = new AlertDialog.Builder(EnterReference.this)
							.setTitle(getString(R.string.ID_RCBE))
							.setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create();

					dialog.setCancelable(false);
					dialog.show();
				}
				else
				{
					// The reference is stored in Confirm.phoneNumber as well as in the "ref"
					// extra, so screens that read either one see it.
					Confirm.title = extras.getString("pro");
					Confirm.phoneNumber = text;

					extras.putString("ref", text);

					// The result code is set before Result starts.
					Result.setResultCode(30);

					MainActivity.launchIntent.setClass(EnterReference.this, Result.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);

					finish();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Bundle todo = new Bundle();
				todo.putShort("where", (short) 0);

				MainActivity.launchIntent.setClass(EnterReference.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(todo);
				startActivity(MainActivity.launchIntent);

				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key acts like the back button, and returning true for every key keeps
		// any key from reaching default Activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backButton.performClick();
		}

		return true;
	}
}
