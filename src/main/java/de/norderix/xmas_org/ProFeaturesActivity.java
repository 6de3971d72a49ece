package de.norderix.xmas_org;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Tells about the pro version. Like About, a dialog-themed screen with a text.
 */
public class ProFeaturesActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(XmasOrganizerActivity.SELECTED_DIALOG_THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profeatures);
        setTitle(R.string.pro_title);
    }
}
