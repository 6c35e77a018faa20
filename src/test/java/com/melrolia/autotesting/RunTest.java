/*
 * Runs scripts written by script() from the main screen and checks what the run leaves behind:
 * .report/log.txt, the sheet .report/NO_IMEI.xls, hints, notifications and dialogs. setRunCount
 * and start set a script's run count and the loop count, then press start. continueWithTwoScripts
 * accepts the dialog that follows when several scripts are checked. Failures are forced from
 * outside by broadcasts, a system property, a deleted picture, a bad command or dropped handler
 * messages, and each test waits for the log before reading the report. Memory-leak mode is fed by
 * ShadowMemoryActivityManager.report.
 */
package com.melrolia.autotesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Running the checked scripts from the main screen, and what the run reports. */
@RunWith(RobolectricTestRunner.class)
public class RunTest extends AppTestBase {

	File report;
	File log;

	@Before
	public void reportFiles() {
		prefs("initial_dialog_setting_key", true);
		// The report and log paths under root, read after each run through awaitLog, sheet and
		// read.
		report = new File(root, ".report/NO_IMEI.xls");
		log = new File(root, ".report/log.txt");
	}

	/**
	 * Clicking a row opens its run-count dialog. The spinner_or_input_cb box is cleared before
	 * count_et is typed into, and OK stores the count.
	 */
	void setRunCount(AutoTestingMain main, int row, String count) {
		ListView list = main.getListView();
		shadowOf(list).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.CheckBox) dialog.findViewById(R.id.spinner_or_input_cb)).setChecked(false);
		((TextView) dialog.findViewById(R.id.count_et)).setText(count);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	void start(AutoTestingMain main, String loops) {
		((TextView) main.findViewById(R.id.loop_count_editText_id)).setText(loops);
		main.findViewById(R.id.start_test_button_id).performClick();
	}

	@Test
	public void playsEachCheckedScriptItsRunCountInEachLoop() throws Exception {
		script("a", "captureUserWait ( 100 )", "captureDispatchKey( 0, 0, 0, 4, 0,0,0,0)",
				"captureDispatchKey( 0, 0, 1, 4, 0,0,0,0)");
		script("b", "fihSusResDevice(1)", "captureDispatchPointer(0, 0, 0, 10.0, 20.0, 1.0, 1.0, 0, 1.0, 1.0, 0, 0)",
				"captureDispatchPointer(0, 0, 1, 10.0, 20.0, 1.0, 1.0, 0, 1.0, 1.0, 0, 0)");
		AutoTestingMain main = launchMain();
		// The list order is not assumed, so the row of a is found from the first item's text.
		int a = main.getListView().getItemAtPosition(0).toString().startsWith("a") ? 0 : 1;
		setRunCount(main, a, "2");
		// Two loops, with a run count of 2 for a and 1 for b, so a plays four times and b twice.
		start(main, "2");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Two loops raise the log-size warning first, which the test accepts to go on.
		assertEquals(main.getString(R.string.log_size_alert_dialog_msg),
				shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Hints are polled while the run goes on. The set drops repeats, and comparing it with
		// Set.of ignores order.
		Set<String> hints = new LinkedHashSet<String>();
		idleUntil("the end of the test", () -> {
			String h = hint();
			if (h != null) {
				hints.add(h);
			}
			return read(log).contains("<Result>");
		});
		// Each hint reads <script> at run/runCount  (loop/loops), so the six are a 1/2, a 2/2 and
		// b 1/1 in each of the two loops.
		assertEquals(Set.of("<a> at 1/2  (1/2)", "<a> at 2/2  (1/2)", "<b> at 1/1  (1/2)",
				"<a> at 1/2  (2/2)", "<a> at 2/2  (2/2)", "<b> at 1/1  (2/2)"), hints);
		String text = read(log);
		// Four passes although there are six plays: the log writes one pass per script per loop, 2
		// scripts times 2 loops.
		assertEquals(4, text.split("pass ").length - 1);
		assertTrue(sheet(report).contains("Finished :|[o]|"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Finish all tests (2/2)".equals(shadowOf(n).getContentText().toString())));
	}

	/**
	 * Accepts the latest dialog, which start raises in the tests that check more than one script.
	 */
	void continueWithTwoScripts() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Substring match over every posted notification's content text.
	 */
	boolean notified(String text) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> shadowOf(n).getContentText().toString().contains(text));
	}

	@Test
	public void forceClosesAndAnrsEndTheirScriptsRecord() throws Exception {
		// anUnknownFailureGoesOnOnlyWhenItsLogsAreSaved leaves this key alone and must finish a
		// CopyClass activity before each next run. The tests here turn it off and never run one.
		prefs(AutoTestingMain.PRE_LOGGING_WHEN_EXCEPTION_KEY, false);
		script("crash", "captureUserWait ( 5000 )");
		script("hang", "captureUserWait ( 5000 )");
		AutoTestingMain main = launchMain();
		start(main, "1");
		continueWithTwoScripts();
		Object seen = null;
		// Each pass waits for an mMonkey other than the last one seen, then ends that run with FC
		// or ANR according to its script name, so the order of crash and hang does not matter.
		for (int i = 0; i < 2; i++) {
			// The lambda needs an effectively final copy of seen.
			final Object before = seen;
			idleUntil("a new run", () -> main.mMonkey != null && main.mMonkey != before);
			seen = main.mMonkey;
			boolean crash = main.mCurrentExecutiveRecord.getItemName().equals("crash");
			app.sendBroadcast(new Intent(crash ? "AP_FORCE_CLOSE_DETECTED" : "AP_ANR_CLOSE_DETECTED"));
		}
		// One fail for each script.
		assertEquals(2, awaitLog(log).split("fail ").length - 1);
		String sheet = sheet(report);
		assertTrue(sheet, sheet.contains("<crash> FC at run [1/1 1/1]"));
		assertTrue(sheet, sheet.contains("<hang> ANR at run [1/1 1/1]"));
		assertTrue(notified("<crash> FC occurred"));
	}

	@Test
	public void screenComparesAndBrokenScriptsEndTheirRun() throws Exception {
		prefs(AutoTestingMain.PRE_LOGGING_WHEN_EXCEPTION_KEY, false);
		// The compared area is 120 by 200, the size of the bitmaps picture() writes; both
		// references are plain red.
		String compare = "compareScreenshot(%s.jpg, 0, 0, 120, 200, 1, 0.1, 0.2)";
		script("differs", String.format(compare, "ref"));
		script("gone", String.format(compare, "gone"));
		// down is not a number in the action field, and the report marks this script Fail.
		script("broken", "captureDispatchKey( 0, 0, down, 4, 0,0,0,0)");
		script("fine", "captureUserWait ( 100 )");
		picture(new File(root, "differsFolder/ref.jpg"), Color.RED);
		picture(new File(root, "goneFolder/gone.jpg"), Color.RED);
		AutoTestingMain main = launchMain();
		start(main, "1");
		continueWithTwoScripts();
		idle();
		// The picture is removed after the run has begun, so it is missed while the script plays
		// rather than in the start checks that refusesAnIllegalLoopCountAndBrokenScripts covers.
		new File(root, "goneFolder/gone.jpg").delete();
		String text = awaitLog(log);
		// fine passes in the same test as the three failures.
		assertTrue(text, text.contains("pass fine"));
		String sheet = sheet(report);
		// A differing picture is saved beside its reference with _fail added, and the sheet row
		// points at that copy. For the deleted picture, the row points at the missing reference.
		assertTrue(sheet, sheet.contains("<differs> PR Fail at run [1/1 1/1]|||||" + root + "/differsFolder/ref_fail.jpg|"));
		assertTrue(sheet, sheet.contains("<gone> PR Fail at run [1/1 1/1]|||||" + root + "/goneFolder/gone.jpg|"));
		assertTrue(sheet, sheet.contains("<broken> Fail at run [1/1 1/1]"));
		assertTrue(new File(root, "differsFolder/ref_fail.jpg").isFile());
		assertTrue(notified("<gone> PR Fail(pic was not existed)"));
	}

	/**
	 * Writes a solid PNG of 120 by 200 pixels, whatever the file's extension, after creating the
	 * parent folder.
	 */
	static void picture(File f, int color) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void aStopRequestFromOutsideEndsTheRun() throws Exception {
		prefs(AutoTestingMain.PRE_LOGGING_WHEN_EXCEPTION_KEY, false);
		script("long", "captureUserWait ( 5000 )");
		AutoTestingMain main = launchMain();
		start(main, "1");
		idleUntil("the run", () -> main.mMonkey != null);
		// Setting the property to 0 during a run is taken as a stop request: a notification names
		// the script and the record keeps that error.
		SystemProperties.set(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, "0");
		idleUntil("the stop request", () -> notified("<long> Got test stop request"));
		assertEquals("Monkey stop request", main.mCurrentExecutiveRecord.getErrorStr());
	}

	@Test
	public void stopTestWritesAForceStopReport() throws Exception {
		script("long", "captureUserWait ( 5000 )");
		AutoTestingMain main = launchMain();
		start(main, "1");
		idleUntil("the run", () -> main.mMonkey != null);
		// After the resume, the stop button is shown for the running test.
		controller.pause().resume();
		View stop = main.findViewById(R.id.stop_test_button_id);
		assertEquals(View.VISIBLE, stop.getVisibility());
		stop.performClick();
		awaitLog(log);
		// This path writes lowercase "manually" and comma-separated run numbers.
		assertTrue(sheet(report).contains("Finished :|[x] Stopped manually on <long> at run [1/1, 1/1]|"));
		assertTrue(!testRunning());
	}

	@Test
	public void stopTestAfterANormalRelaunchEndsTheTest() {
		// With the property at 1, a fresh launch shows the stop button, and one press ends the
		// test and hides the button.
		SystemProperties.set(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, "1");
		AutoTestingMain main = launchMain();
		View stop = main.findViewById(R.id.stop_test_button_id);
		assertEquals(View.VISIBLE, stop.getVisibility());
		stop.performClick();
		assertTrue(!testRunning());
		assertEquals(View.GONE, stop.getVisibility());
	}

	/**
	 * Drains the started-activity queue, dropping other starts, and returns the first intent that
	 * targets CopyClass, or null once the queue is empty. Intents without a component are skipped.
	 */
	Intent nextLogCopy() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (CopyClass.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void anUnknownFailureGoesOnOnlyWhenItsLogsAreSaved() throws Exception {
		script("broken", "captureDispatchKey( 0, 0, down, 4, 0,0,0,0)");
		AutoTestingMain main = launchMain();
		start(main, "2");
		for (int loop = 1; loop <= 2; loop++) {
			// A one-element array so the lambda can hand out the intent it found.
			Intent[] copy = { null };
			idleUntil("the log copy", () -> (copy[0] = nextLogCopy()) != null);
			Object failed = main.mMonkey;
			long later = System.currentTimeMillis() + 3000;
			idleUntil("3 s", () -> System.currentTimeMillis() > later);
			// For 3 s of wall time the failed run's mMonkey must stay and no second copy may
			// start. Only after the copy activity finishes does the next loop begin.
			assertTrue("no run before the logs are saved", main.mMonkey == failed && nextLogCopy() == null);
			CopyClass copier = Robolectric.buildActivity(CopyClass.class, copy[0]).setup().get();
			idleUntil("the copy", () -> copier.isFinishing());
		}
		String text = awaitLog(log);
		// One fail broken for each of the two loops.
		assertEquals(2, text.split("fail broken").length - 1);
	}

	@Test
	public void aCorruptMemoryLeakReportIsLeftAlone() throws Exception {
		prefs("memory_leak_mode_key", true);
		script("flat", "captureUserWait ( 100 )");
		File ml = new File(root, ".report/NO_IMEI_ML.xls");
		ml.getParentFile().mkdirs();
		java.nio.file.Files.write(ml.toPath(), "not a workbook".getBytes());
		// A CopyOnWriteArrayList, since the handler may add from several threads at once.
		java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the default handler for every thread, so a throw on a background thread while
		// reports are written is collected instead of ending the test. The old handler is put back
		// in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			start(launchMain(), "1");
			awaitLog(log);
			// An extra second after the log, so any later write to the ML report has happened
			// before the file is checked.
			long later = System.currentTimeMillis() + 1000;
			idleUntil("1 s", () -> System.currentTimeMillis() > later);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
		// The unreadable workbook must keep its text unchanged.
		assertEquals("not a workbook", read(ml));
	}

	@Test
	public void stopInTheCountdownWritesAForceStopReport() throws Exception {
		script("twice", "captureUserWait ( 100 )");
		AutoTestingMain main = launchMain();
		// A run count of 2 with one loop brings the countdown dialog between the two runs, where
		// the stop lands at run 1/2.
		setRunCount(main, 0, "2");
		start(main, "1");
		idleUntil("the countdown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Contine after"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitLog(log);
		// The countdown path writes capital M, unlike the stop button's text.
		assertTrue(sheet(report).contains("Finished :|[x] Stopped Manually on <twice> at run [1/2, 1/1]|"));
	}

	@Test
	public void refusesAnIllegalLoopCountAndBrokenScripts() throws Exception {
		// Only the header line, with no start data >> line.
		java.nio.file.Files.write(new File(root, "nostart").toPath(), "type=raw events 1\n".getBytes());
		script("nopicture", "compareScreenshot(lost.jpg, 0, 0, 120, 200, 1, 0.1, 0.2)");
		AutoTestingMain main = launchMain();
		// 251 is refused with an Illegal Loop Count dialog; the second start, with 1, gets through
		// to the script checks.
		start(main, "251");
		assertEquals("Illegal Loop Count", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		start(main, "1");
		continueWithTwoScripts();
		idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		String message = shadowOf(warning).getMessage().toString();
		assertTrue(message, message.contains("<nostart> has no \"start data >>\" line"));
		assertTrue(message, message.contains("<nopicture> picture lost.jpg is missing"));
		// Both faults are listed in one warning, and no test starts.
		assertTrue(!testRunning());
	}

	@Test
	public void anAbnormalRebootResumesTheTest() throws Exception {
		prefs(AutoTestingMain.PRE_LOGGING_WHEN_EXCEPTION_KEY, false);
		script("long", "captureUserWait ( 300 )");
		AutoTestingMain main = launchMain();
		start(main, "1");
		idleUntil("the run", () -> main.mMonkey != null);
		// the device restarts before the run's result reaches the main screen
		for (int i = 0; i < 500 && !main.h.hasMessages(AutoTestingMain.MONKEY_SUCCESS); i++) {
			// Up to 500 sleeps of 20 ms, ten seconds, for the success message to be queued; the
			// test goes on even if it never is.
			Thread.sleep(20);
		}
		// Dropping every queued message, MONKEY_SUCCESS among them, leaves the run without its
		// result.
		main.h.removeCallbacksAndMessages(null);
		// After the boot broadcast the app starts the main screen with the AB_REBOOT action; any
		// earlier started activities are skipped.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent relaunch;
		do {
			relaunch = shadowOf(app).getNextStartedActivity();
		} while (!"com.fitdc.autotesting.AB_REBOOT".equals(relaunch.getAction()));
		// Launching with that intent makes the app record the reboot for <long> and finish the
		// test.
		Robolectric.buildActivity(AutoTestingMain.class, relaunch).setup();
		awaitLog(log);
		String sheet = sheet(report);
		assertTrue(sheet, sheet.contains("<long> Reboot at run [1/1 1/1]"));
		assertTrue(sheet, sheet.contains("<Reboot>|1|1|"));
		assertTrue(notified("Abnormal Reboot at <long> run 1 (1/1)"));
	}

	@Test
	public void autoActionRunsTheScriptsThatConfigXmlLists() throws Exception {
		File path = new File(root.getParentFile(), "mission");
		path.mkdirs();
		// A sibling folder becomes root, so script() writes there and config.xml, the log and the
		// report sit beside the scripts.
		root = path;
		script("one", "captureUserWait ( 100 )");
		script("two", "captureUserWait ( 100 )");
		// Mission smoke with one loop and a log path inside the folder; one is checked with loop
		// 2, and two is unchecked.
		java.nio.file.Files.write(new File(path, "config.xml").toPath(), ("<AutoTesting MissionName=\"smoke\">"
				+ "<LoopCount>1</LoopCount><LogPathName>" + path + "/logs/result.txt</LogPathName>"
				+ "<TestCase><check>true</check><name>one</name><loop>2</loop></TestCase>"
				+ "<TestCase><check>false</check><name>two</name><loop>1</loop></TestCase>"
				+ "</AutoTesting>").getBytes());
		Intent intent = new Intent(AutoTestingMain.AUTOACTION).setPackage(app.getPackageName());
		AutoTestingMain main = launch(intent.putExtra("path", path.toString())).get();
		String text = awaitLog(new File(path, "logs/result.txt"));
		assertTrue(text, text.startsWith("<TestMissionInfo>\nsmoke\n"));
		// one passes once, for the single loop, though the sheet shows its count of 2; two never
		// runs.
		assertEquals(1, text.split("pass one").length - 1);
		assertTrue(!text.contains("two"));
		assertTrue(sheet(new File(path, ".report/NO_IMEI.xls")).contains("[o]      2   one"));
		// The auto action closes itself when done.
		idleUntil("the auto action to close", () -> main.isFinishing());
	}

	@Test
	public void autoActionWithoutConfigXmlSaysSoAndCloses() throws Exception {
		Intent intent = new Intent(AutoTestingMain.AUTOACTION).setPackage(app.getPackageName());
		AutoTestingMain main = launch(intent.putExtra("path", root.toString())).get();
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("config.xml was not found"));
		// Without config.xml the screen finishes right at launch, with no idle needed.
		assertTrue(main.isFinishing());
	}

	/**
	 * Returns an empty set when the file can't be read, as before the dump exists, so polling can
	 * call it early.
	 */
	static Set<PosixFilePermission> rights(File f) {
		try {
			return java.nio.file.Files.getPosixFilePermissions(f.toPath());
		} catch (java.io.IOException e) {
			return Set.of();
		}
	}

	@Test
	public void memoryLeakModeSamplesTheTestedAppAfterEachRun() throws Exception {
		prefs("memory_leak_mode_key", true);
		script("leaky", "RunCmd(am start -n com.example.leaky/.Main --activity-single-top)");
		script("flat", "RunCmd(am start -n com.example.flat/.Main --activity-single-top)");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Each process's pid is matched to the package its script starts.
		shadowOf(am).setProcesses(java.util.List.of(
				new ActivityManager.RunningAppProcessInfo("com.example.leaky", 4242, null),
				new ActivityManager.RunningAppProcessInfo("com.example.flat", 4343, null)));
		// Each sample takes the next queued private dirty kB: leaky gives 1000, 1100, 1300 and
		// flat 1000, 1000, 1100.
		ShadowMemoryActivityManager.report(4242, 1000, 1100, 1300);
		ShadowMemoryActivityManager.report(4343, 1000, 1000, 1100);
		AutoTestingMain main = launchMain();
		// Three runs each give three samples, one per run, matching the three numbered rows for
		// each case in the ML report.
		setRunCount(main, 0, "3");
		setRunCount(main, 1, "3");
		start(main, "1");
		continueWithTwoScripts();
		// the dump's own rights, before the end of the test opens the report folder
		File hprof = new File(root, ".report/leaky_1.hprof");
		// Waits for owner execute, which is set on the dump itself, then checks that others can
		// neither write nor run it.
		idleUntil("the heap dump", () -> rights(hprof).contains(PosixFilePermission.OWNER_EXECUTE));
		assertTrue(rights(hprof).toString(), !rights(hprof).contains(PosixFilePermission.OTHERS_WRITE)
				&& !rights(hprof).contains(PosixFilePermission.OTHERS_EXECUTE));
		awaitLog(log);
		String sheet = sheet(report);
		assertTrue(sheet, sheet.contains("<<Memory Leak>>|might leak|"));
		assertTrue(sheet, sheet.contains("<<Memory Leak>>|seem fine|"));
		File ml = new File(root, ".report/NO_IMEI_ML.xls");
		// The ML report may still be half written, so a read failure counts as not ready yet.
		idleUntil("the memory-leak report", () -> {
			try {
				return sheet(ml).contains("ML : seem fine");
			} catch (Exception e) {
				return false;
			}
		});
		String leaks = sheet(ml);
		// leaky, rising 300 kB, is marked might leak and gets a dump named after its case and
		// first run. flat, rising 100 kB, seems fine and has no dump.
		assertTrue(leaks, leaks.contains("case : leaky|\npid : 4242|\npkg : com.example.leaky|\nML : might leak|\n"
				+ "hprof : leaky_1.hprof|\n1|1000|\n2|1100|\n3|1300|\n"));
		assertTrue(hprof.isFile());
		assertTrue(leaks, leaks.contains("ML : seem fine|\nhprof : |\n1|1000|\n2|1000|\n3|1100|\n"));
	}
}
