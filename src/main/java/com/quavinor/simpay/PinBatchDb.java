/*
 * Keeps prepaid pins in a local SQLite file with two tables: ProductBatch holds stock pins tagged
 * by a status letter, and SoldPin holds sold pins stamped with sale dates. open must run before
 * any other method, because it sets the shared helper and the writable handle that every query
 * uses. Several methods pick their table by a readOnly flag, where true means SoldPin.
 */
package com.quavinor.simpay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PinBatchDb {

	/**
	 * The field is static, so each open replaces the helper for all instances, and close acts on
	 * the one made last.
	 */
	private static PinBatchOpenHelper helper;
	private Context context = null;
	private SQLiteDatabase db = null;

	// Constructs a new instance of PinBatchDb with the given context

	public PinBatchDb(Context context) {
		PinBatchDb.this.context = context;
	}

	public void open() {
		helper = new PinBatchOpenHelper(PinBatchDb.this.context);
		db = helper.getWritableDatabase();
	}

	public static void close() {
		helper.close();
	}

	/**
	 * Insert a pin into the sold pins or into the product batch.
	 */
	public long insertPin(Context context, String productName, String amount,
			String[] data, boolean isSold, boolean isReserve) {

		// data must hold at least ten entries. Indices 0 to 6 fill pin through refNo, index 7 is
		// not read, and 8 and 9 fill the two customer fields.
		ContentValues initialValues = new ContentValues();
		initialValues.put("productName", productName);
		initialValues.put("amount", amount);
		initialValues.put("pin", data[0]);
		initialValues.put("transNo", data[1]);
		initialValues.put("pinSerial", data[2]);
		initialValues.put("pinBatch", data[3]);
		initialValues.put("expirtyDate", data[4]);
		initialValues.put("termianlID", data[5]);
		initialValues.put("refNo", data[6]);
		initialValues.put("customer1", data[8]);
		initialValues.put("customer2", data[9]);
		// isSold takes precedence. A sold pin goes to SoldPin with soldDate and compDate from
		// Utility.formatTimestamp. A reserved pin goes to ProductBatch with status "M", and any
		// other pin with status "L".
		if (isSold) {
			initialValues.put("soldDate",
					Utility.formatTimestamp(context, true, true));
			initialValues.put("compDate", Utility.formatTimestamp(context, true,
					false));
		} else if (isReserve) {
			initialValues.put("statues", "M");
		} else
			initialValues.put("statues", "L");
		long ret = db.insert(( isSold ? "SoldPin" : "ProductBatch"),
				"_id", initialValues);
		// insert returns the new row id, or -1 when the row was not written. On -1 the "keyLOCK"
		// preference is set to "1" and the unlock dialog is shown.
		if (ret != -1) {
			return ret;
		}
		
		ActivityHelper.accessPref(context, "keyLOCK", "1", false);
		AppUtils.showPinUnlockDialog(context);
		return -1;
	}
	
	/**
	 * Changes every "L" row to "A" and returns how many rows changed. "M" rows are untouched.
	 */
	public int resetLockedBatch() {
		ContentValues prodValues = new ContentValues();
		prodValues.put("statues","A");
		return (db.update("ProductBatch", prodValues, "statues=?",
				new String[] { "L" }));
	}
	
	public int deleteLockedBatch() {
		return db.delete("ProductBatch", "statues=?", new String[] { "L" });
	}

	
	public boolean deletePin(int id, boolean readOnly) {
		return db.delete(readOnly ? "SoldPin" : "ProductBatch", "_id=" + id, null) > 0;
	}
	
	/**
	 * Return a Cursor to the pins of the given product and amount, up to the given limit.
	 */
	public Cursor queryPins(String productName, String amount, int limit,
			boolean readOnly) {

		
		// Distinct rows are capped at limit. String.valueOf turns a null argument into the text
		// "null", which is then matched literally. The cursor is moved to its first row before it
		// is returned.
		Cursor cursor = db.query(true, (readOnly ? "SoldPin" : "ProductBatch"),
				 null, "productName=? and amount=?",
		 new String[] { String.valueOf(productName), String.valueOf(amount) }, null, null, null,  Integer.toString(limit));
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
		
	}
	
	public Cursor querySoldByDate(String from, String to) {
		
		// compDate is compared as text with both bounds inclusive, so from and to need the same
		// layout as the stored values.
		Cursor cursor = db.query(true, "SoldPin", null,
				 "compDate>=? and compDate<=?", new String[] { String.valueOf(from), String.valueOf(to) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
		
	}
	
	/**
	 * Returns one row per product and amount sold in the range, with its number in the Count
	 * column. Returns null if the query throws.
	 */
	public Cursor querySoldCountByProduct(String begin, String end) {
		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS Count,productName,amount FROM SoldPin " +
					" WHERE compDate>=? and compDate<=? GROUP BY productName,amount",
		         new String[]{begin,end});
			if (cursor != null)
				cursor.moveToFirst();
			return cursor;
			
		} catch (Exception e) {
			e.toString();
		}
		return null;
		
		
	}
	
	public Cursor queryBatchCounts() {
		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS Count,productName,amount FROM ProductBatch GROUP BY productName,amount",
		         null);
			if (cursor != null)
				cursor.moveToFirst();
			return cursor;
			
		} catch (Exception e) {
			e.toString();
		}
		return null;
	}
	
	
	public int countPins(String productName, String amount,
			boolean readOnly) {

		try {
		Cursor cursor = db.query(true, (readOnly ? "SoldPin" : "ProductBatch"),
				 null, "productName=? and amount=?",
		 new String[] { String.valueOf(productName), String.valueOf(amount) }, null, null, null,  null);
		if (cursor != null){
			cursor.moveToFirst();
			return cursor.getCount();}
		} catch (Exception e) {
			e.toString();
		}
		return 0;
		
	}


	/**
	 * SQLite commits the work between begin and end only if setTransactionSuccessful was called in
	 * between; otherwise endTransaction rolls it back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public boolean hasPin(String pin) {
		Cursor cursor = db.query(true, "ProductBatch", 
				null, "pin=?", new String[] { String.valueOf(pin) }, null, null, null,  null);
		if (cursor !=null && cursor.moveToFirst()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * This creates/opens the database.
	 */
	private static class PinBatchOpenHelper extends SQLiteOpenHelper {

		PinBatchOpenHelper(Context context) {
			super(context, "batch.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE ProductBatch " +
					"(_id INTEGER PRIMARY KEY," +
					"productName TEXT," +
					"amount TEXT" +
					",pin TEXT" +
					",transNo TEXT" +
					",pinSerial TEXT" +
					",termianlID TEXT" +
					",refNo TEXT" +
					",pinBatch TEXT" +
					",expirtyDate TEXT" +
					",statues TEXT" +
					",customer1 TEXT" +
					",customer2 TEXT" +
					")");
			db.execSQL("CREATE TABLE SoldPin (" +
					"_id INTEGER PRIMARY KEY," +
					"productName TEXT," +
					"amount TEXT" +
					",pin TEXT" +
					",transNo TEXT" +
					",pinSerial TEXT" +
					",termianlID TEXT" +
					",refNo TEXT" +
					",pinBatch TEXT" +
					",expirtyDate TEXT" +
					",customer1 TEXT" +
					",customer2 TEXT" +
					",soldDate TEXT"+
					",compDate DATETIME"+
					")");
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}

	}
}
