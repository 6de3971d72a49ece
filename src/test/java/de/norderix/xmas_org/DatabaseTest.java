/*
 * Checks the database upgrade and the year-based queries against real SQLite files. A version-6
 * file, written before the app opens it, must come out at version 7 with its rows kept and dated
 * last year. Older versions must start empty, and GiftHelper.updateYears must only date rows that
 * lack a year. The ready filter must count only the current year's marks. Each test starts from
 * the fresh database AppTest prepares.
 */
package de.norderix.xmas_org;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.GiftHelper.State;
import de.norderix.xmas_org.helper.PersonHelper;

public class DatabaseTest extends AppTest {

	/** A database as version 6 of the app left it: gifts without a year. */
	private static void oldDatabase(int version) {
		// Writing the file at the app's own database path, before anything opens it, makes
		// XmasDatabase meet this version on its first open and run its upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("xmas_org.db"), null);
		old.execSQL("CREATE TABLE gifts(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, place TEXT, price INTEGER, image BLOB, person INTEGER, bought INTEGER);");
		old.execSQL("CREATE TABLE persons(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, budget INTEGER, image BLOB);");
		old.execSQL("INSERT INTO persons (name, budget) VALUES ('Anna', 50)");
		// 9.99 keeps its fraction in an INTEGER column, because SQLite's type affinity keeps a
		// REAL that cannot convert without loss; the test reads it back with a tolerance.
		old.execSQL("INSERT INTO gifts (name, place, price, person, bought) VALUES ('Scarf', 'Shop', 9.99, 1, 2)");
		old.setVersion(version);
		old.close();
	}

	@Test
	public void upgradeFrom6KeepsGiftsAndGivesThemLastYear() {
		oldDatabase(6);
		// Starting the main screen is the first open of the database here, so the upgrade runs
		// along the app's normal start.
		start(XmasOrganizerActivity.class);
		assertEquals(7, db().getVersion());
		Cursor c = GiftHelper.getGifts(db(), null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Scarf", GiftHelper.getName(c));
		assertEquals(9.99, GiftHelper.getPrice(c), 0.001);
		assertEquals(1, GiftHelper.getPersonId(c));
		assertEquals(State.bought, GiftHelper.getState(c));
		assertEquals(YEAR - 1, GiftHelper.getYear(c));
		assertEquals(1, PersonHelper.findPersonByName(db(), "Anna"));
	}

	@Test
	public void upgradeFromOtherVersionsStartsAfresh() {
		oldDatabase(5);
		// Here db() itself is the first open, and version 5 is not carried over: both tables come
		// back empty.
		assertEquals(0, GiftHelper.getGifts(db(), null, null, null, null, null).getCount());
		assertEquals(-1, PersonHelper.findPersonByName(db(), "Anna"));
	}

	@Test
	public void updateYearsFillsOnlyMissingYears() {
		long dated = gift("Dated", -1, 1, "", YEAR - 5, State.bought);
		db().execSQL("INSERT INTO gifts (name, bought) VALUES ('Undated', 1)");
		// The 1 matches the single undated row, and the dated gift keeps YEAR - 5.
		assertEquals(1, GiftHelper.updateYears(db()));
		Cursor c = GiftHelper.getGifts(db(), "_id = ?", new String[] { "" + dated }, null, null, null);
		c.moveToFirst();
		assertEquals(YEAR - 5, GiftHelper.getYear(c));
	}

	@Test
	public void readyFilterIsPerYearAndEmptyWhenNobodyIsReady() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		long anna = person("Anna", 50);
		person("Bob", 20);
		EditPerson.setPersonCheckedForYear(anna, YEAR - 1, sp, true);
		assertEquals("last year's mark does not count", 0, PersonHelper.getPersons(db(), sp, YEAR, "name", true).getCount());
		// With false the filter asks for persons not ready this year, which are both Anna and Bob.
		assertEquals(2, PersonHelper.getPersons(db(), sp, YEAR, "name", false).getCount());
		EditPerson.setPersonCheckedForYear(anna, YEAR, sp, true);
		Cursor ready = PersonHelper.getPersons(db(), sp, YEAR, "name", true);
		assertTrue(ready.moveToFirst());
		assertEquals(anna, PersonHelper.getId(ready));
		assertEquals(1, ready.getCount());
	}
}
