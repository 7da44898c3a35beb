/*
 * Wraps a SQLite database that ships as an app asset. createDataBase copies the asset to DB_PATH
 * plus DB_NAME when no file exists there, and openDataBase then opens that file read-write into
 * the private db field. The insert, query, update and delete methods go through SQLiteOpenHelper's
 * getReadableDatabase and getWritableDatabase instead, so they do not use that field. The tables
 * hold brochure id and name pairs, and a last-sent date per mobile number. onCreate and onUpgrade
 * are empty, so the schema comes only from the copied file.
 */
package com.ixtator.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtator.R;
import com.ixtator.models.CategoryModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Assigned only by openDataBase; none of the table methods here read it.
	 */
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Passed to the helper; because onUpgrade is empty, raising it runs no migration.
	 */
	private static final int DB_VERSION = 1;

	public static String TABLE_SMSINFO = "SMSInfo";
	public static String KEY_SMS_NUM = "moNo";
	public static String KEY_SMS_SENTDATE = "lastSentDate";
	

	public static String TABLE_BROCHURE = "Brochure";
	public static String KEY_BRO_NAME = "bname";
	public static String KEY_BRO_ID = "bid";
	
	/**
	 * The DB_NAME string resource names both the helper's database and the asset that copyDataBase
	 * reads, so the two must match.
	 */
	public DbHelper(Context context) {
		super(context, context.getResources().getString(R.string.DB_NAME), null,
				DB_VERSION);
		this.context = context;
	}

	/**
	 * Empty: the tables are expected to arrive with the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Run once at application start, before openDataBase.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Opening the helper's database first makes SQLite create its file and folder before
			// the copy runs.
			this.getReadableDatabase();
			try {
				this.copyDataBase();
				// Closing releases the helper's open handle, so getWritableDatabase below reopens
				// it and reads the copied contents.
				this.close();
			} catch (IOException e) {
				// The IOException is turned into an Error, which the Exception catch in
				// MyApplication.onCreate does not intercept.
				throw new Error("Error copying database");
			}
			this.getWritableDatabase();

		} else {
			this.getWritableDatabase();
		}
	}

	/**
	 * Streams the asset to DB_PATH plus DB_NAME in 1024-byte chunks, replacing any file already
	 * there.
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = context.getAssets().open(
				context.getString(R.string.DB_NAME));
		String outFileName = context.getString(R.string.DB_PATH)
				+ context.getString(R.string.DB_NAME);
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream; the loop also stops on a zero-length read.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void openDataBase() throws SQLException {
		String myPath = context.getString(R.string.DB_PATH)
				+ context.getString(R.string.DB_NAME);
		db = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Tests only that a file exists at the path; it never opens or validates the file.
	 */
	private boolean checkDataBase() {
		boolean result = false;
		try {
			String myPath = context.getString(R.string.DB_PATH)
					+ context.getString(R.string.DB_NAME);

			File f = new File(myPath);
			if (f.exists())
				result = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes every row of the named table, logs the value that delete returns and appends a line
	 * to the app log file.
	 */
	public void deleteDataFromtable(String tablename) {

		SQLiteDatabase database = this.getWritableDatabase();
		long id = database.delete(tablename, null, null);

		Log.e(" deleteDataFromtable ", "id is " + id);
		MyApplication.writeToFile(MyApplication.getLogFilePath(),
				"DBHelper ", "clearing data");

	}
	
	
	/**
	 * Plain insert with no conflict handling; insert returns -1 on failure, and that is only
	 * logged.
	 */
	public void insertBrochure(String bId, String bname) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_BRO_ID, bId);
		values.put(KEY_BRO_NAME, bname);

		long id = database.insert(TABLE_BROCHURE, null, values);
		Log.e("lst id in TABLE_BROCHURE table", "id is " + id);
	}
	
	/**
	 * Adds a new row; updateSMSInfo changes the date on an existing row instead.
	 */
	public void insertSMSInfo(String moNum, String dttime) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_SMS_NUM, moNum);
		values.put(KEY_SMS_SENTDATE, dttime);
		
		long id = database.insert(TABLE_SMSINFO, null, values);
		Log.e("lst id in TABLE_SMSINFO table", "id is " + id);
	}

	/**
	 * Reads every brochure row into a CategoryModel, taking the name and id as strings; an empty
	 * table yields an empty list.
	 */
	public ArrayList<CategoryModel> getAllBrochure() {
		ArrayList<CategoryModel> clist = new ArrayList<CategoryModel>();
		SQLiteDatabase database = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_BROCHURE;
		Cursor cursor = database.rawQuery(selectQuery, null);
		Log.e("TABLE_BROCHURE count is ", "" + cursor.getCount());
		cursor.moveToFirst();
		if (cursor.moveToFirst()) {
			do {
				CategoryModel cModel = new CategoryModel();
				cModel.setName(cursor.getString(cursor
						.getColumnIndex(KEY_BRO_NAME)));
				cModel.setId(cursor.getString(cursor
						.getColumnIndex(KEY_BRO_ID)));
				clist.add(cModel);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return clist;
	}

	/**
	 * Returns the stored last-sent date for the number, or an empty string when no row matches;
	 * when several rows match, only the first is read.
	 */
	public String isNumberExist(String no) {
		SQLiteDatabase database = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_SMSINFO + " WHERE " + KEY_SMS_NUM + " = ?";
		// The number is bound as the ? argument rather than joined into the SQL text.
		Cursor cursor = database.rawQuery(selectQuery, new String[] { no });
		
		Log.e("TABLE_SMSINFO count is ", "" + cursor.getCount());
		String lastDate="";
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			lastDate = cursor.getString(cursor.getColumnIndex(KEY_SMS_SENTDATE));
			
		}

		cursor.close();
		return lastDate;
	}
	
	
	/**
	 * Sets ldt on every row whose number equals mno; update returns the count of affected rows, 0
	 * when none match, and that count is only logged.
	 */
	public void updateSMSInfo(String mno,String ldt)
	{
		
		SQLiteDatabase database = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_SMS_SENTDATE, ldt);
		long id = database.update(TABLE_SMSINFO, cv, KEY_SMS_NUM+"=?", new String[] { mno });
		
		
		Log.e("updateSMSInfo  ",""+id);

		
		
	}

	
}
