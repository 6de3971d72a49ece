/*
 * Opens the app's SQLite database and creates the gifts and persons tables on first use. A single
 * shared instance is kept and handed out by getInstance. On an upgrade from version 6 to 7 the
 * gifts table is rebuilt to add the year column. Any other upgrade drops and recreates both
 * tables.
 */
package de.norderix.xmas_org.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class XmasDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "xmas_org.db";
    private static final int DATABASE_VERSION = 7;
    
    private static XmasDatabase _instance = null;
    
	private XmasDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Creates the instance lazily on the first call and keeps that call's context from then on;
	 * later contexts are ignored.
	 */
	public static XmasDatabase getInstance(Context context)
	{
		if (_instance == null)
			_instance = new XmasDatabase(context);
		
		return _instance;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Gifts.TABLE_NAME + "(" + Gifts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Gifts.NAME + " TEXT, " + Gifts.PLACE + " TEXT, " + Gifts.PRICE + " INTEGER, " + Gifts.PIC + " BLOB, " +  Gifts.PERSON + " INTEGER, "+  Gifts.STATE + " INTEGER, "+  Gifts.YEAR + " INTEGER);");
        // Person names are UNIQUE, so inserting a duplicate name fails.
        db.execSQL("CREATE TABLE " + Persons.TABLE_NAME + "(" + Persons._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Persons.NAME + " TEXT UNIQUE, " + Persons.BUDGET + " INTEGER, " + Persons.IMAGE + " BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	if(oldVersion < newVersion) {
    		// Only the 6 to 7 step keeps the existing data.
    		if(oldVersion == 6 && newVersion == 7)
    		{
    			db.execSQL("CREATE TABLE gifts2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, place TEXT, price INTEGER, image BLOB, person INTEGER, bought INTEGER, year INTEGER);");
    			// The year is not copied, so every migrated gift gets a NULL year;
    			// GiftHelper.updateYears fills those rows in later.
    			db.execSQL("INSERT INTO gifts2 (_id, name, place, price, image, person, bought) SELECT _id, name, place, price, image, person, bought FROM gifts;");
    			db.execSQL("DROP TABLE " + Gifts.TABLE_NAME + ";");
    			db.execSQL("ALTER TABLE gifts2 RENAME TO " + Gifts.TABLE_NAME + ";");
    		}
    		else
    		{
		        // Every other version change discards all gifts and persons.
		        db.execSQL("DROP TABLE IF EXISTS " + Gifts.TABLE_NAME);
		        db.execSQL("DROP TABLE IF EXISTS " + Persons.TABLE_NAME);
		        onCreate(db);
    		}
    	}
    }

}
