/*
 * Collects a PIN for an SMS-based transaction and sends the user to the next screen, which depends
 * on the shared Confirm.transactionType. Four types (SW, RW, FD, S31) go straight to Result with
 * their own result code. G25 and G26 store the raw PIN in the extras. Every other type needs a
 * phone number from LoginScreen.unusedText. It then builds a semicolon-separated string that
 * starts with Confirm.title, encrypts it with the PIN through DesCrypto, leaves it in Confirm.code
 * and opens ProcessingSMS. All navigation reuses the shared MainActivity.launchIntent, and each
 * branch finishes this activity after starting the next one.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterPinSMS extends Activity
{
	/**
	 * The launching intent's extras. The next handler adds PHONENUMBER, ePin or ePin1 to this same
	 * bundle and passes it on to the next screen.
	 */
	Bundle extras;
	TextView titleText;
	TextView hintText;
	EditText pinInput;
	EditText dummyInput;
	Button nextButton;
	Button backButton;
	/**
	 * Static, so its value carries over between instances of this screen and drives the two-pass
	 * G26 flow. Nothing in this class sets it back to true once it becomes false.
	 */
	public static boolean firstAttempt = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.acquireWakeLock(this);

		// A layoutSize of "0" selects the normal layout; any other value selects the large one.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.enterpinsms);
		else
			setContentView(R.layout.enterpinsms_big);

		titleText = (TextView) findViewById(R.id.textView2);
		hintText = (TextView) findViewById(R.id.textView3);
		titleText.setBackgroundColor(Color.LTGRAY);
		// Only G24, G26 and FD replace the title and hint text; all other types keep the text
		// defined in the layout.
		if (Confirm.transactionType.equals("G24"))
		{
			titleText.setText("Enter OTP PIN");
			hintText.setText("OTP PIN");
		}
		else if (Confirm.transactionType.equals("G26"))
		{
			titleText.setText("Enter");
			hintText.setText("Enter 6 digit secret code Must not forget to give to the receiver");
		}
		else if (Confirm.transactionType.equals("FD"))
		{
			titleText.setText("Enter");
			hintText.setText("Enter 6 digit secret code Must not forget to give to the receiver");
		}
		pinInput = (EditText) findViewById(R.id.editText1);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		dummyInput = new EditText(this);

		// set the orientation
		if (LoginScreen.portraitMode)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The launching intent must carry extras: several branches below write into this bundle.
		extras = getIntent().getExtras();

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The PIN should not be empty
				String temp = pinInput.getText().toString();
				// Empty input is checked before length. For example, "12" shows the length warning
				// and "1234" passes; this screen sets no upper limit.
				if (temp == null || temp.equals(""))
				{
					new AlertDialog.Builder(EnterPinSMS.this).setTitle(getString(R.string.ID_WARNPINEMPTY))
							.setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create().show();
				}
				else if (temp.length() < 4)
				{
					new AlertDialog.Builder(EnterPinSMS.this).setTitle("Pin length can not less than 4!")
							.setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create().show();
				}
				else
				{
					// G24 and G26 skip the direct-to-Result shortcuts and the phone-number check,
					// so no PHONENUMBER is added for them.
					if (!Confirm.transactionType.equals("G24") && !Confirm.transactionType.equals("G26"))
					{
						if (Confirm.transactionType.equals("SW"))
						{
							// The type is changed to SW1 before Result starts, so Result and any
							// later screen see SW1 rather than SW.
							Confirm.transactionType = "SW1";

							// For SW, RW, FD and S31 the PIN is only checked for length: it is not
							// encrypted and not added to the extras. Each type selects its own
							// result code (52, 54, 55, 56).
							Result.setResultCode(52);
							MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
							return;
						}
						if (Confirm.transactionType.equals("RW"))
						{
							Result.setResultCode(54);

							MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
							return;
						}
						// FD shows the six-digit secret-code hint above, but it leaves here with
						// result code 55 like the other shortcut types.
						if (Confirm.transactionType.equals("FD"))
						{
							Result.setResultCode(55);

							MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
							return;
						}
						if (Confirm.transactionType.equals("S31"))
						{
							Result.setResultCode(56);

							MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
							return;
						}

						// The phone number must be present before any SMS payload is built. If it
						// is missing, a non-cancelable alert is shown and the method returns, so
						// the user stays on this screen.
						boolean smsAvalible = true;

						// check phone number first
						if (LoginScreen.unusedText == null || LoginScreen.unusedText.equals(""))
						{
							Dialog dialog = new AlertDialog.Builder(EnterPinSMS.this).setTitle(
									"No phone number!").setNegativeButton(
									getString(R.string.ID_OK), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).create();

							dialog.show();
							dialog.setCancelable(false);

							smsAvalible = false;
						}

						// PHONENUMBER is added before the payload is built, so ProcessingSMS
						// receives it together with Confirm.code.
						if (smsAvalible)
							extras.putString("PHONENUMBER", LoginScreen.unusedText);
						else
							return;
					}

					// format the SMS data for the transaction type and encrypt
					// it with the PIN
					String code = null;
					// Each branch joins its fields with ";" and mostly ends with ";". A key
					// missing from the extras gives null, which string concatenation turns into
					// the text "null".
					if (Confirm.transactionType.equals("G1"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("SourceAccount type") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G2"))
					{
						// For example, title "T", Account "123", source type "S" and amount "50"
						// give "T;123;S;50;".
						String data = Confirm.title + ";"
								+ extras.getString("Account") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					// nothing is formatted for G3
					else if (Confirm.transactionType.equals("G3"))
					{}
					else if (Confirm.transactionType.equals("G4"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("DestAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G5"))
					{
						// Two empty fields sit between the source type and the destination type.
						// With BBAN "B", this gives "T;B;S;;;D;50;".
						String data = Confirm.title + ";"
								+ extras.getString("BBAN") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ ";"
								+ ";"
								+ extras.getString("DestAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G6"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("moneygram ref") + ";"
								+ extras.getString("AmountSMS") + ";"
								+ extras.getString("DestAccount type") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G7"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("regPerson") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G8") || Confirm.transactionType.equals("IN"))
					{
						// G8 and IN send only the title, e.g. "T;".
						String data = Confirm.title + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G9"))
					{
						// The "extra message" value only chooses the layout: when it is non-empty,
						// an empty field is added before the amount, as in "T;acc;S;;50;". The
						// value itself is never sent.
						String phone = extras.getString("extra message");
						if (phone != null && !phone.equals(""))
						{
							String data = Confirm.title + ";"
									+ extras.getString("bill payaccount") + ";"
									+ extras.getString("SourceAccount type") + ";"
									+ ";"
									+ extras.getString("AmountSMS") + ";";

							code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
						}
						else
						{
							String data = Confirm.title + ";"
									+ extras.getString("bill payaccount") + ";"
									+ extras.getString("SourceAccount type") + ";"
									+ extras.getString("AmountSMS") + ";";

							code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
						}
					}
					else if (Confirm.transactionType.equals("G10"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("bill merchant") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G11"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("loan number") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G12"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("loan number") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G13"))
					{
						// encrypted without the PIN
						String data = Confirm.title + ";"
								+ extras.getString("AmountSMS");

						// The only branch encrypted without the PIN. Its data also has no trailing
						// ";", e.g. "T;50".
						code = DesCrypto.encryptDataSimple(EnterPinSMS.this, data);
					}
					else if (Confirm.transactionType.equals("G14"))
					{
						String data = Confirm.title + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);

					}
					else if (Confirm.transactionType.equals("G15"))
					{

						String data = Confirm.title + ";"
								+ extras.getString("mobile or account") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);

					}
					else if (Confirm.transactionType.equals("G16"))
					{
						String data = Confirm.title + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G17"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G18"))
					{
						String data = Confirm.title + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G19"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("Secret") + ";"
								+ extras.getString("dest phone") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G20"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("dest phone") + ";"
								+ extras.getString("eCheck") + ";"
								+ extras.getString("SourceAccount type") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G22"))
					{
						String data = Confirm.title + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G23"))
					{
						String data = Confirm.title + ";"
								+ extras.getString("Account") + ";"
								+ extras.getString("SourceAccount type") + ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("QG") ||

					Confirm.transactionType.equals("QG1") || Confirm.transactionType.equals("QS1") || Confirm.transactionType.equals("S101"))
					{
						// The four QR-based types share one format: title, QR message, source
						// account type, amount.
						String data = Confirm.title
								+ ";"
								+ extras.getString("QRmessage")
								+ ";"
								+ extras.getString("SourceAccount type")
								+ ";"
								+ extras.getString("AmountSMS") + ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G24"))
					{
						// The OTP itself is both the payload field and the encryption key, e.g.
						// PIN "1234" encrypts "OTPPIN;1234;" under "1234".
						String data = "OTPPIN" + ";" + temp
								+ ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G25"))
					{
						// G25 skips encryption. The PIN goes to Result as "ePin" with result code
						// 45, and Confirm.code is left unchanged.
						Result.setResultCode(45);

						extras.putString("ePin", temp);

						MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
						MainActivity.launchIntent.putExtras(extras);

						startActivity(MainActivity.launchIntent);

						finish();

						return;
					}
					// the first PIN leads to the source account choice, the
					// second one to the result screen
					else if (Confirm.transactionType.equals("G26"))
					{
						// The first G26 PIN is stored as ePin and leads to source-account
						// selection. When this screen is reached again with firstAttempt false,
						// the second PIN is stored as ePin1 and Result opens with code 46.
						if (firstAttempt)
						{
							firstAttempt = false;
							extras.putString("ePin", temp);

							MainActivity.launchIntent.setClass(EnterPinSMS.this,

							SelectSourceAccountSMS.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
						}
						else
						// 2nd attempt
						{
							firstAttempt = false;

							extras.putString("ePin1", temp);

							Result.setResultCode(46);

							MainActivity.launchIntent.setClass(EnterPinSMS.this, Result.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);

							finish();
						}

						return;
					}
					else if (Confirm.transactionType.equals("G28"))
					{

						// G28 to G30 start with a fixed keyword instead of Confirm.title. For
						// example, cheques "100" to "110" give "STPCHQ;100;110;".
						String data = "STPCHQ" + ";" + extras.getString("startChe")
								+ ";" + extras.getString("stopChe")
								+ ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G29"))
					{
						String data = "CONCHQ" + ";" + extras.getString("startChe")
								+ ";" + extras.getString("stopChe")
								+ ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}
					else if (Confirm.transactionType.equals("G30"))
					{
						String data = "REQCHQ" + ";" + extras.getString("NumChe")
								+ ";" + extras.getString("typeChe")
								+ ";" + extras.getString("branch")
								+ ";";

						code = DesCrypto.encryptData(EnterPinSMS.this, data, temp);
					}

					// G3 and any type not matched above leave code null, so Confirm.code is set to
					// null before ProcessingSMS starts.
					Confirm.code = code;

					// Go to Processing Screen
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProcessingSMS.class);
					// putExtras merges into the extras launchIntent already holds, so keys set by
					// earlier screens stay unless the same key is written again.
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
				// Back returns to the screen that comes before this one for each type. These
				// branches add no extras, so launchIntent keeps whatever extras it already holds.
				if (Confirm.transactionType.equals("G1"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, SelectSourceAccountSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G2"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G4"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G8") || Confirm.transactionType.equals("IN"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProductScreen.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G12"))
				{

					MainActivity.launchIntent.setClass(EnterPinSMS.this, EnterBankName.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G14"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProductScreen.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G15"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G16"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProductScreen.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G18"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProductScreen.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G19"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G20"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}

				else if (Confirm.transactionType.equals("G22"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ProductScreen.class);

					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G24"))
				{
					// "where" = 0 is the only value this screen passes to NewMainScreen. G24, G25,
					// G26 on its first pass and every unlisted type send it.
					Bundle todo = new Bundle();
					todo.putShort("where", (short) 0);

					MainActivity.launchIntent.setClass(EnterPinSMS.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(todo);
					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G25"))
				{
					Bundle todo = new Bundle();
					todo.putShort("where", (short) 0);
					MainActivity.launchIntent.setClass(EnterPinSMS.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(todo);
					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G26"))
				{
					// Before the first G26 PIN, back goes to the main screen. After it, back goes
					// to ConfirmSMS.
					if (firstAttempt)
					{
						Bundle todo = new Bundle();
						todo.putShort("where", (short) 0);

						MainActivity.launchIntent.setClass(EnterPinSMS.this, NewMainScreen.class);
						MainActivity.launchIntent.putExtras(todo);
						startActivity(MainActivity.launchIntent);

						finish();
					}
					else
					{
						MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);

						startActivity(MainActivity.launchIntent);

						finish();
					}
				}
				else if (Confirm.transactionType.equals("G28"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);
					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G29"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);
					startActivity(MainActivity.launchIntent);

					finish();
				}
				else if (Confirm.transactionType.equals("G30"))
				{
					MainActivity.launchIntent.setClass(EnterPinSMS.this, ConfirmSMS.class);
					startActivity(MainActivity.launchIntent);

					finish();
				}
				else
				{
					Bundle todo = new Bundle();
					todo.putShort("where", (short) 0);

					MainActivity.launchIntent.setClass(EnterPinSMS.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(todo);
					startActivity(MainActivity.launchIntent);

					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key runs the same navigation as the on-screen back button. Every key,
		// back or not, returns true, so no key reaches the default Activity handling and the
		// system back action never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backButton.performClick();
		}

		return true;
	}
}
