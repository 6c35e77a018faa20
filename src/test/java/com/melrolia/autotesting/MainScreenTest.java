/*
 * Drives the main activity under Robolectric. Each test writes scripts into the AutoTesting folder
 * that AppTestBase sets up, opens the screen through open() or launchMain(), then works its list
 * rows, dialogs and menu. It then checks the preferences, files, toasts and started intents that
 * result. The helpers depend on open() having filled list, and on clickButton() running the main
 * looper and laying the rows out again, so later lookups see the changed list.
 */
package com.melrolia.autotesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its list of scripts, their rows and dialogs, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	/**
	 * Set by open(); row(), runCount() and the tests read it, so every test that uses them must
	 * call open() first.
	 */
	ListView list;

	AutoTestingMain open() {
		// Stores the flag that the first-launch settings dialog saves when its checkbox is ticked
		// (see the first test), so the screen opens as it does after that dialog.
		prefs("initial_dialog_setting_key", true);
		AutoTestingMain main = launchMain();
		list = main.getListView();
		// populateItems() lays out the rows so getChildAt() returns them; without it the list has
		// no children.
		shadowOf(list).populateItems();
		return main;
	}

	View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.file_text_id);
			// Names are trimmed before matching, since row text may carry padding; a missing name
			// fails the test.
			if (text.getText().toString().trim().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * The run count is the checkbox's text, padded to four characters, e.g. "   1".
	 */
	String runCount(String name) {
		return ((CheckBox) row(name).findViewById(R.id.execute_checkbox_id)).getText().toString();
	}

	void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
		// Repopulates after the looper has run, so the rows show the click's effect.
		shadowOf(list).populateItems();
	}

	@Test
	public void firstLaunchAsksForTheSettingsAndSavesThem() {
		// No flag is preset here, so the launch shows the settings dialog.
		AutoTestingMain main = launchMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) dialog.findViewById(R.id.withoutSensor)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.chipsetMTK)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.show_setting_dialog_cb)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Each getter's default is the opposite of the expected value, so a pass proves the value
		// was written.
		assertFalse(prefs.getBoolean("proximity_sensor_condition_key", true));
		assertEquals("MTK", prefs.getString("chipset_vendor_key", "QC"));
		assertTrue(prefs.getBoolean("initial_dialog_setting_key", false));
	}

	@Test
	public void checksTheSdCard() {
		// 100000 blocks in all but only 10 free and available is too little room, so recording is
		// blocked.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		AutoTestingMain main = open();
		assertEquals("Need More Free Space to start Recording",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(main.findViewById(R.id.prepare_start_button_id).isEnabled());

		// With storage reported removed, the dialog's negative button ends the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SD-Card Was Not Found", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void setsARunCountFromTheListOrTyped() throws Exception {
		script("alpha");
		AutoTestingMain main = open();
		// Going by the asserts, a new script starts at 1, and spinner position 3 gives 10.
		assertEquals("   1", runCount("alpha"));
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = dialog.findViewById(R.id.loop_count_spinner_id);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		spinner.setSelection(3);
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("  10", runCount("alpha"));

		shadowOf(list).performItemClick(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.spinner_or_input_cb)).setChecked(false);
		TextView typed = dialog.findViewById(R.id.count_et);
		assertEquals("10", typed.getText().toString());
		// An empty entry brings a toast and disables the positive button until a valid number is
		// typed.
		typed.setText("");
		assertEquals("the value is illegal", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		typed.setText("7");
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("   7", runCount("alpha"));
	}

	@Test
	public void theListGetsARowEachTimeItAsksForANewOne() throws Exception {
		script("alpha");
		open();
		for (int i = 0; i < 20; i++) {
			// getView with no view to reuse must build a row on every call; 20 calls check that it
			// keeps doing so.
			assertTrue(list.getAdapter().getView(0, null, list) != null);
		}
	}

	@Test
	public void keepsTheChoiceAndOrderOfTheScriptsAcrossRestarts() throws Exception {
		script("alpha");
		script("beta");
		open();
		// The list order of the two scripts isn't assumed; whichever is on top is moved down and
		// unticked.
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.file_text_id)).getText().toString().trim();
		String second = first.equals("alpha") ? "beta" : "alpha";
		list.getChildAt(0).findViewById(R.id.buttonDown_id).performClick();
		((CheckBox) row(first).findViewById(R.id.execute_checkbox_id)).setChecked(false);
		File saved = AutoTestingMain.SER_LISTITEMRECORD_FILE_FILE;
		// Saving isn't done inline with the click, so the test waits until the serialized list
		// exists and its second record, the moved script, is unticked.
		idleUntil("the saved list", () -> saved.length() > 0 && AutoTestingMain.getSerializeObj(saved) != null
				&& !((java.util.List<ListItemRecord>) AutoTestingMain.getSerializeObj(saved)).get(1).itemChecked);

		// Reopening reads that file back: the other script now leads, and only the moved one is
		// unticked.
		open();
		assertEquals(second, ((TextView) list.getChildAt(0).findViewById(R.id.file_text_id)).getText().toString().trim());
		assertFalse(((CheckBox) row(first).findViewById(R.id.execute_checkbox_id)).isChecked());
		assertTrue(((CheckBox) row(second).findViewById(R.id.execute_checkbox_id)).isChecked());
	}

	void longPress(String name, int item) {
		View row = row(name);
		// Calls the long-click listener directly with the row's position, then picks an item from
		// the menu dialog it shows; these tests use item 0 to rename and item 1 to delete.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void renamesAndDeletesAScriptWithItsFolder() throws Exception {
		script("alpha");
		script("beta");
		new File(root, "alphaFolder").mkdirs();
		new File(root, "alphaFolder/a.jpg").createNewFile();
		open();

		longPress("alpha", 0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) rename.findViewById(R.id.mEdit)).setText("no name");
		clickButton(rename, DialogInterface.BUTTON_POSITIVE);
		// A name with a space is refused, and the toast quotes the allowed pattern fileNameReg.
		assertEquals("no name " + app.getString(R.string.illegal_rename_toast) + " " + AutoTestingMain.fileNameReg,
				ShadowToast.getTextOfLatestToast());
		((TextView) rename.findViewById(R.id.mEdit)).setText("gamma");
		clickButton(rename, DialogInterface.BUTTON_POSITIVE);
		// Renaming moves the script's Folder along with it.
		assertTrue(new File(root, "gammaFolder/a.jpg").isFile());
		assertFalse(new File(root, "alpha").exists());

		longPress("gamma", 0);
		rename = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) rename.findViewById(R.id.mEdit)).setText("beta");
		clickButton(rename, DialogInterface.BUTTON_POSITIVE);
		// A name already in use asks before overriding; confirming leaves one row, whose folder is
		// the moved one.
		AlertDialog override = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The file was existed. Do you want to override?", shadowOf(override).getMessage().toString());
		clickButton(override, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getChildCount());
		assertTrue(new File(root, "betaFolder/a.jpg").isFile());

		longPress("beta", 1);
		// Delete asks for confirmation, then removes both the script and its folder.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getChildCount());
		assertFalse(new File(root, "beta").exists());
		assertFalse(new File(root, "betaFolder").exists());
	}

	@Test
	public void opensTheFailPicturesOfAScript() throws Exception {
		script("alpha");
		new File(root, "alphaFolder").mkdirs();
		new File(root, "alphaFolder/ref.jpg").createNewFile();
		new File(root, "alphaFolder/ref_fail.jpg").createNewFile();
		open();
		View row = row("alpha");
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu holds two actions and the script folder's _fail picture as item 2; ref.jpg
		// isn't listed.
		assertEquals(3, menu.getListView().getCount());
		assertEquals("ref_fail.jpg", menu.getListView().getItemAtPosition(2).toString());
		shadowOf(menu).clickOnItem(2);
		// Choosing the picture starts an image-viewing intent for its file.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertTrue(view.getData().getPath().endsWith("alphaFolder/ref_fail.jpg"));
	}

	@Test
	public void aboutShowsTheVersion() {
		AutoTestingMain main = open();
		shadowOf(main).clickMenuItem(R.id.itemAboutTool);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AutoTesting", shadowOf(about).getTitle().toString());
		// The message is the version line, a blank line, then the about text.
		assertEquals("version : 4.1300.01\n\n" + main.getString(R.string.about_tool_text),
				shadowOf(about).getMessage().toString());
	}

	@Test
	public void theSecretCodeOpensTheMainScreen() throws Exception {
		Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2886"));
		// Robolectric registers manifest receivers by action alone, so the receiver that the
		// manifest resolves for the dialer's intent gets it as the framework would deliver it.
		java.util.List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(code, 0);
		// Exactly one manifest receiver must answer the code.
		assertEquals(1, receivers.size());
		((android.content.BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance()).onReceive(app, code);
		// The only effect checked is that the receiver starts the main activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoTestingMain.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void everyBuiltResourceHasTheIdOfRJava() throws Exception {
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = app.getResources().getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
				// getIdentifier returns 0 for names the built resources lack, so only resolved
				// names are compared.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					found++;
				}
			}
		}
		// At least 100 matches keep the test from passing with nothing compared.
		assertTrue(found > 100);
	}
}
