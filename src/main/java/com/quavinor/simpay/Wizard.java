/*
 * Lets the user pick a language and a small or big UI size on a setup screen. Tapping the single
 * English entry stores its position under keylan, applies it, and moves to NewMainScreen with
 * where 3 when Result.isSecondWizard is set, or to ModeSel otherwise. The size button flips
 * LoginScreen.layoutSize between "0" and "1", saves it under keySaveUIS and recreates the activity
 * so onCreate loads the matching layouts. Exit and the back key return to the main screen or show
 * the exit dialog.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class Wizard extends Activity {
	private ListView listView;
	private ArrayAdapter<String> adapter;
	String[] languages;
	Button  sizeButton;
	TextView titleText;
	int selected=0;
	private boolean firstRun=true;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState);
	AppUtils.acquireWakeLock(this);
	
	    // The layout is chosen from the static value before the stored preference is read below,
	    // while the list-row layout further down uses the value after it.
	    if (LoginScreen.layoutSize.equals("")||LoginScreen.layoutSize.equals("0"))
	  		
	    	  setContentView(R.layout.wizard);
	    else 
	    	 setContentView(R.layout.wizard_big);
        languages=new String[1];
        languages[0]= this.getResources().getString(R.string.Init_English);
		
		Button exitButton=(Button)findViewById(R.id.EXIT);
		sizeButton=(Button)findViewById(R.id.BIGORSMALL);
		
		String layoutSize=EcSoapClient.accessPref(this, "keySaveUIS", null, true);
		// Stored "0" or "1" is copied to the static field, and the button offers the opposite
		// size; any other value leaves both unchanged.
		if (layoutSize.equals("0"))
		{LoginScreen.layoutSize="0";
			sizeButton.setText(getString(R.string.ID_BIG));}
	    else if (layoutSize.equals("1"))
	    {LoginScreen.layoutSize="1";
		  sizeButton.setText(getString(R.string.ID_SMALL));}
		titleText=(TextView)findViewById(R.id.textView1);
		titleText.setBackgroundColor(0xffcccccc);
		// Locate the ListView
		listView = (ListView) findViewById(R.id.myList);
		if (LoginScreen.layoutSize.equals("0"))
		adapter = new ArrayAdapter<String>(this, R.layout.myline,R.id.row_text,languages);
		else 
			 adapter = new ArrayAdapter<String>(this, R.layout.myline_big,R.id.row_text,languages);
		// Binds the Adapter to the ListView
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view,  int position, long id) 
			{  //show transition emulation
				// Marks the tapped row blue before leaving.
				view.setBackgroundResource(R.color.blue);
				selected=position;
				 EcSoapClient.accessPref(Wizard.this, "keylan", Integer.toString(selected), false);
				
				EcSoapClient.applyLanguage(Wizard.this);
				 if (Result.isSecondWizard)
				    {Bundle bundle=new Bundle();
					    bundle.putShort("where",(short) 3);
					    MainActivity.launchIntent.setClass(Wizard.this, NewMainScreen.class);
					    MainActivity.launchIntent.putExtras(bundle);
					    startActivity(MainActivity.launchIntent);
					    finish();
				    }
				else{
				
				MainActivity.launchIntent.setClass(Wizard.this, ModeSel.class);
				startActivity(MainActivity.launchIntent);
				finish();}
			}
			});
		
		  exitButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{   if (Result.isWizard||Result.isSecondWizard)
					{Bundle bundle=new Bundle();
				    bundle.putShort("where",(short) 3);
				    MainActivity.launchIntent.setClass(Wizard.this, NewMainScreen.class);
				    MainActivity.launchIntent.putExtras(bundle);
				    startActivity(MainActivity.launchIntent);
				    finish();
					}
				else
					EcSoapClient.showExitDialog(Wizard.this);
			}
				
			});  
		  
		  sizeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Values other than "0" and "1" make the button do nothing.
					if (LoginScreen.layoutSize.equals("0"))
					{
						LoginScreen.layoutSize="1";
						EcSoapClient.accessPref(Wizard.this, "keySaveUIS", "1", false);
						recreate();	
					}
					else if (LoginScreen.layoutSize.equals("1"))
					{
						LoginScreen.layoutSize="0";
						EcSoapClient.accessPref(Wizard.this, "keySaveUIS", "0", false);
						recreate();	
					}
					
				}
					
				});

		
	  }
	
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	  // Back only shows the exit dialog, and returning true consumes every key.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {//stay in app until final close
		  EcSoapClient.showExitDialog(Wizard.this);
	  }
	 
	      
	return true;
	  }
}
