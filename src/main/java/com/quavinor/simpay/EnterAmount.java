/*
 * Reads an amount, or a PIN for "FP", and routes it onward by the current Confirm.transactionType.
 * onCreate sets the prompt for that type. The Next handler stores the value either in the extras
 * as "AmountSMS" or in Confirm's static fields, then starts the next screen through the shared
 * MainActivity.launchIntent. The Back handler picks the previous screen by the same type. In the
 * Next handler the static route flags are checked only after every explicit type code, so a
 * matching type always wins over them.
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
import android.widget.TextView.OnEditorActionListener;

public class EnterAmount extends Activity {
	TextView headerText = null;
    TextView promptText = null;
    TextView resultText = null;
    TextView meterText = null;
    TextView nameText = null;
	EditText amountInput = null;
	Button nextButton = null;
	Button backButton = null;

    /**
     * Shown on the "EL" screen as "Name: " plus this value. Nothing here assigns it, so it holds
     * whatever other screens left, starting empty.
     */
    public static String customerName = "";

    boolean unusedFlag = false;
	
	/**
	 * The bundle this activity was started with; the "AmountSMS" branches add to it, and several
	 * branches read the "pro" product value from it.
	 */
	Bundle extras = null;

    /**
     * Static route flags that other screens set. Next checks them in this order:
     * returnHomeAfterCancel stores the amount but stays put, routeToPhone goes to EnterPhone,
     * skipConfirm goes to Result with code 38, and productRoute and referenceRoute go to Confirm
     * with codes 39 and 40.
     */
    public static boolean returnHomeAfterCancel = false;
    public static boolean routeToPhone = false;
    public static boolean optionalRoute = false;
    public static boolean skipConfirm = false;
    public static boolean productRoute = false;
    public static boolean referenceRoute = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if(LoginScreen.layoutSize.equals("0"))   // standard layout
		{
			setContentView(R.layout.enteramount);
		}
		else   // large layout
		{
			setContentView(R.layout.enteramount_big);
		}

        headerText = (TextView) findViewById(R.id.textView2);
        promptText = (TextView) findViewById(R.id.textView1);
        resultText = (TextView) findViewById(R.id.textViewResult);
        meterText = (TextView) findViewById(R.id.textShowMeter);
        nameText = (TextView) findViewById(R.id.textShowName);
		headerText.setBackgroundColor(Color.LTGRAY);
		amountInput = (EditText) findViewById(R.id.editText2);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

        // The meter and name lines start hidden; only the "EL" case below shows them.
        meterText.setVisibility(View.INVISIBLE);
        nameText.setVisibility(View.INVISIBLE);

        if(LoginScreen.portraitMode)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

		extras = getIntent().getExtras();

		// These types get a plain amount prompt and "FP", "EL", "SW" and "RW" get their own. Any
		// other type keeps the prompt text the layout gives it.
		if (Confirm.transactionType.equals("G2") || Confirm.transactionType.equals("G4") ||
                Confirm.transactionType.equals("G5") || Confirm.transactionType.equals("G6") ||
				Confirm.transactionType.equals("G7") || Confirm.transactionType.equals("G9") ||
				Confirm.transactionType.equals("G10") || Confirm.transactionType.equals("G11") ||
                Confirm.transactionType.equals("G13") || Confirm.transactionType.equals("G15") ||
				Confirm.transactionType.equals("G17") || Confirm.transactionType.equals("G19") ||
                Confirm.transactionType.equals("G23") || Confirm.transactionType.equals("G24") ||
                Confirm.transactionType.equals("G25") || Confirm.transactionType.equals("G26") ||
                Confirm.transactionType.equals("QG") || Confirm.transactionType.equals("QS") ||
                Confirm.transactionType.equals("CR"))

		{
			promptText.setText("Enter Amount:");
		}
        else if (Confirm.transactionType.equals("FP"))
        {
            promptText.setText("Enter 16 digit PIN:");
        }
        else if (Confirm.transactionType.equals("EL"))
        {
            nameText.setVisibility(View.VISIBLE);
            nameText.setText("Name: "+customerName);
            meterText.setVisibility(View.VISIBLE);
            // The meter line reuses Confirm.phoneNumber, so that field must already be set when an
            // "EL" flow opens this screen.
            meterText.setText("Meter: "+Confirm.phoneNumber);
            promptText.setText("Enter Amount:");
        }
        else if(Confirm.transactionType.equals("SW"))
        {
            promptText.setText("Enter Amount: (mbtc)");
        }
        else if(Confirm.transactionType.equals("RW"))
        {
            promptText.setText("Enter Amount: (mbtc)");
        }

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    //Next button

				// Only emptiness is checked below; length and format, including the 16 digits the
				// "FP" prompt asks for, are not checked here.
				String amount = amountInput.getText().toString();
				
				if ((amount == null || amount.equals(""))) {
					Dialog alertDialog = new AlertDialog.Builder(EnterAmount.this).
							setTitle(getString(R.string.ID_WACBE)).
							setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				else
				{
					
					// These types carry the amount forward in the extras as "AmountSMS" and go
					// straight to ConfirmSMS. "G6", "G13", "QG", "QS" and "G24" to "G26" also got
					// the plain prompt but are routed separately below.
					if (Confirm.transactionType.equals("G2") || Confirm.transactionType.equals("G4") ||
                            Confirm.transactionType.equals("G5") || Confirm.transactionType.equals("G7") ||
							Confirm.transactionType.equals("G9") || Confirm.transactionType.equals("G10") ||
							Confirm.transactionType.equals("G11") || Confirm.transactionType.equals("G15") ||
                            Confirm.transactionType.equals("G17") || Confirm.transactionType.equals("G19") ||
                            Confirm.transactionType.equals("G23"))
					{
						extras.putString("AmountSMS", amount);
						MainActivity.launchIntent.setClass(EnterAmount.this, ConfirmSMS.class);
						MainActivity.launchIntent.putExtras(extras);
						startActivity(MainActivity.launchIntent);
						
						EnterAmount.this.finish();
					}
                    else if (Confirm.transactionType.equals("QG"))
                    {
                        // "QG" and "QS" go on to source-account selection with the amount in the
                        // extras.
                        extras.putString("AmountSMS", amount);
                        MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if (Confirm.transactionType.equals("QS"))
                    {
                        extras.putString("AmountSMS", amount);
                        MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if(Confirm.transactionType.equals("G6"))
					{
						// "G6" goes on to destination-account selection instead of ConfirmSMS.
						extras.putString("AmountSMS", amount);
						MainActivity.launchIntent.setClass(EnterAmount.this, SelectDestAccountSMS.class);
						MainActivity.launchIntent.putExtras(extras);
						startActivity(MainActivity.launchIntent);
						
						EnterAmount.this.finish();
					}
                    else if(Confirm.transactionType.equals("G13"))
                    {
                        // "G13" goes on to EnterPinSMS with the amount in the extras.
                        extras.putString("AmountSMS", amount);
                        MainActivity.launchIntent.setClass(EnterAmount.this, EnterPinSMS.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if (Confirm.transactionType.equals("G24"))
                    {
                        extras.putString("AmountSMS", amount);
                        // "G24" also leaves the amount in EnterOrSwipe.statusText and then opens
                        // EnterOrSwipe itself.
                        EnterOrSwipe.statusText = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, EnterOrSwipe.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if (Confirm.transactionType.equals("G25"))
                    {
                        extras.putString("AmountSMS", amount);
                        EnterOrSwipe.statusText = amount;
                        // "G25" puts the amount in the extras, in EnterOrSwipe.statusText and in
                        // Confirm.saleAmount before ConfirmSMS. "G26" below does the same but
                        // leaves statusText alone.
                        Confirm.saleAmount = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, ConfirmSMS.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if (Confirm.transactionType.equals("G26"))
                    {
                        extras.putString("AmountSMS", amount);
                        Confirm.saleAmount = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, ConfirmSMS.class);
                        MainActivity.launchIntent.putExtras(extras);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if (Confirm.transactionType.equals("EL"))
                    {
                        // "EL", "SW", "RW" and "S31" write the amount into Confirm.amount,
                        // saleAmount and serial rather than the extras. They never call putExtras,
                        // so the shared intent carries only extras left by earlier screens.
                        Confirm.amount = amount;
                        Confirm.saleAmount = amount;
                        Confirm.serial = amount;
                        // Only "EL" among these sets a result code here, 51, before Confirm
                        // starts.
                        Result.setResultCode(51);
                        MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if(Confirm.transactionType.equals("SW"))
                    {
                        // "SW" and "RW" both continue to EnterBBAN and set no result code in this
                        // handler.
                        Confirm.amount = amount;
                        Confirm.saleAmount = amount;
                        Confirm.serial = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, EnterBBAN.class);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if(Confirm.transactionType.equals("RW"))
                    {
                        Confirm.amount = amount;
                        Confirm.saleAmount = amount;
                        Confirm.serial = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, EnterBBAN.class);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else if(Confirm.transactionType.equals("S31"))
                    {
                        // "S31" goes to Confirm without setting a result code in this handler.
                        Confirm.amount = amount;
                        Confirm.saleAmount = amount;
                        Confirm.serial = amount;
                        MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                        startActivity(MainActivity.launchIntent);

                        EnterAmount.this.finish();
                    }
                    else
					{
						// Fallback for every type not matched above. The amount goes into amount,
						// saleAmount and phoneNumber, and the product name comes from the "pro"
						// extra; the route flags then choose the destination.
						Confirm.amount = amount;
                        Confirm.saleAmount = amount;
                        Confirm.phoneNumber = amount;
                        Confirm.title = extras.getString("pro");
                        Result.setAmountAndProduct(amount, extras.getString("pro"));

                        // Checked first. The values are stored, but no screen starts and this
                        // activity stays open; only Back leaves it, and Back clears this flag.
                        if (EnterAmount.returnHomeAfterCancel)
                        {
                            return;
                        }
                        else if (EnterAmount.routeToPhone)
                        {
                            // routeToPhone is tested before skipConfirm and the confirm routes. If
                            // both are set, EnterPhone wins, and Back's final fallback clears this
                            // flag.
                            MainActivity.launchIntent.setClass(EnterAmount.this, EnterPhone.class);
                            startActivity(MainActivity.launchIntent);

                            EnterAmount.this.finish();
                            return;
                        }
                        else if (EnterAmount.skipConfirm)
                        {
                            //no need to confirm.
                            Result.setResultCode(38);
                            // skipConfirm starts nothing here: it sets code 38 and the payee read
                            // through ActivityHelper.accessPref under "keySaveMer", then falls
                            // through to the Result start at the end of this branch.
                            Result.setPayee(ActivityHelper.accessPref(EnterAmount.this, "keySaveMer", null, true), amount);
                        }
                        else if (EnterAmount.productRoute)
                        {
                            // productRoute sends the stored values to Confirm with code 39; Back
                            // clears this flag when it returns to ProductScreen.
                            Result.setResultCode(39);

                            MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                            startActivity(MainActivity.launchIntent);

                            EnterAmount.this.finish();
                            return;
                        }
                        else if(EnterAmount.referenceRoute)
                        {
                            Result.setResultCode(40);
                            MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                            startActivity(MainActivity.launchIntent);
                            EnterAmount.this.finish();
                            return;
                        }
                        else
                        {
                            // With no route flag set, the type picks the code: "DB" 42, "CR" 48
                            // and "FP" 49, each going to Confirm, while any other type gets 29 and
                            // goes to Result. For example, "CR" with skipConfirm set takes the
                            // skipConfirm branch, so it gets 38, not 48.
                            if (Confirm.transactionType.equals("DB"))
                            {
                                Confirm.amount = amount;
                                Confirm.saleAmount = amount;
                                Confirm.phoneNumber = amount;
                                Result.setAmountAndProduct(amount, extras.getString("pro"));
                                Result.setResultCode(42);
                                MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                                startActivity(MainActivity.launchIntent);

                                EnterAmount.this.finish();
                                return;
                            }
                            else if (Confirm.transactionType.equals("CR"))
                            {
                                // "CR" and "FP" start Confirm too, which goes on to Result with
                                // code 48 or 49.
                                Confirm.amount = amount;
                                Confirm.saleAmount = amount;
                                Confirm.phoneNumber = amount;
                                Result.setResultCode(48);
                                MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                                startActivity(MainActivity.launchIntent);

                                EnterAmount.this.finish();
                                return;
                            }
                            else if (Confirm.transactionType.equals("FP"))
                            {
                                Confirm.amount = amount;
                                Confirm.saleAmount = amount;
                                Confirm.phoneNumber = amount;
                                Result.setResultCode(49);
                                MainActivity.launchIntent.setClass(EnterAmount.this, Confirm.class);
                                startActivity(MainActivity.launchIntent);

                                EnterAmount.this.finish();
                                return;
                            }
                            else
                            {
                                // Code 29 is set here and then shares the Result launch below with
                                // skipConfirm.
                                Result.setResultCode(29);
                            }
                        }

						// Reached by skipConfirm and unmatched types.
						MainActivity.launchIntent.setClass(EnterAmount.this, Result.class);
						startActivity(MainActivity.launchIntent);
						
						EnterAmount.this.finish();
					}
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    //Back
				// back
				if (Confirm.transactionType.equals("G2") || Confirm.transactionType.equals("G4") ||
						Confirm.transactionType.equals("G5"))
				{
					// Back mirrors the forward path by type. "G2", "G4" and "G5" return to
					// destination-account selection, "G6", "G15" and "G23" to EnterBankName, "G7"
					// to RegisteredPerson, "G13" to ConfirmSMS, and "G9" to "G11", "G17" and "G19"
					// to source-account selection.
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectDestAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G6"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G7"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, RegisteredPerson.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G9"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G10"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G11"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
                else if(Confirm.transactionType.equals("G13"))
                {
                    MainActivity.launchIntent.setClass(EnterAmount.this, ConfirmSMS.class);
                    startActivity(MainActivity.launchIntent);
                }
				else if(Confirm.transactionType.equals("G15"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G17"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
				else if(Confirm.transactionType.equals("G19"))
				{
					MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
				}
                else if(Confirm.transactionType.equals("G23"))
                {
                    MainActivity.launchIntent.setClass(EnterAmount.this, EnterBankName.class);
                    startActivity(MainActivity.launchIntent);
                }
                else if (EnterAmount.returnHomeAfterCancel)
                {
                    // Cleared on the way home so a later amount entry does not inherit the
                    // stay-put behaviour in Next.
                    EnterAmount.returnHomeAfterCancel = false;

                    Bundle extras = new Bundle();
                    extras.putShort("where", (short)0 );		//back to home

                    MainActivity.launchIntent.setClass(EnterAmount.this, NewMainScreen.class);
                    MainActivity.launchIntent.putExtras(extras);
                    startActivity(MainActivity.launchIntent);
                }
                else if (EnterAmount.productRoute)
                {
                    // Cleared before returning to ProductScreen. This handler never resets
                    // referenceRoute or skipConfirm, so they keep their values for later visits.
                    EnterAmount.productRoute = false;
                    MainActivity.launchIntent.setClass(EnterAmount.this, ProductScreen.class);
                    startActivity(MainActivity.launchIntent);
                }
                else if(EnterAmount.referenceRoute)
                {
                    MainActivity.launchIntent.setClass(EnterAmount.this, EnterReference.class);
                    startActivity(MainActivity.launchIntent);
                }
                else if(Confirm.transactionType.equals("G23"))
                {
                    MainActivity.launchIntent.setClass(EnterAmount.this, SelectSourceAccountSMS.class);
                    startActivity(MainActivity.launchIntent);
                }
                else if(Confirm.transactionType.equals("S31"))
                {
                    // "S31" returns to EnterBBAN, but only when none of the route flags tested
                    // above is set.
                    MainActivity.launchIntent.setClass(EnterAmount.this, EnterBBAN.class);
                    startActivity(MainActivity.launchIntent);
                }
				else
				{
                    // The final fallback goes home with "where" 0, like the other home paths, and
                    // clears routeToPhone.
                    EnterAmount.routeToPhone = false;

                    Bundle extras = new Bundle();
                    extras.putShort("where", (short)0 );		//back to home

                    MainActivity.launchIntent.setClass(EnterAmount.this, NewMainScreen.class);
                    MainActivity.launchIntent.putExtras(extras);
                    startActivity(MainActivity.launchIntent);
				}
				
				// Each branch above only starts a screen; this single finish closes the activity
				// for all of them.
				EnterAmount.this.finish();
			}
		});
		
		amountInput.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done submits through the Next handler. Both paths return false, leaving the
				// action unconsumed so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					nextButton.performClick();					
					return false;
				}
				
				return false;
			}
		});

	}
	
	/**
	 * The hardware back key runs the Back handler. It returns true for every key code, so all
	 * key-down events are marked as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
	}
