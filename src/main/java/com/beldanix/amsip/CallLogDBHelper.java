/*
 * Opens calllogs.db through SQLiteOpenHelper, creating the calllogs table on first open and
 * rebuilding it when the schema version changes.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the call-log database and creates its calllogs table (used by CallLogDB).
 */
public class CallLogDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "calllogs.db";
	/**
	 * Raising this number makes onUpgrade run on existing databases, which drops the table and
	 * every stored log row.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The _id column is what Android cursor adapters expect as the row key.
	 */
	private static final String DATABASE_CREATE = "create table calllogs ("
			+ "_id integer primary key autoincrement, "
			+ "start_date integer, "
			+ "end_date integer, "
			+ "aor text, "
			+ "isincoming integer, "
			+ "description text);";

	public CallLogDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS calllogs");
		onCreate(database);
	}
}
