package com.quavinor.simpay;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a prebuilt SQLite file kept in the "database" folder on external storage. open must run
 * before queryAll, close or the transaction methods, because database stays null until then.
 */
public class MerCoordinatesDb {

	private final String storageDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/database";
	private String dbFileName = "MerCoordinatesDB.db";
	
	
	public final String idColumn = "_id";
	public final String merchantIdColumn = "MerchantID";
	public final String merchantNameColumn = "MerchantName";
	public final String latitudeColumn = "lattitude";
	public final String longitudeColumn = "longtitude";
	
	public final String addressColumn = "Address";
	private final String dbName = "MerCoordinatesDB.db";
	private final String tableName = "MerCoordinates";
	private final int version = 1;
	SQLiteDatabase db ;
	private Context context = null;

	 private final String createTableSql = "CREATE TABLE " +
	 tableName + " (" +
	 idColumn + " INTEGER PRIMARY KEY," + merchantIdColumn+ " TEXT,"+merchantNameColumn+ " TEXT,"+
	 latitudeColumn+ " DOUBLE," +longitudeColumn+ " DOUBLE,"+addressColumn+ " TEXT";
	

	public MerCoordinatesDb(Context context) {
		this.context = context;
	}

	private SQLiteDatabase database = null;
	
	public void open(Context context){
		database = openOrCopy(context);
	}
	/**
	 * Returns null if any step throws, and a copy made by this call is then removed, so the next
	 * open copies the asset again. The asset is copied only when the file is absent, so a file
	 * already on storage is never overwritten.
	 */
	private SQLiteDatabase openOrCopy(Context context) {
		// Copy the database file from the assets to the "database"
		// directory on external storage if it is missing, then open that file
		File f = null;
		SQLiteDatabase output = null;
		FileOutputStream outstream = null;
		long length;
		InputStream rawFile = null;
		try {
			String dbFullName = storageDir + "/" + dbFileName;
			File sd = new File(storageDir);
			if (!sd.exists()) {
				sd.mkdir();
			}
			f = new File(dbFullName);
			if (!f.exists()) {
				rawFile = context.getAssets().open(dbFileName);
				outstream = new FileOutputStream(dbFullName);
				byte[] buff = new byte[1024];
				// read returns -1 at end of stream. The loop also stops on a read of 0.
				while ((length = rawFile.read(buff)) > 0) {
					outstream.write(buff, 0, (int) length);
				}
				outstream.close();
				rawFile.close();
			}
			db = SQLiteDatabase.openOrCreateDatabase(dbFullName, null);
			output = db;

		} catch (Exception e) {
			if (outstream != null) {
				f.delete();
			}
		} finally {
			// These closes cover a copy that throws before the explicit closes above run.
			try {
				if (outstream != null) {
					outstream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (rawFile != null) {
					rawFile.close();
				}
			} catch (IOException e) {

			}

		}
		return output;
	}

	public void close() {
		database.close();
	}

	/**
	 * The cursor is left on the first row. On an empty table moveToFirst finds no row.
	 */
	public Cursor queryAll() {
		Cursor cursor = database.query(tableName, null, null, null, null, null,
				 null);
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	public void beginTransaction(){
		database.beginTransaction();
	}
	
	public void endTransaction(){
		database.endTransaction();
	}
}
