package de.norderix.xmas_org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsDaysAndButtons() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.norderix.xmas_org");
		Activity a = Robolectric.buildActivity(XmasOrganizerActivity.class, launch).setup().get();
		String days = ((TextView) a.findViewById(R.id.main2_textviewdays)).getText().toString();
		assertTrue(days, days.matches("\\d+ days? until Christmas"));
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
