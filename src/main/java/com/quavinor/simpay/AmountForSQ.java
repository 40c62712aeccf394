/*
 * Shows a grid of donation amounts for one selected group and takes a card payment for the tapped
 * amount through the Square Point of Sale SDK, playing videos around the charge. Callers set
 * amountGroups and selectedIndex before the activity starts, because onCreate and the grid read
 * them at once. A tap stops the looping donate video and shows a before image for two seconds.
 * startPayment then sends the charge with request code 1. onActivityResult either plays the
 * success video, whose end opens Result, or loops the donate video again and reports or forwards
 * the failure. Static fields hold the chosen amount and the outcome for other screens to read.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AmountForSQ extends Activity
{
	private VideoView videoView;
	private TextView titleText;
	private MediaController myMediaController = null;
	private Handler mHandler = null;
	ImageView beforeImage;
	
	/**
	 * Whole-number item name times 100. It is set on each tap and read when the delayed task
	 * starts the charge.
	 */
	int amountCents =0;

	/**
	 * Must be set through setAmountGroups, with selectedIndex valid in it, before onCreate runs,
	 * or the first get call throws.
	 */
	public static List<SelectionItem> amountGroups;
	public static int selectedIndex;
	public static String selectedItemName = "";
	public static boolean fromKiosk = false;
	public static boolean fixedMode = false;

	/**
	 * Cleared in onCreate and filled only from a non-OK Point of Sale result that is not the
	 * in-progress case.
	 */
	public static String resultStatus;
	public static String resultMessage;
	public static String pendingLabel;

	/**
	 * Read by the OK button built in showDialog: when true, OK moves on to Result with code 44.
	 */
	private static boolean submitPending=false;

	/**
	 * Shared one-shot timer that delays the charge. Each tap replaces it with a new Timer, and
	 * both its own task and the back button cancel it.
	 */
	public static Timer BufTimer = new Timer();

	public Button backButton;
	private TextView accumulateText;
    private GridView amountsq;
	private SimpleAdapter adapter;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppUtils.acquireWakeLock (this);

		submitPending=false;

		// Layout size "0" picks the small layout; any other value picks the big one.
		if (LoginScreen.layoutSize.equals("0"))
		{
			setContentView(R.layout.amountsq);
		}
		else
		{
			setContentView(R.layout.amountsq_big);
		}
		if(LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		resultStatus = "";
		resultMessage = "";
		amountCents = 0;

		backButton = (Button) findViewById(R.id.BACK);
		titleText = (TextView) findViewById(R.id.textView2);
		videoView = (VideoView) findViewById(R.id.image);
		accumulateText = (TextView) findViewById(R.id.accumulated);

		beforeImage = (ImageView) findViewById(R.id.before);

		pendingLabel=null;

		// The keyEb preference, read with an empty default, is shown after the Accumulated label.
		String keyEb= ActivityHelper.accessPref(this, "keyEb", "", true);
		accumulateText.setText("Accumulated: " +keyEb);

		myMediaController = new MediaController(this);
     	titleText.setText(amountGroups.get(selectedIndex).getName());
     	titleText.setBackgroundColor(Color.LTGRAY);
     	titleText.setHorizontallyScrolling(false);

     	amountsq = (GridView) findViewById(R.id.myList);
        adapter = new SimpleAdapter(this, buildGridData(),
				R.layout.amountgrid_withoutstock, new String[] {"Text1"},
				                new int[] {R.id.itemAmount});

		amountsq.setAdapter(adapter);

		// The completion listener below replays this video each time it ends, unless the success
		// video was the one playing.
		showDonateVideo();

	   	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	   	{
               public void onCompletion(MediaPlayer videoView)
               {
      				// playbackState is PLAYBACK_VIEW only while the success video runs. The end of
      				// that video resets the state and opens Result with code 44; any other ending
      				// replays the donate video.
      				if(playbackState==1)
      				{
      					playbackState=0;
						Result.setResultCode(44);
               			MainActivity.launchIntent.setClass(AmountForSQ.this, Result.class);
                    	startActivity(MainActivity.launchIntent);
                     	finish();
               		}
               		else showDonateVideo();
               	}
        });

     	amountsq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item name and the item code play different roles. The name becomes
				// Confirm.saleAmount and the charged amount. The code, which is what the grid
				// displays, goes to selectedItemName and Confirm.amount.
				String itemName = amountGroups.get(selectedIndex).getItemName(position);
				String itemCode = amountGroups.get(selectedIndex).getItemCode(position);
		   		selectedItemName = itemCode;
		   		Confirm.saleAmount = itemName;
				Confirm.amount = selectedItemName;

				videoView.stopPlayback();

				// The item name must parse as a whole number: "20" gives 2000 cents. A non-numeric
				// name throws NumberFormatException here, on the UI thread, before anything is
				// scheduled.
				amountCents = Integer.parseInt(itemName)*100;

 				posClient = com.squareup.sdk.pos.d.a(AmountForSQ.this,
						"YOUR_SQUARE_APPLICATION_ID");

				// A before.jpg in the public Downloads folder overrides the bundled beforetap
				// image.
				String pathNameBase=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				File beforeFile= new File (pathNameBase+"/before.jpg");
				if (beforeFile.exists())
				{
					Bitmap myBitmap = BitmapFactory.decodeFile(beforeFile.getAbsolutePath());
					beforeImage.setImageBitmap(myBitmap);
				}
				else beforeImage.setImageResource(R.drawable.beforetap);

				// Invisible views get no touches, so hiding the grid also blocks a second tap
				// while the charge is pending.
				amountsq.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				// Show the "before" image for a moment, then start the charge
				BufTimer=new Timer();
				TimerTask animateTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Timer allows cancel from inside its own task; this ends the timer thread
						// after the single run.
						BufTimer.cancel();
						// TimerTask runs on the timer thread, so the charge, which shows dialogs
						// and starts an activity, is moved to the UI thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
 								startPayment(String.valueOf(amountCents));
							}
						});
					}
				};
				// The delay is two seconds (2000 ms).
				BufTimer.schedule(animateTask, 1000*2);
		   }
		 });

     	if(fixedMode && fromKiosk)
    	 	backButton.setVisibility(View.INVISIBLE);

 		backButton.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View arg0) {
 	            // a charge whose start is still waiting does not start
 	            BufTimer.cancel();

 	            Bundle bundle = new Bundle();
	            // NewMainScreen receives where = 0 as a short extra on the shared launch intent;
	            // putExtras merges it into any extras already on that intent.
	            bundle.putShort("where", (short) 0);
				MainActivity.launchIntent.setClass(AmountForSQ.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
     		}
	  	});
     }

 	/**
 	 * Builds one row per item of the selected group, in item order, with the item code under
 	 * Text1, which the adapter shows in itemAmount. Grid positions therefore match the item
 	 * indices used by the click handler. A group with zero items gives an empty grid.
 	 */
 	private ArrayList<HashMap<String, Object>> buildGridData() {

			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			SelectionItem selItem=amountGroups.get(selectedIndex);
		 	int count = selItem.getCount();
		 	for (int i=0; i<count; i++)
		 	{
		 		HashMap<String, Object> map = new HashMap<String, Object>();
		 	   	map.put("Text1",selItem.getItemCode(i));
		 	  	list.add(map);
		 	}

		 	return list;
		}

        /**
         * The back key runs the back button's listener. True is returned for every key, so no key
         * reaches the default handling.
         */
        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				backButton.performClick();
			}
			return true;
		}

    	/**
    	 * Stores the shared list for the next onCreate and returns the same reference.
    	 */
    	public static List<SelectionItem> setAmountGroups(List<SelectionItem> items) {
			amountGroups = items;

			return amountGroups;
		}

   		/**
   		 * Created again on each grid tap before startPayment reads it. onActivityResult and the
   		 * dialogs use the instance from the last tap.
   		 */
   		private com.squareup.sdk.pos.c posClient; // Square

    	// Calling Square Point of Sale from Android
    	public void startPayment(String amount)
    	{
    		if (!posClient.a()){
    			//Setup Install Point of Sale dialog
    			new AlertDialog.Builder(AmountForSQ.this)
					.setTitle(getString(R.string.install_point_of_sale_title))
					.setMessage(getString(R.string.install_point_of_sale_message))
					.setPositiveButton(getString(R.string.install_point_of_sale_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									posClient.c();
								}
							})
					.setNegativeButton(getString(R.string.ID_CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							showDonateVideo();
						}

					})
					.show();

		    	return;

    		}

    		int amountVal=0;
    		// Blank input gives 0, and "2000" gives 2000. The tap handler passes String.valueOf of
    		// an int, so parsing cannot fail from that path.
    		if (!isBlank(amount)) amountVal=Integer.valueOf(amount);
    		com.squareup.sdk.pos.b currencyN=  com.squareup.sdk.pos.b.valueOf("CAD");

    		// CARD is the only type added to the otherwise empty tender set.
    		Set<com.squareup.sdk.pos.a_2.d> mSupportedTenderTypes = EnumSet.noneOf(com.squareup.sdk.pos.a_2.d.class);

    		mSupportedTenderTypes.add(com.squareup.sdk.pos.a_2.d.CARD);

    		com.squareup.sdk.pos.a_2 chargeRequest = new com.squareup.sdk.pos.a_2.a_3(amountVal, currencyN)
		    	.a(" ")
	            .b("")
	            .d("")
	            .a(0, TimeUnit.MILLISECONDS)
	            .c("Very Meta")
				.a(mSupportedTenderTypes)
				.a();

    		try {
					startActivityForResult(posClient.a(chargeRequest), 1);

			} catch (ActivityNotFoundException e) {
					showError(this, "Square Point of Sale was just uninstalled.");
				}
    	}

    	/**
    	 * Must equal the request code passed in startPayment, or onActivityResult ignores the
    	 * charge result.
    	 */
    	private static final int REQUEST_CODE = 1;
    	/**
    	 * Logs title and message, then shows an OK dialog. OK opens Result with code 44 only when
    	 * submitPending is set, clearing the flag first; otherwise OK just dismisses.
    	 */
    	private void showDialog(String title, String message, DialogInterface.OnClickListener buttonCallback) {
    		Log.d("MainActivity", title + " " + message);
    		new AlertDialog.Builder(AmountForSQ.this)
			.setTitle(title)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface alertDialog, int id) {
							if (submitPending) {
								submitPending=false;
								Result.setResultCode(44);
								MainActivity.launchIntent.setClass(AmountForSQ.this, Result.class);
								startActivity(MainActivity.launchIntent);
								finish();
							}
							alertDialog.dismiss();
						}
					}).show();
    	}

    	@Override
    	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		super.onActivityResult(requestCode, resultCode, data);
    		if (requestCode == REQUEST_CODE) {
    			if (data == null) {
    				showDonateVideo();
    				showDialog("Error", "Square Point of Sale was uninstalled or crashed",
							null);
    				return;
    			}
    			if (resultCode == Activity.RESULT_OK) {
					stopVideo();
					showSuccessVideo();
    			} else {
    				showDonateVideo();
    				com.squareup.sdk.pos.a_2.b response = posClient.a(data);
    				// This case stays on this screen with the grid shown again. Only other
    				// response codes go to Result.
    				if (response.a == com.squareup.sdk.pos.a_2.c.TRANSACTION_ALREADY_IN_PROGRESS) {

						showDialog(
						"A transaction is already in progress",
						"Please complete the current transaction in Point of Sale.",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								posClient.b();

							}
						});
    				} else {
						// name() gives the enum constant's name as the status text.
						resultStatus = response.a.name();
						resultMessage = response.b;

		            	Result.setResultCode(44);
	               		MainActivity.launchIntent.setClass(this, Result.class);
	                    startActivity(MainActivity.launchIntent);
	                     this.finish();
    					}
    				}
    		}
    	}

    	/**
    	 * Null, empty and whitespace-only strings count as blank: "  " is blank, " 5" is not.
    	 */
    	private static boolean isBlank(String str) {
    		return str == null || str.trim().isEmpty();
    	}

    /**
     * The dialog is not cancelable, so only OK dismisses it. It does not change the screen behind
     * it.
     */
    private void showError(Context ctx, CharSequence msg) {
        Dialog d = new AlertDialog.Builder(ctx).setTitle("error:")
        .setMessage(msg)
        .setPositiveButton(ctx.getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		dialog.dismiss();
					}
                })
            .create();
        d.setCancelable(false);
	  	d.show();
    }

    /**
     * The two values of playbackState, read by the completion listener in onCreate.
     */
    private static final int PLAYBACK_VIEW=1, STOPPED=0;
    private int playbackState=STOPPED;

    /**
     * Hides the grid, before image and controller, and marks the success state so the completion
     * listener opens Result. It then plays smile.mp4 from Downloads if present, otherwise the
     * bundled raw smile video.
     */
    private void showSuccessVideo() {
		amountsq.setVisibility(View.INVISIBLE);
		beforeImage.setVisibility(View.INVISIBLE);
		myMediaController.setVisibility(View.INVISIBLE);

		playbackState=PLAYBACK_VIEW;
		videoView.setBackgroundColor(1);
		String pathNameBase=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		File videoFile= new File (pathNameBase+"/smile.mp4");
		if (videoFile.exists())
		{
			videoView.setVideoPath(videoFile.getAbsolutePath());
		}
		else
		{
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +  R.raw.smile);
			videoView.setVideoURI(uri);
		}
		videoView.setVisibility(View.VISIBLE);
		videoView.start();

	}

    /**
     * Shows the grid again. If a video is still playing it only calls resume; otherwise it
     * attaches the controller and plays donate.mp4 from Downloads, falling back to the bundled raw
     * donate video. playbackState is left as it is.
     */
    private void showDonateVideo() {

		myMediaController.setVisibility(View.INVISIBLE);
		amountsq.setVisibility(View.VISIBLE);
		// The isPlaying check keeps a running video from restarting on each call.
		if (videoView.isPlaying())
		{
			videoView.resume();
			return;
		}

	       	  videoView.setVisibility(View.VISIBLE);
			  videoView.requestFocus();
			  videoView.setBackgroundColor(Color.TRANSPARENT);
		      videoView.setMediaController(myMediaController);

		String pathNameBase=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		File videoFile= new File (pathNameBase+"/donate.mp4");
		if (videoFile.exists())
		{
			videoView.setVideoPath(videoFile.getAbsolutePath());
		}
		else
		{
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +  R.raw.donate);
			videoView.setVideoURI(uri);
		}
	       	  videoView.start();
	}

    private void stopVideo() {
        videoView.stopPlayback();
	}
 }
