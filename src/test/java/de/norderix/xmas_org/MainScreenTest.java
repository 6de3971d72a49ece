/*
 * Checks the main screen and what it starts: the days-until-Christmas text and buttons, a one-time
 * dialog offering another app in the store, the password dialog with its rescue option, the theme
 * preference reaching later screens, and the links behind the icons. Dialogs are read through
 * ShadowDialog and started intents through the activity's shadow, so nothing is actually launched.
 */
package de.norderix.xmas_org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class MainScreenTest extends AppTest {

	@Test
	public void startShowsDaysButtonsAndTheSwitchDialogOnce() {
		Activity main = start(XmasOrganizerActivity.class);
		// The pattern takes any number of digits and both "day" and "days".
		assertTrue(text(main, R.id.main2_textviewdays).matches("\\d+ days? until Christmas"));
		for (int id : new int[] { R.id.main2_buttonPersons, R.id.main2_buttonGifts, R.id.main2_buttonPurchaseList,
				R.id.main2_buttonStatistics, R.id.main2_buttonPrefs, R.id.main2_buttonPro }) {
			assertTrue(main.findViewById(id).isShown());
		}
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// OK closes the offer and starts a market link for the other app.
		offer.findViewById(R.id.switch_buttonOk).performClick();
		assertFalse(offer.isShowing());
		assertEquals("market://details?id=org.example.presentorganizer", shadowOf(main).getNextStartedActivity().getDataString());

		// reset clears the record of dialogs, so a null after the second start means the offer was
		// not shown again.
		ShadowDialog.reset();
		start(XmasOrganizerActivity.class);
		assertNull("offered once only", ShadowDialog.getLatestDialog());
	}

	private static int days() {
		// Parses the number before the first space of the days text on a freshly started main
		// screen.
		return Integer.parseInt(text(start(XmasOrganizerActivity.class), R.id.main2_textviewdays).split(" ")[0]);
	}

	@Test
	public void usCountsToChristmasDayOthersToChristmasEve() {
		Locale.setDefault(Locale.GERMANY);
		// The same day is counted under two locales; with US the count is one higher, since it
		// runs to Christmas Day instead of Christmas Eve.
		int toEve = days();
		Locale.setDefault(Locale.US);
		assertEquals(toEve + 1, days());
	}

	@Test
	public void cancelClosesTheSwitchDialog() {
		Activity main = start(XmasOrganizerActivity.class);
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.switch_buttonCancel).performClick();
		assertFalse(offer.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static boolean unlocks(String typed) {
		// Each call resets the dialog record and starts a new main screen, so the login dialog
		// checked belongs to that start; it unlocks when the dialog has closed after the button.
		ShadowDialog.reset();
		start(XmasOrganizerActivity.class);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		((TextView) login.findViewById(R.id.login_editTextPassword)).setText(typed);
		login.findViewById(R.id.login_buttonUnlock).performClick();
		return !login.isShowing();
	}

	@Test
	public void passwordLockOpensOnlyForThePasswordOrRescue() {
		pref("checkPassword", true);
		pref("passwordText", "secret");
		assertFalse(unlocks("wrong"));
		assertTrue(unlocks("secret"));
		assertNotNull("the switch offer follows", ShadowDialog.getLatestDialog().findViewById(R.id.switch_buttonOk));
		assertFalse("the rescue word works only when chosen", unlocks("rescue"));
		// With rescue set, the word rescue opens the lock even though the password is secret.
		pref("rescue", true);
		assertTrue(unlocks("rescue"));
	}

	@Test
	public void prefsThemeIsUsedByTheScreensOpenedNext() {
		ActivityController<XmasOrganizerActivity> controller = Robolectric.buildActivity(XmasOrganizerActivity.class).setup();
		XmasOrganizerActivity main = controller.get();
		click(main, R.id.main2_buttonPrefs);
		PreferenceActivity prefs = next(main, Prefs.class);
		for (String key : new String[] { "theme", "checkPassword", "passwordText", "rescue" }) {
			assertNotNull(key, prefs.findPreference(key));
		}
		((ListPreference) prefs.findPreference("theme")).setValue("1");
		// After the main screen passes through pause and resume, screens it starts use theme value
		// "1": Theme_Sherlock_Light, and Theme_Sherlock_Light_Dialog for dialogs.
		controller.pause().resume();
		click(main, R.id.main2_buttonPersons);
		Activity persons = next(main, PersonsOverview.class);
		assertEquals(R.style.Theme_Sherlock_Light, (int) shadowOf(persons).callGetThemeResId());
		click(main, R.id.imageViewInfo);
		Activity about = next(main, About.class);
		assertEquals(R.style.Theme_Sherlock_Light_Dialog, (int) shadowOf(about).callGetThemeResId());
		// the light dialog's title is dark, so that it reads on the light frame
		assertTrue(Color.luminance(((TextView) about.findViewById(android.R.id.title)).getCurrentTextColor()) < 0.2f);
	}

	@Test
	public void infoAndProScreensShowTheirText() {
		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.imageViewInfo);
		Activity about = next(main, About.class);
		assertEquals("Info", about.getTitle().toString());
		// shows only walks shown views, so the text must be displayed, not merely present in the
		// layout.
		assertTrue(shows(about, about.getString(R.string.about_text)));
		click(main, R.id.main2_buttonPro);
		Activity pro = next(main, ProFeaturesActivity.class);
		assertEquals(pro.getString(R.string.pro_title), pro.getTitle().toString());
		assertTrue(shows(pro, pro.getString(R.string.pro_text)));
	}

	@Test
	public void linksOpenFacebookTheMarketAndAMailChooser() {
		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.imageViewFB);
		assertEquals("http://www.facebook.com/xmasorganizer", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.id.imageViewStar);
		assertEquals("market://details?id=de.norderix.xmas_org", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.id.imageViewMail);
		// The mail icon wraps its ACTION_SEND intent in a chooser, so the send intent is read from
		// the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
