package com.melrolia.autotesting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device as the app finds it here: external storage mounted with room to spare, and the
 * main screen opened from the launcher, as Android resolves it from the manifest.
 */
public abstract class AppTestBase {

	protected Application app;
	protected File root;
	protected ActivityController<AutoTestingMain> controller;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		root = new File(Environment.getExternalStorageDirectory(), "AutoTesting");
		root.mkdirs();
	}

	protected ActivityController<AutoTestingMain> launch(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		controller = Robolectric.buildActivity(AutoTestingMain.class, intent).setup();
		return controller;
	}

	protected AutoTestingMain launchMain() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		return launch(intent).get();
	}

	/** A replay script as the recorder writes it: the header, then one event a line. */
	protected File script(String name, String... events) throws IOException {
		File f = new File(root, name);
		FileWriter w = new FileWriter(f);
		w.write("type=raw events 1\ncount= 1\nspeed=1.0\nstart data >>\n");
		for (String e : events) {
			w.write(e + "\n");
		}
		w.close();
		return f;
	}

	protected void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
				.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/** Runs the main looper, its clock 100 ms a step, until the condition holds. */
	protected void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 3000) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** The text of the hint that Utility shows over the screen, if one is shown. */
	protected String hint() {
		for (android.view.View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v instanceof android.widget.TextView) {
				return ((android.widget.TextView) v).getText().toString();
			}
		}
		return null;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every cell of the newest sheet of a workbook, a line a row, cells split by '|'. */
	protected String sheet(File xls) throws Exception {
		jxl.Workbook book = jxl.Workbook.getWorkbook(xls);
		jxl.Sheet sheet = book.getSheet(0);
		StringBuilder text = new StringBuilder();
		for (int r = 0; r < sheet.getRows(); r++) {
			for (jxl.Cell c : sheet.getRow(r)) {
				text.append(c.getContents()).append('|');
			}
			text.append('\n');
		}
		book.close();
		return text.toString();
	}

	/** Waits for the end of a test: the text log is written last. */
	protected String awaitLog(File log) throws Exception {
		idleUntil("the log " + log, () -> read(log).contains("<Result>"));
		return read(log);
	}

	protected static String read(File f) {
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	protected boolean testRunning() {
		return SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0) > 0;
	}
}
