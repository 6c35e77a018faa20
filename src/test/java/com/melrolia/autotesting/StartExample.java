package com.melrolia.autotesting;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: opens the main screen as the launcher does, on a device whose external storage is
 * the folder given as -Dstorage (its scripts in <storage>/AutoTesting), and prints what it shows.
 * Run it with: mvn -q test -Dtest=StartExample -Dstorage=/path/to/sdcard
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTestBase {

	@Test
	public void showMainScreen() {
		String storage = System.getProperty("storage");
		if (storage != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
			setUpDevice();
		}
		AutoTestingMain main = launchMain();
		System.out.println("AutoTesting main screen, scripts in " + AutoTestingMain.rootPath);
		for (int id : new int[] { R.id.prepare_start_button_id, R.id.prepare_IR_start_button_id,
				R.id.start_test_button_id, R.id.stop_test_button_id }) {
			Button b = main.findViewById(id);
			System.out.println("[" + b.getText() + "]" + (b.getVisibility() != View.VISIBLE ? " (hidden)"
					: b.isEnabled() ? "" : " (disabled)"));
		}
		System.out.println("Loop count: " + ((TextView) main.findViewById(R.id.loop_count_editText_id)).getText());
		ListView list = main.getListView();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox cb = list.getChildAt(i).findViewById(R.id.execute_checkbox_id);
			TextView name = list.getChildAt(i).findViewById(R.id.file_text_id);
			System.out.println((cb.isChecked() ? "[x]" : "[ ]") + cb.getText() + "  " + name.getText().toString().trim()
					+ "  [Up] [Down]");
		}
	}
}
