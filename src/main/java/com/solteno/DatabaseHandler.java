/*
 * Keeps one booking record and a table of marker coordinates in a local SQLite database, using
 * SQLiteOpenHelper to create and upgrade the schema. addStatus replaces the stored booking, so the
 * bookings table holds at most one row. getStatus reads that row's status column and reduces it to
 * the text "true" or "false". updateStatus rewrites the status column. Each of these methods opens
 * the writable database and closes it again itself.
 */
package com.solteno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper
{
	 
	    public DatabaseHandler(Context context)
	    {
	        // Name and version come from the constants below. When the stored version is lower,
	        // onUpgrade runs; for a new file, onCreate runs.
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	 
	    // Database Version
	    private static final int DATABASE_VERSION = 1;
	 
	    // Database Name
	    private static final String DATABASE_NAME = "bookManager";
	 
	    // Table names
	    private static final String TABLE_BOOKINGS = "bookings";
	    private static final String TABLE_MARKER = "markers";
	 
	    // Table column names
	    private static final String KEY_ID = "id";
	    private static final String KEY_NAME = "name";
	    private static final String KEY_PASS = "password";
	    private static final String KEY_STATUS_BOOK = "status";
	    private static final String KEY_LAT = "lat";
	    private static final String KEY_LON = "lon";
	 
	    @Override
	    public void onCreate(SQLiteDatabase db)
	    {
	        // Column order matters: id, name, password, status puts status at cursor index 3,
	        // which getStatus reads.
	        String CREATE_TABLE = "CREATE TABLE " + TABLE_BOOKINGS
	                + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
	                + KEY_PASS + " TEXT,"+KEY_STATUS_BOOK+" TEXT"+")";
	        db.execSQL(CREATE_TABLE);
	        
	        // Marker rows store latitude and longitude as TEXT, with no key column.
	        db.execSQL("CREATE TABLE " + TABLE_MARKER + "(" + KEY_LAT + " TEXT," + KEY_LON + " TEXT" + ")");
	        
	    }
	 
	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Drop older table if existed
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKINGS);
	        // An upgrade drops both tables and rebuilds them, so every stored booking and marker
	        // is lost.
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARKER);
	 
	        // Create tables again
	        onCreate(db);
	    }
	 

	    // Replaces the stored booking with the given one
	    public void addStatus(Booking book) {
	        // Deleting every row before the insert keeps the table at zero or one booking, so
	        // getStatus only has to look at the first row.
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        ContentValues values = new ContentValues();
	        values.put(KEY_NAME, book.getName());
	        values.put(KEY_PASS, book.getPass());
	        values.put(KEY_STATUS_BOOK, book.getStatus());
	        // Inserting Row
	        db.delete(TABLE_BOOKINGS, null, null);
	        db.insert(TABLE_BOOKINGS, null, values);        
	       	        
	        db.close(); // Closing database connection
	        
	    }
	 
	    public String getStatus()
	    {
	    	String status;
	        try{
	    	// Any failure while opening or reading, such as a missing table, goes to the catch and
	    	// gives "false".
	    	SQLiteDatabase db = this.getWritableDatabase();
	        String selectQuery = "SELECT  * FROM " + TABLE_BOOKINGS;
	        		        
	        
	        Cursor cursor = db.rawQuery(selectQuery, null);
	        
	        // moveToFirst places the cursor on the single booking row, if there is one, before
	        // column 3 is read.
	        if(cursor != null)
	            cursor.moveToFirst();
	        
	        // An empty table gives "false" like any other status, and the cursor is closed below.
	        if (cursor!= null && cursor.getCount() > 0 && "true".equals(cursor.getString(3)))
	        {
	            cursor.close();
	            db.close();
	            status = "true";
	        }
	        else
	        {
	        	if(cursor!=null)
	        		cursor.close();
	            db.close();
	            status = "false";
	        }
	        }
	        catch(Exception e)
	        {
	        	status = "false";
	        }
	        return status;
	       
	    }
	    
	    
	 
	    /**
	     * The UPDATE has no WHERE clause, so it sets status on every row, which is at most one
	     * after addStatus. String.valueOf turns a null status into the text "null".
	     */
	    void updateStatus(String id,String name,String status) {
	        SQLiteDatabase db = this.getWritableDatabase();
	 
	        Cursor cc = db.rawQuery("UPDATE "+ TABLE_BOOKINGS+" SET "+KEY_STATUS_BOOK+"=?", new String[]{String.valueOf(status)});
	        // A rawQuery cursor runs its statement lazily, so moveToFirst is what makes the UPDATE
	        // actually run.
	        if(cc != null)
	            cc.moveToFirst();
	        cc.close();
	        db.close();
	    }    
	 
}
