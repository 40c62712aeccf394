package com.quavinor.simpay;

import android.content.Context;

public class ActivityHelper
{
	public static byte[]		keyBytes					= null;
	public static String		cachedValue					= "";
	public static int			codeA						= 0;
	public static int			codeB						= 0;
	public static int			checkLength					= 0;
	public static int			codeC						= 0;
	public static int			codeD						= 0;
	public static int			codeE						= 0;
	public static int			codeF						= 0;
	public static int			codeG						= 0;
	public static int			indexA						= 0;
	public static int			codeH						= 0;
	public static int			amountOffset				= 0;
	public static int			amountLength				= 0;
	public static int			indexA2						= 0;
	public static int			indexC2						= 0;
	public static int			indexD2						= 0;
	public static int			indexE2						= 0;
	public static String		cachedValue2				= "";
	public static int			codeK						= 0;

	public static boolean		useDateParts				= false;

	public static String		urlScheme					= "https://";
	public static String		portSuffix					= ":444";
	public static String		servicePath					= "/EcSoap";
	public static int			counter2					= 0;

	public static String		softVersion;

	public static String []		cachedValues				= new String [6];	//DATE, TIME
	public static String []		dateParts					= new String [6];
	public static int			levelFive					= 5;

	static long longTableA[][];
	static long feistelBoxLong[][];
	static char charTable[][];

