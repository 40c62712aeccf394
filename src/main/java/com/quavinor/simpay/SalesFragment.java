/*
 * Home sales grid. It reads stored settings and resets shared route flags, loads product XML from
 * product.bin or a fallback, parses it into TitledContent entries and shows one grid cell per
 * entry. Picking a cell, or having exactly one entry, opens ProductScreen with that entry's text
 * under "cate" and finishes the host activity. An idle Timer, started on every view creation,
 * returns to LoginScreen after ActivityHelper.timeoutMillis unless a pick cancels it first.
 */
package com.quavinor.simpay;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SalesFragment extends Fragment {

	TextView merchantInfoView,headerView; 
	public static Handler uiHandler; 
	View rootView;
	static String productXml;
	private String productFileData = "";
	private static GridView productGrid;
	List<HashMap<String, Object>> gridItems;
	SimpleAdapter gridAdapter;
	public List<TitledContent> salesItems;
	/**
	 * A cancelled Timer cannot be scheduled again, so onCreateView cancels the previous one and
	 * creates a new one every time.
	 */
	public static Timer idleTimer=new Timer();
	
	@Override
	public void onCreate(Bundle s) {
		super.onCreate(s);
		
		AppUtils.acquireWakeLock(this.getActivity());
		
		
		ActivityHelper.accessPref(this.getActivity(),"keyMer","",true); 
		String pushSavedOnOff = ActivityHelper.accessPref(this.getActivity(),"keySavePUO","",true); 
		ActivityHelper.busy = false;
		// Push is on only when the stored value is exactly "ON"; "OFF" or any other value turns it
		// off.
		if (pushSavedOnOff.equals("OFF")) LoginScreen.pushOn = false;
		else LoginScreen.pushOn = pushSavedOnOff.equals("ON");
		AmountScreen.isTestMode = false;
		AmountScreen.resetFlag = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) { 
		if(LoginScreen.layoutSize.equals("0")) rootView = inflater.inflate(R.layout.newmain, null);
		else rootView = inflater.inflate(R.layout.newmain_big, null);		
		ActivityHelper.recentItems = null;
		
    	merchantInfoView = (TextView)rootView.findViewById(R.id.textView2);
    	headerView = (TextView)rootView.findViewById(R.id.textView1);
    	headerView.setBackgroundColor(Color.LTGRAY);
    	
    	// Clears EnterAmount's route flags each time the grid is shown, so no route chosen earlier
    	// stays set.
    	EnterAmount.referenceRoute = false;
		EnterAmount.productRoute = false;
		EnterAmount.routeToPhone=false;
		EnterAmount.returnHomeAfterCancel = false;
		
		EnterAmount.skipConfirm =false;
    	
    	// The previous timer is cancelled before a new one replaces it, so only one timeout is
    	// pending, counted from this view creation.
    	idleTimer.cancel();
    	idleTimer=new Timer();
    	TimerTask task=new TimerTask(){
    		// Runs once on the Timer's own thread after timeoutMillis, leaves for LoginScreen and
    		// finishes the host activity.
    		public void run(){
    		    	MainActivity.launchIntent.setClass(SalesFragment.this.getActivity(),LoginScreen.class);
    				startActivity(MainActivity.launchIntent);
    				SalesFragment.this.getActivity().finish();
    		}
    	};//define a TimerTask for screen time out, return to login screen
    	idleTimer.schedule(task,ActivityHelper.timeoutMillis);
    	
		if(LoginScreen.portraitMode) getActivity().setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
		String merchantID = ActivityHelper.accessPref(getActivity(),"keyMer","",true); 
		String usageeID = ActivityHelper.accessPref(getActivity(),"keyEb","",true); 
		String string1 = this.getString(R.string.ID_MERCHANT);
		String string2 = this.getString(R.string.ID_USAGEE);
        String t=  string1+ " "+merchantID + " " +string2+ " " +usageeID;
        SpannableStringBuilder sp = new SpannableStringBuilder(t); 
        ForegroundColorSpan span = new ForegroundColorSpan(Color.GRAY); 
        // The grey span covers the whole string, but the view is then made invisible, so the text
        // is set without being shown.
        sp.setSpan(span, 0, t.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
        merchantInfoView.setText(sp);
        merchantInfoView.setVisibility(View.INVISIBLE);

        // In demo mode, a missing product.bin falls back to readTemplate with true and no file
        // name. Otherwise the fallback is a ProductFile element that holds only the ID_NOPROD
        // string.
        if (LoginScreen.demoMode){
        	if (ActivityHelper.fileExists(getActivity(),"product.bin"))
        		productFileData = ActivityHelper.readTemplate(getActivity(),false,"product.bin");
        	else
        		productFileData = ActivityHelper.readTemplate(getActivity(),true,null);
        }
        else {
            if (ActivityHelper.fileExists(getActivity(),"product.bin"))
        	   productFileData = ActivityHelper.readTemplate(getActivity(),false,"product.bin");
        
            else productFileData ="<ProductFile>"+getString(R.string.ID_NOPROD)+"</ProductFile>"; 
            
            // Outside demo mode, the database is opened and its locked batch removed each time the
            // grid is built; it is closed through the static close.
            PinBatchDb pbDb = new PinBatchDb(getActivity());
            pbDb.open();
            pbDb.deleteLockedBatch();
        	PinBatchDb.close();
        }   	
        // Anything after the closing tag is dropped. If the tag is missing, the data is kept whole.
        int idx = productFileData.indexOf("</ProductFile>") ;
        // Example: if the closing tag starts at index 100, the 14-character tag is kept and the
        // substring ends at 114.
        productXml = idx < 0 ? productFileData : productFileData.substring(0, idx+"</ProductFile>".length());
        gridItems = buildGridItems(productXml);
        productGrid = (GridView)rootView.findViewById(R.id.gridView1);                         
        gridAdapter = new ItemAdapter(getActivity(), gridItems,R.layout.mttestgrid, new String[]{"itemText", "image","backGround"},
							        new int[]{R.id.itemText, R.id.itembutton});
        productGrid.setAdapter(gridAdapter);
        productGrid.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, 
	                int position, long id){
				idleTimer.cancel();
                //merchant pick item
				HashMap<String,Object> itemMap = (HashMap<String,Object>)parent.getItemAtPosition(position);
                String selection =(String) itemMap.get("itemTextShow");
                Bundle bundle = new Bundle();
                bundle.putString("cate", selection);
				MainActivity.launchIntent.setClass(SalesFragment.this.getActivity(), ProductScreen.class);       		
    		    MainActivity.launchIntent.putExtras(bundle);
        		startActivity(MainActivity.launchIntent); 
        		SalesFragment.this.getActivity().finish();
			}
		});
		AmountForSQ.fromKiosk = false;
		// With exactly one entry the grid is skipped. The timer is stopped, fromKiosk is set to
		// true (it stays false for every other count) and ProductScreen opens for that entry at
		// once; the view is still returned.
		if (gridItems.size() == 1) {
    		idleTimer.cancel();
    		//auto jump to ProductScreen if only one menu
    		AmountForSQ.fromKiosk = true;
    		HashMap<String,Object> itemMap = (HashMap<String,Object>)gridItems.get(0);
            String selection =(String) itemMap.get("itemTextShow");
            Bundle bundle = new Bundle();
            bundle.putString("cate", selection);
            MainActivity.launchIntent.setClass(this.getActivity(), ProductScreen.class);
            MainActivity.launchIntent.putExtras(bundle);
            startActivity(MainActivity.launchIntent);
            getActivity().finish();
        }

		return rootView;
		
	} 
	
	//generate the menu display data
	private List<HashMap<String,Object>> buildGridItems
	                                (String xmlData) {
		// Builds one map per parsed entry, in parse order, and gives every cell "orange" under
		// "backGround". When a title is present it must be a decimal number, and it picks an icon
		// from ActivityHelper.serviceIcons.
		List<HashMap<String,Object>> items 
			= new ArrayList<HashMap<String,Object>>();	
		
		salesItems = parseProducts(xmlData);
    	HashMap<String,Object> item;
    	
		for(TitledContent currItem : salesItems){
			item = new HashMap<String,Object>();		
			String tilt = currItem.getContent();
			String title = currItem.getTitle();
			if (title == null) {
				
				item.put("image", -1);
				item.put("itemText", tilt);
				item.put("itemTextShow", tilt);
				item.put("backGround", "orange");
				
			}
			else { 
				// A title within the icon array shows that icon with a null "itemText". For
				// example, "2" with five icons picks icon 2, while "7" falls back to a text cell
				// as if there were no title. A non-numeric title makes parseInt throw.
				int imageI = Integer.parseInt(title);
				if (imageI <= ActivityHelper.serviceIcons.length-1) {
					item.put("image", ActivityHelper.serviceIcons[imageI]);
				    item.put("itemText", null);
				    item.put("itemTextShow", tilt);
				    item.put("backGround", "orange");
				}
				else {
					item.put("image", -1);
					item.put("itemText",tilt);
					item.put("itemTextShow", tilt);
					item.put("backGround", "orange");
				}
			}
			items.add(item);}
		
		 return items;
		}
//parse the product XML into a list of entries
	private List<TitledContent> parseProducts(String products) {
		// Returns the entries that ProductXmlHandler adds while parsing. If the parser cannot be
		// created the result is null. If parsing fails partway, the list holds whatever was added
		// before the error, which is only printed.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		List<TitledContent> mProducts = null;
		try{
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			mProducts = new ArrayList<TitledContent>();
			ProductXmlHandler handler =new ProductXmlHandler(mProducts,1);
			reader.setContentHandler(handler);
			try {
				// Turning off external entities stops the parser from loading outside resources
				// named in the XML.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// keep parsing when the reader does not support these features
			}
			reader.parse(new InputSource(new StringReader(products)));
		}catch(Exception e){
			e.printStackTrace();
		 }
		 return mProducts;
		}
	
	
}
