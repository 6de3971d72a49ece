/*
 * Table and column names for the persons table, used by the schema, queries and cursor reads.
 */
package de.norderix.xmas_org.entities;

import android.provider.BaseColumns;

public interface Persons extends BaseColumns {

		public static final String TABLE_NAME = "persons";
		
		public static final String NAME = "name";
		public static final String BUDGET = "budget";
		public static final String IMAGE = "image";
	}
