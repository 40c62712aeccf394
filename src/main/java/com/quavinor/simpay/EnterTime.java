/*
 * Lets the user choose a begin and end date and time, then packs them into one digit string for
 * the Result screen. Tapping a field sets a flag naming that field and posts a message to
 * pickerHandler, which opens a date or time dialog. The static listeners write the chosen value
 * into the flagged field and clear the flags. Year, month, day, hour and minute are static and
 * shared by both pickers, so each dialog opens at the last chosen value. Next converts the four
 * fields into resultText before starting Result.
 */
package com.quavinor.simpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class EnterTime extends Activity 
{
	/**
	 * Static so the static listeners and setters can reach the fields; they point at the views of
	 * the most recent onCreate.
	 */
	static EditText beginDate;
	static EditText beginTime;
	static EditText endDate;
	static EditText endTime;
	Button btnNext;
	Button btnBack;
	/**
	 * Shared picker state; month is zero-based as Calendar returns it, and setDateText adds one
	 * when printing.
	 */
	private static int year;  
    private static int month;  
    private static int day;
    private static int minute;
    private static int hour;
    /**
     * Each flag records which field opened the current picker: 1 begin date, 2 begin time, 3 end
     * date, 4 end time.
     */
    private static boolean btn1check = false;
    private static boolean btn2check = false;
    private static boolean btn3check = false;
    private static boolean btn4check = false;
    public static String resultText;
    /**
     * Set through setLabelText before this screen is created, and shown in the info view.
     */
    private static String title = "";
    
    TextView info;
    Calendar c;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		AppUtils.acquireWakeLock(this);
		if(LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.time);
		else
			setContentView(R.layout.time_big);
		
		info = (TextView) findViewById(R.id.textView2);
		info.setText(title);
		info.setBackgroundColor(Color.LTGRAY);
		
		// Seeds hour and minute for the time picker; the date values are set again in
		// initDefaultDate.
		c = Calendar.getInstance();  
        year = c.get(Calendar.YEAR);  
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
		
		btnNext = (Button)findViewById(R.id.NEXT);
		btnBack = (Button)findViewById(R.id.BACK);
		beginDate = (EditText)findViewById(R.id.editText1);
		beginTime = (EditText)findViewById(R.id.editText2);
		endDate = (EditText)findViewById(R.id.editText3);
		endTime = (EditText)findViewById(R.id.editText4);
		
		// Non-focusable fields never open the soft keyboard, so a tap goes straight to the click
		// listener that shows a picker.
		beginDate.setFocusable(false);
		beginTime.setFocusable(false);
		endDate.setFocusable(false);
		endTime.setFocusable(false);
		
		if(LoginScreen.portraitMode) 
		{
			EnterTime.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        else 
        {
        	EnterTime.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		
		/*default result*/
        initDefaultDate();
        // The default range covers the whole current day, from 00:00 to 23:59.
        beginTime.setText("00:00");
        endTime.setText("23:59");
        
		/********button**********/
		beginDate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Message pluginMess = new Message();  
				// what 0 asks the handler for a date picker, and 1 asks for a time picker.
				pluginMess.what = 0; 
				btn1check = true ;
				pickerHandler.sendMessage(pluginMess); 
			}
		});
		
		beginTime.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Message pluginMess = new Message();  
				pluginMess.what = 1; 
				btn2check = true ;
				pickerHandler.sendMessage(pluginMess); 
			}
		});
		
		endDate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Message pluginMess = new Message();  
				pluginMess.what = 0; 
				btn3check = true ;
				pickerHandler.sendMessage(pluginMess);
			}
		});
		
		endTime.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Message pluginMess = new Message();  
				pluginMess.what = 1; 
				btn4check = true;
				pickerHandler.sendMessage(pluginMess);
			}
		});
		
		btnNext.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resultText = null;
				
				String time1 = beginDate.getText().toString();
				String time2 = beginTime.getText().toString();
				String time3 = endDate.getText().toString();
				String time4 = endTime.getText().toString();
				
				// Relies on the fixed yyyy-MM-dd and HH:mm formats the setters write: the date
				// keeps the last two year digits plus month and day (yyMMdd), and a time such as
				// "09:05" becomes "090500".
				String b_date = time1.substring(2,4) + time1.substring(5,7) + time1.substring(8,10);
				String b_time = time2.substring(0,2) + time2.substring(3,5) + "00";
				String e_date = time3.substring(2,4) + time3.substring(5,7) + time3.substring(8,10);
				String e_time = time4.substring(0,2) + time4.substring(3,5) + "00";
				
				// The result is 24 digits: the begin yyMMddHHmmss followed by the end
				// yyMMddHHmmss, with the seconds always 00.
				resultText = b_date + b_time + e_date + e_time;
				MainActivity.launchIntent.setClass(EnterTime.this, Result.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Bundle myBundle = new Bundle();
				// where=1 goes on the shared intent for NewMainScreen; LoginScreen and MapActivity
				// send 0.
				myBundle.putShort("where", (short) 1);
				MainActivity.launchIntent.setClass(EnterTime.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(myBundle);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		
	}
	
	public static void setLabelText(String label)
	{
		title = label;
	}
	
	private static void setDateText(EditText editText) 
	{  
		// Pads month and day to two digits and shifts month up from zero-based, so month 2 and day
		// 7 print as "-03-07", which is the fixed width the substring offsets in Next depend on.
		editText.setText(new StringBuilder().append(year).append("-")  
                .append((month + 1) < 10 ? "0" + (month + 1) : (month + 1)).append("-")  
                .append((day < 10) ? "0" + day : day)); 
	} 
	
	private static void setTimeText(EditText editText) 
	{  
		// Pads to two digits, so hour 9 and minute 5 print as "09:05".
		editText.setText(new StringBuilder()  
              .append((hour) < 10 ? "0" + (hour) : (hour)).append(":")  
              .append((minute) < 10 ? "0" + (minute) : (minute))); 
		
	}  
	
	private static DatePickerDialog.OnDateSetListener DateListener = new DatePickerDialog.OnDateSetListener() 
	{
		@Override
		public void onDateSet(DatePicker datePicker, int year1, int monthOfYear, int dayOfMonth) 
		{
			year = year1;  
	        month = monthOfYear;  
	        day = dayOfMonth;
	        // The begin date takes priority if both date flags are set; both flags are cleared
	        // afterwards so the next tap starts fresh.
	        if(btn1check)
	        	setDateText(beginDate);
	        else if (btn3check)
	        	setDateText(endDate);
	        btn1check = false;
	        btn3check = false;
		}
	};
	
	private static TimePickerDialog.OnTimeSetListener TimeListener = new TimePickerDialog.OnTimeSetListener(){  
		  
        @Override  
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {   
            hour = hourOfDay;
            minute = minuteOfHour;  
            if(btn2check)
            	setTimeText(beginTime);
            else if (btn4check)
            	setTimeText(endTime);
            btn2check = false;
            btn4check = false;
        }  
	}; 
	
	/**
	 * The handler uses the looper of the thread that creates the activity, which is the UI thread,
	 * so the dialogs are shown there.
	 */
	@SuppressLint("HandlerLeak")
	Handler pickerHandler = new Handler() 
	{
	public void handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
		case 0: 
		{
			showPicker(EnterTime.this,0);
			break;
		}
		case 1:
		{
			showPicker(EnterTime.this,1);
			break;
		}
		}
	}
	};
	
	private static void showPicker(Context context,int kind)
	{  
	    // kind 0 builds a date picker and kind 1 a 24-hour time picker; both start at the shared
	    // static values and cannot be cancelled.
	    Dialog dialog = null;  
	    if(kind == 0)
	    {
	    	dialog = new DatePickerDialog(context, DateListener, year, month, day);
	    }
	    else if(kind == 1)
		{
			dialog = new TimePickerDialog(context, TimeListener, hour, minute, true);  
		}
		dialog.setCancelable(false);
	    dialog.show();  
	}
	
	private void initDefaultDate()
	{
		// Resets the shared date to today and writes it into both date fields, so begin and end
		// start on the same day.
		final Calendar c = Calendar.getInstance(); 
		year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        setDateText(beginDate);
        setDateText(endDate);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes through btnBack, so it carries where=1 to NewMainScreen; all other keys are
		// consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			btnBack.performClick();
		}
		return true;
	}
	
}
