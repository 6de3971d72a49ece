/*
 * Shows one person's gifts for the current year in four expandable sections, one per gift state
 * (idea, ordered, bought, wrapped), above a header with the person's name, picture, budget, amount
 * spent and remaining budget. onCreate reads the person id from the starting intent, opens the
 * database, builds the list with showGifts and fills the header with initPerson. The ORDER_BY
 * field is shared state: the sort menu replaces it and showGifts passes it to a freshly built
 * adapter. Gift and person edits run as activities for result, and any result other than a deleted
 * person reloads both header and list. An action bar checkbox stores a per-person, per-year ready
 * flag in the default shared preferences through EditPerson.
 */
package de.norderix.xmas_org;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.norderix.xmas_org.adapter.GiftCursorTreeAdapter;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.PersonHelper;

import java.text.NumberFormat;
import java.util.GregorianCalendar;

public class SectionedGiftsOverview extends SherlockActivity implements View.OnClickListener {
	/**
	 * Request codes for activities started for result; only RESULT_EDIT_PERSON is checked in
	 * onActivityResult, and both the add button and the get-gift menu item reuse
	 * RESULT_CREATING_NEW_GIFT.
	 */
	private static int RESULT_EDITING_GIFT = 4226;
	private static int RESULT_CREATING_NEW_GIFT = 4225;
	private static int RESULT_EDIT_PERSON = 4227;

	private SQLiteDatabase db;
	private XmasDatabase xmasDatabase;

	private ExpandableListView listView;

	/**
	 * SQL ordering clause handed to the adapter; UPPER makes the name sort case-insensitive.
	 */
	private String ORDER_BY = "UPPER(name) ASC";
	/**
	 * -1 means the intent carried no person; most outgoing intents forward the id only when it
	 * differs from -1.
	 */
	private long personId = -1;
	private String personName;

