/*
 * Robolectric tests of the person screens, built on the AppTest fixtures. Each test seeds people
 * and gifts with person and gift, then drives the activities through clicks, typing, menu items
 * and dialogs. It then checks list rows, toasts, titles and result codes, and reads back what
 * PersonHelper and GiftHelper find in db(). The tests call idle after a navigation change or a
 * dialog button, before asserting on the result.
 */
package de.norderix.xmas_org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.GiftHelper.State;
import de.norderix.xmas_org.helper.PersonHelper;

public class PersonsTest extends AppTest {

	/**
	 * Asks the list's own adapter for the row view at a position, passing no view to recycle.
	 */
	private static View row(PersonsOverview persons, int position) {
		ListView list = persons.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Loads the stored picture of the person with exactly this name, and fails the test when no
	 * such person exists.
	 */
	private static Bitmap picture(String name) {
		Cursor c = PersonHelper.getPersons(db(), "name = ?", new String[] { name }, null, null, null);
		assertTrue(c.moveToFirst());
		return PersonHelper.getPic(c);
	}

	@Test
	public void listShowsBudgetLeftFiltersReadyAndOpensAPerson() {
		// Anna's budget of 50 minus the bought scarf at 60 leaves -$10.00, which the row shows in
		// red. Bob has no gift, so his full $20.00 is left and his no-gifts icon is visible.
		long anna = person("Anna", 50);
		long bob = person("bob", 20);
		gift("Scarf", anna, 60, "", YEAR, State.bought);
		// Marks bob as checked for YEAR in the default shared preferences, which is what makes the
		// checked icon visible on his row.
		EditPerson.setPersonCheckedForYear(bob, YEAR, android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()), true);

		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.main2_buttonPersons);
		PersonsOverview persons = next(main, PersonsOverview.class);
		assertEquals(2, persons.getListAdapter().getCount());
		// Rows are looked up by position, so these checks depend on Anna being listed before bob.
		View annaRow = row(persons, 0);
		assertEquals("Anna", rowText(annaRow, R.id.personitem_textViewPerson));
		assertEquals("-$10.00", rowText(annaRow, R.id.personitem_textViewBudget));
		assertEquals(Color.RED, ((TextView) annaRow.findViewById(R.id.personitem_textViewBudget)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, annaRow.findViewById(R.id.personitem_imageViewNoGifts).getVisibility());
		assertEquals(View.INVISIBLE, annaRow.findViewById(R.id.personitem_imageViewChecked).getVisibility());
		View bobRow = row(persons, 1);
		assertEquals("$20.00", rowText(bobRow, R.id.personitem_textViewBudget));
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.personitem_imageViewNoGifts).getVisibility());
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.personitem_imageViewChecked).getVisibility());

		// Navigation item 1 leaves only bob and item 2 leaves only Anna.
		persons.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals(1, persons.getListAdapter().getCount());
		assertEquals("bob", rowText(row(persons, 0), R.id.personitem_textViewPerson));
		persons.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		assertEquals(1, persons.getListAdapter().getCount());
		assertEquals("Anna", rowText(row(persons, 0), R.id.personitem_textViewPerson));

		ListView list = persons.getListView();
		// Clicking the first row opens Anna's gifts, with her id in the personId extra and her
		// name as the title.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		Activity gifts = next(persons, SectionedGiftsOverview.class);
		assertEquals(anna, gifts.getIntent().getLongExtra("personId", -1));
		assertEquals("Anna", gifts.getTitle().toString());
	}

	@Test
	public void personIsCreatedEditedAndRefusedWithoutOrWithADuplicateName() {
		PersonsOverview persons = start(PersonsOverview.class);
		shadowOf(persons).clickMenuItem(R.id.itemAddPerson);
		EditPerson edit = next(persons, EditPerson.class);
		assertEquals(edit.getString(R.string.new_person_title), edit.getTitle().toString());
		// A new person has no delete button.
		assertEquals(View.GONE, edit.findViewById(R.id.buttonDelete).getVisibility());
		// Saving with an empty name shows the nameEmpty toast and keeps the editor open.
		click(edit, R.id.buttonOk);
		assertEquals(edit.getString(R.string.nameEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.autoCompleteTextViewName, "Carl");
		type(edit, R.id.editTextBudget, "25.50");
		click(edit, R.id.buttonOk);
		assertTrue(edit.isFinishing());
		back(persons, edit);
		assertEquals(1, persons.getListAdapter().getCount());
		assertEquals("$25.50", rowText(row(persons, 0), R.id.personitem_textViewBudget));
		long carl = PersonHelper.findPersonByName(db(), "Carl");
		// A placeholder picture is stored even though none was chosen, so the lookup returns one.
		assertNotNull("the placeholder picture is saved", picture("Carl"));

		shadowOf(persons).clickMenuItem(R.id.itemAddPerson);
		edit = next(persons, EditPerson.class);
		type(edit, R.id.autoCompleteTextViewName, "Carl");
		click(edit, R.id.buttonOk);
		// A second person with an existing name is refused, and the toast appends " Carl." to the
		// message.
		assertEquals(edit.getString(R.string.namePersonAlready) + " Carl.", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// Passing personId switches the editor to edit mode, with the edit title and the stored
		// budget shown as 25.50.
		edit = start(EditPerson.class, new Intent(persons, EditPerson.class).putExtra("personId", carl));
		assertEquals(edit.getString(R.string.editPerson), edit.getTitle().toString());
		assertEquals("25.50", text(edit, R.id.editTextBudget));
		type(edit, R.id.autoCompleteTextViewName, "Carla");
		type(edit, R.id.editTextBudget, "30");
		click(edit, R.id.buttonOk);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The rename keeps Carl's id, so the existing row is updated rather than a new person
		// added.
		assertEquals(carl, PersonHelper.findPersonByName(db(), "Carla"));
		assertEquals(30.0, PersonHelper.getBudgetForPersonId(db(), carl), 0.001);
	}

	@Test
	public void deletingAPersonLeavesItsGiftsUnassigned() {
		long anna = person("Anna", 50);
		long scarf = gift("Scarf", anna, 20, "", YEAR, State.idea);
		EditPerson edit = start(EditPerson.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditPerson.class).putExtra("personId", anna));
		click(edit, R.id.buttonDelete);
		// The deletion only runs after the dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After a deletion the editor returns 42, not RESULT_OK as it does after a save.
		assertEquals(42, shadowOf(edit).getResultCode());
		assertEquals(-1, PersonHelper.findPersonByName(db(), "Anna"));
		Cursor c = GiftHelper.getGifts(db(), "_id = ?", new String[] { "" + scarf }, null, null, null);
		assertTrue(c.moveToFirst());
		// The gift survives the deletion, but its person id is now -1.
		assertEquals(-1, GiftHelper.getPersonId(c));
	}

	@Test
	public void pictureFromTheCameraIsShownAndSaved() {
		EditPerson edit = start(EditPerson.class);
		click(edit, R.id.imageButtonPerson);
		// Item 1 of the picture dialog is the camera, as the ACTION_IMAGE_CAPTURE intent started
		// next shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888);
		// Returns a 500 by 1000 bitmap in the data extra as the camera result.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageButtonPerson)).getDrawable()).getBitmap();
		// The 1000-pixel-tall photo is shown 250 tall and 125 wide, which keeps its 1:2 shape.
		assertEquals(250, shown.getHeight());
		assertEquals(125, shown.getWidth());
		type(edit, R.id.autoCompleteTextViewName, "Dora");
		click(edit, R.id.buttonOk);
		// The saved picture is 150 pixels tall, a different size from the one shown on screen.
		assertEquals(150, picture("Dora").getHeight());
	}
}
