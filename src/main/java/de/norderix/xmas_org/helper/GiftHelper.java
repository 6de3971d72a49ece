/*
 * Reads and writes rows of the gifts table and converts gift states to stored integers, display
 * strings and icons. Writes turn an optional picture into scaled PNG bytes, and update arguments
 * carry sentinel values that leave a column unchanged. Queries build their WHERE clauses by string
 * concatenation and return cursors, which callers must close. The sum methods close their own
 * cursors and read the single aggregate value. Ideas have state 0, so the condition "state > 0"
 * selects gifts that have been ordered or later.
 */
package de.norderix.xmas_org.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.norderix.xmas_org.R;
import de.norderix.xmas_org.entities.Gifts;
import de.norderix.xmas_org.entities.Persons;
import de.norderix.xmas_org.tools.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GiftHelper {

	/**
	 * The declaration order matches the stored codes 0 to 3.
	 */
	public static enum State {idea, ordered, bought, wrapped}
	
	/**
	 * A null state makes the switch throw NullPointerException; every non-null state returns its
	 * code.
	 */
	public static int intForState(State state) {
		switch(state)
		{
			case idea: return 0;
			case ordered: return 1;				
			case bought: return 2;				
			case wrapped: return 3;
		}

		return -1;
	}
	
	public static String nameForState(Context c, State state) {
		switch(state)
		{
			case idea: return c.getString(R.string.ideas);
			case ordered: return c.getString(R.string.ordered);			
			case bought: return c.getString(R.string.bought);				
			case wrapped: return c.getString(R.string.wrapped);
		}

		return null;
	}
	
	/**
	 * Searches the values linearly; an unknown code such as 7 yields null.
	 */
	public static State stateForInt(int i) {
		for(State s : State.values())
			if(intForState(s) == i)
				return s;
		
		return null;
	}
	
	/* Präsente */
	public static long createGift(SQLiteDatabase db, String name, long personId, double price, BitmapDrawable pic, String place, int year, State state, int options) throws SQLException {

		// Inserts a new gift and stores every column, including the state code.
		ContentValues cv = new ContentValues();
		cv.put(Gifts.NAME, name);
		cv.put(Gifts.PERSON, personId);
		cv.put(Gifts.PRICE, price);

		// Bild einfügen
		if ((pic != null) && (pic.getBitmap() != null)) {
			// The picture is scaled and compressed to PNG, which ignores the quality value 70.
			Bitmap bmp = BitmapScaler.scaleImage(pic.getBitmap(), 250);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
			byte[] bdata = baos.toByteArray();
			
			cv.put(Gifts.PIC, bdata);
			
			// Frees the scaled bitmap once its bytes have been copied out.
			bmp.recycle();
		}

		cv.put(Gifts.PLACE, place);
		cv.put(Gifts.YEAR, year);
		cv.put(Gifts.STATE, intForState(state));
		// Returns the new row id and throws SQLException if the insert fails.
		return db.insertOrThrow(Gifts.TABLE_NAME, null, cv); 			
	}

	public static int updateGift(SQLiteDatabase db, long giftId, String name, long personId, double price, BitmapDrawable pic, String place, int year, State state, int options) throws SQLException {

		// Sentinels leave a column unchanged: null name, place or state, personId or year of -1,
		// and any price of -1 or lower. A price of 0 is written.
		ContentValues cv = new ContentValues();
		
		if (name != null)
			cv.put(Gifts.NAME, name);
		if (personId != -1)
			cv.put(Gifts.PERSON, personId);
		if (price > -1)
			cv.put(Gifts.PRICE, price);

		// Bild einfügen
		if ((pic != null) && (pic.getBitmap() != null)) {
			Bitmap bmp = BitmapScaler.scaleImage(pic.getBitmap(), 250);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
			byte[] bdata = baos.toByteArray();
			
			cv.put(Gifts.PIC, bdata);
				
			bmp.recycle();
		}

		if (place != null)
			cv.put(Gifts.PLACE, place);
		if (year != -1)
			cv.put(Gifts.YEAR, year);
		if (state != null)
			cv.put(Gifts.STATE, intForState(state));
		// Returns the number of rows changed. If every argument is a sentinel and there is no
		// picture, the values are empty and SQLiteDatabase.update rejects them.
		return db.update(Gifts.TABLE_NAME, cv, Gifts._ID + " = " + giftId, null); 			
	}

	public static Cursor getGifts(SQLiteDatabase db, String whereClause, String[] whereArgs, String groupBy, String having, String orderByClause) {
	  // Unlike the other queries, this one checks for a null database up front.
	  if (db == null) throw new IllegalArgumentException("Database is null!");
	  return db.query(Gifts.TABLE_NAME, new String[] {Gifts._ID, Gifts.NAME, Gifts.PRICE, Gifts.PIC, Gifts.PLACE, Gifts.PERSON, Gifts.STATE, Gifts.YEAR}, whereClause, whereArgs, groupBy, having, orderByClause);
	}

	public static Cursor getGiftsWithYear(SQLiteDatabase db, int year, String whereClause, String[] whereArgs, String groupBy, String having, String orderByClause) {
		if (whereClause != null && whereClause.length() != 0)
		{
			// The parentheses keep an OR in the caller's clause from escaping the year filter; for
			// example, "person = 3" with year 2020 becomes "(person = 3) AND year = 2020".
			whereClause = "(" + whereClause + ") AND " + Gifts.YEAR + " = " + year;
		}
		else
		{
			whereClause = Gifts.YEAR + " = " + year;
		}
		return db.query(Gifts.TABLE_NAME, new String[] {Gifts._ID, Gifts.NAME, Gifts.PRICE, Gifts.PIC, Gifts.PLACE, Gifts.PERSON, Gifts.STATE, Gifts.YEAR}, whereClause, whereArgs, groupBy, having, orderByClause);
	}
	
	public static String getName(Cursor c) {
		return c.getString(c.getColumnIndex(Gifts.NAME));
	}
	
	public static String getPlace(Cursor c) {
		return c.getString(c.getColumnIndex(Gifts.PLACE));
	}
	
	public static double getPrice(Cursor c) {
		return c.getDouble(c.getColumnIndex(Gifts.PRICE));
	}
	
	public static long getPersonId(Cursor c) {
		return c.getLong(c.getColumnIndex(Gifts.PERSON));
	}
	
	public static String getPersonName(SQLiteDatabase db, Cursor c) {
		// Stays "" when no person has that id.
		String name = "";
		long id = getPersonId(c);
		Cursor pc = PersonHelper.getPersons(db, Persons._ID + " = " + id, null, null, null, null);
		if(pc.moveToFirst()) {
			name =  PersonHelper.getName(pc);
		}
		pc.close();
		return name;
	}
	
	public static int getYear(Cursor c) {
		return c.getInt(c.getColumnIndex(Gifts.YEAR));
	}
	
	public static long getId(Cursor c) {
		return c.getLong(c.getColumnIndex(Gifts._ID));
	}
	
	/**
	 * A NULL blob gives null and no bitmap is decoded.
	 */
	public static Bitmap getPic(Cursor c) {
		byte[] data = c.getBlob(c.getColumnIndex(Gifts.PIC));
			        
		if(data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		else return null;
	}
	
	public static State getState(Cursor c) {
		// An unknown stored code gives null, and getImageIdForState would then throw.
		return stateForInt(c.getInt(c.getColumnIndex(Gifts.STATE)));
	}

	public static String getFormattedPrice(Cursor c) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		// Always shows exactly two decimals in the default locale's currency.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf.format(getPrice(c));
	}
	
	public static Cursor getYearsBefore(SQLiteDatabase db, int actYear, long personId) {
		// Gives one row per earlier year, summing that person's non-idea gifts; _id comes from one
		// row of each group.
		return db.query(Gifts.TABLE_NAME, new String[] {Gifts._ID, Gifts.YEAR, "SUM(" + Gifts.PRICE + ") AS " + Gifts.PRICE, Gifts.PERSON}, Gifts.YEAR + " < " + actYear + " AND " + Gifts.PERSON + " = " + personId + " AND " + Gifts.STATE + " > 0", null, Gifts.YEAR, null, null);
	}

	public static Cursor getGiftsForYear(SQLiteDatabase db, int year) {
		// Leaves out ideas for the given year.
		return GiftHelper.getGifts(db, Gifts.YEAR + " = " + year + " AND " + Gifts.STATE + " > 0", null, null, null, null);
	}
	
	public static int getImageIdForState(Cursor c) {
		return getImageIdForState(getState(c));
	}
	
	/**
	 * A null state throws NullPointerException in the switch.
	 */
	public static int getImageIdForState(State state) {
		switch(state)
		{
			case idea:	
				return R.drawable.idee;
			case ordered:
				return R.drawable.ordered;				
			case bought: 
				return R.drawable.bought;				
			case wrapped: 
				return R.drawable.green_present;
		}

		return -1;
	}

	/**
	 * A negative personId means all persons. SUM over no rows is NULL, which reads as 0, and an
	 * aggregate query always returns one row.
	 */
	public static double getSumOfPricesForStatesAndYear(SQLiteDatabase db, long personId, State state, int year) {
		String where = Gifts.STATE + " = " + intForState(state);

		if(personId >= 0)
			where += " AND " + Gifts.PERSON + " = " + personId;
		where += " AND " + Gifts.YEAR + " = " + year;

		Cursor c = db.query(Gifts.TABLE_NAME, new String[] {"SUM(" + Gifts.PRICE + ")"}, where, null, null, null, null);

		double prices = 0;
		if(c.moveToFirst()) {
			prices = c.getDouble(0);
		}
		
		c.close();
		
		return prices;		
	}
	
	/**
	 * Counts gifts in every state, ideas included.
	 */
	public static double getSumOfPricesForYear(SQLiteDatabase db, long personId, int year) {
		String where = Gifts.YEAR + " = " + year;

		if(personId >= 0)
			where += " AND " + Gifts.PERSON + " = " + personId;

		Cursor c = db.query(Gifts.TABLE_NAME, new String[] {"SUM(" + Gifts.PRICE + ")"}, where, null, null, null, null);

		double prices = 0;
		if(c.moveToFirst()) {
			prices = c.getDouble(0);
		}
		
		c.close();
		
		return prices;
	}
	
	/**
	 * Sums over all years and all states.
	 */
	public static double getSumOfPricesForPerson(SQLiteDatabase db, long personId) {
		String where = Gifts.PERSON + " = " + personId;
		Cursor c = db.query(Gifts.TABLE_NAME, new String[] {"SUM(" + Gifts.PRICE + ")"}, where, null, null, null, null);

		double prices = 0;
		if(c.moveToFirst()) {
			prices = c.getDouble(0);
		}
		
		c.close();
		
		return prices;
	}
	
	public static double getSumOfPricesForPersonWithYear(SQLiteDatabase db, long personId, int year) {
		// Counts the gifts from the given year on, plus ideas from any year; for example, with
		// year 2020, an idea from 2018 and a bought gift from 2021 are both counted.
		String where = Gifts.PERSON + " = " + personId + " AND (" + Gifts.YEAR + " >=" + year + " OR " + Gifts.STATE + " = " + intForState(State.idea) + ")";
		Cursor c = db.query(Gifts.TABLE_NAME, new String[] {"SUM(" + Gifts.PRICE + ")"}, where, null, null, null, null);

		double prices = 0;
		if(c.moveToFirst()) {
			prices = c.getDouble(0);
		}
		
		c.close();
		
		return prices;
	}

	public static Cursor getPlaces(SQLiteDatabase db) {
		// One row per place, with prices summed over every year and state.
		return db.query(true, Gifts.TABLE_NAME, new String[] {Gifts.PLACE, "SUM(" + Gifts.PRICE + ") AS " + Gifts.PRICE}, null, null, "place", null, null, null);
	}
	
	public static Cursor getPlacesByYear(SQLiteDatabase db, int year, String orderBy) {
		// Counts and sums only ideas per place, sorted by orderBy; _id comes from one row of each
		// group.
		return db.query(Gifts.TABLE_NAME, new String[] {Gifts._ID, Gifts.PLACE, "SUM(" + Gifts.PRICE + ") AS " + Gifts.PRICE, "COUNT(*) AS count"}, Gifts.STATE + " = " + intForState(State.idea), null, "place", null, orderBy);
	}
	
	public static int updateYears(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		// Gifts with a NULL year, such as rows left by the version 7 migration, get the year
		// before the current one: in year Y they get Y - 1.
		int y  = new GregorianCalendar().get(Calendar.YEAR);
		// gifts without a year are assigned to the previous year
		cv.put(Gifts.YEAR, y - 1);
		// Returns how many rows were filled in.
		return db.updateWithOnConflict(Gifts.TABLE_NAME, cv, Gifts.YEAR + " IS NULL", null, SQLiteDatabase.CONFLICT_NONE);
	}
}