	private void initDB() {
		xmasDatabase = XmasDatabase.getInstance(this);
		// The helper instance is fetched on every call, but a new readable database is opened only
		// when none exists or the old one was closed.
		if (db == null || !db.isOpen())
			db = xmasDatabase.getReadableDatabase();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sectioned_giftsoverview);
		initDB();
		Intent creatingIntent = getIntent();
		personId = creatingIntent.getLongExtra("personId", -1);
		listView = (ExpandableListView) findViewById(R.id.sectioned_giftsoverview_expandablelist);
		showGifts();
		// Person laden
		initPerson();
		findViewById(R.id.imageButtonAddGift).setOnClickListener(this);
		// The id reported for the clicked child is forwarded as giftId, and returning true marks
		// the click as handled.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent i = new Intent(SectionedGiftsOverview.this, EditGift.class );
				i.putExtra("giftId", id);
				startActivityForResult(i, RESULT_EDITING_GIFT);
				return true;
			}
		});
		addCheckBoxToActionBar();
	}
	
	private void addCheckBoxToActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.sectionedgiftsoverview_navigationview);
		CheckBox cb = (CheckBox) getSupportActionBar().getCustomView().findViewById(R.id.checkBoxReady);
		// The initial tick comes from preferences for this person and the current calendar year.
		cb.setChecked(EditPerson.isPersonCheckedForYear(personId, GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), PreferenceManager.getDefaultSharedPreferences(getBaseContext())));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean isReady = ((CheckBox) findViewById(R.id.checkBoxReady)).isChecked();
				// The year is read again at toggle time, so the flag is stored under the year
				// current at that moment.
				int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
				EditPerson.setPersonCheckedForYear(personId, year, PreferenceManager.getDefaultSharedPreferences(getBaseContext()), isReady);
			}
		});
	}

	private void initPerson() {
		// If no row matches the id, title and icon stay unchanged, yet the budget figures below
		// are still computed and shown.
		Cursor personCursor = db.query("persons", new String[] { "name",
				"budget", "image" },
				"_id = " + personId, null, null, null, null);
		if (personCursor.moveToLast()) {
			personName = PersonHelper.getName(personCursor);
			Bitmap image = PersonHelper.getPic(personCursor);
			if (image != null) {
				getSupportActionBar().setIcon(new BitmapDrawable(image));
			} else {
				getSupportActionBar().setIcon(R.drawable.person_icon);
			}
			if (personName != null) {
				setTitle(personName);
			}
		}

		// The currency format is forced to exactly two decimals, so 12.5 prints with 50 cents
		// rather than one digit.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		double budget = PersonHelper.getBudgetForPersonId(db, personId);
		double spent = GiftHelper.getSumOfPricesForPersonWithYear(db, personId, new GregorianCalendar().get(GregorianCalendar.YEAR));
		// Only gifts of the current year count as spent; for example, a budget of 50 with 62.5
		// spent gives -12.5, which the next check paints red.
		double rest = budget - spent;
		((TextView) findViewById(R.id.sectioned_giftsoverview_textviewbudget)).setText(nf.format(budget));
		((TextView) findViewById(R.id.sectioned_giftsoverview_textviewprices)).setText(nf.format(spent));
		((TextView) findViewById(R.id.sectioned_giftsoverview_textviewrestbudget)).setText(nf.format(rest));
		if (rest < 0)
			((TextView) findViewById(R.id.sectioned_giftsoverview_textviewrestbudget)).setTextColor(Color.RED);
		else
			((TextView) findViewById(R.id.sectioned_giftsoverview_textviewrestbudget)).setTextColor(((TextView) findViewById(R.id.sectioned_giftsoverview_textviewbudget)).getTextColors());
		personCursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.sectionedgiftsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false so the superclass or framework may handle them.
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.itemHistory:
			Intent historyIntent = new Intent(this, HistoryActivity.class);
			if (personId != -1)
				historyIntent.putExtra("personId", personId);
			startActivity(historyIntent);
			break;
		case R.id.itemGetGift:
			Intent i = new Intent(this, GiftsOverview.class);
			if (personId != -1) {
				i.putExtra("personId", personId);
				i.putExtra("personName", personName);
			}
			startActivityForResult(i, RESULT_CREATING_NEW_GIFT);
			break;
		case R.id.itemGiftsNameAsc:
			// Each sort item only swaps ORDER_BY and rebuilds the whole adapter so the new order
			// takes effect.
			ORDER_BY = "UPPER(name) ASC";
			showGifts();
			break;
		case R.id.itemGiftsNameDesc:
			ORDER_BY = "UPPER(name) DESC";
			showGifts();
			break;
		case R.id.itemGiftsPriceAsc:
			ORDER_BY = "price ASC";
			showGifts();
			break;
		case R.id.itemGiftsPriceDesc:
			ORDER_BY = "price DESC";
			showGifts();
			break;
		case R.id.itemEditPerson:
			Intent intentEditPerson = new Intent(this, EditPerson.class);
			// Unlike the other intents, the id is passed here even when it is -1.
			intentEditPerson.putExtra("personId", personId);
			startActivityForResult(intentEditPerson, RESULT_EDIT_PERSON);
			break;
		default:
			processed = false;
		}
		return processed;
	}

	private void showGifts() {
		// The groups are not read from the database: a MatrixCursor holds four fixed rows, one per
		// state, each with the state's int in the "bought" column plus person id and current year,
		// and empty mapping arrays are passed for group and child layouts.
		final String[] FROM = {};
		final String[] COLUMNS_TO_TAKE = { "_id", "bought", "person",
				"year" };
		GregorianCalendar cal = new GregorianCalendar();
		int currentYear = cal.get(GregorianCalendar.YEAR);
		MatrixCursor mc = new MatrixCursor(COLUMNS_TO_TAKE);
		mc.addRow(new Object[] { 0, GiftHelper.intForState(GiftHelper.State.idea), personId, currentYear });
		mc.addRow(new Object[] { 1, GiftHelper.intForState(GiftHelper.State.ordered), personId, currentYear });
		mc.addRow(new Object[] { 2, GiftHelper.intForState(GiftHelper.State.bought), personId, currentYear });
		mc.addRow(new Object[] { 3, GiftHelper.intForState(GiftHelper.State.wrapped), personId, currentYear });
		final int[] TO = {};

		GiftCursorTreeAdapter gcta = new GiftCursorTreeAdapter(this, mc, R.layout.groupitem, R.layout.groupitem, FROM, TO, R.layout.giftitem, R.layout.giftitem, FROM, TO, ORDER_BY);
		// A new adapter replaces the old one on every call, so all four sections are expanded
		// again after each rebuild.
		listView.setAdapter(gcta);
		listView.expandGroup(0);
		listView.expandGroup(1);
		listView.expandGroup(2);
		listView.expandGroup(3);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 42: the person was deleted in EditPerson
		if(requestCode == RESULT_EDIT_PERSON && resultCode == 42) {
			// The edited person no longer exists, so the screen closes instead of reloading.
			finish();
		} else {
			// Any other returning activity may have changed gifts, prices, budget or name, so
			// header and list are rebuilt.
			initPerson();
			showGifts();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.imageButtonAddGift:
			// The add button starts EditGift without a giftId, only the person id when one is
			// known.
			Intent i = new Intent(this, EditGift.class);
			if (personId != -1)
				i.putExtra("personId", personId);
			startActivityForResult(i, RESULT_CREATING_NEW_GIFT);
			break;
		default:
			break;
		}
	}
}
