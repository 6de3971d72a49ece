/*
 * Tests one person's gift screen and the screens it leads to: the budget summary, the four state
 * sections with sums and sorting, the ready checkbox, adding or taking over a gift, deleting the
 * person, and the read-only history. Each test opens SectionedGiftsOverview from an intent
 * carrying a personId. It then follows started intents with next and returns results with back, as
 * the system would.
 */
package de.norderix.xmas_org;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.norderix.xmas_org.helper.GiftHelper.State;

public class PersonGiftsTest extends AppTest {

	private static SectionedGiftsOverview open(long personId) {
		return start(SectionedGiftsOverview.class,
				new Intent(RuntimeEnvironment.getApplication(), SectionedGiftsOverview.class).putExtra("personId", personId));
	}

	@Test
	public void personScreenShowsSectionsBudgetAndReadyAndSorts() {
		long anna = person("Anna", 50);
		// This year's non-idea prices are 45 + 12.5 + 20 + 5 = 92.50, and against the 50 budget
		// that leaves -42.50, shown in red. Lego from three years ago still lands in Ideas, while
		// Old, bought last year, appears in no section.
		gift("Lego", anna, 10, "", YEAR - 3, State.idea);
		gift("Scarf", anna, 45, "", YEAR, State.ordered);
		gift("book", anna, 12.5, "", YEAR, State.bought);
		gift("Atlas", anna, 20, "", YEAR, State.bought);
		gift("Socks", anna, 5, "", YEAR, State.wrapped);
		gift("Old", anna, 30, "", YEAR - 1, State.bought);
		SectionedGiftsOverview screen = open(anna);

		assertEquals("Anna", screen.getTitle().toString());
		assertEquals("$50.00", text(screen, R.id.sectioned_giftsoverview_textviewbudget));
		assertEquals("$92.50", text(screen, R.id.sectioned_giftsoverview_textviewprices));
		assertEquals("-$42.50", text(screen, R.id.sectioned_giftsoverview_textviewrestbudget));
		assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.sectioned_giftsoverview_textviewrestbudget)).getCurrentTextColor());

		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.sectioned_giftsoverview_expandablelist);
		assertEquals("Ideas $0.00", groupText(list, 0));
		assertEquals("Ordered $45.00", groupText(list, 1));
		// Bought is 12.5 + 20 = 32.50, and Ideas shows 0.00 even though Lego is priced 10.
		assertEquals("Bought $32.50", groupText(list, 2));
		assertEquals("Wrapped $5.00", groupText(list, 3));
		assertEquals(asList("Lego"), giftNames(list, 0));
		// Name order ignores case, so Atlas comes before book.
		assertEquals(asList("Atlas", "book"), giftNames(list, 2));
		assertEquals(asList("Socks"), giftNames(list, 3));

		shadowOf(screen).clickMenuItem(R.id.itemGiftsPriceAsc);
		// Price ascending puts 12.5 before 20; name descending puts book first; name ascending
		// brings Atlas back to the front.
		assertEquals(asList("book", "Atlas"), giftNames(list, 2));
		shadowOf(screen).clickMenuItem(R.id.itemGiftsNameDesc);
		assertEquals(asList("book", "Atlas"), giftNames(list, 2));
		shadowOf(screen).clickMenuItem(R.id.itemGiftsNameAsc);
		assertEquals(asList("Atlas", "book"), giftNames(list, 2));

		CheckBox ready = (CheckBox) screen.getSupportActionBar().getCustomView().findViewById(R.id.checkBoxReady);
		assertFalse(ready.isChecked());
		// The ready mark lands in the default SharedPreferences for this person and year, and a
		// newly opened screen reads it back.
		ready.performClick();
		assertTrue(EditPerson.isPersonCheckedForYear(anna, YEAR, PreferenceManager.getDefaultSharedPreferences(screen)));
		assertTrue(((CheckBox) open(anna).getSupportActionBar().getCustomView().findViewById(R.id.checkBoxReady)).isChecked());
	}

	@Test
	public void personScreenAddsAGiftAndTakesAFreeOneFromTheGiftsList() {
		long anna = person("Anna", 50);
		gift("Puzzle", -1, 8, "", YEAR, State.idea);
		gift("Kite", person("Bob", 10), 9, "", YEAR, State.idea);
		SectionedGiftsOverview screen = open(anna);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.sectioned_giftsoverview_expandablelist);

		// The add button prefills the recipient with the screen's person, and the saved Ball
		// appears under Ideas once back() delivers the result.
		click(screen, R.id.imageButtonAddGift);
		EditGift edit = next(screen, EditGift.class);
		assertEquals("Anna", text(edit, R.id.editgift_autocompletetextviewPerson));
		type(edit, R.id.editgift_autoCompleteTextViewName, "Ball");
		type(edit, R.id.editgift_edittextprice, "4");
		click(edit, R.id.buttonOk);
		back(screen, edit);
		assertEquals(asList("Ball"), giftNames(list, 0));

		// The picker lists Puzzle but not Bob's Kite. Picking it finishes the picker, and the
		// result gives Puzzle to Anna, so this year's prices become 4 + 8 = 12.
		shadowOf(screen).clickMenuItem(R.id.itemGetGift);
		GiftsOverview picker = next(screen, GiftsOverview.class);
		idle();
		assertEquals("A gift for Anna", picker.getTitle().toString());
		ListView gifts = picker.getListView();
		assertEquals("only free gifts", 1, gifts.getAdapter().getCount());
		gifts.performItemClick(null, 0, gifts.getItemIdAtPosition(0));
		assertTrue(picker.isFinishing());
		back(screen, picker);
		assertEquals(asList("Ball", "Puzzle"), giftNames(list, 0));
		assertEquals("$12.00", text(screen, R.id.sectioned_giftsoverview_textviewprices));
	}

	@Test
	public void deletingThePersonClosesItsScreen() {
		SectionedGiftsOverview screen = open(person("Anna", 50));
		// Once the person is deleted in EditPerson and the result returns, this screen finishes
		// because its person is gone.
		shadowOf(screen).clickMenuItem(R.id.itemEditPerson);
		EditPerson edit = next(screen, EditPerson.class);
		assertEquals("Anna", text(edit, R.id.autoCompleteTextViewName));
		click(edit, R.id.buttonDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(screen, edit);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void historyShowsEarlierYearsGiftsReadOnly() {
		long anna = person("Anna", 50);
		// Anna has gifts in two earlier years, plus an idea, a current gift and another person's
		// gift that must all stay out. The year sums are 10 two years ago and 20 + 5 = 25 last
		// year.
		gift("Train", anna, 10, "", YEAR - 2, State.bought);
		gift("Doll", anna, 20, "", YEAR - 1, State.bought);
		gift("Hat", anna, 5, "", YEAR - 1, State.wrapped);
		gift("Idea", anna, 7, "", YEAR - 1, State.idea);
		gift("Now", anna, 3, "", YEAR, State.bought);
		gift("Others", person("Bob", 1), 4, "", YEAR - 1, State.bought);
		SectionedGiftsOverview screen = open(anna);
		shadowOf(screen).clickMenuItem(R.id.itemHistory);
		Activity history = next(screen, HistoryActivity.class);
		assertEquals("History of Anna", history.getTitle().toString());
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.expandable_list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals((YEAR - 2) + " $10.00", groupText(list, 0));
		assertEquals((YEAR - 1) + " $25.00", groupText(list, 1));
		assertEquals(asList("Train"), giftNames(list, 0));
		assertEquals(asList("Doll", "Hat"), giftNames(list, 1));

		// Group 1, child 1 is Hat, after Doll by name; EditGift shows it without OK and with its
		// fields disabled.
		clickChild(list, 1, 1);
		EditGift edit = next(history, EditGift.class);
		assertEquals("Hat", text(edit, R.id.editgift_autoCompleteTextViewName));
		assertEquals("" + (YEAR - 1), text(edit, R.id.editgift_edittextyear));
		assertEquals(View.GONE, edit.findViewById(R.id.buttonOk).getVisibility());
		assertFalse(edit.findViewById(R.id.editgift_autoCompleteTextViewName).isEnabled());
		assertFalse(edit.findViewById(R.id.editgift_edittextprice).isEnabled());
	}
}
