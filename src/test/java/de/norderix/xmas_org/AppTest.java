package de.norderix.xmas_org;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.PersonHelper;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

/** What the tests share: a fresh database and themes for each test, and ways to work the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final int YEAR = new GregorianCalendar().get(GregorianCalendar.YEAR);

	@Before
	public void freshApp() throws Exception {
		// The app's statics outlive a test in Robolectric's sandbox.
		Field instance = XmasDatabase.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Made with the application's context, so that the screens' later calls use this test's folder.
		XmasDatabase.getInstance(RuntimeEnvironment.getApplication());
		XmasOrganizerActivity.SELECTED_THEME = R.style.Theme_Sherlock;
		XmasOrganizerActivity.SELECTED_DIALOG_THEME = R.style.Theme_Sherlock_Dialog;
	}

	static SQLiteDatabase db() {
		return XmasDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	static long person(String name, double budget) {
		return PersonHelper.createPerson(db(), name, budget, null, 0, 0, 0, 0);
	}

	static long gift(String name, long person, double price, String place, int year, GiftHelper.State state) {
		return GiftHelper.createGift(db(), name, person, price, null, place, year, state, 0);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/** The screen that from started last, started from its intent. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return start(c, i);
	}

	/** Hands what started returned back to caller, as the system does when started finishes. */
	static void back(Activity caller, Activity started) {
		idle();
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Whether a shown TextView of the screen holds the text. */
	static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** The gift names that a group of the list shows, as the list's adapter binds them. */
	static java.util.List<String> giftNames(ExpandableListView list, int group) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int c = 0; c < adapter.getChildrenCount(group); c++) {
			View child = adapter.getChildView(group, c, false, null, list);
			names.add(((TextView) child.findViewById(R.id.giftitem_textViewName)).getText().toString());
		}
		return names;
	}

	/** Title and sum of a group of the list. */
	static String groupText(ExpandableListView list, int group) {
		View v = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) v.findViewById(R.id.groupitem_textView)).getText() + " "
				+ ((TextView) v.findViewById(R.id.groupitem_textviewprices)).getText();
	}

	static void clickChild(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, list.getExpandableListAdapter().getChildId(group, child));
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
