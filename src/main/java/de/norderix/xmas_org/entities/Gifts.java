/*
 * Table and column names for the gifts table, shared by schema creation, queries and cursor reads.
 * _CO and _SUM are aliases that only the person-and-prices join produces.
 */
package de.norderix.xmas_org.entities;

import android.provider.BaseColumns;

public interface Gifts extends BaseColumns {
	
	public static final String TABLE_NAME = "gifts";
	
	public static final String NAME = "name";
	public static final String PRICE = "price";
	public static final String PIC = "image";
	public static final String PERSON = "person";
	public static final String PLACE = "place";
	/**
	 * The state is stored in the column named bought as the integer from GiftHelper.intForState.
	 */
	public static final String STATE = "bought";
	public static final String YEAR = "year";
	
	// special
	public static final String _CO = "_co";
	public static final String _SUM = "_sum";
	
}
