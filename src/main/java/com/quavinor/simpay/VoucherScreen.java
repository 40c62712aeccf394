/*
 * Shows the outcome of a finished purchase as a rendered voucher, and handles printing, sharing
 * and the return to the main screen. The static loaders loadRows or loadVoucher must run before
 * the activity starts. They fill rowData, rowList, transId, serial and batchNumber, which onCreate
 * expands into text lines with EcSoapClient.splitAndExpand and Utils.wrapLines. onCreate picks the
 * lines to show from the multiVoucher, isQuery and transaction-type flags, renders them into
 * voucherImage with two passes of drawLines, and wires the back, print and send buttons. Most
 * state is static and shared with other screens, so reset clears it before the next transaction.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class VoucherScreen extends Activity
{
	
	/**
	 * Holds the most recently created instance; onCreate passes it to buildRefundForm.
	 */
	static Context appContext;

	/**
	 * Text sizes in pixels for drawLines: normal for plain lines, tall for lines carrying the
	 * TALLFONT marker and for drawn exception text.
	 */
	public static int normalFontSize = 30;
	public static int tallFontSize = 50;
	/**
	 * Set when print is clicked and cleared by showButtons and reset; while it is true the
	 * hardware back key does nothing.
	 */
	private static boolean isPrinting;
	/**
	 * Both are rebuilt from rowData in every onCreate. printRows uses true as the last
	 * splitAndExpand argument and printRowsAlt uses printEnabled; only printRows is passed to
	 * PrinterSelector.
	 */
	private static String[] printRows;
	private static String[] printRowsAlt;
	private static boolean showVoucherView;
	static FrameLayout voucherView;
	static TextView statusText;
	static TextView detailText;
	static Button backButton;

	static Button sendButton;
	static Button printButton;
	static MyView realVoucherView;
	/**
	 * A single space is the empty value; reset restores it, and buildRefundClaim prints these
	 * three directly.
	 */
	public static String batchNumber = " ";
	public static String transId = " ";
	public static String serial = " ";
	/**
	 * Parallel arrays with one entry per row, filled only by loadRows; buildRefundForm returns
	 * null while either is null.
	 */
	public static String[] transIds;
	public static String[] serials;
	/**
	 * Created anew in each onCreate on the main looper; showButtons posts through it, so it needs
	 * onCreate to have run first.
	 */
	public static Handler handler;
	
	String paKey;
	static String[] rowData;
	static LinkedList<String[]> rowList;
	/**
	 * rowCount is the number of rows loaded; currentIndex is the zero-based voucher now being
	 * printed and is compared against totalCount or Confirm.baseQuantity.
	 */
	public static int rowCount;
	public static int totalCount;
	public static int currentIndex;
	public static boolean printEnabled;
	static View voucherDrawView;
	public static Bitmap voucherImage;
	public static boolean isQuery;
	public static boolean multiVoucher;
	public static boolean isBulk;
	public static boolean allowShow;
	public static boolean skipFlush;
	public static String blankText=""; 
	public static boolean refundMode;
	public static String[] refundLines;
	public static String[] lastLines;
	
			/**
			 * Runs on the main thread through handler. 0 is View.VISIBLE, so back always reappears
			 * and send reappears only for queries.
			 */
			static Runnable showButtonsTask = new Runnable() {
				public void run() {
							backButton.setVisibility(0);
							
							if (isQuery)
							sendButton.setVisibility(0);
				}

};
@Override
protected void onCreate(Bundle savedInstanceState)
  {	  super.onCreate(savedInstanceState);
	AppUtils.acquireWakeLock(this);
	appContext=this;
	// "0" selects the small layout; any other value selects the big one.
	if (LoginScreen.layoutSize.equals("0"))
		setContentView(R.layout.voucher);
	else
		setContentView(R.layout.voucher_big);
	// Print-related key read from preferences and handed to PrinterSelector and the print prompt.
	paKey=EcSoapClient.accessPref(this, "keyPA", null, true);
	
	voucherView = (FrameLayout)findViewById(R.id.myVoucherView);
	statusText=(TextView)findViewById(R.id.textView2);
	detailText=(TextView)findViewById(R.id.textView3);
	statusText.setBackgroundColor(0xffcccccc);
	String statusMessage=" ";
	try{
	// Taken from the StatusDescription tag of the last response. The literal "null" falls back to
	// ID_VOUCHER, and EL transactions show blankText; any exception leaves the single space.
	statusMessage=EcSoapClient.extractTag(EcSoapClient.resultMessage, "StatusDescription");
	if (statusMessage.equals("null"))
	statusMessage=getString(R.string.ID_VOUCHER);
	
	if (Confirm.transactionType.equals("EL"))
	  statusMessage=blankText;
	
	}catch (Exception e)
	{e.printStackTrace();}
	statusText.setText(statusMessage);
	backButton=(Button)findViewById(R.id.BACK);
	
	sendButton=(Button)findViewById(R.id.SEND);
	printButton=(Button)findViewById(R.id.Print);
	realVoucherView=(MyView)findViewById(R.id.realVoucher);

		 // 4 is View.INVISIBLE; send stays hidden unless the query branch or showButtonsTask shows
		 // it.
		 sendButton.setVisibility(4);
	
	String country=EcSoapClient.accessPref(this, "keyCountry", null, true);
	
	// Message 0 moves to the next voucher. With minOrderWaived, bulk mode counts against
	// Confirm.baseQuantity (for 3, indices 0 to 2, after which nothing happens) and otherwise
	// against totalCount, clicking print again for each index. Without minOrderWaived, the next
	// index restarts Result with code 2 and quantity "1" and closes this screen. When none remain,
	// only the back button is shown.
	handler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        msg.getData();
	       
	        if (msg.what==0)
	        {
	        	 if (AmountScreen.minOrderWaived) 
	        	 {                                                                                   
	        		 if (isBulk)
	        		 {
	        			 if (currentIndex<Confirm.baseQuantity-1 )
	        			 {
	        			   currentIndex++;
	        			   printButton.performClick();
	        				 
	        			 }
	        			 
	        		 }
	        		 else
		 {
		        	 if (currentIndex<totalCount-1)
		        	 {
		        		 currentIndex++;
		        			
		        		 printButton.performClick();
		        			
		        	 }
		        	 else {
		        		    backButton.setVisibility(0);
		        			
		        		}
		        	 
		 }
	        	 }     
	        	 else {
	        	 if (currentIndex<totalCount-1)
	        	 {
	        		currentIndex++;
	     
	     Result.setResultCode(2);
	     
	     Bundle b2=new Bundle();
	     b2.putString("quentity", "1");
	     MainActivity.launchIntent.setClass(VoucherScreen.this, Result.class);
	     
	     MainActivity.launchIntent.putExtras(b2);
	     
	     startActivity(MainActivity.launchIntent);
	     finish();
	        	 }
	        	 else {
	        	    backButton.setVisibility(0);
	        	}}
	        }}
	};
		
	// For the stored country values "4" and "12", the voucher is shown only if allowShow is set;
	// every other value always shows it.
	if (country.equals(Integer.toString(4))||country.equals(Integer.toString(12)))
	{
		showVoucherView=allowShow;
	}
	else
		showVoucherView=true;
	
	   DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Screen width minus 100 pixels, for example 1080 becomes 980. It is used for the view,
	    // for text wrapping and for the bitmap width.
	    int width = metrics.widthPixels-100;
	    MyView.setScreenHeight(metrics.heightPixels);
	    MyView.setScreenWidth(width);
	    
		int numEscapeSq=EcSoapClient.countEscapeSequences(EcSoapClient.keyBytes);
		realVoucherView.loadImages(this, numEscapeSq);
		// These are static and would otherwise keep the previous transaction's lines.
		voucherText=null;
		voucherLines=null;
		saveIsMulti=EcSoapClient.accessPref(this, "keySaveIsMulti", null, true);
       
		 multiRows=new LinkedList<String[]>();
		
		if (multiVoucher)
		{
			// Each row in rowList is expanded into its own line array in multiRows, and the
			// on-screen voucher is hidden. The loop needs rowList to hold at least rowCount
			// entries; rowList is dropped afterwards.
			if (AmountScreen.minOrderWaived)
			{
				
				for (int i=0;i<rowCount;i++)
				{
				
				String[] lines=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowList.get(i), true));
				multiRows.add(lines);
				    showVoucherView=false;
				}
				
				
				rowList=null;
			}
			else
			{
				// voucherText always passes true as the last flag, while voucherLines follows
				// printEnabled.
				voucherText=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, true));
				voucherLines=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, printEnabled));
			}
			
		} 
		else if (Confirm.transactionType.equals("EL"))
		{
			// EL transactions first merge top-up information into the shared product detail.
			ProductScreen.productDetail=AppUtils.applyTopupInfo(ProductScreen.productDetail);
			voucherText=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, true));
			voucherLines=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, printEnabled));
		}
		
		else {
			voucherText=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, true));
			voucherLines=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, printEnabled));
		     
		}
		
		
		// Queries replace the voucher with one entry built from the QueryRes tag plus the booking
		// reference passed in the intent extra "ref". That text goes into detailText, and the
		// voucher frame is hidden.
		if (isQuery)
		{try{
			voucherLines=new String[1];
			Bundle bundle=getIntent().getExtras();
			if (isQuery)
			{
				voucherLines[0]=EcSoapClient.extractTag(EcSoapClient.resultMessage, "QueryRes")+"\n"+getString(R.string.ID_BOOKREF)+bundle.getString("ref");
			}
			else
				voucherLines[0]=EcSoapClient.extractTag(EcSoapClient.resultMessage, "QueryRes");
		 voucherView.setVisibility(4);
		 detailText.setText(voucherLines[0]);
		 statusText.setText(getString(R.string.ID_CONFIRM));
			}catch (Exception e)
			{e.printStackTrace();}
			 
		}
		
		if (Confirm.transactionType.equals("EL"))
		{ ProductScreen.productDetail=AppUtils.applyTopupInfo(ProductScreen.productDetail);}
		// Print rows come from the current rowData whichever branch ran above; in the multi-row
		// case that is the last row loaded.
		printRows=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, true));
		printRowsAlt=Utils.wrapLines(EcSoapClient.splitAndExpand(this, ProductScreen.productDetail, false, rowData, printEnabled));
		realVoucherView.setStringVoucher(voucherLines);
		ViewGroup.LayoutParams layoutParams = realVoucherView.getLayoutParams();
		layoutParams.width=width;
		realVoucherView.setLayoutParams(layoutParams);
		// cursorY is the shared vertical drawing position in EcSoapClient; drawing starts from the
		// top.
		EcSoapClient.cursorY=0;
		// When the voucher is hidden, only a success message is shown.
		if (!showVoucherView)
		{
			voucherView.setVisibility(4);
			realVoucherView.setVisibility(4);
			detailText.setText(getString(R.string.ID_SUCCESS));
		}
		
		
		// The bitmap is rendered only when pushOn is off.
		if (!LoginScreen.pushOn)
			drawVoucher(voucherLines, width);
		
		EcSoapClient.cursorY=0;
		if (!isQuery)
		{
			if (LoginScreen.pushOn)
			  sendButton.setVisibility(4);
		}
		else
		{
			 sendButton.setVisibility(0);
			 sendButton.setText(getString(R.string.ID_NEXT));
			 backButton.setText(getString(R.string.ID_BACK));
		}
		
		// EP, VA and VP transactions print a refund claim built from transId, serial and
		// batchNumber; every other type prints the voucher lines.
		if (Confirm.transactionType.equals("EP")||Confirm.transactionType.equals("VA")||Confirm.transactionType.equals("VP"))
		{
			refundLines=new String[2];
			refundLines=buildRefundClaim(this);
		}
		else 
		     refundLines=voucherLines;
		
		if (Confirm.transactionType.equals("EL"))
		  detailText.setText(EcSoapClient.resultMessage);
		// Clears the query and refund flags and all static state, reopens NewMainScreen with where
		// 0, and runs finishBatch before closing. reset already nulls the shared view fields at
		// this point.
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				refundMode=false;
			          Bundle bundle=new Bundle();
				      bundle.putShort("where",(short) 0);
				    isQuery=false;
				reset();
				      MainActivity.launchIntent.setClass(VoucherScreen.this, NewMainScreen.class);
				      MainActivity.launchIntent.putExtras(bundle);
				     startActivity(MainActivity.launchIntent);
				     finishBatch(VoucherScreen.this);
				     finish();
				     realVoucherView=null;
				     System.gc();
			}
			
		});
		
		
		
		//Queries  don't need   printing
			if (!LoginScreen.pushOn)
				printButton.setVisibility(4);
		else if  (isQuery)
		{
			voucherText=new String[1];
			voucherText[0]=detailText.getText().toString()+"\n\n\n";
			printButton.setVisibility(4);
		}
		else
		printButton.setVisibility(0);
		 // Stays null unless loadRows filled transIds and serials.
		 refundForm=buildRefundForm(appContext);
		 // Hands printRows to PrinterSelector and refundLines to the print prompt, then hides
		 // print. For printer types "3" and "4" it also hides back and send, which come back only
		 // through showButtons.
		 printButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
				  refundMode=true;	
				  isPrinting=true;
				  
				  String printerType = EcSoapClient.accessPref(VoucherScreen.this, "keyPT", null, true);
				  new PrinterSelector(VoucherScreen.this, paKey,printRows);
				  AppUtils.showPrintPrompt(VoucherScreen.this, paKey, refundLines);
				  printButton.setVisibility(4);
				  if (printerType.equals("3")||printerType.equals("4"))
				    {
					 backButton.setVisibility(4);
					 sendButton.setVisibility(4);
				    }
				}
				
			});
		
		// Outside a query, this saves voucherImage and shares it. A failure shows a dialog and
		// returns before finishBatch. For a query it moves on to Result with code 31.
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			//If query, fire query, else send mail
			public void onClick(View v) 
			{
				 if (!isQuery)
				  {	
				   saveBitmap(voucherImage, "Vendtek", "Voucher");
				   try
				   {
				   sendMail("Vendtek");
				   }catch (Exception e)
				   {
					  Dialog alertDialog = new AlertDialog.Builder(VoucherScreen.this).setTitle("Your system doesn't support a sending mail action!").setMessage(e.getMessage()).
				         setPositiveButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener()
				         {
				             public void onClick(DialogInterface dialog, int whichButton)
				             {
				                 dialog.dismiss();
				             }
	                     }).create();
				        alertDialog.setCancelable(false);
				        alertDialog.show();
	               
				        return;
				   }
				   finishBatch(VoucherScreen.this);
				 }
				 else
				 {
					 Result.setResultCode(31); 
					 
					    MainActivity.launchIntent.setClass(VoucherScreen.this, Result.class);
					    
					    
					     startActivity(MainActivity.launchIntent);
					     finish();
				 }
			}
			
		});
		
		// With pushOn, printer types "2", "3" and "4" start printing as soon as the screen opens.
		if (LoginScreen.pushOn)
		{
			String printerType = EcSoapClient.accessPref(this, "keyPT", null, true);
		    
    		if (printerType.equals("2") )
    			printButton.performClick();
			
    					if (printerType.equals("3")||printerType.equals("4") )
    					printButton.performClick();
			
		}
	  }
	
	/**
	 * When minOrderWaived is set, each id in Utility.recentItems is parsed as an int and deleted
	 * from PinBatchDb. A non-numeric id throws NumberFormatException. The flag is then recomputed
	 * from whether a record is still stored for Confirm.pin and Confirm.serial.
	 */
	private static void finishBatch(Context context)
	{
		  if (AmountScreen.minOrderWaived)  
		  {
			   PinBatchDb bRec=new PinBatchDb(context);
			   bRec.open();
			   for (int j=0;j<Utility.recentItems.size();j++) 
			   {
				   
				  bRec.deletePin(Integer.parseInt(Utility.recentItems.get(j)), false);
				   
			   }
			   PinBatchDb.close();
		  }
		  
		  AmountScreen.minOrderWaived=AppUtils.hasStoredRecord(context, Confirm.pin, Confirm.serial);
		  
		
	}
	
	/**
	 * Clears the static transaction and view state and leaves rowData as a fresh 10-slot array of
	 * nulls. It then sleeps the calling thread for 500 ms, which is the main thread on the
	 * back-button path.
	 */
	public static void reset()
	{isQuery=false;
    batchNumber = " ";
    serial = " ";
    transId = " ";
    refundMode=false;
    
	voucherView = null;
	
	isPrinting=false;
	statusText = null;

	backButton = null;

	realVoucherView=null;
	rowData=new String[10];
	rowList = null;
	totalCount=0;
	rowCount = 0;
    currentIndex=0;
    voucherDrawView=null;
	bmpImage=null;
	voucherImage=null;
	multiVoucher=false;
	System.gc();
	try {
		Thread.sleep(500);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}}
	/**
	 * In demo mode there is one 8-slot row with only slot 0 set. Otherwise each transData row
	 * needs at least 7 entries: they are copied, and slots 7 to 9 are padded with " ". transId,
	 * serial and batchNumber end up holding the last row's values.
	 */
	public static void loadRows(Context context, String rId, String[][] transData)
	{
		
		   if (LoginScreen.demoMode)
		   {
			   rowData=new String[8];
					   rowData[0]="DEMO";
			   rowList=new LinkedList<String[]>();
			   rowList.add(rowData);
			   rowCount=1;
			 }
		   else{
		   // transIds and serials are sized here to match the rows, and are left untouched in demo
		   // mode.
		   rowCount = transData.length;
		   rowList = new LinkedList<String[]>();
		   
		 //build temp array
		
		   transIds = new String[rowCount];
		   serials = new String[rowCount];
		   for (int i = 0; i < rowCount; i++)
		   {

			   
				   // A new array is made on each pass; reusing one would make every entry in
				   // rowList the same array holding the last row.
				   rowData = new String[10];
				   rowData[0] = transData[i][0];
				   rowData[1] = transData[i][1];
				   rowData[2] = transData[i][2];
				   rowData[3] = transData[i][3];
				   rowData[4] = transData[i][4];
				   rowData[5] = transData[i][5];
				   rowData[6] = transData[i][6];
				   rowData[7] = " ";
				   rowData[8] = " ";
				   rowData[9] = " ";
				   transId = rowData[1];
				   transIds[i] = rowData[1];
				   serial = rowData[2];
				   serials[i] = rowData[2];
				   batchNumber = rowData[3];
				   // This fixed value is treated as an empty batch and replaced with a single
				   // space.
				   if (batchNumber.equals("202020202020202020202020202020"))
				   batchNumber=" ";
				   
				   rowList.add(rowData);
			   
		   }}
		   
		
	   }
	
	
	/**
	 * Single-row counterpart of loadRows that does not touch rowList, transIds or serials. In demo
	 * mode it builds one 8-slot "DEMO" row; with fallBack it copies slots 0 to 6 of singleRow,
	 * which must have at least 7 entries, and pads to 10. Otherwise it parses the response rId
	 * into an 8-slot row ending with the auth code and hands rId to accessPref under
	 * "pinlessResponse.bin".
	 */
	public static void loadVoucher(Context context, String rId, boolean fallBack,String[] singleRow)
	{
		if (LoginScreen.demoMode) 
		{rowData=new String[8];
		rowData[0]="DEMO";}
		else
		{
		if( fallBack)
			{

				rowData = new String[10];
				rowData[0] = singleRow[0];
				rowData[1] = singleRow[1];
				rowData[2] = singleRow[2];
				rowData[3] = singleRow[3];
				rowData[4] = singleRow[4];
				rowData[5] = singleRow[5];
				rowData[6] = singleRow[6];
				rowData[7] = " ";
				rowData[8] = " ";
				rowData[9] = " ";
				transId = rowData[1];
				serial = rowData[2];
				batchNumber = rowData[3];
				
			}
		else
		  {
			PaymentData pRes=EcSoapClient.parseResponse(context, rId);
			
				rowData = new String[8];
				rowData[0] = pRes.getPin();
				rowData[1] = pRes.getTransNum();
				rowData[2] = pRes.getPinSerial();
				rowData[3] = pRes.getPinBatch();
				rowData[4] = pRes.getExpiryDate();
				rowData[5] = pRes.getCustom1();
				rowData[6] = pRes.getCustom2();
				rowData[7] = pRes.getAuthCode();
				
				
				transId = rowData[1];
				serial = rowData[2];
				batchNumber = rowData[3];
				
				EcSoapClient.accessPref(context, "pinlessResponse.bin", rId, false);
			
		}}
	}
	
	
	
	/**
	 * Shared by every drawLines call; each line sets its own text size before drawing.
	 */
	public static Paint paint=new Paint();
	
	static Bitmap bmpImage;
	static String[] drawLines;
	/**
	 * Per instance, so only the first saveBitmap call on this screen writes a file; later sends
	 * reuse the stored index.
	 */
	boolean canSaveImage=true;
	public void saveBitmap(Bitmap bitmap, String foldername, String filename) 
	  {
		if (canSaveImage)
		{canSaveImage=false;
			String indexStr;

	        File folder = new File(Environment.getExternalStorageDirectory(), foldername);

	             if(!folder.exists())
	             {
	                 folder.mkdir();
	             }

	         // Stored index rotation: "0" becomes 1, n up to 20 becomes n+1, and anything above 20
	         // wraps to 1. For example 20 becomes 21 and 21 becomes 1, so files 1.png to 21.png
	         // are reused.
	         indexStr=EcSoapClient.accessPref(this, "keyPicInd", null, true);
	         if (indexStr.equals("0"))
	         {
	        	 indexStr="1";
	        	 
	         }
	         else
	         {
	        	 int curIndex=Integer.parseInt(indexStr);
	        	 indexStr=Integer.toString(curIndex<=20?curIndex+1:1);
	        	 
	         }
	         EcSoapClient.accessPref(this, "keyPicInd", indexStr, false);
	         filename=indexStr+".png";
	             File file = new File(folder, filename);
	     try {
	        FileOutputStream fOut = new FileOutputStream(file);
	        // PNG is lossless, so the quality value 100 has no effect. A failed open or write is
	        // only printed, and sendMail still shares that path.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}}
	 /**
	  * Draws each entry of drawLines at cursorY. STOP, FORCE and PPRT draw nothing. ISIMAGE!n
	  * draws image n, counted from 1; PQRC and P128 draw generated codes of 200 and 50 pixels
	  * height, advancing cursorY by that much. All other entries are wrapped text, and INMIDDLE
	  * lines pass 1 instead of 0 after viewW.
	  */
	 static void drawLines(Canvas myCanvas,int viewW)
	 {try{
		 for (int i=0;i<drawLines.length;i++)
	{
		    	if (drawLines[i].equals("STOP"))
		    	{ }
		    	else if (drawLines[i].equals("FORCE"))
		    	{
		    	if (LoginScreen.demoMode)
		    	{}
		    	} 
		    	else if (drawLines[i].equals("PPRT"))
		    	{//don't render with ending PPRT
		    	}
		    	else if (drawLines[i].startsWith("ISIMAGE!"))
		    	{
		    		// The number after the 8-character ISIMAGE! prefix, so "ISIMAGE!2" draws
		    		// images[1] and advances by the height of getImage(2).
		    		int index=Integer.parseInt(drawLines[i].substring(8));
		    		
		    		if ((MyView.images!=null ))
		    		{		    
		    			if (index<=MyView.images.length)
		    			{

		    			
		    			myCanvas.drawBitmap(MyView.images[index-1], 0, EcSoapClient.cursorY, paint);
		    			
		    			EcSoapClient.cursorY+=MyView.getImage(index).getHeight();
		    			}
		    		}
		    	}
		    	else if (drawLines[i].startsWith("PQRC"))
		    	{
		    		
		    		myCanvas.drawBitmap(EcSoapClient.createQrBitmap(drawLines[i].substring(4), 200, 200, 1), 0, EcSoapClient.cursorY, paint);
		    		EcSoapClient.cursorY+=200;
		    	}
		    	else if (drawLines[i].startsWith("P128"))
		    	{
		    		
		    		myCanvas.drawBitmap(EcSoapClient.createQrBitmap(drawLines[i].substring(4), 200, 50, 0), 0, EcSoapClient.cursorY, paint);
		    		EcSoapClient.cursorY+=50;
		    	}
		    	else if (drawLines[i].indexOf("INMIDDLE")!=-1)
		    	{
		    		String flatLine=drawLines[i].replace("INMIDDLE", "");
		    		if (flatLine.indexOf("TALLFONT")!=-1)
		    		{
		    			// Splitting on the marker and rejoining the pieces removes every TALLFONT,
		    			// so "ATALLFONTB" becomes "AB".
		    			String[] chunks=flatLine.split("TALLFONT");
		    			
		    			StringBuffer sp=new StringBuffer();
		    			for (int j=0;j<chunks.length;j++)
		    			{
		    				sp.append(chunks[j]);
		    				
		    			}
		    			
		    			paint.setTextSize(tallFontSize);
		    			EcSoapClient.drawWrappedText(myCanvas, paint, sp.toString(), Color.BLACK,tallFontSize, viewW, 1, 50);
		    		}
		    		else
		    		{
		    	     paint.setTextSize(normalFontSize);
		    		EcSoapClient.drawWrappedText(myCanvas, paint, flatLine, Color.BLACK,normalFontSize, viewW, 1, 50);}
		    	}
		    	
		    	else if (drawLines[i].indexOf("TALLFONT")!=-1)
		    	{
		    		String[] chunks=drawLines[i].split("TALLFONT");
		    		
		    		StringBuffer sp=new StringBuffer();
	    			for (int j=0;j<chunks.length;j++)
	    			{
	    				sp.append(chunks[j]);
	    				
	    			}
	    			
	    			paint.setTextSize(tallFontSize);
	    				EcSoapClient.drawWrappedText(myCanvas, paint, sp.toString(), Color.BLACK,tallFontSize,viewW,0, 50);
	    		}
		    	else {
		    		paint.setTextSize(normalFontSize);
		    		EcSoapClient.drawWrappedText(myCanvas, paint, drawLines[i], Color.BLACK,normalFontSize, viewW, 0, 50);}
		    	
		    	}
		 }catch (Exception e)
		        {
				 paint.setTextSize(tallFontSize);
				 EcSoapClient.drawWrappedText(myCanvas, paint, e.toString(), Color.BLACK,tallFontSize,viewW,0, 50);
				 
			   }
	
	}
	/**
	 * The first pass draws onto a canvas with no bitmap only to accumulate cursorY. That total
	 * becomes the bitmap height, and cursorY is reset before the real pass. createBitmap rejects a
	 * zero height, so the lines must advance cursorY. -1 is opaque white.
	 */
	private void drawVoucher(String[] voucherLines,int viewW)
	{
		this.drawLines=voucherLines;
		View  cv=new View(this);
		Canvas myCanv=new Canvas();
		lastLines=drawLines;
		// first pass only measures the total height
		   drawLines(myCanv,viewW);
		  
		 voucherImage=Bitmap.createBitmap(viewW, EcSoapClient.cursorY , Bitmap.Config.ARGB_8888);
		 EcSoapClient.cursorY=0;
		
		Canvas c=new Canvas(voucherImage);
		
		c.drawColor(-1);
		 drawLines(c,viewW);
		
		cv.draw(c);
		cv.invalidate();
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    // Back acts like the back button only when not printing. Returning true consumes every
	    // key, so back never closes the activity directly.
	    if(keyCode == KeyEvent.KEYCODE_BACK&&!isPrinting)     
	    	backButton.performClick();
	       
	        
	    return true;
	    }
	    
	    /**
	     * Clears isPrinting and posts the button task to the main looper, so it can be called from
	     * another thread.
	     */
	    public static void showButtons()
	    {
	    	
	    	isPrinting=false;
	    	
	    	handler.post(showButtonsTask);
	    	
	    }
	    
	   
	    /**
	     * Returns a centred header and a body built from Confirm.title, Confirm.amount, the
	     * current transId, serial and batchNumber, the current time and the stored receipt number.
	     * It needs a loader to have run first.
	     */
	    private static String[] buildRefundClaim(Context context)
		{   String[] initLines=new String[2];
		  initLines[0]="INMIDDLE******REFUND CLAIM FORM******\n";
		  initLines[1]="Product: "+Confirm.title+"\n"+"Amount: "+Confirm.amount+"\n"+"Trans: "+transId+"\n"+"Serial: "+serial+"\n"+"Batch: "+batchNumber+"\n"+"Date/Time: "+EcSoapClient.formatNow(true)+"\n"+"Rec.No. "+EcSoapClient.accessPref(context, "keyRec", null, true)+"\n"+"please contact customer support for instruction on how to send this receipt and obtain a refund"+"\n\n\n";
	      return initLines;
		}
	    
	    /**
	     * Lists one numbered Trans/Serial pair per entry in transIds, for example "1) Trans:
	     * a\nSerial: b \n2) Trans: …". serials must be at least as long as transIds.
	     */
	    private static String[] buildRefundForm(Context context)
		{   String[] initLines=new String[2];
		
			int i;
			if (transIds==null)
				return null;
			if (serials==null)
				return null;
			
		  StringBuffer buffer=new StringBuffer();
		  for (i=0;i<transIds.length;i++)
		  {
			  buffer.append(Integer.toString(i+1)+") Trans: "+transIds[i]);
			  buffer.append("\n");
			  buffer.append("Serial: "+serials[i]);
			  buffer.append(" \n");
		  }
		  String refundString=new String(buffer);
		  initLines[0]="INMIDDLE******REFUND CLAIM FORM******\n";
		  initLines[1]="Product: "+Confirm.title+"\n"+"Amount: "+Confirm.amount+"\n"+refundString+"Batch: "+batchNumber+"\n"+"Date/Time: "+EcSoapClient.formatNow(true)+"\n"+"Rec.No. "+EcSoapClient.accessPref(context, "keyRec", null, true)+"\n"+"please contact customer support for instruction on how to send this receipt and obtain a refund"+"\n\n\n";
	      return initLines;
		}
	    static String[] voucherText;
	    static String[] voucherLines;
	    /**
	     * One wrapped line array per row, filled only in the waived multi-voucher case.
	     */
	    static LinkedList<String[]> multiRows;
	    public static String[] refundForm;
	    String saveIsMulti;
		 private void sendMail(String foldername)
		  {
	         String indexStr=EcSoapClient.accessPref(this, "keyPicInd", null, true);
		        
		        File folder = new File(Environment.getExternalStorageDirectory(), foldername);
		        File f = new File(folder.getPath() + File.separator+ indexStr+".png");

		         Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		         sharingIntent.setType("image/*");
		         Uri screenshotUri = Uri.fromFile(f);
		         sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		         startActivity(sharingIntent);
		  }
}
