/*
 * Prints a list of marked-up lines through the HsComPrintDriver singleton, using the same entry
 * markers as the Bluetooth path but with driver calls instead of raw bytes. The constructor
 * records the context and, when no job is marked as printing, makes one setIo call on the Sdk
 * service. It then sets the static printing flag, connects the driver and starts a PrintThread
 * that sets up the driver and runs printContents. The driver reports back through PrintHandler,
 * which sets or clears the shared printing flag on message flags 0x22 and 0x21.
 */
package com.printer.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melritor.driver.HsComPrintDriver;
import com.quavinor.simpay.ActivityHelper;
import com.quavinor.simpay.LoginScreen;
import com.quavinor.simpay.MyView;
import com.sinfone.Sdk;

public class ContentPrinter {

	private HsComPrintDriver printDriver;
	String[] contents;
	/**
	 * Static and shared across instances; set true by every constructor and by flag 0x22, and
	 * cleared only by flag 0x21.
	 */
	public static boolean printing = false;
	private Sdk sdk;
	public static int statusA = 0;
	public static int statusB = 0;
	public static Context appContext;
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the constructing thread's
	 * Looper; the constructor must run on a thread that has one, such as the main thread.
	 */
	private class PrintHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message without a "flag" int reads as 0 and falls to the default branch.
			int messageId = msg.getData().getInt("flag");

			switch (messageId) {
			case 0x21:
				printing = false;
				break;
			case 0x22:
				printing = true;
				break;
			case 0x99:
				
				break;
			default:
				break;
			}
		}
		
	}
	
	private class PrintThread extends Thread {

		@Override
		public void run() {
			super.run();
			this.setName("Content Print Thread");
			
			// Begin and SetDefaultSetting run before any content. Any exception from the driver
			// ends the job silently and leaves printing unchanged.
			try {
				printDriver.Begin();

				printDriver.SetDefaultSetting();

				/* Set the left alignment */
				printDriver.SetAlignMode((byte) 0x00);
				
				printContents(contents, printDriver);
			} catch (Exception e) {
				// printing errors are ignored
			}
		}
		
	}
	
	/**
	 * Alignment is reset to left at the start of every entry, so centring from an INMIDDLE entry
	 * never carries over.
	 */
	public static void printContents(String[] contents, HsComPrintDriver driver){
		
		for (int countpq = 0; countpq < contents.length; ++countpq) {
            // Alignment Left
            driver.SetAlignMode((byte)0);
            if(contents[countpq].equals("STOP"))
            {
                continue;
            }
            else if (contents[countpq].equals("FORCE"))
            {
                // FORCE markers print nothing
                boolean demoMode = LoginScreen.demoMode;
            }
            else if(contents[countpq].equals("PPRT"))
            {
                continue;
            }
            else if(contents[countpq].startsWith("ISIMAGE!"))
            {
                // ISIMAGE!n is one-based: "ISIMAGE!1" prints MyView.images[0]. The entry is
                // skipped when images is null or n exceeds its length.
                String imgstr = contents[countpq].substring(8);
                int imgNo = Integer.parseInt(imgstr);
                if(MyView.images!=null)
                    if (imgNo <= MyView.images.length)
                    {
                        driver.printImage(MyView.images[imgNo-1], 0);
                    }
                continue;
            }
            else if (contents[countpq].startsWith("PQRC"))
            {
                String msq= contents[countpq].substring(4);
                // The QR bitmap goes straight to printImage and is not recycled here.
                driver.printImage(ActivityHelper.createQrBitmap(msq, 200, 200, 1), 0);
                continue;
            }
            else if (contents[countpq].startsWith("P128"))
            {
                String count = contents[countpq].substring(4);
                // P128 builds a 200x50 bitmap with 0 as the last argument.
                driver.printImage(ActivityHelper.createQrBitmap(count, 200, 50, 0), 0);
                continue;
            }
            else if (contents[countpq].indexOf("INMIDDLE") != -1)
            {
                String content = contents[countpq].replace("INMIDDLE", "");
                if ((content.indexOf("TALLFONT") != -1))
                {
                    String[] newArray = content.split("TALLFONT");

                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < newArray.length; ++i)
                        buffer.append(newArray[i]);

                    // Two SetCharacterPrintMode calls, 0x10 then 0x20, come before the text, and
                    // they stay in effect until a later entry sets mode 0x00.
                    driver.SetAlignMode((byte)1);
                    driver.SetCharacterPrintMode((byte)(0x10));
                    driver.SetCharacterPrintMode((byte)(0x20));
                    driver.WriteCmd(buffer + "\n");
                }
                else {
                    driver.SetAlignMode((byte)1);
                    // the normal character mode, so a tall-font mode set by an earlier entry
                    // does not carry over
                    driver.SetCharacterPrintMode((byte)0x00);
                    driver.WriteCmd(content + "\n");
                }
            }
            else if (contents[countpq].indexOf("TALLFONT") != -1)
            {
                // Same marker removal as the centred case, but with no alignment change.
                String[] newArray =  contents[countpq].split("TALLFONT");

                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < newArray.length; ++i)
                    buffer.append(newArray[i]);
                driver.SetCharacterPrintMode((byte)(0x10));
                driver.SetCharacterPrintMode((byte)(0x20));
                driver.WriteCmd(buffer + "\n");
            }
            else
            {
                if (contents[countpq] != null)
                {
                	// Empty plain entries send nothing, not even a mode change. Others are written
                	// in mode 0x00 with no added newline, so callers supply their own line breaks.
                	if(!contents[countpq].equals(""))
                	{
                		driver.SetCharacterPrintMode((byte)0x00);
                		driver.WriteCmd(contents[countpq]);
                	}
                   
                }
            }
		}
        // Three newlines after the last entry feed the paper out.
        driver.WriteCmd("\n\n\n");
	}
	
	@SuppressLint("WrongConstant")
	public ContentPrinter(Context context, String callingForm, String[] lines) {
		appContext = context;
		if(sdk == null)
			sdk = (Sdk) context.getSystemService("sinfone_sdk");
		// setIo runs only when no job is marked as printing, and printing is set true before the
		// thread starts. A job started before flag 0x21 arrives therefore skips it.
		if(!printing)
			if(sdk != null)
			{
				sdk.setIo(0x0d, 1, 1);
			}
    	printing = true;
		contents = lines;
		
		Handler printHandler = new PrintHandler();
		this.printDriver = HsComPrintDriver.getInstance();

		// The handler is registered before connect(), so messages the driver sends from then on
		// reach PrintHandler.
		this.printDriver.setHandler(printHandler);
		// Once you get a driver object, you can call the connect() to connect
		// the printer
		this.printDriver.connect();
		
		PrintThread printer = new PrintThread();
		printer.start();
	}

}
