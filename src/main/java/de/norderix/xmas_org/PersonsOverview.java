/*
 * Lists persons for the current year in a ListActivity whose action bar runs in list navigation
 * mode. The dropdown position picks a PersonFilterType. Every filter change, and every return from
 * a started screen, calls showPersons, which queries anew and sets a new list adapter. With no
 * filter it uses the query that also sums prices; otherwise it asks PersonHelper for persons whose
 * ready mark for this year, kept in the default SharedPreferences, is set or unset. A row click
 * opens SectionedGiftsOverview for that person's id, and the menu's add item opens EditPerson.
 */
package de.norderix.xmas_org;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.norderix.xmas_org.adapter.SimplePersonsCursorAdapter;
import de.norderix.xmas_org.entities.PersonFilterType;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.PersonHelper;

import java.util.GregorianCalendar;

/**
 * Lists every person with the budget left this year, filtered by the action bar dropdown into
 * all, ready or not ready persons. A click opens the person's gifts.
 */
public class PersonsOverview extends SherlockListActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Both request codes go to startActivityForResult, but onActivityResult never checks them and
	 * reloads for any result code.
	 */
	private static int RESULT_CREATING_NEW_PERSON = 4228;
	private static int RESULT_SHOWING_PERSON = 4229;
	/**
	 * Empty FROM and TO give the cursor adapter no column-to-view mapping.
	 */
	private static String[] FROM = new String[0];
	private static int[] TO = new int[0];
	private static String ORDER_BY = "UPPER(persons.name) ASC";

	private PersonFilterType personFilterType = PersonFilterType.NoFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personsoverview);

		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(),
				R.array.personfilters, R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);

		showPersons();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions follow R.array.personfilters, in the order of PersonFilterType.
		personFilterType = PersonFilterType.values()[itemPosition];
		showPersons();
		return true;
	}

	private void showPersons() {
		SQLiteDatabase db = XmasDatabase.getInstance(this).getWritableDatabase();
		int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
		Cursor cursor;
		// Only NoFilter uses the price-joining query. For the other filters the last argument
		// tells PersonHelper whether ready (Checked) or not-ready persons are wanted for this
		// year.
		if (personFilterType == PersonFilterType.NoFilter) {
			cursor = PersonHelper.getPersonsAndPrices(db, null, null, null, ORDER_BY, year);
		} else {
			cursor = PersonHelper.getPersons(db,
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()), year,
					ORDER_BY, personFilterType == PersonFilterType.Checked);
		}
		// A managed cursor is deactivated and closed with the activity's lifecycle, which is why
		// showPersons does not close it itself.
		startManagingCursor(cursor);
		setListAdapter(new SimplePersonsCursorAdapter(this, R.layout.personitem, cursor, FROM, TO));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.personsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemAddPerson) {
			startActivityForResult(new Intent(this, EditPerson.class), RESULT_CREATING_NEW_PERSON);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A person may have been added, edited, deleted or marked ready.
		showPersons();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, SectionedGiftsOverview.class);
		i.putExtra("personId", id);
		startActivityForResult(i, RESULT_SHOWING_PERSON);
	}
}
