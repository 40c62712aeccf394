/*
 * Hosts one Account1 fragment in the R.id.fragments container and tracks added fragments on a
 * stack. Back, from the button or the hardware key, removes the top fragment and returns to
 * NewMainScreen with where=0, then finishes this activity.
 */
package com.quavinor.simpay;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.Stack;

public class MapActivity extends FragmentActivity 
{
	FragmentTransaction fragmentTransaction;
	Button backButton;
	private FragmentManager fragmentManager;
	/**
	 * Holds fragments in the order they were added, so pop returns the one added last.
	 */
	private Stack<Fragment> fragmentStack = new Stack<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		setContentView(R.layout.mapactivity);
		
		backButton = (Button)findViewById(R.id.BACK);
		
		if(LoginScreen.portraitMode) 
		{
			MapActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        else 
        {
        	MapActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		
		fragmentManager = getSupportFragmentManager();
		Account1 account1 = new Account1();		
	    fragmentStack.push(account1);

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragments, account1);
		fragmentTransaction.commit();
		
		backButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				fragmentTransaction = fragmentManager.beginTransaction();
				// The empty check stops pop from throwing EmptyStackException if Back fires again
				// before the activity finishes.
				if(!fragmentStack.empty())
				{
					fragmentTransaction.remove(fragmentStack.pop());
				}
				fragmentTransaction.commit();

				Bundle myBundle = new Bundle();
				myBundle.putShort("where", (short) 0);
				MainActivity.launchIntent.setClass(MapActivity.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(myBundle);
				startActivity(MainActivity.launchIntent);
				MapActivity.this.finish();
			}
			
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returns true for every key, so only Back is acted on and all other keys are consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			backButton.performClick();
		}
		return true;
	}

}
