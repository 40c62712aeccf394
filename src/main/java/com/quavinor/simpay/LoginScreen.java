/*
 * Login screen that loads saved settings from preferences into public statics, which later screens
 * read for layout size, orientation and terminal data. It builds its UI from those settings and
 * decides where a login goes. An empty passcode goes straight to NewMainScreen. Otherwise the
 * passcode may be saved, the AppUtils PIN-unlock check runs, and keySaveSFB chooses between
 * NewMainScreen and a pending batch shown in BatchResultScreen. The remember-password checkbox is
 * hidden, but its listener still stores its state under keySavePasst.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

//登录界面
public class LoginScreen extends Activity 
{
	//设置菜单参数
	public static boolean demoMode;						//演示模式
	/**
	 * These statics are filled by loadSettings and read by other activities without a context, so
	 * they hold stored values only after this screen's onCreate has run.
	 */
	public static String serverUrl = "";				//服务器URL
	public static String terminalId = "";				//终端号
	public static String terminalPassword = "";			//终端号密码
	public static boolean pushOn;						//推送模式
	public static int languageId;						//语言
	public static String merchantId = "";				//商户号
	public static String companyName = "";				//商户名
	public static String nsmCode = "";					//NSM
	public static int serverIndex;
	public static boolean screenFlag;
	/**
	 * Defaults to true; onCreate replaces it from keyOT, where "0" means portrait.
	 */
	public static boolean portraitMode = true;			//屏幕方向
	/**
	 * "0" selects compact layouts here and in the other screens; any other value selects the big
	 * ones.
	 */
	public static String layoutSize = "";				//布局大小
	public static int logoIndex;						//logo
	
	/**
	 * Mirrors keySavePasst == "1"; the checkbox listener keeps the flag and the preference in
	 * step.
	 */
	private static boolean rememberPassword;			//记住密码模式
	
	public static String unusedText = "";
	
	String unusedLabel = "";
	String infoText = "";								//显示文字用
	String debugText = "";								//无用
	
	ImageView logoView;
	CheckBox rememberCheckBox;
	Button loginButton;
	Button exitButton;
	Button exitDemoButton; 
	TextView titleView;
	TextView infoView ;
	TextView hiddenView;
	EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		AppUtils.acquireWakeLock(this);
		
		//读取设置
		loadSettings();
		
		
		// Applied before setContentView, so the layout is inflated after the stored language takes
		// effect.
		ActivityHelper.applyLanguage(this);		//将之前存的语言设置设为当前语言
		
		if(layoutSize.equals("0"))
			setContentView(R.layout.loginscreen);
		else
			setContentView(R.layout.loginscreen_big);
		
		
		/*find moduals*/
		titleView = (TextView) findViewById(R.id.textView1);
		infoView = (TextView) findViewById(R.id.textView2);
		hiddenView = (TextView) findViewById(R.id.textView3);
		passwordField = (EditText)findViewById(R.id.editText1);
		logoView = (ImageView)findViewById(R.id.logo);
		logoIndex = 2;
		if(logoIndex == 1)
			logoView.setImageResource(R.drawable.gtbank_logo);
		else if(logoIndex == 2)
			logoView.setImageResource(R.drawable.rokelsim);
		else if(logoIndex == 3)
			logoView.setImageResource(R.drawable.simlogo);
		else if(logoIndex == 4)
			logoView.setImageResource(R.drawable.taplogo);
		else if(logoIndex == 5)
			logoView.setImageResource(R.drawable.nowlogo);
		else if(logoIndex == 6)
			logoView.setImageResource(R.drawable.logo);
		else if(logoIndex == 7)
			logoView.setImageResource(R.drawable.logosimbit);
		else if(logoIndex == 8)
			logoView.setImageResource(R.drawable.logobesa);
		else if(logoIndex == 10)
			logoView.setImageResource(R.drawable.logoinlaks);
		else if(logoIndex == 11)
			logoView.setImageResource(R.drawable.nowlogo);
		else if(logoIndex == 12)
			logoView.setImageResource(R.drawable.logoea);
		else if(logoIndex == 13)
			logoView.setImageResource(R.drawable.logonpfmicro);
		else if(logoIndex == 14)
			logoView.setImageResource(R.drawable.logonpfmicrodirect);
		else if(logoIndex == 15)
			logoView.setImageResource(R.drawable.logoinlaksdirect);
		else if(logoIndex == 16)
			logoView.setImageResource(R.drawable.logoagent);
		rememberCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		// The read result is compared directly, so keySavePasst must already hold a value; "1"
		// means remember the password.
		rememberPassword = (ActivityHelper.accessPref(this,"keySavePasst",null,true).equals("1")) ? true : false;		//判断记住密码模式
		ActivityHelper.accessPref(this,"keyCountry",null,true);
		
		
		// With the password field hidden, the passcode can only come from the saved value filled
		// in below; if remember-password is off it stays empty and login takes the empty-passcode
		// branch.
		rememberCheckBox.setVisibility(rememberCheckBox.INVISIBLE);
		passwordField.setVisibility(hiddenView.INVISIBLE);
		hiddenView.setVisibility(hiddenView.INVISIBLE);
		
		// keyOT "0" means portrait and any other value means landscape; the result is kept in a
		// static for every later screen.
		portraitMode = ActivityHelper.accessPref(this,"keyOT",null,true).equals("0") ? true : false;				//判断竖排
		if(portraitMode) 
		{
			LoginScreen.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        else 
        {
        	LoginScreen.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		rememberCheckBox.setChecked(rememberPassword);
		if(rememberPassword)
		{
			String tTempPasswd = ActivityHelper.accessPref(this,"keyPas",null,true);
			if(tTempPasswd != null && !tTempPasswd.equals(""))
			{
				passwordField.setText(tTempPasswd);
			}
			// keySavePass holds the passcode stored by a successful non-demo login in the listener
			// below.
			passwordField.setText(ActivityHelper.accessPref(this,"keySavePass",null,true));
		}
		
		
		infoView.setBackgroundColor(Color.LTGRAY);							//多个文字显示的灰色背景
		loginButton = (Button)findViewById(R.id.NEXT);
		exitButton = (Button)findViewById(R.id.EXIT);
		exitDemoButton = (Button)findViewById(R.id.EXITDEMO);
		// Hidden from the start; its listener only clears demoMode.
		exitDemoButton.setVisibility(exitDemoButton.INVISIBLE);
		if(demoMode)
		{
			exitButton.setText(getString(R.string.ID_EXITDEMO));
		}
		
		loadSettings();														//读取设置
		ActivityHelper.applyLanguage(this);
		
		// "ON" turns push on; "OFF", the empty default and any other value leave it off.
		String tPushOn = ActivityHelper.accessPref(this,"keySavePUO","",true);	//设置中的推送模式开启与否
		if(tPushOn.equals("OFF"))
		{
			pushOn = false;
		}
		else
		{
			pushOn =  tPushOn.equals("ON");
		}
		
		
		titleView.setText(infoText);
		
		
		
		
		loginButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String passcode = passwordField.getText().toString();						//獲取密碼
				// An empty passcode overwrites keyPas with the empty string and goes to
				// NewMainScreen with where=0.
				if(passcode == null || passcode.equals("")) 
				{ 
					MainActivity.launchIntent.setClass(LoginScreen.this, NewMainScreen.class);
					Bundle myBundle = new Bundle();
					myBundle.putShort("where", (short) 0);
					ActivityHelper.accessPref(LoginScreen.this,"keyPas",passcode,false);
					MainActivity.launchIntent.putExtras(myBundle);
					startActivity(MainActivity.launchIntent);
					LoginScreen.this.finish();
				} 
				else
				{
					// The passcode is saved only in remember mode and never in demo mode.
					if(rememberPassword && (!demoMode))
					{
						ActivityHelper.accessPref(LoginScreen.this,"keySavePass",passcode,false);
					}
					// Continues only when showPinUnlockDialog returns false; when it returns true,
					// this listener starts no screen.
					if(!AppUtils.showPinUnlockDialog(LoginScreen.this))
					{
						// keySaveSFB "0" continues to NewMainScreen; "1" means a batch is pending
						// and its keySavePFB payload is shown first; any other value starts no
						// screen.
						String tempPartNum = ActivityHelper.accessPref(LoginScreen.this,"keySaveSFB","",true);
						
						if(tempPartNum.equals("0"))
						{
							
							MainActivity.launchIntent.setClass(LoginScreen.this, NewMainScreen.class);
							Bundle myBundle = new Bundle();
							myBundle.putShort("where", (short) 0);
							ActivityHelper.accessPref(LoginScreen.this,"keyPas",passcode,false);
							MainActivity.launchIntent.putExtras(myBundle);
							startActivity(MainActivity.launchIntent);
							LoginScreen.this.finish();
						}
						else if(tempPartNum.equals("1"))
						{
							// Demo mode is turned off before the pending batch is shown.
							demoMode = false;
							AlertDialog dialog = new AlertDialog.Builder(LoginScreen.this)
				            .setTitle(getString(R.string.ID_DOWNLOADPENDING)).setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener(){ 
				                      public void onClick(DialogInterface dialog, int which){ 
				                       Bundle myBundle = new Bundle();
									   // The batch text goes on the shared intent as the "SEND"
									   // extra, alongside any extras earlier screens left there.
									   myBundle.putString("SEND", ActivityHelper.accessPref(LoginScreen.this,"keySavePFB",null,true));
									   MainActivity.launchIntent.putExtras(myBundle);
									   MainActivity.launchIntent.setClass(LoginScreen.this, BatchResultScreen.class);
									   startActivity(MainActivity.launchIntent);
									   LoginScreen.this.finish();
				                       dialog.dismiss(); 
				                   }
				            }).create();
			    			dialog.setCancelable(false);
			    			dialog.show();
							
						}
					}
				}
			}
		});
		
		exitButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ActivityHelper.showExitDialog(LoginScreen.this);
			}
		});
		
		exitDemoButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(demoMode)
				{
					demoMode = false;
					exitDemoButton.setVisibility(exitDemoButton.INVISIBLE);
				}
			}
		});
		
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// In demo mode, ticking the box changes neither the flag nor the preference.
				if(demoMode)
				{
					//do nothing
				}
				else
				{
					if(isChecked)
					{
						rememberPassword = true;
						ActivityHelper.accessPref(LoginScreen.this,"keySavePasst","1",false);
					}
					else
					{
						rememberPassword = false;
						ActivityHelper.accessPref(LoginScreen.this,"keySavePasst","0",false);
					}
				}
			}
		});
		
	}
	
	private void loadSettings()//读取设置
	{
		
		// keylan must hold a number before this runs; an empty or non-numeric value makes parseInt
		// throw NumberFormatException.
		languageId = Integer.parseInt(ActivityHelper.accessPref(this,"keylan","",true));
		ActivityHelper.applyCountryType(this);
		serverUrl = ActivityHelper.accessPref(this,"keyUrl","",true);
		terminalId = ActivityHelper.accessPref(this,"keyTer","",true);
		terminalPassword = ActivityHelper.accessPref(this,"keyPas","",true);
		merchantId = ActivityHelper.accessPref(this,"keyMer","",true);
		companyName = ActivityHelper.accessPref(this,"keyCom","",true);
		nsmCode = ActivityHelper.accessPref(this,"keyNsm","",true);
		// The default is null and layoutSize is later compared with equals, so keySaveUIS must
		// already be set.
		layoutSize = ActivityHelper.accessPref(this,"keySaveUIS",null,true);
		
		
		debugText = "languageNum:" + languageId + "\n"+ "serverUrl:" + serverUrl + "\n" + "terminal:" + terminalId + "\n" + "password:" + terminalPassword + "\n"
				+ "MerchantID:" + merchantId + "\n" + "CompanyName:" + companyName + "\n" + "NSM:" + nsmCode;
				
		// An NSM that is non-empty and not "0" adds a third line with the NSM label; a companyName
		// of "0" prints as a blank.
		if(nsmCode != null && !nsmCode.equals("") && !nsmCode.equals("0"))
		{
			infoText = "SIM Korpor Account" + " " + merchantId + "\n" + ((companyName.equals("0")) ? " " : companyName)+"\n"+getString(R.string.ID_NSM)+nsmCode;
		}
		else
		{
			infoText = "SIM Korpor Account" + " " + merchantId + "\n" + ((companyName.equals("0")) ? " " : companyName)+"\n";
		}
				
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes through the exit button, so it shows the exit dialog instead of closing the
		// activity directly.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitButton.performClick();
		}
		return true;
	}
}
