/*
 * Lists gifts from the "gifts" table joined to their person's name, limited to the current year
 * plus ideas of any year. An action-bar dropdown picks a filter that adds a WHERE condition, and
 * menu items change the sort order; each change rebuilds the cursor through getGifts and swaps it
 * in with showGifts. When started with a person name, the list opens on unassigned gifts, and a
 * click assigns the gift to that person and finishes. Otherwise a click opens the gift editor, and
 * the chosen filter is stored in SharedPreferences for the next start.
 */
package de.norderix.xmas_org;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.norderix.xmas_org.adapter.SimpleGiftsWithPersonCursorAdapter;
import de.norderix.xmas_org.entities.GiftFilterType;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class GiftsOverview extends SherlockListActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Key of the stored filter position, read in onCreate and written by saveFilterType.
	 */
	public static final String GIFTFILTERSTRING = "giftfilter";
	private static int RESULT_CREATING_NEW_GIFT = 4225;
	private static int RESULT_EDITING_GIFT = 4226;
	private static String[] FROM = { "_id",
			"name", "place",
			"price", "image",
			"person", "bought" };
	private static int[] TO = new int[0];

	/**
	 * Not persisted: it stays in effect across list refreshes until another sort menu item
	 * replaces it, and resets on each new activity.
	 */
	private String ORDER_BY = "UPPER(gifts.name) ASC";
	
	/**
	 * Non-null only in assignment mode; it switches the title, the click behavior and whether
	 * filter changes are saved.
	 */
	private String personName;
	private long personId;

	private GiftFilterType giftFilterType = GiftFilterType.NoFilter;

	private SQLiteDatabase db;

	private XmasDatabase xmasDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giftsoverview);
		registerForContextMenu(getListView());

		this.personId = this.getIntent().getLongExtra("personId", -1);

		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(),
				R.array.giftfilters, R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);

		personName = getIntent().getStringExtra("personName");
		// In assignment mode the list starts on unassigned gifts, and the stored filter is neither
		// read nor changed.
		if (personName != null) {
			giftFilterType = GiftFilterType.NotAssigned;
			getSupportActionBar().setSelectedNavigationItem(
					getIntForFilterType(GiftFilterType.NotAssigned));
		} else {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			giftFilterType = getFilterTypeForInt(settings.getInt(
					GIFTFILTERSTRING, 0));
			getSupportActionBar()
					.setSelectedNavigationItem(
							getIntForFilterType(giftFilterType));
		}

		xmasDatabase = XmasDatabase.getInstance(this);

		showGifts(getGifts());
	}

	/**
	 * Positions must match the item order of R.array.giftfilters, since the dropdown position and
	 * the stored preference both use these numbers; any other value yields -1.
	 */
	private int getIntForFilterType(GiftFilterType g) {
		int i = -1;
		switch (g) {
		case NoFilter:
			i = 0;
			break;
		case Ideas:
			i = 1;
			break;
		case Ordered:
			i = 2;
			break;
		case Bought:
			i = 3;
			break;
		case Wrapped:
			i = 4;
			break;
		case Assigned:
			i = 5;
			break;
		case NotAssigned:
			i = 6;
			break;
		}
		return i;
	}

	/**
	 * Inverse of getIntForFilterType; a position outside 0 to 6 yields null.
	 */
	private GiftFilterType getFilterTypeForInt(int i) {
		GiftFilterType g = null;
		switch (i) {
		case 0:
			g = GiftFilterType.NoFilter;
			break;
		case 1:
			g = GiftFilterType.Ideas;
			break;
		case 2:
			g = GiftFilterType.Ordered;
			break;
		case 3:
			g = GiftFilterType.Bought;
			break;
		case 4:
			g = GiftFilterType.Wrapped;
			break;
		case 5:
			g = GiftFilterType.Assigned;
			break;
		case 6:
			g = GiftFilterType.NotAssigned;
			break;
		}
		return g;
	}

	private void saveFilterType() {
		int i = getIntForFilterType(giftFilterType);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(GIFTFILTERSTRING, i);
		editor.commit();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		giftFilterType = getFilterTypeForInt(itemPosition);
		showGifts(getGifts());
		if (personName == null) {
			saveFilterType();
		}
		return true;
	}

	private void showGifts(Cursor cursor) {
		// A fresh cursor reports isAfterLast only when it has no rows, so the empty image shows
		// exactly for empty results.
		if (cursor.isAfterLast()) {
			ImageView empty = (ImageView) findViewById(R.id.emptyImage);
			empty.setVisibility(View.VISIBLE);
		} else {
			ImageView empty = (ImageView) findViewById(R.id.emptyImage);
			empty.setVisibility(View.GONE);
		}
		SimpleGiftsWithPersonCursorAdapter adapter = new SimpleGiftsWithPersonCursorAdapter(
				this, R.layout.giftitem, cursor, FROM, TO);
		// The cursor of the list shown so far is closed once the new one replaces it.
		if (getListAdapter() != null) {
			// The old cursor must stop being managed before it is closed, or the activity would
			// later try to requery or close it again.
			Cursor old = ((SimpleGiftsWithPersonCursorAdapter) getListAdapter()).getCursor();
			stopManagingCursor(old);
			old.close();
		}
		setListAdapter(adapter);
	}

	private void initDB() {
		if (db == null || !db.isOpen()) {
			// Reopens the database only when it was never opened or has been closed, so repeated
			// refreshes reuse one handle.
			db = xmasDatabase.getWritableDatabase();
		}
	}

	private Cursor getGifts() {
		initDB();

		String where = null;
		ArrayList<String> filters = getFilters();
		// Each condition is joined with " AND "; an empty list leaves where as "", and no
		// condition is added to the query.
		if (filters != null) {
			where = "";
			boolean isFirst = true;
			for (String f : filters) {
				if (!isFirst) {
					where += " AND ";
				}
				where += f;
				isFirst = false;
			}
		}

		String query = "SELECT gifts._id, gifts.name, gifts.place, gifts.price, gifts.image, gifts.person, gifts.bought, gifts.year, persons.name";
		query += " FROM gifts LEFT OUTER JOIN persons ON gifts.person = persons._id";
		
		// only gifts of the current year, plus ideas of any year
		query += " WHERE " +
				"(year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) 
				+ " OR bought = " + GiftHelper.intForState(GiftHelper.State.idea) + ")";
		if (where.length() != 0) {
			query += " AND " + where;
		}
		query += " ORDER BY " + ORDER_BY + ";";

		Cursor cursor = db.rawQuery(query, null);

		// The activity then manages the cursor until showGifts replaces it.
		startManagingCursor(cursor);
		return cursor;
	}

	private ArrayList<String> getFilters() {
		ArrayList<String> result = new ArrayList<String>();

		// Besides building conditions, each case also sets the action-bar icon and the empty-list
		// text, so the list screen matches the chosen filter.
		TextView emptyView = (TextView) findViewById(android.R.id.empty);

		switch (giftFilterType) {
		case Ideas:
			result.add("bought = "
					+ GiftHelper.intForState(GiftHelper.State.idea));

			getSupportActionBar().setIcon(
					GiftHelper.getImageIdForState(GiftHelper.State.idea));
			emptyView.setText(getString(R.string.giftsoverview_empty_idea));
			break;
		case Ordered:
			result.add("bought = "
					+ GiftHelper.intForState(GiftHelper.State.ordered));

			getSupportActionBar().setIcon(
					GiftHelper.getImageIdForState(GiftHelper.State.ordered));
			emptyView
					.setText(getString(R.string.giftsoverview_empty_ordered));
			break;
		case Bought:
			result.add("bought = "
					+ GiftHelper.intForState(GiftHelper.State.bought));

			getSupportActionBar().setIcon(
					GiftHelper.getImageIdForState(GiftHelper.State.bought));
			emptyView.setText(getString(R.string.giftsoverview_empty_bought));
			break;
		case Wrapped:
			result.add("bought = "
					+ GiftHelper.intForState(GiftHelper.State.wrapped));

			getSupportActionBar().setIcon(
					GiftHelper.getImageIdForState(GiftHelper.State.wrapped));
			emptyView.setText(getString(R.string.giftsoverview_empty_wrapped));
			break;
		case Assigned:
			// -1 in the person column is the unassigned marker, which EditPerson also writes when
			// deleting a person.
			result.add("person != -1");
			getSupportActionBar().setIcon(R.drawable.gift_icon);
			emptyView
					.setText(getString(R.string.giftsoverview_empty_assgined));
			break;
		case NotAssigned:
			result.add("person = -1");
			getSupportActionBar().setIcon(R.drawable.x_mas_smiley_not);
			emptyView
					.setText(getString(R.string.giftsoverview_empty_not_assigned));

			break;
		// NoFilter adds no condition, so only the year/idea rule limits the list.
		default:
			getSupportActionBar().setIcon(R.drawable.gift_icon);
			emptyView.setText(getString(R.string.giftsoverview_empty));
			break;
		}
		
		if (personName == null) {
			setTitle(getString(R.string.giftsoverview_title));
		} else {
			setTitle(getString(R.string.giftsoverview_title_for, personName));
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.giftsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// A new gift opens the editor without a gift id; the list is refreshed in
		// onActivityResult.
		case R.id.itemAddGift:
			// Intent for creating a new gift
			Intent i = new Intent(this, EditGift.class);
			// Open
			startActivityForResult(i, RESULT_CREATING_NEW_GIFT);

			return true;
		case R.id.itemGiftsNameAsc:
			ORDER_BY = "UPPER(gifts.name) ASC";
			showGifts(getGifts());
			return true;
		case R.id.itemGiftsNameDesc:
			ORDER_BY = "UPPER(gifts.name) DESC";
			showGifts(getGifts());
			return true;
		case R.id.itemGiftsPriceAsc:
			ORDER_BY = "price ASC";
			showGifts(getGifts());
			return true;
		case R.id.itemGiftsPriceDesc:
			ORDER_BY = "price DESC";
			showGifts(getGifts());
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Let's refresh the List
		showGifts(getGifts());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Gift clicked
		if (personName == null) {
			Intent i = new Intent(this, EditGift.class);

			// for editing pass the gift id & start the dialog
			i.putExtra("giftId", id);
			startActivityForResult(i, RESULT_EDITING_GIFT);
		} else {
			// assign the clicked gift to the person
			initDB();
			ContentValues cv = new ContentValues();
			cv.put("person", personId);
			db.update("gifts", cv, "_id = " + id, null);
						
			this.finish();
		}
	}
}