	// Builds the date or time text in the given format (1, 2 or 3) and stores it
	private static String storeFormattedDateTime(Context context, boolean isDate, int format, String dateValue, String timeValue)
	{
		String date = "";
		String time = "";
		if (LoginScreen.demoMode) {
			if (format == 1) {
				time = "23:59:59";
				date = "2011/01/20";
			} else if (format == 2) {
				time = "59:59:23";
				date = "20/01/2011";
			} else if (format == 3) {
				time = "235959";
				date = "20110120";
			}
		} else if (!useDateParts) {
			if (format == 1) {
				time = cachedValues[3] + ":" + cachedValues[4] + ":" + cachedValues[5];
				date = cachedValues[0] + "/" + cachedValues[1] + "/" + cachedValues[2];
			} else if (format == 2) {
				time = cachedValues[4] + ":" + cachedValues[5] + ":" + cachedValues[3];
				date = cachedValues[2] + "/" + cachedValues[1] + "/" + cachedValues[0];
			} else if (format == 3) {
				time = cachedValues[3] + cachedValues[4] + cachedValues[5];
				date = cachedValues[0] + cachedValues[1] + cachedValues[2];
			}
		} else if (format == 1) {
			time = dateParts[3] + ":" + dateParts[4] + ":" + dateParts[5];
			date = dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2];
		} else if (format == 2) {
			time = dateParts[4] + ":" + dateParts[5] + ":" + dateParts[3];
			date = dateParts[2] + "/" + dateParts[1] + "/" + dateParts[0];
		} else if (format == 3) {
			time = dateParts[3] + dateParts[4] + dateParts[5];
			date = dateParts[0] + dateParts[1] + dateParts[2];
		}
		if (isDate) {
			accessPref(context, "redate", date, false);
			return date;
		}
		accessPref(context, "retime", time, false);
		return time;
	}

	private static String storeDateTime(Context context, boolean reload, String dateValue, String timeValue)
	{
		if (LoginScreen.demoMode) {
			return "2011/01/20" + "    " + "23:59:59";
		}
		if (reload) {
			accessPref(context, "redate", "", true);
			accessPref(context, "retime", "", true);
			return "";
		}
		if (!useDateParts) {
			accessPref(context, "retime", cachedValues[3] + ":" + cachedValues[4] + ":" + cachedValues[5], false);
			accessPref(context, "redate", cachedValues[0] + "/" + cachedValues[1] + "/" + cachedValues[2], false);
			return "";
		}
		accessPref(context, "retime", dateParts[3] + ":" + dateParts[4] + ":" + dateParts[5], false);
		accessPref(context, "redate", dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2], false);
		return "";
	}

	private static String loadDateTime(Context context, boolean isDate, String dateValue, String timeValue)
	{
		String date = accessPref(context, "redate", null, true);
		String time = accessPref(context, "retime", null, true);
		if (isDate) {
			return date;
		}
		return time;
	}

	// Format "1" gives yyyy/MM/dd, anything else dd/MM/yyyy
	private static String formatDate(String date, String format)
	{
		if (date.equals("empty")) {
			return "empty";
		}
		if (format.equals("1")) {
			if (date.length() >= 8) {
				date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
			}
		} else if (date.length() < 10) {
			if (date.length() == 8) {
				date = date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
			}
		} else {
			date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
		}
		return date;
	}

	public static void initOffsets()
	{
        codeA = 6;
        codeB = codeA + 2;
        codeC = 26;
        codeD = codeB + codeC + 2;
		codeE = 8;
        codeF = codeD + codeE;
		
		indexA2 = 6;
        codeH = 12;
		amountOffset = codeH;
		amountLength =6;
		codeK = amountOffset + amountLength;
		codeG = 14;
		indexA = codeK + codeG;
		
		indexC2 = 6; 
		indexD2 = indexA + indexC2;

		indexE2 = 34;
		checkLength = 8;
	}

	

    public static String hexToText(String hexString)
    {
    	return bytesToString(hexToBytes2(hexString));
    }
    /**
     * Decodes an hex encoded String to a bytes array; a decoded 0x1C becomes 0x0A.
     * @param hex The hex encoded String to be decoded.
     * @return Raw bytes array, or null for a null or empty String.
     */
    public static byte [] hexToBytes2(String hex)
    {
    	if (hex == null || hex.equals("")){
    		return null;
    	} else {
     		hex = hex.toUpperCase();
    		int bytes_len = hex.length() / 2;//2A -> 1, 2AAB -> 2
	    	char [] hex_char = hex.toCharArray();
	    	byte [] bytes = new byte[bytes_len];//raw byte array
			for(int i = 0; i < bytes_len; i++){
				bytes[i] = (byte)((hexToByte(hex_char[2*i]) << 4) | hexToByte(hex_char[2*i + 1]));
				if(bytes[i] == (byte)0x1c){
					bytes[i] = 0xA;
				}
			}
	    	return bytes;
    	}
    }


	private static byte hexToByte(char hex_char) {
		return (byte) ("0123456789ABCDEF".indexOf(hex_char));
	}

	
	private static String stripQuotes(String in)
	{
		int len = in.length();
		
		return in.substring(1, (len - 1));
	}
	

	
	public static long packThreeChars(String str)
	{
		long longValue = 0;
		long i = 16711680;
		long j = 65280;
		long k = 255;
		long charValue1 = 0xFF & str.charAt(0);
		long charValue2 = 0xFF & str.charAt(1);
		long charValue3 = 0xFF & str.charAt(2);

		longValue += charValue1 * 256 * 256 & i;
		longValue += charValue2 * 256 & j;
		longValue += charValue3 & k;
		return longValue;
	}
    
	// Decimal text of the byte given by two hex digits, or "0" when a digit is out of range
	public static String padByte(char lowDigit, char highDigit, String previous)
	{
        int lowValue = Integer.parseInt(hexDigitText(lowDigit));

        if (lowValue > 15)
        	return "0";

        int highValue = Integer.parseInt(hexDigitText(highDigit));

        if (highValue > 15)
        	return "0";

        return Integer.toString(highValue * 16 + lowValue);
	}

	public static int countEscapeSequences(byte[] buffer)
	{
		int seqCount = 0;
		
		for (int i = 0; i < buffer.length; )
		{
			if (i + 1 < buffer.length) {
				if (buffer[i] == 0x1b && buffer[i+1] == 'X') {
					seqCount++;
				}
			} else {
				break;
			}
			i++;
		}
		
		return seqCount;
	}

	static int scheduleKeys(String key, KeySlot[] slots)
	{
		return buildKeySchedule(key, slots);
	}

	// DES key schedule: fills the 16 round subkeys from an 8 character key
	static int buildKeySchedule(String key, KeySlot[] slots)
	{
		int[] shifts = {0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0};
		long c = packFourChars(key);
		long d = packFourChars(key.substring(4, key.length()));
		long t = (d >> 4 ^ c) & 0xf0f0f0fL;
		c ^= t;
		d ^= t << 4;
		t = (c << 18 ^ c) & 0xcccc0000L;
		c = c ^ t ^ t >> 18;
		t = (d << 18 ^ d) & 0xcccc0000L;
		d = d ^ t ^ t >> 18;
		t = (d >> 1 ^ c) & 0x55555555L;
		c ^= t;
		d ^= t << 1;
		t = (c >> 8 ^ d) & 0xff00ffL;
		d ^= t;
		c ^= t << 8;
		t = (d >> 1 ^ c) & 0x55555555L;
		c ^= t;
		d ^= t << 1;
		long right = (d & 0xffL) << 16 | d & 0xff00L | (d & 0xff0000L) >> 16 | (c & 0xf0000000L) >> 4;
		long left = c & 0xfffffffL;
		for (int i = 0; i < 16; i++) {
			if (shifts[i] != 0) {
				left = left >> 2 | left << 26;
				right = right >> 2 | right << 26;
			} else {
				left = left >> 1 | left << 27;
				right = right >> 1 | right << 27;
			}
			left &= 0xfffffffL;
			right &= 0xfffffffL;
			long leftBits = longTableA[0][(int) (left & 0x3fL)] | longTableA[1][(int) (left >> 6 & 3L | left >> 7 & 0x3cL)]
					| longTableA[2][(int) (left >> 13 & 0xfL | left >> 14 & 0x30L)]
					| longTableA[3][(int) (left >> 20 & 1L | left >> 21 & 6L | left >> 22 & 0x38L)];
			long rightBits = longTableA[4][(int) (right & 0x3fL)] | longTableA[5][(int) (right >> 7 & 3L | right >> 8 & 0x3cL)]
					| longTableA[6][(int) (right >> 15 & 0x3fL)] | longTableA[7][(int) (right >> 21 & 0xfL | right >> 22 & 0x30L)];
			slots[i].first = rotate((rightBits << 16 | leftBits & 0xffffL) & 0xffffffffL, 30) & 0xffffffffL;
			slots[i].second = rotate(leftBits >> 16 | rightBits & 0xffff0000L, 26) & 0xffffffffL;
		}
		return 0;
	}

	// Runs one 8 character block through DES; a non-zero mode runs the rounds forward
	static String desProcessText(String text, String copy, KeySlot[] slots, int mode)
	{
		long[] block = cryptBlock(new long[]{packFourChars(text), packFourChars(text.substring(4, text.length()))}, slots, mode);
		String firstHalf = unpackFourChars(block[0]);
		copy.substring(4, copy.length());
		String result = firstHalf + unpackFourChars(block[1]);
		block[1] = 0L;
		block[0] = 0L;
		return result;
	}

	static long[] cryptBlock(long[] block, KeySlot[] slots, int mode)
	{
		long[] result = new long[2];
		long left = block[0];
		long right = block[1];
		// initial permutation
		long t = (right >> 4 ^ left) & 0xf0f0f0fL;
		left ^= t;
		right ^= t << 4;
		t = (left >> 16 ^ right) & 0xffffL;
		right ^= t;
		left ^= t << 16;
		t = (right >> 2 ^ left) & 0x33333333L;
		left ^= t;
		right ^= t << 2;
		t = (left >> 8 ^ right) & 0xff00ffL;
		right ^= t;
		left ^= t << 8;
		t = (right >> 1 ^ left) & 0x55555555L;
		left = rotate(left ^ t, 29) & 0xffffffffL;
		right = rotate(right ^ t << 1, 29) & 0xffffffffL;
		if (mode != 0) {
			for (int i = 0; i < 32; i += 8) {
				int slot = i / 2;
				right = feistelRound(right, left, i + 0, slots[slot], 0L, 0L);
				left = feistelRound(left, right, i + 2, slots[slot + 1], 0L, 0L);
				right = feistelRound(right, left, i + 4, slots[slot + 2], 0L, 0L);
				left = feistelRound(left, right, i + 6, slots[slot + 3], 0L, 0L);
			}
		} else {
			for (int i = 30; i > 0; i -= 8) {
				int slot = i / 2;
				right = feistelRound(right, left, i + 0, slots[slot], 0L, 0L);
				left = feistelRound(left, right, i - 2, slots[slot - 1], 0L, 0L);
				right = feistelRound(right, left, i - 4, slots[slot - 2], 0L, 0L);
				left = feistelRound(left, right, i - 6, slots[slot - 3], 0L, 0L);
			}
		}
		// final permutation
		right = rotate(right, 3) & 0xffffffffL;
		left = rotate(left, 3) & 0xffffffffL;
		t = (left >> 1 ^ right) & 0x55555555L;
		right ^= t;
		left ^= t << 1;
		t = (right >> 8 ^ left) & 0xff00ffL;
		left ^= t;
		right ^= t << 8;
		t = (left >> 2 ^ right) & 0x33333333L;
		right ^= t;
		left ^= t << 2;
		t = (right >> 16 ^ left) & 0xffffL;
		left ^= t;
		right ^= t << 16;
		t = (left >> 4 ^ right) & 0xf0f0f0fL;
		right ^= t;
		left ^= t << 4;
		block[0] = right;
		block[1] = left;
		result[0] = right;
		result[1] = left;
		return result;
	}

	// Packs the first four characters little-endian into 32 bits
	static long packFourChars(String str)
	{
		return ((long) str.charAt(0) | str.charAt(1) << 8 | str.charAt(2) << 16 | str.charAt(3) << 24) & 0xffffffffL;
	}

	static String unpackFourChars(long value)
	{
		char[] chars = new char[4];
		StringBuffer buf = new StringBuffer();
		chars[0] = (char) (int) (value & 0xffL);
		chars[1] = (char) (int) (value >> 8 & 0xffL);
		chars[2] = (char) (int) (value >> 16 & 0xffL);
		chars[3] = (char) (int) (value >> 24 & 0xffL);
		return buf.append(chars[0]).append(chars[1]).append(chars[2]).append(chars[3]).toString();
	}

	static long feistelRound(long target, long half, int round, KeySlot slot, long spare1, long spare2)
	{
		long keyed = half ^ slot.first;
		long rotated = rotate(half ^ slot.second, 4);
		return target ^ (feistelBoxLong[0][(int) (keyed >> 2 & 0x3fL)] ^ feistelBoxLong[2][(int) (keyed >> 10 & 0x3fL)] ^ feistelBoxLong[4][(int) (keyed >> 18 & 0x3fL)]
				^ feistelBoxLong[6][(int) (keyed >> 26 & 0x3fL)] ^ feistelBoxLong[1][(int) (rotated >> 2 & 0x3fL)] ^ feistelBoxLong[3][(int) (rotated >> 10 & 0x3fL)]
				^ feistelBoxLong[5][(int) (rotated >> 18 & 0x3fL)] ^ feistelBoxLong[7][(int) (rotated >> 26 & 0x3fL)]);
	}
    
	private static String byteToHex(char in)
	{
		char []hexChars = new char[2];
		String hexString;
		hexChars[0] = "0123456789abcdef".charAt((in >>> 4) & 0x0F);
		hexChars[1] = "0123456789abcdef".charAt(in & 0x0F);
		
		hexString = new String(hexChars);
		
		return hexString;
	}
    
    public static String bytesToString(byte[] array)
    {
        int len = array.length;
        StringBuffer buf = new StringBuffer();
        char c[] = new char[len];
        
        for(int i = 0; i < len; i++)
            c[i] = (char)array[i];

        buf.append(c);
        return buf.toString();
    }
    
    public static String generateActivationCode(Context ctx, int length, TimeRangeTable ksrt, String apkId)
    {
		String apkOrd[] = new String[17];
    	StringBuffer RetString = new StringBuffer();
    	int keyRow = 1;
    	int ord1;
    	switch(length){
    	case 9:
			if(apkId.charAt(0) != 0x00)
			{
				ord1 = Integer.parseInt(String.valueOf(apkId.charAt(0)));
				if(ord1 < 0 || ord1 > 9)
				{
					return ctx.getString(R.string.ID_ERROR)+ "1";
				}
				
				if(apkId.length() < 34)
				{
					int blankNum = 34 - apkId.length();
					for(int i=0;i<blankNum;i++)
						apkId = apkId + "0";
				}

				String www = "";
				for(int x=0,y=0; x<34; x=x+1,y++)
		    	{
					www = padByte(apkId.charAt(x+1), apkId.charAt(x), www);             // 1-34
					 apkOrd[y] = www;
					 x=x+1;
		    	}
				
		    	for(int x=1,y=0; x<33; x=x+1,y++)
		    	{
			    	www = padByte(apkId.charAt(x+1), apkId.charAt(x), www);             // 2-33
			    	apkOrd[y] = www;
			    	x=x+1;
		    	}
		    	break;
			}
			// an id starting with NUL is handled like case 10
    	case 10:
    		ord1 = 0;
    		break;
    	default:
    		return RetString.toString();
    	}

		if(ord1 < 0 || ord1 > 9)
		{
			return ctx.getString(R.string.ID_ERROR)+ "2";
		}

		int keyOffset = ord1 * 8;
		switch(Integer.parseInt(accessPref(ctx, "keyCountry", "", true)))
		{
		case 0:
		case 7:
		case 9:
		case 10:
			break;
		case 1:
		case 3:
			keyRow = 0;
			break;
		case 5:
			keyRow = 4;
			break;
		default:
			keyRow = 5;
			break;
		}

		StringBuffer desKey = new StringBuffer();
		for(int i=0;i<8;i++)
			desKey.append(charTable[keyRow][keyOffset + i]);
		scheduleKeys(desKey.toString(), ksrt.slots);

		StringBuffer DesKeyByte1 = new StringBuffer();
		StringBuffer CardNumByte = new StringBuffer();
		for(int i=0;i<apkOrd.length;i++)
		{
			char c = (char) Integer.parseInt(apkOrd[i]);
			DesKeyByte1.append(c);
			CardNumByte.append(c);
		}
		String msgStr1 = desProcessText(String.valueOf(DesKeyByte1), String.valueOf(CardNumByte), ksrt.slots, 0);

		StringBuffer DesKeyByte2 = new StringBuffer();
		StringBuffer CardNumByte2 = new StringBuffer();
		for(int i=8;i<apkOrd.length;i++)
		{
			char c = (char) Integer.parseInt(apkOrd[i]);
			DesKeyByte2.append(c);
			CardNumByte2.append(c);
		}
		String msgStr2 = desProcessText(String.valueOf(DesKeyByte2), String.valueOf(CardNumByte2), ksrt.slots, 0);

		char logicNum = msgStr1.charAt(0);
		if(logicNum < 0x0 || logicNum > 0x18)
		{
		    return ctx.getString(R.string.ID_ERROR)+ "3";
		}

	    StringBuffer inTMP = new StringBuffer();
	    StringBuffer process1 = new StringBuffer(msgStr1 + msgStr2);
	    
	    for(int u=0;u<16;u++)
	    {
	    	inTMP.append(byteToHex(process1.charAt(u)));
	    }
	    
	    for(int y=2;y<(msgStr1.charAt(0))+2;y++)
    	{
	    	RetString.append(inTMP.toString().charAt(y));
    	}
	    
    	return RetString.toString();
    }
    
    public static String hexToDate(String catch_date)
    {	
    	while(catch_date.charAt(0)=='0')
    	{
    		catch_date = catch_date.substring(1, catch_date.length());
    		if(catch_date.length()==1)
    		{
    			catch_date = "0";
    			break;
    		}
    	}
    	long catch_int = Long.parseLong(catch_date, 16);
    	String YY = String.valueOf((catch_int>>17)&63&255);
    	if (YY.length() < 2)
    		YY = "0"+YY;
    	String YYYY = "20"+YY;
    	String MM = String.valueOf((catch_int>>23)&15&255);
    	if (MM.length() < 2)
    		MM = "0"+MM;
    	String DD = String.valueOf((catch_int>>27)&31&255);
    	if (DD.length() < 2)
    		DD = "0"+DD;
    	String date = YYYY+MM+DD;
    	return date;
    }

	public static StringBuffer buildReceiptLine(String detail, String price, boolean isL, int amount)
	{
		StringBuffer content = new StringBuffer();
		int i = Integer.parseInt(price) * amount;
		if (isL) {
			content.append(detail + "\t\t");
			content.append(price + "\t\t");
			content.append(amount + "\t\t");
			content.append(i);
			content.append("\nTotal: \t\t\t    " + amount + "\t\t\t\t" + i);
		} else {
			content.append(detail + "\t\t");
			content.append(price + "\t\t\t\t");
			content.append(amount + "\t\t\t\t");
			content.append(i);
			content.append("\nTotal: \t\t\t\t\t\t\t\t" + amount + "\t\t\t\t" + i);
		}

		content.trimToSize();

		return content;
	}
	
	public static int loadRecordCount(Context context){
		BatchManager mgr;
		mgr = new BatchManager(context);
		mgr.open();
		int cnt = mgr.resetLockedBatch();
		BatchManager.close();
		return cnt;
	}

}
