/*
 * Opens the settings screen from the main screen's menu, and the menu's save-log item. header
 * starts PrefsActivity from the intent the menu fired, opens one of its four headers and returns
 * that page's PreferenceFragment. find and open then reach a custom preference and its dialog,
 * whose seek bars are moved before OK or Cancel. The tests check what reaches
 * AutoTestingMain.prefs and the summaries. For save-log they check the CopyClass start, its finish
 * broadcast and the dated pr_pic folder under mediaPath.
 */
package com.melrolia.autotesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's settings screen and saving the device logs to the SD card. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	AutoTestingMain main;

	void openMain() {
		prefs("initial_dialog_setting_key", true);
		main = launchMain();
	}

	/**
	 * Each call opens the menu again and builds a new PrefsActivity, which must list exactly four
	 * headers. The first PreferenceFragment attached after the click is returned.
	 */
	PreferenceFragment header(int index) {
		shadowOf(main).clickMenuItem(R.id.itemPrefs);
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(4, settings.getListAdapter().getCount());
		PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(index);
		settings.onHeaderClick(header, index);
		idle();
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment) {
				return (PreferenceFragment) f;
			}
		}
		throw new AssertionError("no fragment for header " + index);
	}

	/**
	 * Depth-first search for the first preference of the given class, going into nested groups;
	 * returns null if none is found.
	 */
	static Preference find(PreferenceGroup group, Class<?> type) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (type.isInstance(p)) {
				return p;
			}
			if (p instanceof PreferenceGroup && find((PreferenceGroup) p, type) != null) {
				return find((PreferenceGroup) p, type);
			}
		}
		return null;
	}

	/**
	 * Clicking with the page's screen shows the preference's dialog, which is picked up as the
	 * latest.
	 */
	AlertDialog open(PreferenceFragment page, Preference p) {
		p.performClick(page.getPreferenceScreen());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void eachHeaderOpensItsSettings() {
		openMain();
		// Header i must hold keys[i], one known key per page.
		String[] keys = { "chipset_vendor_key", "prompt_delay_key", "xls_report_on_off_key", "suspend_resume_delay_key" };
		for (int i = 0; i < keys.length; i++) {
			assertTrue(keys[i], header(i).findPreference(keys[i]) != null);
		}
	}

	@Test
	public void theThresholdDialogsSaveOnOkAndKeepOnCancel() {
		openMain();
		PreferenceFragment page = header(0);
		Preference ml = find(page.getPreferenceScreen(), MLDialogPreference.class);
		AlertDialog dialog = open(page, ml);
		((SeekBar) dialog.findViewById(R.id.ml_bar)).setProgress(40);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The second getInt argument is only the fallback when nothing was saved.
		assertEquals(40, AutoTestingMain.prefs.getInt("ml_threshold_key", 25));
		assertEquals(app.getString(R.string.ml_threshold_summary, 40), ml.getSummary().toString());
		dialog = open(page, ml);
		((SeekBar) dialog.findViewById(R.id.ml_bar)).setProgress(70);
		// Cancel keeps the saved 40 although the bar was moved to 70.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(40, AutoTestingMain.prefs.getInt("ml_threshold_key", 25));

		Preference pr = find(page.getPreferenceScreen(), PRDialogPreference.class);
		dialog = open(page, pr);
		((SeekBar) dialog.findViewById(R.id.pr_threshold_bar)).setProgress(80);
		((SeekBar) dialog.findViewById(R.id.pr_delay_bar)).setProgress(1234);
		((SeekBar) dialog.findViewById(R.id.pr_timeout_bar)).setProgress(13);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(80, AutoTestingMain.prefs.getInt("pr_threshold_key", 90));
		// 1234 is stored as 1200 and shown as 1.2 in the summary, and 13 is stored as 10, so the
		// bar values are not saved as set.
		assertEquals(1200, AutoTestingMain.prefs.getInt("pr_delay_key", 1000));
		assertEquals(10, AutoTestingMain.prefs.getInt("pr_timeout_key", 10));
		assertEquals(app.getString(R.string.pr_option_summary, 80, 1.2, 10), pr.getSummary().toString());
		dialog = open(page, pr);
		((SeekBar) dialog.findViewById(R.id.pr_threshold_bar)).setProgress(20);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel again leaves the saved threshold at 80.
		assertEquals(80, AutoTestingMain.prefs.getInt("pr_threshold_key", 90));
	}

	@Test
	public void savesTheLogsToTheSdCard() throws Exception {
		openMain();
		shadowOf(main).clickMenuItem(R.id.itemSaveLog);
		// Confirming starts CopyClass with type QC; the test runs that activity itself and waits
		// until it finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent copy = shadowOf(app).getNextStartedActivity();
		assertEquals(CopyClass.class.getName(), copy.getComponent().getClassName());
		assertEquals("QC", copy.getStringExtra("type"));
		CopyClass copier = Robolectric.buildActivity(CopyClass.class, copy).setup().get();
		idleUntil("the copy", () -> copier.isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> AutoTestingMain.ACTION_DBG_COPY_LOG_FINISH.equals(i.getAction())));
		// After the copy, the finish broadcast must have been sent and a pr_pic folder must sit
		// under mediaPath in a folder named for today as yyyyMMdd.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(new File(AutoTestingMain.mediaPath + "/" + day + "/pr_pic").isDirectory());
	}
}
