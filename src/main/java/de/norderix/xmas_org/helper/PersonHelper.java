/*
 * Reads and writes rows of the persons table and joins them with per-person gift totals. create
 * and update store an optional picture as scaled PNG bytes. Update arguments use sentinels that
 * leave a column unchanged. The checked filter is two-pass: it loads every person, sorts the ids
 * by the flag kept in shared preferences, then runs the join query restricted to those ids.
 * Returned cursors belong to the caller.
 */
package de.norderix.xmas_org.helper;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.norderix.xmas_org.EditPerson;
import de.norderix.xmas_org.entities.Gifts;
import de.norderix.xmas_org.entities.Persons;
import de.norderix.xmas_org.tools.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PersonHelper {
	
	public static long createPerson(final SQLiteDatabase db, String name, double budget, BitmapDrawable pic, int day, int month, int year, int options) throws SQLException {

		ContentValues cv = new ContentValues();
		cv.put(Persons.NAME, name);
		// Only the name, budget and picture are stored.
		cv.put(Persons.BUDGET, budget);

		// Bild einfügen
		if ((pic != null) && (pic.getBitmap() != null)) {
			Bitmap bmp = BitmapScaler.scaleImage(pic.getBitmap(), 250);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
			byte[] bdata = baos.toByteArray();
			
			cv.put(Persons.IMAGE, bdata);
			
			bmp.recycle();
		}

		// Because names are UNIQUE, a duplicate name makes this throw SQLException.
		return db.insertOrThrow(Persons.TABLE_NAME, null, cv); 			
	}

	public static int updatePerson(final SQLiteDatabase db, long personId, String name, double budget, BitmapDrawable pic, int day, int month, int year, int options) throws SQLException {

		// A null name or a budget of -1 or lower leaves that column unchanged. A picture can be
		// replaced here but not cleared.
		ContentValues cv = new ContentValues();
		
		if (name != null)
			cv.put(Persons.NAME, name);
		if (budget > -1)
			cv.put(Persons.BUDGET, budget);
		
		// Bild einfügen
		if ((pic != null) && (pic.getBitmap() != null)) {
			Bitmap bmp = BitmapScaler.scaleImage(pic.getBitmap(), 250);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
			byte[] bdata = baos.toByteArray();
				
			cv.put(Persons.IMAGE, bdata);
				
			bmp.recycle();
		}

		// Returns the number of rows changed, which is 0 if the id does not exist.
		return db.update(Persons.TABLE_NAME, cv, Persons._ID + " = " + personId, null); 			
	}

	public static Cursor getPersons(final SQLiteDatabase db, String whereClause, String[] whereArgs, String groupBy, String having, String orderByClause) {
	  return db.query(Persons.TABLE_NAME, new String[] {Persons._ID, Persons.NAME, Persons.BUDGET, Persons.IMAGE}, whereClause, whereArgs, groupBy, having, orderByClause);
	}
	
	/**
	 * The subquery groups per person the gifts of the given year plus ideas from any year, giving
	 * _sum and _co. It is named gifts, so gifts.person in the ON clause refers to it. The left
	 * outer join keeps persons without gifts, with NULL totals. where is added after WHERE and
	 * orderByClause after ORDER BY, both as given.
	 */
	public static Cursor getPersonsAndPrices(final SQLiteDatabase db, String where, String groupBy, String having, String orderByClause, int year) {
		
		String whereString = "";
		
		if (where != null)
			whereString = " WHERE " + where;

		String query = "SELECT " +
		Persons.TABLE_NAME + "." + Persons._ID + ", " + 
		Persons.TABLE_NAME + "." + Persons.NAME + ", " + 
		Persons.TABLE_NAME + "." + Persons.BUDGET + ", " + 
		Persons.TABLE_NAME + "." + Persons.IMAGE + ", " + 
		Gifts._CO + ", " + 
		Gifts._SUM + 
		" FROM " + Persons.TABLE_NAME  
		+ " LEFT OUTER JOIN (SELECT " + Gifts.PERSON + ", " + Gifts.YEAR  + "," + Gifts.STATE  + ", SUM(" + Gifts.PRICE + ") AS "+ Gifts._SUM +", COUNT(" + Gifts._ID + ") AS "+ Gifts._CO +
		" FROM " + Gifts.TABLE_NAME + " WHERE " + Gifts.YEAR + " = " + year + " OR " + Gifts.STATE  + " = " + GiftHelper.intForState(GiftHelper.State.idea) + " GROUP BY " + Gifts.TABLE_NAME + "." + Gifts.PERSON + ") " + Gifts.TABLE_NAME + 
		" ON " + Persons.TABLE_NAME + "." + Persons._ID + " = " + Gifts.TABLE_NAME + "." + Gifts.PERSON  
		+ whereString + " ORDER BY " + orderByClause ;
		
		return db.rawQuery(query, null);
	}
	
	public static String getName(Cursor c) {
		return c.getString(c.getColumnIndex(Persons.NAME));
	}
	
	public static String getNameAbs(Cursor c) {
		return c.getString(c.getColumnIndex(Persons.TABLE_NAME + "." + Persons.NAME));
	}
	
	public static double getBudget(Cursor c) {
		return c.getDouble(c.getColumnIndex(Persons.BUDGET));
	}
	
	public static Bitmap getPic(Cursor c) {
		byte[] data = c.getBlob(c.getColumnIndex(Persons.IMAGE));
			        
		// An empty blob is treated the same as no picture.
		if(data != null && data.length > 0) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		else return null;
	}
	
	public static long getId(Cursor c) {
		return c.getLong(c.getColumnIndex(Persons._ID));
	}
	
	public static String getFormattedBudget(Cursor c) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf.format(getBudget(c));
	}
	
	/**
	 * Returns null when no person has that id.
	 */
	public static String getFormattedBudgetForPersonId(final SQLiteDatabase db, long id) {
		Cursor c = getPersons(db, Persons._ID + " = " + id, null, null, null, null);
		
		if(c.moveToFirst()) {
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			
			String s = nf.format(PersonHelper.getBudget(c));
			c.close();
			
			return s; 
		}
		else {
			c.close();
			return null;			
		}
	}

	public static double getBudgetForPersonId(final SQLiteDatabase db, long id) {
		Cursor c = getPersons(db, Persons._ID + " = " + id, null, null, null, null);

		if(c.moveToFirst()) {
			double s = PersonHelper.getBudget(c);
			c.close();

			return s; 
		}
		else {
			c.close();
			// -1 means not found, the same value that updatePerson treats as "keep the budget".
			return -1;			
		}
	}

	public static long findPersonByName(final SQLiteDatabase db, final String name) {
		// The name is passed as a bound argument; the result is -1 when there is no match. UNIQUE
		// names allow at most one match.
		Cursor c = getPersons(db, Persons.NAME + " = ?", new String[]{ name }, null, null, null);
		
		long id = -1;
		if (c.moveToFirst()) {
			id = getId(c);
		}
		
		c.close();
		return id;
	}

	/**
	 * Steps forward with moveToNext, so the cursor must sit before its first row. Each id goes
	 * into exactly one of the two lists.
	 */
	public static ArrayList<Long> getPersonIds(Cursor c, SharedPreferences sp, int year, boolean checked) {
		ArrayList<Long> checkedids = new ArrayList<Long>();
		ArrayList<Long> uncheckedids = new ArrayList<Long>();
		while (c.moveToNext()) {
			long id = PersonHelper.getId(c);
			if (EditPerson.isPersonCheckedForYear(id, year, sp))
			{
				checkedids.add(id);
			}
			else
			{
				uncheckedids.add(id);
			}
		}
		if(checked)
			return checkedids;
		else 
			return uncheckedids;
	}
	
	/**
	 * Turns the matching ids into an OR chain for the join query. For example, ids 2 and 5 give
	 * "persons._id = 2 OR persons._id = 5".
	 */
	public static Cursor getPersons(final SQLiteDatabase db, SharedPreferences sp, int year, String sorting, boolean checked)
	{
		Cursor perCur = PersonHelper.getPersons(db, null, null, null, null, null);
		
		ArrayList<Long> ids = PersonHelper.getPersonIds(perCur, sp, year, checked);
		perCur.close();
		
		String condition = "";
		boolean first = true;
		for(Long id : ids)
		{
			if (!first)
				condition += " OR ";
			
			first = false;
			
			condition += Persons.TABLE_NAME + "." + Persons._ID + " = " + id;
		}
		
		// With no matching ids, the clause "_id = -1" matches nothing because AUTOINCREMENT ids
		// are positive, so the result is an empty cursor rather than every person.
		if (condition.length() == 0)
			condition = Persons.TABLE_NAME + "." + Persons._ID + " = -1";

		// sorting becomes the ORDER BY clause, and the caller must close the returned cursor.
		Cursor c = PersonHelper.getPersonsAndPrices(
				db, 
				condition, 
				null, 
				null, 
				sorting, 
				year);
		
		return c;
	}

}
