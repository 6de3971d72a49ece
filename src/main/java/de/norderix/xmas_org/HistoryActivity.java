/*
 * Shows one person's gifts from earlier years. It reads the person id from the intent and titles
 * the screen with that person's name. It then fills an expandable list whose groups come from
 * GiftHelper.getYearsBefore for the current calendar year, with children sorted by upper-cased
 * name. A child click opens EditGift with the gift's row id and editable set to false, so history
 * entries can be viewed but not changed.
 */
package de.norderix.xmas_org;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.adapter.HistoryGiftCursorTreeAdapter;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.PersonHelper;

import java.util.GregorianCalendar;

/**
 * One person's earlier years, each with the sum and the gifts that were more than an idea. The
 * gifts open read-only.
 */
public class HistoryActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list);
		// Without a "personId" extra the id is -1, the person query finds no row, and the screen
		// keeps its default title.
		long personId = getIntent().getLongExtra("personId", -1);
		SQLiteDatabase db = XmasDatabase.getInstance(this).getReadableDatabase();

		Cursor person = PersonHelper.getPersons(db, "_id = ?", new String[] { "" + personId }, null, null, null);
		if (person.moveToFirst()) {
			setTitle(getString(R.string.history_title, PersonHelper.getName(person)));
		}
		person.close();

		// The calendar year is the upper bound passed to getYearsBefore, so gifts dated this year
		// are not grouped here.
		int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandable_list);
		listView.setAdapter(new HistoryGiftCursorTreeAdapter(this, GiftHelper.getYearsBefore(db, year, personId),
				R.layout.groupitem, R.layout.groupitem, R.layout.giftitem, R.layout.giftitem, "UPPER(name) ASC"));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent i = new Intent(HistoryActivity.this, EditGift.class);
				i.putExtra("giftId", id);
				i.putExtra("editable", false);
				startActivity(i);
				return true;
			}
		});
	}
}
