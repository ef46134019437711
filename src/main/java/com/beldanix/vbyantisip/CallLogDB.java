/*
 * Saves and reads call records in the SQLite table "calllogs" through CallLogDBHelper. open must
 * be called first; if it fails, the database stays null and every other method becomes a no-op,
 * returning -1, false or null. Updates locate rows by remote URI plus start date, and cleanLog
 * deletes rows that started more than seven days ago.
 */
package com.beldanix.vbyantisip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.CallLogDBHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CallLogDB 
{

	private static final String KEY_ROWID = "_id";
	private static final String KEY_STARTDATE = "start_date";
	private static final String KEY_ENDDATE = "end_date";
	private static final String KEY_AOR = "aor";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_ISINCOMING = "isincoming";


	    private static final String DATABASE_TABLE = "calllogs";
	    private SQLiteDatabase database;
	    private CallLogDBHelper dbHelper;
	    private final Context context;

	    public CallLogDB(Context context) {
	        this.context = context;
	    }

	    /**
	     * Exceptions are swallowed, and this is returned for chaining even on failure, so callers
	     * must rely on the null checks in the other methods.
	     */
	    public CallLogDB open() throws SQLException {
	    	try
	    	{
		        dbHelper = new CallLogDBHelper(context);
		        database = dbHelper.getWritableDatabase();
	    	}
	    	catch(Exception e)
	    	{
	    		dbHelper = null;
	    		database = null;
	    	}
	        return this;
	    }

	    public void close() {
	    	// Skipped when open failed and left the helper null.
	    	if(dbHelper==null)
		        return;
		    dbHelper.close();
	    }

	    public void deleteAll()
	    {
	    	if(database==null)
	    		return;
	    	database.delete(DATABASE_TABLE, null, null);
	    }

	    public long addCallLog(AmsipCall call) {
	    	if(database==null)
	    		return -1;
	        ContentValues initialValues = createContentValues(call);

	        // Returns the new row id, or -1 when the database is unavailable or the insert fails.
	        return database.insert(DATABASE_TABLE, null, initialValues);
	    }

	    public boolean updateCallLog(AmsipCall call) {
	    	if(database==null)
	    		return false;
	        ContentValues updateValues = createContentValues(call);

	        // Every row with the same remote URI and start date is overwritten; returns true if at
	        // least one row changed.
	        return database.update(DATABASE_TABLE, updateValues, KEY_AOR+"=? and "+KEY_STARTDATE+"=?",
	        		new String[]{call.mRemoteUri,""+call.start_date}) > 0;
	    }

	    public boolean deleteCallLog(String aor) {
	    	if(database==null)
	    		return false;
	        // Removes every entry for that address, not only one call.
	        return database.delete(DATABASE_TABLE, KEY_AOR+"=?", new String[]{aor}) > 0;
	    }

	    public Cursor fetchAllCallLog() {
	    	if(database==null)
	    		return null;
	        // Returns null when open failed; otherwise all rows with the newest start date first.
	        return database.query(DATABASE_TABLE, new String[] {
	        			KEY_ROWID, KEY_STARTDATE, KEY_ENDDATE, KEY_AOR, KEY_ISINCOMING,
	        	                KEY_DESCRIPTION}, null, null, null, null, KEY_STARTDATE+" DESC");
	    }

	    private ContentValues createContentValues(AmsipCall call) {
	        ContentValues values = new ContentValues();
	        values.put(KEY_STARTDATE, call.start_date);
	        values.put(KEY_ENDDATE, call.end_date);
	        values.put(KEY_AOR, call.mRemoteUri);
	        values.put(KEY_ISINCOMING, call.isIncomingCall());
	        values.put(KEY_DESCRIPTION, call.description);
	        return values;
	    }
	    
	    public void cleanLog()
	    {
	    	if(database==null)
	    		return;
			// The cutoff is the current local time moved back seven days, in milliseconds since
			// the epoch; rows with an earlier start_date are deleted.
			Calendar cal = new GregorianCalendar();
			cal.add(Calendar.DAY_OF_YEAR, -7);
			long someDaysAgo = cal.getTime().getTime();
	    	database.delete(DATABASE_TABLE, KEY_STARTDATE+"< ?", new String[]{""+someDaysAgo});
	    }

}
