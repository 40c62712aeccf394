/*
 * Lets the user either type an account number or read one from a card through a paired Bluetooth
 * reader, then passes that number to the next screen. onCreate builds the reader link
 * (SppHandler), a Settings helper that shares it and a BTReceiver, then starts a worker thread
 * that connects and asks the reader for its serial number. Reader events come back through the
 * SppListener callbacks: a chip card runs emv() on another worker thread, and a swipe reads the
 * stripe PAN. Both store the result in the static Confirm.phoneNumber and press Next on the UI
 * thread. Next closes the link, adds the number to the incoming extras as "accountNo", and starts
 * the following screen through the shared MainActivity.launchIntent.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVResponse;
import com.symevan.emv.EMVRevoc;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.spp.SppListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Card events reach this activity through the SppListener methods at the end of the class. Any
 * view work they trigger is posted through _ui rather than done where the event arrives.
 */
public class EnterOrSwipe extends Activity  implements SppListener {

	/**
	 * Writes status lines into the status TextView. Every status line, from any thread in this
	 * class, goes through sendMessage to this object.
	 */
	private MessageHandler _msg;
	/**
	 * Created in onCreate on the main looper, so the runnables posted here run on the UI thread.
	 * The chip and swipe paths use it to press Next.
	 */
	private Handler _ui;
	/**
	 * The live reader link. It is set to null right after close(), so each button closes it at
	 * most once. The worker threads copy it first, so this field can be cleared while they run.
	 */
	public SppHandler _handler;
	private Settings _settings;
	/**
	 * Registered in onCreate and started in onStart. Next (when leaving), Back and the reconnect
	 * button stop it.
	 */
	private BTReceiver _receiver;
	Button back;
	BluetoothDevice dev;
	TextView tv;
	public static String statusText;
	EditText enterAccount;
	Button next;
	/**
	 * Extras from the intent that opened this screen. Next reads "pro" from it, adds "accountNo",
	 * and forwards it.
	 */
	Bundle bundle;
	private BluetoothAdapter mBluetoothAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// Clears any number left from an earlier visit. Without this, Next could forward a number
		// that was not typed or read on this screen.
		Confirm.phoneNumber=null;
		if(LoginScreen.layoutSize.equals("0")){
		setContentView(R.layout.enterorswipe);
		}
		else{
			setContentView(R.layout.enterorswipe);
		}
		
		tv = (TextView)findViewById(R.id.textView2);
		tv.setBackgroundColor(Color.LTGRAY);
		
		enterAccount = (EditText)findViewById(R.id.editText2);
		// Starts empty, so Next takes the typed-number branch only after the user enters
		// something.
		enterAccount.setText("");
		
		next=(Button)findViewById(R.id.NEXT);
		back=(Button)findViewById(R.id.BACK);
			
		// A new activity instance, including one made by recreate(), starts with no handler. So
		// this builds a fresh link with APDU display off, Bluetooth transport on and this activity
		// as listener.
		if(_handler==null){
			_handler = new SppHandler(this);
			_handler.setShowAPDU(false);
			_handler.setBlueTooth(true);
			_handler.addSppListener(this);
		}
		
		// Settings works over the same link. printContent uses it to send the serial-number
		// request once the connection attempt is over.
		_settings = new Settings(_handler);
		
		_receiver = new BTReceiver(this);
		_receiver.addSppListener(this);
		_receiver.registerReceiver();
		
		_msg = new MessageHandler((TextView)findViewById(R.id.status));
		// onCreate runs on the main thread, so this Handler is bound to the UI looper.
		_ui=new Handler(Looper.myLooper());
		
