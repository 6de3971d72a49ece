/*
 * Runs the app's start screen. It can lock the screen behind a password dialog, brings stored gift
 * years up to date, shows the days left until Christmas, and routes taps on its buttons and icons
 * to other screens or outside apps. onCreate sets the order of work: the lock dialog is built
 * first, then the database check, the countdown and the listeners. The one-time info dialog about
 * another app comes last, either straight away or only after a successful unlock. onResume maps
 * the theme preference onto two public static theme ids and overwrites both on every call.
 */
package de.norderix.xmas_org;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as the click listener for every main button and icon, and onClick tells them apart by view
 * id.
 */
public class XmasOrganizerActivity extends SherlockActivity implements OnClickListener {
	private Button personsButton;
	private Button giftsButton;
	private Button purchaseListButton;
	private Button statisticsButton;

	/**
	 * These are public static, so they last for the whole process and are read through the class.
	 * onResume overwrites both on every resume; until the first resume they hold the plain dark
	 * pair.
	 */
	public static int SELECTED_THEME = R.style.Theme_Sherlock;
	public static int SELECTED_DIALOG_THEME = R.style.Theme_Sherlock_Dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The start screen always uses the no-action-bar theme and does not follow SELECTED_THEME.
		// The theme is set before super.onCreate so that it applies when the window is created.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main2);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// When the lock preference is on, a dialog covers the screen until the right password is
		// typed. The rest of onCreate still runs beneath it.
		if (prefs.getBoolean("checkPassword", false)) {

			final Dialog d = new Dialog(this);
			d.setContentView(R.layout.login);
			d.setTitle(R.string.login_title);
			// Back cannot dismiss the dialog, so the unlock button is the only way past it.
			d.setCancelable(false);

			Button login = (Button) d.findViewById(R.id.login_buttonUnlock);
			final EditText passwordEdit = (EditText) d
					.findViewById(R.id.login_editTextPassword);
			final String password = prefs.getString("passwordText", "pass");
			// When the rescue preference is on, a fixed rescue word unlocks the screen as well as
			// the stored password.
			final boolean rescue = prefs.getBoolean("rescue", false);

			login.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A wrong entry does nothing: the dialog stays open and no message is shown.
					if (passwordEdit.getText().toString().equals(password)) {
						d.dismiss();
						showPresentOrganizerDialogIfNeeded();
					}
					if (rescue) {
						if (passwordEdit.getText().toString().equals("rescue")) {
							d.dismiss();
							showPresentOrganizerDialogIfNeeded();
						}
					}
				}
			});

			d.show();

		}

		// Runs on every start, before unlocking and whether or not unlocking happens, so the
		// yearly update of gift data happens even while the lock dialog is showing.
		checkDB();

		personsButton = (Button) findViewById(R.id.main2_buttonPersons);
		giftsButton = (Button) findViewById(R.id.main2_buttonGifts);
		purchaseListButton = (Button) findViewById(R.id.main2_buttonPurchaseList);
		statisticsButton = (Button) findViewById(R.id.main2_buttonStatistics);

		setDateView();
		setOnClickListeners();

		if (!prefs.getBoolean("checkPassword", false)) {
			showPresentOrganizerDialogIfNeeded();
		}

	}

	/**
	 * Opens the shared database for writing and lets GiftHelper.updateYears adjust the stored
	 * years.
	 */
	private void checkDB() {
		SQLiteDatabase db = XmasDatabase.getInstance(this).getWritableDatabase();
		GiftHelper.updateYears(db);
	}

	private void setDateView() {
		TextView textviewdays = (TextView) findViewById(R.id.main2_textviewdays);
		GregorianCalendar gc = new GregorianCalendar();

		int month = gc.get(Calendar.MONTH);
		int day = gc.get(Calendar.DAY_OF_MONTH);
		int year = gc.get(Calendar.YEAR);
		int days = gc.get(Calendar.DAY_OF_YEAR);

		int numDays;

		// after the day counted towards (Christmas Day in the US, else Christmas Eve), count
		// towards next year's
		if (month == Calendar.DECEMBER && day > (Locale.getDefault().equals(Locale.US) ? 25 : 24)) {
			GregorianCalendar nextGc = new GregorianCalendar(year + 1,
					Calendar.DECEMBER, 24);
			int nextDays = nextGc.get(Calendar.DAY_OF_YEAR);
			// Adds the days left in this December to the day-of-year of next 24 December. For 26
			// December with a non-leap next year: 358 + 31 - 26 = 363.
			numDays = nextDays + 31 - day;
		} else {
			GregorianCalendar nextGc = new GregorianCalendar(year,
					Calendar.DECEMBER, 24);
			int nextDays = nextGc.get(Calendar.DAY_OF_YEAR);
			// In the same-year case this is a day-of-year difference. For 1 December in a non-leap
			// year it gives 358 - 335 = 23, and for 24 December it gives 0.
			numDays = nextDays - days;
		}

		// The US counts to the 25th, one day after the 24th that was computed above. So 1 December
		// gives 24, and on 25 December the else branch gives -1 + 1 = 0.
		if (Locale.getDefault().equals(Locale.US)) {
			numDays++;
		}

		// Only a count of exactly one uses the singular string; 0 uses the plural.
		if (numDays == 1) {
			textviewdays.setText(numDays + " " + getString(R.string.dayToChristmas));
		} else {
			textviewdays.setText(numDays + " " + getString(R.string.daysToChristmas));
		}
	}

	/**
	 * Shows the info dialog at most once. The flag is written false before the dialog appears, so
	 * closing it either way, or leaving the screen, never brings it back.
	 */
	private void showPresentOrganizerDialogIfNeeded() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("showPresentOrganizerInfo", true)) {

			// commit writes synchronously, so the flag is stored before the dialog is shown.
			prefs.edit().putBoolean("showPresentOrganizerInfo", false).commit();

			final Dialog d = new Dialog(this);
			d.setContentView(R.layout.switch_to_present_organizer);
			d.setTitle(R.string.switch_title);

			Button cancelButton = (Button) d.findViewById(R.id.switch_buttonCancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});

			Button okButton = (Button) d.findViewById(R.id.switch_buttonOk);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the other app's store listing through the market: scheme, then closes
					// the dialog.
					i.setData(Uri.parse("market://details?id=org.example.presentorganizer"));
					startActivity(i);
					d.dismiss();
				}
			});

			d.show();
		}
	}

	private void setOnClickListeners() {
		personsButton.setOnClickListener(this);
		giftsButton.setOnClickListener(this);
		purchaseListButton.setOnClickListener(this);
		statisticsButton.setOnClickListener(this);

		findViewById(R.id.main2_buttonPrefs).setOnClickListener(this);
		findViewById(R.id.imageViewInfo).setOnClickListener(this);
		findViewById(R.id.imageViewFB).setOnClickListener(this);
		findViewById(R.id.imageViewStar).setOnClickListener(this);
		findViewById(R.id.imageViewMail).setOnClickListener(this);
		findViewById(R.id.main2_buttonPro).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Each case starts one screen or outside app. Ids with no case go to default and do
		// nothing.
		switch (view.getId()) {

		case R.id.main2_buttonPersons:
			Intent i = new Intent(this, PersonsOverview.class);
			startActivity(i);
			break;

		case R.id.main2_buttonGifts:
			i = new Intent(this, GiftsOverview.class);
			startActivity(i);
			break;

		case R.id.main2_buttonPurchaseList:
			i = new Intent(this, PurchaseListActivity.class);
			startActivity(i);
			break;

		case R.id.main2_buttonStatistics:
			i = new Intent(this, StatisticsActivity.class);
			startActivity(i);
			break;
			
		case R.id.main2_buttonPro:
			i = new Intent(this, ProFeaturesActivity.class);
			startActivity(i);
			break;

		case R.id.main2_buttonPrefs:
			Intent settingsActivity = new Intent(this, Prefs.class);
			startActivity(settingsActivity);
			break;

		case R.id.imageViewFB:

			String url = "http://www.facebook.com/xmasorganizer";
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;

		case R.id.imageViewStar:

			// Uses this class's Java package name as the store listing id.
			final String appPackageName = getClass().getPackage().getName();
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName));
			// Keeps the store screen out of the back stack and clears it when the task is reset,
			// so relaunching the app does not land on it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);
			break;

		case R.id.imageViewMail:
			i = new Intent(Intent.ACTION_SEND);
			// Sends with only a recipient and a subject. The chooser lets the user pick any app
			// that accepts the intent.
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Xmas Organizer");
			startActivity(Intent.createChooser(i, getResources().getString(R.string.sendmail)));
			break;

		case R.id.imageViewInfo:
			Intent infoActivity = new Intent(this, About.class);
			startActivity(infoActivity);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The preference is stored as a string. A value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		String currentThemeString = sp.getString("theme", "0");
		int currentTheme = Integer.valueOf(currentThemeString);

		// 1 picks the light pair and 2 the dark pair. Any other value, including the default "0",
		// picks the light theme with a dark action bar plus the dark dialog theme.
		switch (currentTheme) {
		case 1:
			SELECTED_THEME = R.style.Theme_Sherlock_Light;
			SELECTED_DIALOG_THEME = R.style.Theme_Sherlock_Light_Dialog;
			break;

		case 2:
			SELECTED_THEME = R.style.Theme_Sherlock;
			SELECTED_DIALOG_THEME = R.style.Theme_Sherlock_Dialog;
			break;

		default:
			SELECTED_THEME = R.style.Theme_Sherlock_Light_DarkActionBar;
			SELECTED_DIALOG_THEME = R.style.Theme_Sherlock_Dialog;
			break;
		}
	}
}
