/*
 * Launcher activity with no layout. It records its context and version info, requests runtime
 * permissions when needed, then forwards to Wizard on first use or to LoginScreen, finishing
 * itself either way. It also owns launchIntent, the single Intent every screen reuses to start the
 * next one.
 */
package com.quavinor.simpay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;

import java.util.Arrays;

public class MainActivity extends Activity
{
	/**
	 * setClass and putExtras change this one shared instance in place, so extras build up as the
	 * user moves from screen to screen.
	 */
	public final static Intent launchIntent = new Intent();	
	/**
	 * Stored so setLogo can write a preference without being passed a context; it holds the most
	 * recently created instance.
	 */
	private static Context appContext;
	private static String[] permissionList = new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.VIBRATE,
        Manifest.permission.SEND_SMS,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	
	public void checkPermissions(Activity myActivity)
	{
		// Only fine location is checked; if it is missing, the whole list is requested at once
		// under request code 1, and the answer arrives in onRequestPermissionsResult.
		if(ActivityCompat.checkSelfPermission(myActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
		    ActivityCompat.requestPermissions(myActivity, permissionList, 1);
        }
		else
		{
			routeToNextScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = this;
		AppUtils.acquireWakeLock(this);
		
		ActivityHelper.softVersion = ActivityHelper.getVersionName(this);
		ActivityHelper.productVersion = ActivityHelper.accessPref(this, "keyPVN", "", true);
		
		// Permissions are checked at runtime only above KitKat (API 19); older devices route
		// straight on.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
		{
			checkPermissions(this);
		}
		else
		{
			routeToNextScreen();
		}
		
	}
	
	private void routeToNextScreen()
	{
		//判断进入wizard流程或者登陆页面
		String firstStatus = ActivityHelper.accessPref(this,"first","",true);
		// "first" equal to "0" leads to Wizard; any other value, including the empty default,
		// leads to LoginScreen.
		if(firstStatus.equals("0"))
		{
			//初次进入流程
			launchIntent.setClass(MainActivity.this, Wizard.class);
			startActivity(launchIntent);
			MainActivity.this.finish();
		}
		else
		{
			//直接登陆，跳到登陆页面
			LoginScreen.demoMode = false;
			launchIntent.setClass(MainActivity.this, LoginScreen.class);
			startActivity(launchIntent);
			MainActivity.this.finish();
		}
	}
	
	public static void setLogo(String logo)
	{
		ActivityHelper.accessPref(appContext,"keyLOGO",logo,false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == 1)
		{
			// the answer for the permission whose absence asked for them all
			int location = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
			// The bounds checks cover an interrupted request, which delivers empty arrays; a
			// denial or a missing entry finishes this activity without routing.
			if(location >= 0 && grantResults.length > location && grantResults[location] == PackageManager.PERMISSION_GRANTED)
			{
				routeToNextScreen();
			}
			else
			{
				finish();
			}
		}
		
	}
}
