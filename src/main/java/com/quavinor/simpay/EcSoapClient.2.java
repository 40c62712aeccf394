package com.quavinor.simpay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.a.b_2;
import com.google.a.c_2;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class EcSoapClient {

	/**
	 * Field offsets into the hex response, set by initOffsets before each parse.
	 */
	public static int codeF, codeG, codeH, amountOffset, amountLength, codeK;
	public static int indexA, indexD, indexE;
	public static int checkLength;
	public static int counter;

	public static String resultShort = "", respCode = "";
	public static String resultReceipt = "";

	public static String server = "https://";
	public static String portServer = ":444";
	public static String soapPage = "/EcSoap";
	public static String defaultURL;

	public static String appCode = "64039";
	public static String resultMessage = "";
	public static String lastMessage = "";

	public static String[] regionalSettings = new String[6];

	public static StringBuffer[] storePinBatches (Context context, String resultHex1, boolean offlineResult, boolean check_correctness)
	{
		Hashtable<String, Vector> orderTable = new Hashtable<String, Vector>();
		StringBuffer[] both = new StringBuffer[2];
		StringBuffer receiptFull = new StringBuffer();
		StringBuffer receiptShort = new StringBuffer();

		PinBatchDb pinBatchesAdapter = new PinBatchDb(context);
		pinBatchesAdapter.open();
		pinBatchesAdapter.beginTransaction();

		initOffsets();
		// The pin count is hex, so initOffsets must run first to set codeF and codeG.
		int numberOfPins = Integer.parseInt(resultHex1.substring(codeF, codeF+codeG), 16);
		int startOfPins = codeF+codeG;

		String keyTer = accessPref(context, "keyTer", "", true);
		String keyRef = accessPref(context, "keyRef", "", true);

		Vector<String[]> tempPin1 = new Vector<String[]>();
		String cutstr;
		String[] arraypinbatches = new String[10];
		int i = 0;
		String value = null;
		String name = "", key = "";
		try {
			for (i = 0; i < numberOfPins; ++i) {

				// each pin is read from what the previous pin left over
				cutstr = resultHex1.substring(startOfPins, resultHex1.length());

				arraypinbatches[5] = keyTer; //ext1
				arraypinbatches[6] = keyRef; //ext2
				name = hexToText(cutstr.substring(0,codeH));
				value = String.valueOf(packThreeChars(hexToText(cutstr.substring(amountOffset, amountOffset+amountLength))));
				// The last two digits are cents. For example, 1250 becomes "12.50" and 1500
				// becomes "15". A value shorter than two digits throws, and the catch block turns
				// that into the error receipt.
				String value1=value.substring(value.length()-2,value.length());
				if (value1.equals("00"))
				{
					value = value.substring(0,value.length()-2);
				} else {
					value = value.substring(0,value.length()-2)+"."+value.substring(value.length()-2);
				}
				key = name+";"+value;
				// Takes indexA characters at codeK and drops the final one.
				arraypinbatches[1] = cutstr.substring(codeK, codeK+indexA).substring(0,cutstr.substring(codeK, codeK+indexA).length()-1); //qty
				
				String tmppin = cutstr.substring(indexD, indexD+indexE);
				TimeRangeTable trt = new TimeRangeTable();
				StringBuffer tmpBuilder = new StringBuffer(tmppin);
				// The last character of the pin field is forced to '0' before the activation code
				// is generated.
				tmpBuilder.setCharAt(tmpBuilder.length()-1,'0');

				arraypinbatches[0] = generateActivationCode(context, 9, trt, tmpBuilder.toString()); //pin

				// the variable fields are ended by a "1D" or "1C" marker, whichever comes first
				int idx1D = cutstr.indexOf("1D",74);
				int idx1C = cutstr.indexOf("1C",74);
				// The nearer marker ends the field. Both markers must occur after this point: a
				// missing one gives -1, and the substring below then throws into the catch block.
				int idx1 = (idx1D<idx1C?idx1D:idx1C);
				String disstr = cutstr.substring(74, idx1);
				// Any empty field is stored as a single space.
				if (disstr.equals("") || disstr == null)
				{
					disstr = " ";
				}
				arraypinbatches[2] = disstr; //desc

				int genStart = idx1+2;
				idx1D = cutstr.indexOf("1D",genStart);
				idx1C = cutstr.indexOf("1C",genStart);
				idx1 = (idx1D<idx1C?idx1D:idx1C);
				String genstr = cutstr.substring(genStart, idx1);
				if (genstr.equals("") || genstr == null)
				{
					genstr = " ";
				}
				arraypinbatches[3] = genstr; //code

				// The date is a fixed checkLength characters right after the marker that ends the
				// code field.
				String datestr = hexToDate(cutstr.substring(idx1+2,idx1+2+checkLength));
				if (datestr.equals("") || datestr == null)
				{
					datestr = " ";
				}
				arraypinbatches[4] = datestr; //date

				// ext3 starts after the date field and one more 2-character separator.
				int extStart = idx1+2+checkLength+2;
				idx1D = cutstr.indexOf("1D",extStart);
				idx1C = cutstr.indexOf("1C",extStart);
				idx1 = (idx1D<idx1C?idx1D:idx1C);
				// With no marker after extStart, ext3 runs to the end of the remaining data.
				if (idx1<0) {
					idx1 = cutstr.length();
				}
				int nextPin = idx1D;
				// A pin that ends before the extension fields gets a single space for both ext3
				// and ext4.
				if (extStart > cutstr.length())
				{
					arraypinbatches[8] = " ";
					arraypinbatches[9] = " ";
				} else {
					String ex1str = cutstr.substring(extStart, idx1);
					if (ex1str.equals("") || ex1str == null)
					{
						ex1str = " ";
					} else {
						ex1str = hexToText(ex1str);
					}
					arraypinbatches[8] = ex1str; //ext3
					idx1 += 2;
					idx1D = cutstr.indexOf("1D",idx1);
					// ext4 ends only at "1D", never at "1C", and that "1D" also marks where the
					// next pin starts.
					ex1str = cutstr.substring(idx1, idx1D);
					if (ex1str.equals("") || ex1str == null)
					{
						ex1str = " ";
					} else {
						ex1str = hexToText(ex1str);
					}
					arraypinbatches[9] = ex1str; //ext4
					nextPin = idx1D;
				}				

				if (tempPin1 != null && arraypinbatches != null)
				{
					if (offlineResult)
					{
						if (check_correctness) {
							pinBatchesAdapter.insertPin(context, name, String.valueOf(value), arraypinbatches, false, true);
						}
						else {
							pinBatchesAdapter.insertPin(context, name, String.valueOf(value), arraypinbatches, false, false);
						}
						// If the inserted pin cannot be read back, the terminal is locked and the
						// unlock dialog is shown; the loop still goes on.
						if (!pinBatchesAdapter.hasPin(arraypinbatches[0]))
						{
							accessPref(context, "keyLOCK", "1", false);
							showPinUnlockDialog(context);
						}
					}
					else
					{
						String tmpstr2 = regionalSettings[0]+"-"+regionalSettings[1]+"-"+regionalSettings[2]+" "+regionalSettings[3]+":"+regionalSettings[4]+":"+regionalSettings[5];
					}
					tempPin1.addElement(arraypinbatches);
				}
				orderTable.put(key, tempPin1);
				// nextPin indexes into cutstr, so the next pin begins 2 characters past the "1D"
				// that closed this one, and resultHex1 becomes cutstr to match.
				startOfPins = nextPin+2;
				resultHex1 = cutstr;
			}
			// Reached only when every pin parsed. Any exception goes to the catch block, which
			// ends the transaction without this call.
			pinBatchesAdapter.setTransactionSuccessful();

			receiptFull = new StringBuffer();
			receiptShort = new StringBuffer();
			receiptFull.append("Product\t\tAmt.\t\tQty.\t\tValue \n");
			receiptShort.append("Product\t  Amt.\t  Qty.\t  Value \n");

			// The receipt line uses the last pin's name and value, with numberOfPins as its
			// quantity.
			receiptFull.append(buildReceiptLine(name, value, false, numberOfPins)+"\n");
			receiptShort.append(buildReceiptLine(name, value, true, numberOfPins)+"\n");
			receiptFull.trimToSize();
			receiptShort.trimToSize();
		}
		catch (Exception e)
		{
			// On failure the full receipt holds only the error text with the failing pin index,
			// and the short receipt is empty.
			accessPref(context, "keyLOCK", "1", false);
			showPinUnlockDialog(context);
			pinBatchesAdapter.endTransaction();
			PinBatchDb.close();
			receiptFull = new StringBuffer();
			receiptShort = new StringBuffer();
			receiptFull.append("error while store pins loop:"+i);
			both[0] = receiptFull;
			both[1] = receiptShort;
			return both;
		}
		finally
		{
			pinBatchesAdapter.endTransaction();
			PinBatchDb.close();
		}
		
		// KeyLastOrd is cleared only on success, because the catch block returns before this line.
		accessPref(context, "KeyLastOrd", "", false);
		both[0] = receiptFull;
		both[1] = receiptShort;
		return both;
	}

	public static void applyLanguage (Context c)
	{
		Resources resources = c.getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// keylan must hold an integer or parseInt throws. Values outside 0 to 6 leave the current
		// locale unchanged.
		int mLanguage = Integer.parseInt(accessPref(c, "keylan", "", true));
		if (mLanguage==0)
		{
			configuration.locale = Locale.ENGLISH;
		}
		else if (mLanguage==1)
		{
			configuration.locale = new Locale("ES");
		}
		else if (mLanguage==2)
		{
			configuration.locale = Locale.FRANCE;
		}
		else if (mLanguage==3)
		{
			configuration.locale = new Locale("PT");
		}
		else if (mLanguage==4)
		{
			configuration.locale = new Locale("AR");
		}
		else if (mLanguage==5)
		{
			configuration.locale = new Locale("LU");
		}
		else if (mLanguage==6)
		{
			configuration.locale = new Locale("SW");
		}
		resources.updateConfiguration(configuration, displayMetrics);
	}

	public static String getVersionName(Context context) {
		PackageInfo packageInfo = new PackageInfo();
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, this returns the versionName of an empty PackageInfo, which
		// is null.
		return packageInfo.versionName;
	}

	/**
	 * Sizes below 200 by 50 are raised to that minimum. length selects one of two formats; any
	 * other value leaves the matrix null, and the exception that follows is caught so null is
	 * returned.
	 */
	public static Bitmap createQrBitmap(String str, Integer widthPix, Integer heightPix, int length) {
		if (widthPix == null || widthPix < 200)
			widthPix = 200;
		if (heightPix == null || heightPix < 50)
			heightPix = 50;
		try {
			Hashtable<b_2, Object> hst = new Hashtable<b_2, Object>();
			hst.put(b_2.b, "utf-8");
			com.google.a.a.b matrix19 = null;
			if (length==0)
			{
				matrix19 = new c_2().a(str, com.google.a.a_2.h, widthPix, heightPix, hst);
			}
			else if (length==1)
			{
				matrix19 = new c_2().a(str, com.google.a.a_2.a, widthPix, heightPix, hst);
			}
			return matrixToBitmap(matrix19);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Pixels are row-major: a set module becomes opaque black, an unset one opaque white.
	 */
	private static Bitmap matrixToBitmap(com.google.a.a.b matrix) {
		int width = matrix.a();
		int height = matrix.b();
		int onColor = 0xFF000000;
		int offColor = 0xFFFFFFFF;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = (matrix.a(x, y)) ? onColor : offColor;
			}
		}
		return pixelsToBitmap(width, height, pixels);
	}

	private static Bitmap pixelsToBitmap(int width, int height, int[] pixels) {
		Bitmap bm = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bm.setPixels(pixels, 0, width, 0, 0, width, height);
		return bm;
	}

	public static void incrementRecordCount (Context cm)
	{
		// keyRec must already hold an integer, or parseInt throws.
		String valrec = accessPref(cm, "keyRec", "", true);
		accessPref(cm, "keyRec", String.valueOf((Integer.parseInt(valrec)+1)), false);
	}

	/**
	 * Returns 12 characters, yyMMddHHmmss, taking the last two digits of the year and shifting the
	 * zero-based month up by one.
	 */
	public static String getCurrentTimestamp ()
	{
		Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());	

		String strTimestamp=String.valueOf(mCalendar.get(Calendar.YEAR)).substring(2,4);
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.MONTH)+1),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.DATE)), "0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.MINUTE)),"0");
		strTimestamp+=padIfShort(String.valueOf(mCalendar.get(Calendar.SECOND)),"0");
		return strTimestamp;
	}

	/**
	 * Turns a yyMMddHHmmss string into "20yy:MM:dd HH:mm:ss"; input shorter than 10 characters
	 * throws.
	 */
	public static String formatTimestamp (String mTimestamp)
	{
		String strTimestamp="";
		strTimestamp="20"+mTimestamp.substring(0,2)+":";
		strTimestamp+=mTimestamp.substring(2,4)+":";
		strTimestamp+=mTimestamp.substring(4,6)+" ";
		strTimestamp+=mTimestamp.substring(6,8)+":";
		strTimestamp+=mTimestamp.substring(8,10)+":";
		strTimestamp+=mTimestamp.substring(10);
		return strTimestamp;
	}

	// start and end of today, each as a 12-digit timestamp
	public static String getDayRange ()
	{
		// Returns 24 characters: yyMMdd000000 followed by yyMMdd235959, which callers split at 12.
		Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());	

		String strTimestampBegin=String.valueOf(mCalendar.get(Calendar.YEAR)).substring(2,4);
		strTimestampBegin+=padIfShort(String.valueOf(mCalendar.get(Calendar.MONTH)+1),"0");
		strTimestampBegin+=padIfShort(String.valueOf(mCalendar.get(Calendar.DATE)), "0");
		String strTimestampEnd = strTimestampBegin+"23";
		strTimestampBegin+="00";
		strTimestampBegin+="00";
		strTimestampEnd+="59";
		strTimestampBegin+="00";
		strTimestampEnd+="59";
		return strTimestampBegin+strTimestampEnd;
	}

	/**
	 * mCase 0 covers today, 1 the 24-character range in givenTimestamp, 3 lists single
	 * transactions, and 4 builds the stock report. Any other value only opens and closes the
	 * database.
	 */
	public static void appendReport (Context cm, int mCase, String givenTimestamp)
	{
		PinBatchDb pinBatchesAdapter = new PinBatchDb(cm);
		pinBatchesAdapter.open();
		Cursor c = null;
		StringBuffer tempPin1 = new StringBuffer();
		StringBuffer tempPin2 = new StringBuffer();
		int totalqty=0;
		float totalval=0;
		DecimalFormat df = new DecimalFormat(".00"); 

		// Cases 0, 1 and 3 append to resultMessage and lastMessage, while case 4 replaces them.
		// The wide layout goes to resultMessage and the narrow one to lastMessage.
		if (mCase==0)
		{
			String strTimestamp = getDayRange();
			c = pinBatchesAdapter.querySoldCountByProduct(formatTimestamp(strTimestamp.substring(0,12)), formatTimestamp(strTimestamp.substring(12)));
			if(c.getCount()>0){
				tempPin1.append("\n");
				tempPin1.append("         offline batch trans:\n");
				tempPin1.append("Product    Value   Qty   Amt\n");
				tempPin2.append("\n");
				tempPin2.append("\n");
				tempPin2.append("   offline batch trans:\n");
				tempPin2.append("Product   Value   Qty   Amt\n");
				// Columns are 0 for quantity, 1 for product and 2 for unit value.
				for(int i=0; i<c.getCount(); i++){
					tempPin1.append(c.getString(1)+"    ");
					tempPin2.append(c.getString(1)+"    ");
					String qt1 = df.format(Float.parseFloat(c.getString(2)));

					tempPin1.append(qt1+"    ");
					tempPin2.append(qt1+"   ");
					tempPin1.append(c.getString(0)+"     ");
					tempPin2.append(c.getString(0)+"   ");
					// The line amount is value times quantity, so 2.5 times 3 gives "7.50". Note
					// that ".00" drops a leading zero, so 0.5 prints as ".50".
					qt1 = df.format(Float.parseFloat(qt1)*Float.parseFloat(c.getString(0)));
					tempPin1.append(qt1+"\n");
					tempPin2.append(qt1+"\n");
					totalqty+=Integer.parseInt(c.getString(0));
					// The total sums the already rounded line amounts.
					totalval+=Float.parseFloat(qt1);
					c.moveToNext();
				}
				tempPin1.append("\n         Total     "+totalqty+"      "+df.format(totalval)+"\n");
				tempPin2.append("\n      Total       "+totalqty+"   "+df.format(totalval)+"\n");
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==1)
		{
			c = pinBatchesAdapter.querySoldCountByProduct(formatTimestamp(givenTimestamp.substring(0,12)), formatTimestamp(givenTimestamp.substring(12)));
			if(c.getCount()>0){
				tempPin1.append("\n");
				tempPin1.append("         offline batch trans:\n");
				tempPin1.append("Product    Value   Qty   Amt\n");
				tempPin2.append("\n");
				tempPin2.append("\n");
				tempPin2.append("   offline batch trans:\n");
				tempPin2.append("Product   Value   Qty   Amt\n");
				for(int i=0; i<c.getCount(); i++){
					tempPin1.append(c.getString(1)+"    ");
					tempPin2.append(c.getString(1)+"    ");
					String qt1 = df.format(Float.parseFloat(c.getString(2)));

					tempPin1.append(qt1+"    ");
					tempPin2.append(qt1+"   ");
					tempPin1.append(c.getString(0)+"     ");
					tempPin2.append(c.getString(0)+"  ");
					qt1 = df.format(Float.parseFloat(qt1)*Float.parseFloat(c.getString(0)));
					tempPin1.append(qt1+"\n");
					tempPin2.append(qt1+"\n");
					totalqty+=Integer.parseInt(c.getString(0));
					totalval+=Float.parseFloat(qt1);
					c.moveToNext();
				}
				tempPin1.append("\n         Total     "+totalqty+"      "+df.format(totalval)+"\n");
				tempPin2.append("\n      Total       "+totalqty+"   "+df.format(totalval)+"\n");
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==3)
		{
			c = pinBatchesAdapter.querySoldByDate(formatTimestamp(givenTimestamp.substring(0,12)), formatTimestamp(givenTimestamp.substring(12)));
			if (c.getCount()>0)
			{
				tempPin1.append("\n         offline batch trans:\n");
				tempPin1.append("Trans.   Prod.  Amt   mmddhhmm\n");
				tempPin2.append("\n   offline batch trans:\n");
				tempPin2.append("Trans.     Prod.  Amt   mmddhhmm\n");
				for (int i=0; i<c.getCount(); i++)
				{
					// The first four characters of the transaction field are dropped.
					tempPin1.append(c.getString(4).substring(4)+" ");
					tempPin1.append(c.getString(1)+"  ");
					tempPin2.append(c.getString(4).substring(4)+" ");
					tempPin2.append(c.getString(1)+"  ");

					String amt = c.getString(2);
					// Whole amounts get ".00" so the columns line up with decimal ones.
					if (!(amt.contains(".")))
						amt+=".00";
					tempPin1.append(amt+" ");
					tempPin1.append(c.getString(12)+"\n");
					tempPin2.append(amt+" ");
					tempPin2.append(c.getString(12)+"\n");
					c.moveToNext();
				}
				resultMessage+=tempPin1.toString();
				lastMessage+=tempPin2.toString();
				System.gc();
			}
		}
		else if (mCase==4)
		{
			c = pinBatchesAdapter.queryBatchCounts();
			if(c.getCount()>0){
				tempPin1.append("******************Stock Report*******************\n");
				tempPin2.append("**********Stock Report**********\n");
				tempPin1.append("Date/Time: "+formatNow(true)+"\n");
				tempPin1.append("Terminal ID: "+accessPref(cm, "keyTer", null, true)+"\n");
				tempPin1.append("Software: "+getVersionName(cm)+"\n");
				tempPin1.append("Product Version: "+accessPref(cm, "keyPV", null, true)+"\n");
				tempPin1.append("DEMO: "+(LoginScreen.demoMode?"ON":"OFF")+"\n");
				tempPin1.append("Stock ********************************************\n");
				tempPin2.append("Date/Time: "+formatNow(true)+"\n");
				tempPin2.append("Terminal ID: "+accessPref(cm, "keyTer", null, true)+"\n");
				tempPin2.append("Software: "+getVersionName(cm)+"\n");
				tempPin2.append("Product Version: "+accessPref(cm, "keyPV", null, true)+"\n");
				tempPin2.append("DEMO: "+(LoginScreen.demoMode?"ON":"OFF")+"\n");
				tempPin2.append("Stock **************************\n");
				tempPin1.append("Prod.                        Amt                   Avl\n");
				tempPin2.append("Prod.      Amt       Avl\n");
				for (int i = 0; i < c.getCount(); i++) {
					tempPin1.append(c.getString(1) + "                ");
					tempPin2.append(c.getString(1) + "     ");
					String amt = c.getString(2);
					if (!(amt.contains(".")))
						amt += ".00";
					tempPin1.append(amt + "                ");

					tempPin1.append(c.getString(0) + "\n");

					tempPin2.append(amt + "     ");

					tempPin2.append(c.getString(0) + "\n");
					totalqty += Integer.parseInt(c.getString(0));
					c.moveToNext();
				}
				tempPin1.append("Total:                                                 " + totalqty + "\n");
				tempPin1.append("******************End of Report*******************\n");
				tempPin2.append("Total:               " + totalqty + "\n");
				tempPin2.append("*********End of Report*********\n");
				resultMessage=tempPin1.toString();
				lastMessage=tempPin2.toString();
				System.gc();
			}
			else {
				resultMessage = "No stock!";
				lastMessage = "No stock!";
			}
		}
		PinBatchDb.close();
	}
}