		if(LoginScreen.portraitMode){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
		
		bundle = getIntent().getExtras();
		
		// Next is pressed either by the user or by the card paths through performClick, so every
		// route off this screen with a number goes through this handler.
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reader link is closed and the receiver stopped before leaving. With no number
				// typed or read, the dialog below keeps the screen, and the reader, open.
				boolean leaving = !enterAccount.getText().toString().equals("") || Confirm.phoneNumber != null;
				if(leaving && _handler!=null){
		        	_handler.close();
		        	_handler=null;
		        	}
		        if(leaving) _receiver.stop();
		        // Typed text wins over a read number. If the field is non-empty, its text
		        // overwrites Confirm.phoneNumber even after a card was read. Example: a card
		        // stored a PAN and the field holds "123", so "123" is forwarded as "accountNo".
		        if(enterAccount.getText().toString()!=null&&!enterAccount.getText().toString().equals("")){
					Confirm.title = bundle.getString("pro");
					Confirm.phoneNumber = enterAccount.getText().toString();
					bundle.putString("accountNo", Confirm.phoneNumber);
					
					// Product type "G26" goes to PIN entry, starting again at the first attempt.
					// Any other type goes straight to ConfirmSMS.
					if(ProductScreen.productType.equals("G26"))
					{
						EnterPinSMS.firstAttempt = true;
						// launchIntent is one static intent shared across screens. setClass
						// retargets it, and putExtras merges this bundle into whatever extras it
						// already holds.
						MainActivity.launchIntent.setClass (EnterOrSwipe.this, EnterPinSMS.class);
					}
					else
						MainActivity.launchIntent.setClass (EnterOrSwipe.this, ConfirmSMS.class);
						
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					
					// This screen is finished after starting the next one. Its reader link is
					// already closed at this point.
					finish();
			}
			else if(Confirm.phoneNumber==null) {
				Dialog dialog = new AlertDialog.Builder(EnterOrSwipe.this)
					.setTitle(getString(R.string.ID_WACBE))
					.setNegativeButton(getString(R.string.ID_OK),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				// The dialog can only be closed with its OK button.
				dialog.setCancelable(false);
				dialog.show();
			}
			else
			{
				Confirm.title = bundle.getString("pro");
				bundle.putString("accountNo", Confirm.phoneNumber);
				
				if(ProductScreen.productType.equals("G26"))
					MainActivity.launchIntent.setClass (EnterOrSwipe.this, EnterPinSMS.class);
				else
					MainActivity.launchIntent.setClass (EnterOrSwipe.this, ConfirmSMS.class);
				
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				
				finish();
			}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back always releases the reader before leaving, whatever state the screen is in.
				if(_handler!=null){
		        	_handler.close();
		        	_handler=null;
		        	}
		        _receiver.stop();
				// Product type "G26" returns to ProductScreen, and any other type returns to
				// EnterAmount.
				if(ProductScreen.productType.equals("G26"))
					MainActivity.launchIntent.setClass (EnterOrSwipe.this, ProductScreen.class);
				else
					MainActivity.launchIntent.setClass (EnterOrSwipe.this, EnterAmount.class);
				
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		
		_handler.addEMVListener(new EMVListener() {
			
			@Override
			public EMVResponse onSubmitData() {
				return null;
			}
			
			
			@Override
			public int onSelectApp(List list) {
				return 0;
			}
			
			
			@Override
			public String onReadPin(int type, int lastTimes) {
				return null;
			}
			
			
			@Override
			public boolean onReadData() {
				return false;
			}
			
			
			@Override
			public void onReversalData() {
				
			}
			
			
			@Override
			public void onConfirmData() {
				
			}
		});
		
		// Reconnect button: it tears the screen down and builds it again with a new link.
		ImageButton readerButton =  (ImageButton)findViewById(R.id.readerButton);
	        readerButton.setVisibility(View.VISIBLE);
	        readerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.status)).setText("");
				// The link is closed and the receiver stopped first, so the recreated screen does
				// not compete with the old connection.
				if(_handler!=null){
		        	_handler.close();
		        	_handler=null;
		        	}
				_receiver.stop();
				// recreate() runs onCreate on a new instance. That builds a new SppHandler,
				// re-reads the saved reader address and starts a new connection thread.
				recreate();
			}
	        });
		
		
		sendMessage("try to connect...");
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Address of the reader chosen in settings, read from preference key "keyRA". The value
		// "0" means no reader has been chosen.
		String stAddress = ActivityHelper.accessPref(EnterOrSwipe.this, "keyRA", null, true); 
		// With no reader chosen, only the dialog is shown and no connection thread starts. After a
		// reader is picked, the reconnect button or reopening the screen tries again.
		if(stAddress.equals("0")){
			Dialog dialog = new AlertDialog.Builder(
					EnterOrSwipe.this)
					.setTitle("Please choose reader at settings first!")
					.setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
		}else{
		dev = mBluetoothAdapter.getRemoteDevice(stAddress);
		// Connecting blocks and sleeps between attempts, so it runs off the UI thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				printContent(dev);
			}
		});
		t.start();
		
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the Back button, so it gets the same reader cleanup
		// and navigation.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back.performClick();
		}
		// Returns true for every key, so no key event on this screen reaches the default handling,
		// including the back key's default finish.
		return true;
	}
	
	private void printContent(BluetoothDevice dev){
		// Back may clear _handler while this thread connects, so it keeps its own reference.
		SppHandler _handler = this._handler;
		// An existing connection skips the retries and only asks for the serial number.
		if (_handler.isConnected()  ) {
			sendMessage("Connected!");
			_settings.writeGetSN();
			return;
		}
		
		boolean re = false;
		// Up to five connect attempts, with a 500 ms sleep after each failure, including the
		// fifth. All five failing costs 5 × 500 = 2500 ms of sleep plus the connect calls
		// themselves. The status line counts "try to connect: 1" up to "try to connect: 5".
		for (int i = 0; i < 5; i++) {
			re = _handler.connect(dev);
			if (re) {
				sendMessage("Connected!");
				break;
			} else {
				try {
					Thread.sleep(500);
					sendMessage("try to connect: " + (i+1));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached after a success or after all five failures alike, so the serial-number request
		// is sent in both cases.
		_settings.writeGetSN();
	}
	
	
	/**
	 * Runs on the worker thread started by onCardDetected. It fills the kernel parameters, runs
	 * the chip transaction, reads the PAN and hands it to the UI thread. Any exception goes back
	 * to that thread's catch, which shows it as a status line.
	 */
	private void emv(){
		// Back may clear _handler while the card is read, so this thread keeps its own reference.
		final SppHandler _handler = this._handler;
		sendMessage("Reading...");
		// Terminal and merchant data are given to the library as hex strings, or as bytes for the
		// single-byte fields.
		EMVParam emvParam = new EMVParam();
		emvParam.setSlot((byte) 0);
		emvParam.setReadOnly(true);
		emvParam.setMerchName("4368696E61");
		emvParam.setMerchCateCode("0001");
		emvParam.setMerchId("313233343536373839303132333435");
		emvParam.setTermId("3132333435363738");
		emvParam.setTerminalType((byte) 0x22);
		emvParam.setCapability("E0F8C8");
		emvParam.setExCapability("F00000A001");
		emvParam.setTransCurrExp((byte) 0x02);
		emvParam.setCountryCode("0840");
		emvParam.setTransCurrCode("0840");
		emvParam.setTransType((byte) 0x00);
		emvParam.setTermIFDSn("3838383838383838");
		emvParam.setAuthAmnt(8000000);
		emvParam.setOtherAmnt(0);
		// Date and time come from the same Date object, so they describe one instant. "yyMMdd" and
		// "HHmmss" each give six digits.
		Date date = new Date();
		emvParam.setTransDate(new SimpleDateFormat("yyMMdd").format(date));
		emvParam.setTransTime(new SimpleDateFormat("HHmmss").format(date));

		// Applications, CA public keys and revocation entries are all added to emvParam before
		// kernelInit, which receives the finished set.
		loadMasterCardAIDs(emvParam);
		loadMasterCardCapks(emvParam);
		loadMasterCardRevocs(emvParam);
		
		loadVisaAIDs(emvParam);
		loadVisaCapks(emvParam);
		loadVisaRevocs(emvParam);
		
		loadChinaAIDs(emvParam);
		
		// The kernel receives the full parameter set before the card is reset and processed.
		_handler.kernelInit(emvParam);
		

		// process() runs only when icReset() returns non-null. icOff() runs either way, unless an
		// earlier call threw.
		if(_handler.icReset()!=null) _handler.process();
		_handler.icOff();
		

		// The PAN is read and Next pressed on the UI thread, because Next touches views and starts
		// an activity.
		_ui.post(new Runnable() {
			@Override
			public void run() {
				// nothing goes on once the user has left
				if (isFinishing()) return;
				// tag 0x5A: application PAN
				Confirm.phoneNumber=_handler.getTLVData(0x5a);
				// With the field empty this takes Next's card path. If text was typed meanwhile,
				// the typed text overwrites the PAN.
				next.performClick();
			}
		});
	}
	
	private void sendMessage(String msg){
		_msg.sendMessage(msg);
	}

	/**
	 * onStart follows onCreate and runs again whenever the screen returns to the foreground. The
	 * receiver is told a PIN is needed before it starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		_receiver.setNeedsPin(true);
		_receiver.start();
	}
	
	/**
	 * Builds one EMVApp entry and appends it to the parameter set. PART_MATCH asks for EMV partial
	 * selection, so card AIDs that begin with this AID can also match.
	 */
	private void loadChinaAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000003330101");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("0096");

		emvParam.addApp(aidParam);
	}
	
	/**
	 * Adds three application entries that differ only in AID. A new EMVApp is made for each entry
	 * rather than changing the one already added.
	 */
	private void loadVisaAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000031010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
		
		aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000032010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
		
		aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000038010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
	}

	/**
	 * Same shape as the other AID loaders: three entries that differ only in AID, each in its own
	 * EMVApp.
	 */
	private void loadMasterCardAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000041010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
		
		aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000043060");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
		
		aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000000046000");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
	}

	@SuppressWarnings("unused")
	private void loadAmericanExpressAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A00000002501");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
	}

	@SuppressWarnings("unused")
	private void loadInteracAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000002771010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
	}
	
	@SuppressWarnings("unused")
	private void loadDiscoverAIDs(EMVParam emvParam) {
		EMVApp aidParam = new EMVApp();
		aidParam.setAppName("");
		aidParam.setAID("A0000001523010");
		aidParam.setSelFlag(EMVConstants.PART_MATCH);
		aidParam.setPriority((byte) 0x00);
		aidParam.setTargetPer((byte) 0x00);
		aidParam.setMaxTargetPer((byte) 0x00);
		aidParam.setFloorLimitCheck((byte) 0x01);
		aidParam.setFloorLimit(2000);
		aidParam.setThreshold(0);
		aidParam.setTACDenial("0000000000");
		aidParam.setTACOnline("0000001000");
		aidParam.setTACDefault("0000000000");
		aidParam.setAcquierId("000000123456");
		aidParam.setDDOL("039F3704");
		aidParam.setTDOL("0F9F02065F2A029A039C0195059F3704");
		aidParam.setVersion("008C");

		emvParam.addApp(aidParam);
	}
	
	/**
	 * Adds seven CA public keys under one RID, each keyed by its index, with modulus, exponent,
	 * expiry and checksum. The kernel gets them all through kernelInit.
	 */
	private void loadVisaCapks(EMVParam emvParam) {
		EMVCapk param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x01);
		param.setModul("C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x07);
		param.setModul("A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844aC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("B4BC56CC4E88324932CBC643D6898F6FE593B172");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x08);
		param.setModul("D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3aF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("20D213126955DE205ADC2FD2822BD22DE21CF9A8");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x09);
		param.setModul("9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6aE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28a140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("1FF80A40173F52D7D27E0F26A146A1C8CCB29046");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x92);
		param.setModul("996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("429C954A3859CEF91295F663C963E582ED6EB253");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x94);
		param.setModul("ACD2B12302EE644F3F835ABD1FC7A6F62CCE48FFEC622AA8EF062BEF6FB8BA8BC68BBF6AB5870EED579BC3973E121303D34841A796D6DCBC41DBF9E52C4609795C0CCF7EE86FA1D5CB041071ED2C51D2202F63F1156C58A92D38BC60BDF424E1776E2BC9648078A03B36FB554375FC53D57C73F5160EA59F3AFC5398EC7B67758D65C9BFF7828B6B82D4BE124A416AB7301914311EA462C19F771F31B3B57336000DFF732D3B83DE07052D730354D297BEC72871DCCF0E193F171ABA27EE464C6A97690943D59BDABB2A27EB71CEEBDAFA1176046478FD62FEC452D5CA393296530AA3F41927ADFE434A2DF2AE3054F8840657A26E0FC617");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("C4A3C43CCF87327D136B804160E47D43B60E6E0F");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000003");
		param.setKeyID((byte) 0x95);
		param.setModul("BE9E1FA5E9A803852999C4AB432DB28600DCD9DAB76DFAAA47355A0FE37B1508AC6BF38860D3C6C2E5B12A3CAAF2A7005A7241EBAA7771112C74CF9A0634652FBCA0E5980C54A64761EA101A114E0F0B5572ADD57D010B7C9C887E104CA4EE1272DA66D997B9A90B5A6D624AB6C57E73C8F919000EB5F684898EF8C3DBEFB330C62660BED88EA78E909AFF05F6DA627B");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("EE1511CEC71020A9B90443B37B1D5F6E703030F6");

		emvParam.addCapk(param);
	}
	
	/**
	 * Adds six CA public keys under one RID, built the same way as the other CAPK loader.
	 */
	private void loadMasterCardCapks(EMVParam emvParam) {
		EMVCapk param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xFE);
		param.setModul("A653EAC1C0F786C8724F737F172997D63D1C3251C44402049B865BAE877D0F398CBFBE8A6035E24AFA086BEFDE9351E54B95708EE672F0968BCD50DCE40F783322B2ABA04EF137EF18ABF03C7DBC5813AEAEF3AA7797BA15DF7D5BA1CBAF7FD520B5A482D8D3FEE105077871113E23A49AF3926554A70FE10ED728CF793B62A1");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("9A295B05FB390EF7923F57618A9FDA2941FC34E0");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xF3);
		param.setModul("98F0C770F23864C2E766DF02D1E833DFF4FFE92D696E1642F0A88C5694C6479D16DB1537BFE29E4FDC6E6E8AFD1B0EB7EA0124723C333179BF19E93F10658B2F776E829E87DAEDA9C94A8B3382199A350C077977C97AFF08FD11310AC950A72C3CA5002EF513FCCC286E646E3C5387535D509514B3B326E1234F9CB48C36DDD44B416D23654034A66F403BA511C5EFA3");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("A69AC7603DAF566E972DEDC2CB433E07E8B01A9A");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xF8);
		param.setModul("A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6DB1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826E1");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("F06ECC6D2AAEBF259B7E755A38D9A9B24E2FF3DD");

		emvParam.addCapk(param);
		
		param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xFA);
		param.setModul("A90FCD55AA2D5D9963E35ED0F440177699832F49C6BAB15CDAE5794BE93F934D4462D5D12762E48C38BA83D8445DEAA74195A301A102B2F114EADA0D180EE5E7A5C73E0C4E11F67A43DDAB5D55683B1474CC0627F44B8D3088A492FFAADAD4F42422D0E7013536C3C49AD3D0FAE96459B0F6B1B6056538A3D6D44640F94467B108867DEC40FAAECD740C00E2B7A8852D");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("5BED4068D96EA16D2D77E03D6036FC7A160EA99C");

		emvParam.addCapk(param);

		param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xEF);
		param.setModul("A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F899EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23DCF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22FF7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFFDA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B7DEC40FAAECD740C00E2B7A8852D");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("21766EBB0EE122AFB65D7845B73DB46BAB65427A");

		emvParam.addCapk(param);
		
		param = new EMVCapk();
		param.setRID("A000000004");
		param.setKeyID((byte) 0xF1);
		param.setModul("A0DCF4BDE19C3546B4B6F0414D174DDE294AABBB828C5A834D73AAE27C99B0B053A90278007239B6459FF0BBCD7B4B9C6C50AC02CE91368DA1BD21AAEADBC65347337D89B68F5C99A09D05BE02DD1F8C5BA20E2F13FB2A27C41D3F85CAD5CF6668E75851EC66EDBF98851FD4E42C44C1D59F5984703B27D5B9F21B8FA0D93279FBBF69E090642909C9EA27F898959541AA6757F5F624104F6E1D3A9532F2A6E51515AEAD1B43B3D7835088A2FAFA7BE7");
		param.setExponent("03");
		param.setExpDate("491231");
		param.setCheckSum("D8E68DA167AB5A85D8C3D55ECB9B0517A1A5B4BB");

		emvParam.addCapk(param);
	}
	
	/**
	 * Adds one revocation entry: RID, CA key index and certificate serial number.
	 */
	private void loadVisaRevocs(EMVParam emvParam) {
		EMVRevoc param = new EMVRevoc();
		param.setUCRID("A000000003");
		param.setUCIndex((byte)0x50);
		param.setUCCertSn("024455");

		emvParam.addRecov(param);
	}
	
	/**
	 * Adds one revocation entry for this method's RID.
	 */
	private void loadMasterCardRevocs(EMVParam emvParam) {
		EMVRevoc param = new EMVRevoc();
		param.setUCRID("A000000004");
		param.setUCIndex((byte)0xFE);
		param.setUCCertSn("082355");

		emvParam.addRecov(param);
	}
	
	
	/******************************************************************************
	 * SppListener interface
	 */
	@Override
	public void onConnected() {
			
	}
	@Override
	public void onDisconnect() {
		
	}
	/**
	 * Handles only inserted, removed and swiped events. Any other value leaves the screen as it
	 * is.
	 */
	@Override
	public void onCardDetected(CardDetected detected) {
		if ( detected==CardDetected.INSERTED ) {
			sendMessage("Detected IC card inserted...");
			sendMessage("Start IC card read, do not pull out the card...");
			// A chip read blocks for the whole transaction, so each insertion gets its own thread.
			// The catch keeps a failed read from ending that thread without a message.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
					emv();
					}catch(Exception e){
						// the failure is shown in the status lines; the screen stays for a retry
						sendMessage(e.toString());
					}
				}
			});
			t.start();
		} else if ( detected==CardDetected.REMOVED ) {
			sendMessage("IC card is removed...");
		} else if ( detected==CardDetected.SWIPED ) {
			sendMessage("Brush a magnetic stripe card detected...");
			sendMessage("----------------Mag card-----------------");
			// The swipe path runs on the listener's thread, with its own reference to the reader.
			// Only the PAN is kept.
			SppHandler _handler = this._handler;
			// The full stripe data is read here, but only the PAN from getMagPan is stored.
			String raw = _handler.getMagAllData();
			if(raw!=null&&raw.contains("^")) raw.substring(raw.indexOf("^")+1,raw.lastIndexOf("^"));
			String pan = _handler.getMagPan();
			_handler.getMagExpDate();
			
			Confirm.phoneNumber=pan;
			
			// A null PAN posts nothing, so the screen stays and the user can swipe again or type
			// the number.
			if(Confirm.phoneNumber!=null){	
					_ui.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, so a swipe that lands after Back or Next has
						// finished the screen does not press Next again.
						if (!isFinishing()) next.performClick();
					}
				});
		}
	}

	}
	@Override
	public void onPinPad(PinPadEvent event) {
	}
	@Override
	public boolean onFindReader(BluetoothDevice device) {
		return false;
	}
	@Override
	public void onStartedDiscovery() {
		
	}
	@Override
	public void onFinishedDiscovery() {
		
	}
	@Override
	public void onParseData(String apdu) {
	}
}
