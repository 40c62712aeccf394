/*
 * Derives DES and triple-DES keys and encrypts a data string into a hex message. Each encrypt
 * method takes its key material either from fixed demo arrays or from stored preferences. It
 * derives an intermediate key pair from the terminal ID and three master-key parts, turns that
 * into a session key pair with the encryption sequence, then encrypts the data, any seed blocks
 * and padding through tripleDesCbc, which calls desCrypt three times per 8-byte block. The result
 * joins the hex terminal ID, the hex sequence, the AppUtils.encryptBlocks output and the hex
 * ciphertext, in that order.
 */
package com.quavinor.simpay;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public class DesCrypto {
    /**
     * Both ciphers are rebuilt on every desCrypt call rather than reused, so no cipher state
     * carries over from one call to the next.
     */
    private static Cipher encryptCipher;
	private static Cipher decryptCipher;
	
	/**
	 * Its leading bytes are copied after the plaintext to fill out the last 8-byte block; the
	 * encrypt methods take between 1 and 8 of them.
	 */
	public final static byte[] PADDING = {(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	// demo mode keys
	static byte[] keyPart1 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	static byte[] keyMaterial = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
    /**
     * Builds 16 bytes from the first 8 bytes of key64: the first half is each byte with all bits
     * inverted, the second half the bytes unchanged. For example 0x41 becomes 0xBE in the first
     * half and stays 0x41 in the second. key64 must hold at least 8 bytes.
     */
    public static byte[] makeKeyBlock16(byte[] key64)
    {
    	int i = 0;
    	byte[] key128 = new byte[16];
    	for (i=0; i < 8; i++)
    		key128[i] = (byte)(key64[i] ^ 0xFF);
    		
    	for (i=0; i < 8; i++)
    		key128[i+8] = (byte)(key64[i] & 0xFF);
    			
    	return key128;
    }
    
    /**
     * Same as makeKeyBlock16 but writes the inverted half twice, giving 24 bytes laid out as
     * inverted, inverted, unchanged.
     */
    public static byte[] makeKeyBlock24(byte[] key64)
    {
    	int i = 0;
    	byte[] key192 = new byte[24];
    	for (i=0; i < 8; i++)
    		key192[i] = (byte)(key64[i] ^ 0xFF);
    	for (i=0; i < 8; i++)
    		key192[i+8] = (byte)(key64[i] ^ 0xFF);
    	for (i=0; i < 8; i++)
    		key192[i+16] = (byte)(key64[i] & 0xFF);
    		
    	return key192;
    }
	
	// triple DES (encrypt-decrypt-encrypt) in CBC mode with a zero IV
	public static byte[] tripleDesCbc(byte[] Key1, byte[] Key2, byte[] Key3, int totBytes, byte[] data)
	{
		// Works in 8-byte steps, so totBytes should be a multiple of 8 and no larger than
		// data.length; the output has exactly totBytes bytes.
		int i = 0;
		int offset = 0;
		byte[] ret = new byte[totBytes];
		byte[] ivArray = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		
		while (totBytes > 0)
		{
			byte[] block = new byte[8];
			
			for (i = 0; i < 8; i++)
				block[i] = (byte)(data[i + offset] ^ ivArray[i]);
			
			try
			{
				byte[] digested = desCrypt(Key1, block, true);
				digested = desCrypt(Key2, digested, false);
				digested = desCrypt(Key3, digested, true);
				
				System.arraycopy(digested, 0, ret, offset, 8);
				// This block's output becomes the chaining value XORed into the next input block.
				System.arraycopy(digested, 0, ivArray, 0, 8);
				offset += 8;
				totBytes -= 8;
			}
			catch (Exception e)
			{
				// the block is attempted again
			}
		}
		
		return ret;
	}
    
    /**
     * Uses at most the first 8 bytes of key64; a shorter key leaves the remaining bytes at zero
     * and any longer input is cut off.
     */
    public static Key toDesKey(byte[] key64) {
        int keysize = 8;
                
        byte[] keyBytes = new byte[keysize];
        for (int i = 0; i < key64.length; i++)
        {
        	if (i == keyBytes.length)
        		break;
        	
        	keyBytes[i] = key64[i];
        }
        
        return new SecretKeySpec(keyBytes, "DES");
    }
	
	/**
	 * Runs one single-DES ECB operation without padding. Input shorter than 8 bytes is placed at
	 * the start of an 8-byte block whose other bytes stay 0xFF; input of 8 bytes or more is passed
	 * as is, so its length must be a multiple of 8 or doFinal throws IllegalBlockSizeException.
	 */
	public static byte[] desCrypt(byte[] key, byte[] clear, boolean to_encrypt)
			throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {
		
        byte[] single = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
        
        int x = clear.length;
        Key ky = toDesKey(key);
        
        // force to 8 bytes
        if (x < 8)
        {
        	for (int i = 0; i < x; i++)
        		single[i] = clear[i];
        }
        
		if (to_encrypt)
		{
			encryptCipher = null;
			encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, ky);
			
			return encryptCipher.doFinal((x < 8 ? single : clear));
		}
		else
		{
			decryptCipher = null;
			decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
			decryptCipher.init(Cipher.DECRYPT_MODE, ky);
			
			return decryptCipher.doFinal((x < 8 ? single : clear));
		}		
	}
	
	/**
	 * Keeps the low 8 bits of each char, one byte per char, so the result always has the string's
	 * length and chars above 0xFF lose their high bits.
	 */
	public static byte[] toBytes(String s)
	{
		byte bytes[] = new byte[s.length()];
		
		try {
			new String(s.getBytes("ISO-8859-1"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
		}
		
		for (int i = 0; i < s.length(); i++)
			bytes[i] = (byte)s.charAt(i);
			
		return bytes;
	}
	
	/**
	 * Returns 16 bytes: the first 8 bytes of seq, then those same 8 bytes in reverse order, so
	 * "00000001" gives a second half reading "10000000". A seq shorter than 8 bytes yields null.
	 */
	public static byte[] makeKeyBlockReversed(byte[] seq)
	{
		if (seq.length < 8)
			return null;
		
		byte[] ret = new byte[16];
		byte[] temp = new byte[8];
		System.arraycopy(seq, 0, ret, 0, 8);
		for (int i = 0; i < 8; i++)
			temp[i] = seq[7-i];
		System.arraycopy(temp, 0, ret, 8, 8);
		
		return ret;
	}
	
	/**
	 * Encrypts data together with one DES-encrypted seed block; the plaintext for the final
	 * encryption is the data, then the seed block, then padding.
	 */
	public static String encryptData(Context context, String data, String seed)
	{
		String ret = null;
		String encSeq = null;
		String cbkData1 = null;
		String cbkData2 = null;
		String terminalID = null;
		
		if (LoginScreen.demoMode)
		{
			encSeq = "00000001";
			terminalID = "A0000001";
			
			try {
				cbkData1 = new String(keyPart1, "ISO-8859-1");
				cbkData2 = new String(keyMaterial, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
			}
		}
		else
		{
			int sizeofval = 0;
			// These preference reads and hex conversions sit outside the try block, so a stored
			// value with non-hex digits throws NumberFormatException to the caller instead of
			// producing error text.
			String val = ActivityHelper.accessPref(context, "keySaveUPK", "", true);
			sizeofval = val.length()/2;
			cbkData1 = hexToString(val, sizeofval);
			
			terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
			encSeq = ActivityHelper.accessPref(context, "keyENSeq", "", true);
			// A stored sequence of "0" becomes "00000001"; any other value shorter than 8
			// characters is left-padded with zeros, so "42" becomes "00000042", and longer values
			// are kept unchanged.
			if (encSeq.equals("0"))
				encSeq = "00000001";
			
			if (encSeq.length() < 8)
			{
				int howmuch = 8 - encSeq.length();
				for (int i = 0; i < howmuch; i++)
					encSeq = "0" + encSeq;
			}
			
			val = ActivityHelper.accessPref(context, "keySaveUTK", "", true);
			sizeofval = val.length()/2;
			cbkData2 = hexToString(val, sizeofval);
		}		
				
		try {			
			// Encrypts the seed's bytes, taken in the platform default charset, under the first 8
			// bytes of cbkData1; a seed shorter than 8 bytes is filled out with 0xFF, and a longer
			// one must be a multiple of 8 bytes.
			byte[] cbc1 = desCrypt(cbkData1.getBytes("ISO-8859-1"), seed.getBytes(), true);
			byte[] cbc1x = toBytes(terminalID);
			// The terminal ID needs at least 8 characters; a shorter one throws here and the
			// method returns the exception text.
			byte[] cbc2 = makeKeyBlock16(cbc1x);
					
			String[] mk1 = new String[3];
			byte[][] mk11 = new byte[3][];
			int j = 0;
			// Splits cbkData2 into three 8-character key parts, so it must hold at least 24
			// characters.
			for (int i = 0; i < 3; i++)
			{
				j = i * 8;
				mk1[i] = cbkData2.substring(0+j, 8+j);
				mk11[i] = toBytes(mk1[i]);
			}
			
			byte[] bt1 = null;
			byte[] finalKey1 = null;
			
			// The 16-byte block built from the terminal ID is encrypted under the three master
			// parts, and its two halves become a key pair used as Key1 and Key3 (bt1) and Key2
			// (finalKey1).
			byte[] udk = tripleDesCbc(mk11[0], mk11[1], mk11[2], 16, cbc2);
			bt1 = new byte[8];
			System.arraycopy(udk, 0, bt1, 0, 8);
			finalKey1 = new byte[8];
			System.arraycopy(udk, 8, finalKey1, 0, 8);
			
			// The sequence block is encrypted under that pair, and its halves replace bt1 and
			// finalKey1 as the keys for the data.
			byte[] dataEnc = tripleDesCbc(bt1, finalKey1, bt1, 16, makeKeyBlockReversed(toBytes(encSeq)));
			bt1 = new byte[8];
			finalKey1 = new byte[8];
			System.arraycopy(dataEnc, 0, bt1, 0, 8);
			System.arraycopy(dataEnc, 8, finalKey1, 0, 8);
			
			byte[] data1 = toBytes(data);			
			// Every data byte of value 59 becomes 28 before encryption; the seed block is left as
			// it is.
			for (int i = 0; i < data1.length; i++)
			{
				if (data1[i] == 59)
					data1[i] = 28;
			}
							
			byte[] totalPool = null;
			// Rounds data plus seed block plus 8 down to a multiple of 8, so balanceSize is always
			// 1 to 8. For 13 data bytes and an 8-byte seed block: poolSize 29, serviceBlock1Size
			// 24, balanceSize 3, so three padding bytes follow.
			int poolSize = data1.length + cbc1.length + PADDING.length;
			int serviceBlock1Size = poolSize - (poolSize % 8);
			int balanceSize = serviceBlock1Size - data1.length - cbc1.length;
			
			if (balanceSize != 0)
			{
				totalPool = new byte[balanceSize];
				System.arraycopy(PADDING, 0, totalPool, 0, balanceSize);
			}
			else
			{
				totalPool = new byte[8];
				System.arraycopy(PADDING, 0, totalPool, 0, 8);
			}
								
			byte[] encryptServiceBlock = new byte[serviceBlock1Size];
			System.arraycopy(data1, 0, encryptServiceBlock, 0, data1.length);
			System.arraycopy(cbc1, 0, encryptServiceBlock, data1.length, cbc1.length);			
			System.arraycopy(totalPool, 0, encryptServiceBlock, data1.length + cbc1.length, totalPool.length);
						
			byte[] FinalData = tripleDesCbc(bt1, finalKey1, bt1, encryptServiceBlock.length, encryptServiceBlock);			
			ret = AppUtils.bytesToHex(FinalData);

			// A separate 24-byte block built from the terminal ID is encrypted under the master
			// parts and split into three 8-byte keys for AppUtils.encryptBlocks.
			cbc1x = makeKeyBlock24(cbc1x);
			cbc1x = tripleDesCbc(mk11[0], mk11[1], mk11[2], cbc1x.length, cbc1x);
			
			byte[] finalc1 = new byte[8];
			byte[] finalc2 = new byte[8];
			byte[] finalc3 = new byte[8];
			
			System.arraycopy(cbc1x, 0, finalc1, 0, 8);
			System.arraycopy(cbc1x, 8, finalc2, 0, 8);
			System.arraycopy(cbc1x, 16, finalc3, 0, 8);
						
			// terminalID is overwritten with the encryptBlocks result next, so RID keeps the
			// original ID for the output prefix.
			String RID = terminalID;
			terminalID = AppUtils.encryptBlocks(finalc1, finalc2, finalc3, FinalData.length, new String(FinalData, "ISO-8859-1"));
			ret = AppUtils.bytesToHex(RID.getBytes("ISO-8859-1")) + AppUtils.bytesToHex(encSeq.getBytes("ISO-8859-1")) + terminalID + ret;
		
		} catch (Exception e) {
			ret = e.toString();
		}
		
		return ret;
	}
	
	/**
	 * Uses the same key derivation and output layout as encryptData but takes no seed: the
	 * plaintext is the data followed by padding only. For 10 data bytes: poolSize 18,
	 * serviceBlock1Size 16, balanceSize 6.
	 */
	public static String encryptDataSimple(Context context, String data)
	{
		String ret = null;
		String encSeq = null;
		String cbkData1 = null;
		String cbkData2 = null;
		String terminalID = null;
		
		if (LoginScreen.demoMode)
		{
			encSeq = "00000001";
			terminalID = "A0000001";
			
			try {
				cbkData1 = new String(keyPart1, "ISO-8859-1");
				cbkData2 = new String(keyMaterial, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
			}
		}
		else
		{
			int sizeofval = 0;
			String val = ActivityHelper.accessPref(context, "keySaveUPK", "", true);
			sizeofval = val.length()/2;
			cbkData1 = hexToString(val, sizeofval);
			
			terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
			encSeq = ActivityHelper.accessPref(context, "keyENSeq", "", true);
			if (encSeq.equals("0"))
				encSeq = "00000001";
			
			if (encSeq.length() < 8)
			{
				int howmuch = 8 - encSeq.length();
				for (int i = 0; i < howmuch; i++)
					encSeq = "0" + encSeq;
			}
			
			val = ActivityHelper.accessPref(context, "keySaveUTK", "", true);
			sizeofval = val.length()/2;
			cbkData2 = hexToString(val, sizeofval);
		}		
		
		try {			
			byte[] cbc1x = toBytes(terminalID);
			byte[] cbc2 = makeKeyBlock16(cbc1x);
					
			String[] mk1 = new String[3];
			byte[][] mk11 = new byte[3][];
			int j = 0;
			for (int i = 0; i < 3; i++)
			{
				j = i * 8;
				mk1[i] = cbkData2.substring(0+j, 8+j);
				mk11[i] = toBytes(mk1[i]);
			}
			
			byte[] bt1 = null;
			byte[] finalKey1 = null;
			
			byte[] udk = tripleDesCbc(mk11[0], mk11[1], mk11[2], 16, cbc2);
			bt1 = new byte[8];
			System.arraycopy(udk, 0, bt1, 0, 8);
			finalKey1 = new byte[8];
			System.arraycopy(udk, 8, finalKey1, 0, 8);
			
			byte[] dataEnc = tripleDesCbc(bt1, finalKey1, bt1, 16, makeKeyBlockReversed(toBytes(encSeq)));
			bt1 = new byte[8];
			finalKey1 = new byte[8];
			System.arraycopy(dataEnc, 0, bt1, 0, 8);
			System.arraycopy(dataEnc, 8, finalKey1, 0, 8);
			
			byte[] data1 = toBytes(data);			
			for (int i = 0; i < data1.length; i++)
			{
				if (data1[i] == 59)
					data1[i] = 28;
			}
							
			byte[] totalPool = null;
			int poolSize = data1.length + PADDING.length;
			int serviceBlock1Size = poolSize - (poolSize % 8);
			int balanceSize = serviceBlock1Size - data1.length;
			
			if (balanceSize != 0)
			{
				totalPool = new byte[balanceSize];
				System.arraycopy(PADDING, 0, totalPool, 0, balanceSize);
			}
			else
			{
				totalPool = new byte[8];
				System.arraycopy(PADDING, 0, totalPool, 0, 8);
			}
								
			byte[] encryptServiceBlock = new byte[serviceBlock1Size];
			System.arraycopy(data1, 0, encryptServiceBlock, 0, data1.length);
			System.arraycopy(totalPool, 0, encryptServiceBlock, data1.length, totalPool.length);
			
			byte[] finalc1 = null;
			byte[] finalc2 = null;
			byte[] finalc3 = null;

			cbc1x = makeKeyBlock24(cbc1x);
			// cbc1xx refers to the same array as bt1, so the later encryption with it uses the
			// same keys and input as FinalData here and yields the same ciphertext.
			byte[] cbc1xx = bt1;
			byte[] FinalData = tripleDesCbc(bt1, finalKey1, bt1, encryptServiceBlock.length, encryptServiceBlock);
			
			cbc1x = tripleDesCbc(mk11[0], mk11[1], mk11[2], cbc1x.length, cbc1x);
			
			finalc1 = new byte[8];
			finalc2 = new byte[8];
			finalc3 = new byte[8];
		
			System.arraycopy(cbc1x, 0, finalc1, 0, 8);
			System.arraycopy(cbc1x, 8, finalc2, 0, 8);
			System.arraycopy(cbc1x, 16, finalc3, 0, 8);

			String RID = terminalID;
			terminalID = AppUtils.encryptBlocks(finalc1, finalc2, finalc3, FinalData.length, new String(FinalData, "ISO-8859-1"));
			
			FinalData = tripleDesCbc(cbc1xx, finalKey1, cbc1xx, serviceBlock1Size, encryptServiceBlock);
			ret = AppUtils.bytesToHex(FinalData);
			
			ret = AppUtils.bytesToHex(RID.getBytes("ISO-8859-1")) + AppUtils.bytesToHex(encSeq.getBytes("ISO-8859-1")) + terminalID + ret;
		
		} catch (Exception e) {
			ret = e.toString();
		}
		
		return ret;
	}
	
	/**
	 * Like encryptData but with two seeds, each DES-encrypted under cbkData1; the plaintext is the
	 * data, the first seed block, one byte of value 28, the second seed block, then padding.
	 */
	public static String encryptDataWithTwoKeys(Context context, String data, String seed1, String seed2)
	{
		String ret = null;
		String encSeq = null;
		String cbkData1 = null;
		String cbkData2 = null;
		String terminalID = null;
		
		if (LoginScreen.demoMode)
		{
			encSeq = "00000001";
			terminalID = "A0000001";
			
			try {
				cbkData1 = new String(keyPart1, "ISO-8859-1");
				cbkData2 = new String(keyMaterial, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
			}
		}
		else
		{
			int sizeofval = 0;
			String val = ActivityHelper.accessPref(context, "keySaveUPK", "", true);
			sizeofval = val.length()/2;
			cbkData1 = hexToString(val, sizeofval);
			
			terminalID = ActivityHelper.accessPref(context, "keyTer", "", true);
			encSeq = ActivityHelper.accessPref(context, "keyENSeq", "", true);
			if (encSeq.equals("0"))
				encSeq = "00000001";
			
			if (encSeq.length() < 8)
			{
				int howmuch = 8 - encSeq.length();
				for (int i = 0; i < howmuch; i++)
					encSeq = "0" + encSeq;
			}
			
			val = ActivityHelper.accessPref(context, "keySaveUTK", "", true);
			sizeofval = val.length()/2;
			cbkData2 = hexToString(val, sizeofval);
		}		
				
		try {			
			byte[] cbc1a = desCrypt(cbkData1.getBytes("ISO-8859-1"), seed1.getBytes(), true);
			byte[] cbc1b = desCrypt(cbkData1.getBytes("ISO-8859-1"), seed2.getBytes(), true);
			byte[] cbc1x_1 = toBytes(terminalID);
			byte[] cbc2 = makeKeyBlock16(cbc1x_1);
					
			String[] mk1 = new String[3];
			byte[][] mk11 = new byte[3][];
			int j = 0;
			for (int i = 0; i < 3; i++)
			{
				j = i * 8;
				mk1[i] = cbkData2.substring(0+j, 8+j);
				mk11[i] = toBytes(mk1[i]);
			}
			
			byte[] bt1 = null;
			byte[] finalKey1 = null;
			
			byte[] udk = tripleDesCbc(mk11[0], mk11[1], mk11[2], 16, cbc2);
			bt1 = new byte[8];
			System.arraycopy(udk, 0, bt1, 0, 8);
			finalKey1 = new byte[8];
			System.arraycopy(udk, 8, finalKey1, 0, 8);
			
			byte[] dataEnc = tripleDesCbc(bt1, finalKey1, bt1, 16, makeKeyBlockReversed(toBytes(encSeq)));
			bt1 = new byte[8];
			finalKey1 = new byte[8];
			System.arraycopy(dataEnc, 0, bt1, 0, 8);
			System.arraycopy(dataEnc, 8, finalKey1, 0, 8);
			
			byte[] data1 = toBytes(data);			
			for (int i = 0; i < data1.length; i++)
			{
				if (data1[i] == 59)
					data1[i] = 28;
			}
							
			byte[] totalPool = null;
			// concat is the first seed block with one extra byte, set to 28, at its end.
			byte[] concat = new byte[cbc1a.length + 1];
			System.arraycopy(cbc1a, 0, concat, 0, cbc1a.length);
			concat[concat.length - 1] = 28;
			
			// For 10 data bytes and two 8-byte seed blocks: poolSize 10+9+8+8 = 35,
			// serviceBlock1Size 32, balanceSize 5.
			int poolSize = data1.length + concat.length + cbc1b.length + PADDING.length;
			int serviceBlock1Size = poolSize - (poolSize % 8);
			int balanceSize = serviceBlock1Size - data1.length - concat.length - cbc1b.length;
			
			if (balanceSize != 0)
			{
				totalPool = new byte[balanceSize];
				System.arraycopy(PADDING, 0, totalPool, 0, balanceSize);
			}
			else
			{
				totalPool = new byte[8];
				System.arraycopy(PADDING, 0, totalPool, 0, 8);
			}
								
			byte[] encryptServiceBlock = new byte[serviceBlock1Size];
			System.arraycopy(data1, 0, encryptServiceBlock, 0, data1.length);
			System.arraycopy(concat, 0, encryptServiceBlock, data1.length, concat.length);			
			System.arraycopy(cbc1b, 0, encryptServiceBlock, data1.length + concat.length, cbc1b.length);
			System.arraycopy(totalPool, 0, encryptServiceBlock, data1.length + concat.length + cbc1b.length, totalPool.length);						
			byte[] FinalData = tripleDesCbc(bt1, finalKey1, bt1, serviceBlock1Size, encryptServiceBlock);
			
			ret = AppUtils.bytesToHex(FinalData);

			cbc1x_1 = makeKeyBlock24(cbc1x_1);
			// Encrypts the same block with the same keys again, so the result equals the
			// ciphertext already held in ret; this copy is what encryptBlocks receives.
			FinalData = tripleDesCbc(bt1, finalKey1, bt1, encryptServiceBlock.length, encryptServiceBlock);
			
			cbc1x_1 = tripleDesCbc(mk11[0], mk11[1], mk11[2], cbc1x_1.length, cbc1x_1);
			byte[] finalc1 = new byte[8];
			byte[] finalc2 = new byte[8];
			byte[] finalc3 = new byte[8];
			
			System.arraycopy(cbc1x_1, 0, finalc1, 0, 8);
			System.arraycopy(cbc1x_1, 8, finalc2, 0, 8);
			System.arraycopy(cbc1x_1, 16, finalc3, 0, 8);
						
			String RID = terminalID;
			terminalID = AppUtils.encryptBlocks(finalc1, finalc2, finalc3, FinalData.length, new String(FinalData, "ISO-8859-1"));
			ret = AppUtils.bytesToHex(RID.getBytes("ISO-8859-1")) + AppUtils.bytesToHex(encSeq.getBytes("ISO-8859-1")) + terminalID + ret;
		
		} catch (Exception e) {
			ret = e.toString();
		}
		
		return ret;
	}
	
	/**
	 * Parses size pairs of hex digits into bytes and returns them as an ISO-8859-1 string, which
	 * maps each byte to one char of the same value, so toBytes recovers the bytes. For "0aff" with
	 * size 2 the bytes are 0x0A and 0xFF; callers pass length/2, so a trailing odd digit is
	 * ignored.
	 */
	private static String hexToString(String data, int size)
	{
    	byte[] ret = new byte[size];
    	int iterations = 0;
    	
    	for (int i = 0; i < size; i++)
		{
			iterations = i * 2;
			
			String val = data.substring(0+iterations, 2+iterations);
			ret[i] = (byte)Integer.parseInt(val, 16);
		}
    	
    	try {
			return new String(ret, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
