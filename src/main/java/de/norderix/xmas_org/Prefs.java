package de.norderix.xmas_org;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings kept in the default SharedPreferences: theme ("0", "1", "2"), checkPassword,
 * passwordText and rescue, read by XmasOrganizerActivity.
 */
public class Prefs extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(XmasOrganizerActivity.SELECTED_THEME);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
