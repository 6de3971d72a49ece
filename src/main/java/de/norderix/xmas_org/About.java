/*
 * Shows the info screen: applies the app-wide dialog theme before the activity is created, then
 * loads the about layout and titles it Info.
 */
package de.norderix.xmas_org;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class About extends SherlockActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(XmasOrganizerActivity.SELECTED_DIALOG_THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle("Info");
    }  
}
