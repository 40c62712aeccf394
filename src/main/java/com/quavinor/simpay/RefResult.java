/*
 * Shows the outcome of a mobile order as two QR bitmaps, a boxed text image and a result line,
 * then returns to NewMainScreen. The encoded text comes from Confirm.phoneNumber when
 * EnterAmount.referenceRoute is set, and from the static qrText otherwise. Both buttons, and the
 * Back key through Next, first draw the whole layout into a shared bitmap with captureView and
 * write it as a numbered PNG with saveBitmap. They then start NewMainScreen through the shared
 * MainActivity.launchIntent with a "where" extra and finish.
 */
package com.quavinor.simpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class RefResult extends Activity {
	TextView titleView,confirmView;
	/**
	 * Set to true only by the map button, just before leaving for NewMainScreen; nothing in this
	 * class sets it back.
	 */
	public static boolean mapClicked = false;
	static Button nextButton;
	ImageButton mapButton;
	/**
	 * Static and set from outside this class; both start as a single space, and onCreate reads
	 * them once.
	 */
	public static String qrText=" ", resultText=" ";
	ImageView barcodeImage, qrImage,confirmAmountImage;
	RelativeLayout rootLayout;
	static Context appContext;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		appContext = this;
		if(LoginScreen.layoutSize.equals("0")) this.setContentView(R.layout.refresult);
		else this.setContentView(R.layout.refresult_big);
        mapButton = (ImageButton)findViewById(R.id.MAP);
        nextButton = (Button)findViewById(R.id.NEXT); 
        rootLayout = (RelativeLayout)findViewById(R.id.myRelative);
        titleView = (TextView)findViewById(R.id.textView2);
		titleView.setText("Mobile Order");
		titleView.setBackgroundColor(Color.LTGRAY);
		confirmView = (TextView)findViewById(R.id.confirm);
		confirmAmountImage = (ImageView)findViewById(R.id.confirmAmtI);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		//detect the width of the screen
		int screenWidth = dm.widthPixels;
		// Each QR side is a third of the screen width, e.g. a width of 1080 pixels gives 360.
		int modSize = (screenWidth / 3);		
		barcodeImage = (ImageView)findViewById(R.id.BR);
        qrImage = (ImageView)findViewById(R.id.QR);
		if (EnterAmount.referenceRoute) {
			barcodeImage.setImageBitmap(ActivityHelper.createQrBitmap(Confirm.phoneNumber,modSize,null,0));
	        qrImage.setImageBitmap(ActivityHelper.createQrBitmap(Confirm.phoneNumber,modSize,modSize,1));
		}
		else {
			barcodeImage.setImageBitmap(ActivityHelper.createQrBitmap(qrText,modSize,null,0));  
	        qrImage.setImageBitmap(ActivityHelper.createQrBitmap(qrText,modSize,modSize,1));  
		}        
		if(LoginScreen.portraitMode) setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        
        confirmView.setText(resultText);
        if (EnterAmount.referenceRoute) drawTextImage(confirmAmountImage,Confirm.phoneNumber);
        else drawTextImage(confirmAmountImage,qrText);
        
		nextButton.setOnClickListener(new OnClickListener(){       
			public void onClick(View v) {
				Bitmap b = captureView(rootLayout);
		    	saveBitmap(b,"Vendtek");
				Bundle b1 = new Bundle();
				// "where" 0 marks the Next path, and the map button sends 1 under the same key.
				// putExtras adds to the shared intent, so extras left on it by earlier screens are
				// sent as well.
				b1.putShort("where",(short) 0);
        		MainActivity.launchIntent.setClass(RefResult.this, NewMainScreen.class);     		
    			MainActivity.launchIntent.putExtras(b1);
    			startActivity(MainActivity.launchIntent); 
    			finish();				
			}			
		});
		mapButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				mapClicked = true;
				Bitmap b = captureView(rootLayout);
		    	saveBitmap(b,"Vendtek");
				Bundle b1 = new Bundle();
				b1.putShort("where",(short) 1);
        		MainActivity.launchIntent.setClass(RefResult.this, NewMainScreen.class);    		
    			MainActivity.launchIntent.putExtras(b1);
    			startActivity(MainActivity.launchIntent); 
    			finish();
			}		
		});
	}
	
    /**
     * Returns the shared ShowLast20Vouchers.voucherBitmap rather than a new bitmap, so the next
     * capture overwrites what an earlier caller received. A view that has not been laid out yet
     * (width plus height is 0) is first measured with no size limit and laid out at that size, so
     * it has dimensions to draw at.
     */
    public Bitmap captureView (View view){ 
        if(view.getWidth() + view.getHeight() == 0){ 
            int specSize = MeasureSpec.makeMeasureSpec(0 , MeasureSpec.UNSPECIFIED); 
            view.measure(specSize , specSize ); 
            view.layout(0 , 0 , view.getMeasuredWidth() , view.getMeasuredHeight()); 
        }         
        int width = view.getWidth(); 
        int height = view.getHeight(); 
        
        // A bitmap of the same size is reused, and drawn again with what the view shows now.
        if(ShowLast20Vouchers.voucherBitmap == null || ShowLast20Vouchers.voucherBitmap.getWidth() != width || ShowLast20Vouchers.voucherBitmap.getHeight() != height){ 
            if(ShowLast20Vouchers.voucherBitmap != null && !ShowLast20Vouchers.voucherBitmap.isRecycled()) 
            	ShowLast20Vouchers.voucherBitmap.recycle(); 
            ShowLast20Vouchers.voucherBitmap = Bitmap.createBitmap(width , height , Bitmap.Config.RGB_565); 
        }               
        // RGB_565 has no alpha channel, so the reused bitmap is filled white first; otherwise
        // transparent parts of the view would keep the previous capture.
        ShowLast20Vouchers.voucherBitmap.eraseColor(android.graphics.Color.WHITE); 
        view.draw(new Canvas(ShowLast20Vouchers.voucherBitmap));
        return ShowLast20Vouchers.voucherBitmap; 
    } 
	@Override
	protected void onSaveInstanceState (Bundle s) {
	 super.onSaveInstanceState(s);
	}
	
	/**
	 * Writes the bitmap as a full-quality PNG into a folder of the given name on external storage.
	 * The file name comes from a rotating index kept under "keyPicInd". A null bitmap writes
	 * nothing and leaves the index unchanged.
	 */
	public void saveBitmap(Bitmap b, String fileName){     
        if (b == null){  
            return;  
        }         
        File folder = new File(Environment.getExternalStorageDirectory(), fileName);      
        if(!folder.exists()){  
            folder.mkdir();  
        }   
        int activePic = 1;
        String ind = ActivityHelper.accessPref(this,"keyPicInd",null,true); 
        String int1;
        // The index runs from 1 to 21 and wraps: a stored "0" gives 1, "20" gives 21 and "21"
        // gives 1 again, so older files are overwritten in turn.
        if (ind.equals("0")) int1 = "1";
        else {
        	int i = Integer.parseInt(ind);
        	if(i<=20) i += 1;
        	else i = 1;
        	int1 = String.valueOf(i);
        }


        activePic = Integer.parseInt(int1);
        // The new index is passed back under the same key before the file is written, so it has
        // already moved on even if the write then fails.
        ActivityHelper.accessPref(this,"keyPicInd",int1,false);
        String name = String.valueOf(activePic)+".png";
        File f = new File(folder, name);        
        try {  
            FileOutputStream fos = new FileOutputStream(f);  
            b.compress(Bitmap.CompressFormat.PNG, 100, fos); 
            fos.flush();  
            fos.close();  
        } catch (FileNotFoundException e) {  
      e.printStackTrace();  
        
        } catch (IOException e) {  
      e.printStackTrace();         
        }     
    }  
	/**
	 * Draws t in a 500 by 80 bitmap inside a rectangle outline inset by 5 pixels. ALPHA_8 stores
	 * only alpha, so only where the outline and text were drawn is kept, not their black color.
	 */
	private void drawTextImage(ImageView iv, String t){
		Paint p = new Paint();
		p.setStrokeWidth((float) 2.0);
		p.setStyle(Paint.Style.STROKE);
	    // 定制画笔颜色
	    p.setColor(Color.BLACK);
	    p.setTextSize(70);
		Bitmap b=Bitmap.createBitmap(500, 80, Bitmap.Config.ALPHA_8); 
		Canvas c = new Canvas(b);
		float x, y = 65;
		c.drawRect(5,5,495,75,p);
		p.setStyle(Paint.Style.FILL);
		// x centers the text width within 500 and then shifts it right by 5; for example, text 300
		// pixels wide gives x = 105.
		x=(500-p.measureText(t))/2+5;
		c.drawText(t,x,y,p);
		iv.setImageBitmap(b);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Key code 4 is Back, which acts as Next: it saves a screenshot and returns to
			// NewMainScreen. Every key returns true, so none of them reach the system.
			if (keyCode == 4) {
				nextButton.performClick();
			}
			return true;
		}
}
