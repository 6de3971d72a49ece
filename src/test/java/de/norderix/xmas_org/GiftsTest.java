/*
 * Drives the gift screens with Robolectric: GiftsOverview's dropdown filters, the remembered
 * filter, the sort menu and the add and edit clicks; EditGift's name check, creating a recipient
 * by name, editing and confirmed deletion; and the purchase list's place groups with sums. Rows
 * are written straight into the database through AppTest's helpers. Screens are then opened from
 * the main screen or from intents, and results are handed back with back() so the list screens
 * reload.
 */
package de.norderix.xmas_org;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.GiftHelper.State;
import de.norderix.xmas_org.helper.PersonHelper;

import java.util.ArrayList;
import java.util.List;

public class GiftsTest extends AppTest {

	/** Names and recipients of the rows, as the list shows them. */
	private static List<String> rows(GiftsOverview gifts) {
		ListView list = gifts.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.giftitem_textViewName)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.giftitem_textViewPerson)).getText());
		}
		return rows;
	}

	private static List<String> filtered(GiftsOverview gifts, int filter) {
		// idle lets the reload caused by the new selection finish before the rows are read.
		gifts.getSupportActionBar().setSelectedNavigationItem(filter);
		idle();
		return rows(gifts);
	}

	@Test
	public void giftsListFiltersRemembersSortsAddsAndEdits() {
		// Each filter picks a different subset of these rows: last year's idea without a
		// recipient, this year's ordered and bought gifts for Anna, and last year's bought gift,
		// which no filter shows.
		long anna = person("Anna", 50);
		gift("Idea1", -1, 5, "", YEAR - 1, State.idea);
		gift("Ordered1", anna, 30, "", YEAR, State.ordered);
		long bought = gift("Bought1", anna, 20, "", YEAR, State.bought);
		gift("OldBought", anna, 40, "", YEAR - 1, State.bought);
		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.main2_buttonGifts);
		GiftsOverview gifts = next(main, GiftsOverview.class);
		idle();

		// Unfiltered, the rows come sorted by name. Idea1 from last year is listed while OldBought
		// from last year is not.
		assertEquals(asList("Bought1/Anna", "Idea1/", "Ordered1/Anna"), rows(gifts));
		assertEquals(View.GONE, gifts.findViewById(R.id.emptyImage).getVisibility());
		assertEquals(asList("Idea1/"), filtered(gifts, 1));
		assertEquals(asList("Ordered1/Anna"), filtered(gifts, 2));
		// Position 4 matches nothing, which brings up the empty text and its image.
		assertEquals(asList(), filtered(gifts, 4));
		assertEquals(View.VISIBLE, gifts.findViewById(R.id.emptyImage).getVisibility());
		assertEquals("No wrapped gifts.", text(gifts, android.R.id.empty));
		assertEquals(asList("Bought1/Anna", "Ordered1/Anna"), filtered(gifts, 5));
		assertEquals(asList("Idea1/"), filtered(gifts, 6));
		assertEquals(asList("Bought1/Anna"), filtered(gifts, 3));

		Intent picker = new Intent(gifts, GiftsOverview.class).putExtra("personId", anna).putExtra("personName", "Anna");
		assertEquals("a picker offers free gifts", asList("Idea1/"), rows(start(GiftsOverview.class, picker)));
		// A fresh GiftsOverview without extras opens at position 3, so the last filter choice
		// outlives the activity instance.
		GiftsOverview again = start(GiftsOverview.class);
		idle();
		assertEquals("the filter is remembered", asList("Bought1/Anna"), rows(again));
		assertEquals(3, again.getSupportActionBar().getSelectedNavigationIndex());

		// Back at position 0, all three rows take part in the sorts: price ascending puts Idea1's
		// 5 first, price descending puts Ordered1's 30 first, and name descending reverses the
		// name order.
		filtered(gifts, 0);
		shadowOf(gifts).clickMenuItem(R.id.itemGiftsPriceAsc);
		assertEquals("Idea1/", rows(gifts).get(0));
		shadowOf(gifts).clickMenuItem(R.id.itemGiftsPriceDesc);
		assertEquals("Ordered1/Anna", rows(gifts).get(0));
		shadowOf(gifts).clickMenuItem(R.id.itemGiftsNameDesc);
		assertEquals(asList("Ordered1/Anna", "Idea1/", "Bought1/Anna"), rows(gifts));

		shadowOf(gifts).clickMenuItem(R.id.itemAddGift);
		EditGift add = next(gifts, EditGift.class);
		assertEquals(add.getString(R.string.createNewGift), add.getTitle().toString());
		ListView list = gifts.getListView();
		// After the name-descending sort, position 2 is Bought1, so the click must pass its id as
		// giftId.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		EditGift edit = next(gifts, EditGift.class);
		assertEquals(bought, edit.getIntent().getLongExtra("giftId", -1));
		assertEquals("Bought1", text(edit, R.id.editgift_autoCompleteTextViewName));
	}

	/**
	 * Returns a cursor on the first gift with that name, or null when none exists; the delete
	 * check relies on the null.
	 */
	private static Cursor stored(String name) {
		Cursor c = GiftHelper.getGifts(db(), "name = ?", new String[] { name }, null, null, null);
		return c.moveToFirst() ? c : null;
	}

	@Test
	public void giftIsCreatedWithANewRecipientEditedRefusedWithoutNameAndDeleted() {
		// A bare EditGift intent means a new gift: no delete button, idea preselected, and OK with
		// an empty name only shows a toast.
		EditGift edit = start(EditGift.class);
		assertEquals(View.GONE, edit.findViewById(R.id.buttonDelete).getVisibility());
		assertTrue(((RadioButton) edit.findViewById(R.id.radioIdea)).isChecked());
		click(edit, R.id.buttonOk);
		assertEquals(edit.getString(R.string.nameEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.editgift_autoCompleteTextViewName, "Kite");
		type(edit, R.id.editgift_autocompletetextviewPerson, "Zoe");
		type(edit, R.id.editgift_edittextplace, "Toy shop");
		// Typed as 12.50, the price is stored as 12.5 and shown as 12.50 again when the gift is
		// reopened.
		type(edit, R.id.editgift_edittextprice, "12.50");
		((RadioButton) edit.findViewById(R.id.radioOrdered)).setChecked(true);
		type(edit, R.id.editgift_edittextyear, "");
		click(edit, R.id.buttonOk);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		long zoe = PersonHelper.findPersonByName(db(), "Zoe");
		assertTrue("the recipient is made", zoe > 0);
		Cursor kite = stored("Kite");
		assertEquals(zoe, GiftHelper.getPersonId(kite));
		assertEquals(State.ordered, GiftHelper.getState(kite));
		assertEquals("Toy shop", GiftHelper.getPlace(kite));
		assertEquals("an emptied year is this year", YEAR, GiftHelper.getYear(kite));
		assertEquals(12.5, GiftHelper.getPrice(kite), 0.001);
		assertNotNull("the placeholder picture is saved", GiftHelper.getPic(kite));
		long kiteId = GiftHelper.getId(kite);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditGift.class).putExtra("giftId", kiteId);
		// Reopening by giftId puts the screen in edit mode, with the stored values filled in and
		// the known persons and places offered by the autocomplete adapters.
		edit = start(EditGift.class, i);
		assertEquals(edit.getString(R.string.editGift), edit.getTitle().toString());
		assertEquals("Zoe", text(edit, R.id.editgift_autocompletetextviewPerson));
		assertEquals("persons are offered", "Zoe", ((AutoCompleteTextView) edit.findViewById(R.id.editgift_autocompletetextviewPerson)).getAdapter().getItem(0));
		assertEquals("places are offered", "Toy shop", ((AutoCompleteTextView) edit.findViewById(R.id.editgift_edittextplace)).getAdapter().getItem(0));
		assertEquals("12.50", text(edit, R.id.editgift_edittextprice));
		assertTrue(((RadioButton) edit.findViewById(R.id.radioOrdered)).isChecked());
		((RadioButton) edit.findViewById(R.id.radioWrapped)).setChecked(true);
		// Clearing the recipient stores person -1, and a year after this one is kept as typed.
		type(edit, R.id.editgift_autocompletetextviewPerson, "");
		type(edit, R.id.editgift_edittextyear, "" + (YEAR + 1));
		click(edit, R.id.buttonOk);
		kite = stored("Kite");
		assertEquals(State.wrapped, GiftHelper.getState(kite));
		assertEquals(-1, GiftHelper.getPersonId(kite));
		assertEquals(YEAR + 1, GiftHelper.getYear(kite));

		edit = start(EditGift.class, i);
		// Delete asks first; only the dialog's positive button removes the row and finishes the
		// screen.
		click(edit, R.id.buttonDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(edit.isFinishing());
		assertNull(stored("Kite"));
	}

	@Test
	public void purchaseListGroupsIdeasByPlaceWithSums() {
		// The empty place sorts first and shows as Unknown place. Shop sums only its two ideas, 8
		// + 4 = 12, because the bought Book is left out.
		gift("Puzzle", -1, 8, "Shop", YEAR, State.idea);
		gift("Ball", -1, 4, "Shop", YEAR, State.idea);
		gift("Kite", -1, 9, "Market", YEAR, State.idea);
		gift("Lego", -1, 15, "", YEAR, State.idea);
		gift("Book", -1, 12, "Shop", YEAR, State.bought);
		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.main2_buttonPurchaseList);
		Activity purchases = next(main, PurchaseListActivity.class);
		ExpandableListView list = (ExpandableListView) purchases.findViewById(R.id.expandable_list);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Unknown place $15.00", groupText(list, 0));
		assertEquals("Market $9.00", groupText(list, 1));
		assertEquals("Shop $12.00", groupText(list, 2));
		assertEquals(asList("Lego"), giftNames(list, 0));
		assertEquals(asList("Ball", "Puzzle"), giftNames(list, 2));

		// Group 2, child 1 is Puzzle, since children are sorted by name and Ball comes first.
		clickChild(list, 2, 1);
		EditGift edit = next(purchases, EditGift.class);
		assertEquals("Puzzle", text(edit, R.id.editgift_autoCompleteTextViewName));
		((RadioButton) edit.findViewById(R.id.radioBought)).setChecked(true);
		click(edit, R.id.buttonOk);
		// Once Puzzle is saved as bought, back() delivers the result, the list reloads, and Shop
		// drops to 4 with Ball alone.
		back(purchases, edit);
		assertEquals("Shop $4.00", groupText(list, 2));
		assertEquals(asList("Ball"), giftNames(list, 2));
	}
}
