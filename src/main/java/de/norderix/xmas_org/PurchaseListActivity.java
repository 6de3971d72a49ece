/*
 * Shows this year's gifts grouped by place. GiftHelper.getPlacesByYear supplies the group cursor
 * sorted by upper-cased place, and GiftCursorTreeAdapter fills the children sorted by upper-cased
 * name. Every group is expanded after each load. A child click opens EditGift for that gift id,
 * and any returned result makes showPlaces rebuild the adapter, so edited gifts move or drop out.
 */
package de.norderix.xmas_org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.adapter.GiftCursorTreeAdapter;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;

import java.util.GregorianCalendar;

/**
 * The gift ideas still to buy, grouped by place with the sum per place. A click on a gift edits
 * it.
 */
public class PurchaseListActivity extends SherlockActivity {
	private static int RESULT_EDITING_GIFT = 4226;

	private ExpandableListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list);
		listView = (ExpandableListView) findViewById(R.id.expandable_list);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent i = new Intent(PurchaseListActivity.this, EditGift.class);
				i.putExtra("giftId", id);
				startActivityForResult(i, RESULT_EDITING_GIFT);
				return true;
			}
		});
		showPlaces();
	}

	private void showPlaces() {
		// Empty FROM and TO leave the adapter no automatic column binding.
		final String[] FROM = {};
		final int[] TO = {};
		int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
		GiftCursorTreeAdapter gcta = new GiftCursorTreeAdapter(this,
				GiftHelper.getPlacesByYear(XmasDatabase.getInstance(this).getReadableDatabase(), year, "UPPER(place) ASC"),
				R.layout.groupitem, R.layout.groupitem, FROM, TO, R.layout.giftitem, R.layout.giftitem, FROM, TO, "UPPER(name) ASC");
		listView.setAdapter(gcta);
		// Expanding has to follow setAdapter, since a newly set adapter starts with all groups
		// collapsed.
		for (int g = 0; g < gcta.getGroupCount(); g++) {
			listView.expandGroup(g);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		showPlaces();
	}
}
