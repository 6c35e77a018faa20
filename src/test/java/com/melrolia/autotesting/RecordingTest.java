/*
 * Drives the main screen's recording the way the device's framework would. prepare types a script
 * name and presses a prepare button. record broadcasts the activity under test, then sends each
 * captured command over its own loopback connection: three volume-up presses before the actions
 * and three volume-down presses after them. openMainScreen opens the shared field main fresh
 * before each test. The tests then check what the app leaves under root: the script and its Folder
 * directory, the toasts for dropped recordings, and for an IR recording its screenshot and a
 * playback.
 */
package com.melrolia.autotesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Recording as the device's framework drives it: each captured command comes on its own
 * connection to port 2268 on this machine. The device here has no proximity sensor, so three
 * quick presses of a volume key start and stop the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestBase {

	/**
	 * In each key command the third value is the action (0 down, 1 up, as in KeyEvent) and the
	 * fourth is the key code: 24 for volume up, 25 for volume down.
	 */
	static final String UP_DOWN = "captureDispatchKey( 0, 0, 0, 24, 0,0,0,0)";
	static final String UP_UP = "captureDispatchKey( 0, 0, 1, 24, 0,0,0,0)";
	static final String DOWN_DOWN = "captureDispatchKey( 0, 0, 0, 25, 0,0,0,0)";
	static final String DOWN_UP = "captureDispatchKey( 0, 0, 1, 25, 0,0,0,0)";
	static final String WAIT = "captureUserWait ( 100 )";
	/**
	 * The %d is the MotionEvent action: 0 down, 1 up, 2 move, and 5 and 6 for a second pointer
	 * going down and up.
	 */
	static final String TOUCH = "captureDispatchPointer(0, 0, %d, 100.0, 200.0, 1.0, 1.0, 0, 1.0, 1.0, 0, 0)";

	AutoTestingMain main;

	@Before
	public void openMainScreen() {
		prefs("initial_dialog_setting_key", true);
		main = launchMain();
	}

	/**
	 * Waits until a hint appears, so recording starts only after the screen has reacted to the
	 * button.
	 */
	void prepare(int button, String name) throws Exception {
		((TextView) main.findViewById(R.id.file_name_editText_id)).setText(name);
		main.findViewById(button).performClick();
		idleUntil("the hint", () -> hint() != null);
	}

	/**
	 * Only ConnectException is retried, since the app's server may not be listening yet. That
	 * gives 202 attempts with 50 ms between them, about ten seconds, before the last exception is
	 * thrown.
	 */
	void send(String command) throws Exception {
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 2268)) {
				s.getOutputStream().write(command.getBytes());
				// Blocks until one byte or the close arrives, so the next command is not sent
				// before this one is taken in.
				s.getInputStream().read();
				return;
			} catch (ConnectException e) {
				if (i > 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * One press is down, WAIT, up, and a WAIT separates presses, preceded by compareScreenshot
	 * when picture is set. Three presses make 11 commands, or 13 with pictures.
	 */
	void pattern(String down, String up, boolean picture) throws Exception {
		for (int press = 0; press < 3; press++) {
			if (press > 0) {
				if (picture) {
					send("compareScreenshot");
				}
				send(WAIT);
			}
			send(down);
			send(WAIT);
			send(up);
		}
	}

	void record(boolean picture, String... actions) throws Exception {
		// The activity named here comes back in the script as its RunCmd(am start ...) line.
		Intent started = new Intent(AutoTestingMain.ACTION_AM_NOTIFICATION);
		started.putExtra("actName", "com.example.notes/.NotesActivity");
		app.sendBroadcast(started);
		idle();
		pattern(UP_DOWN, UP_UP, picture);
		// Actions wait for isRecording, so the volume-up pattern has been taken as the start
		// before they arrive.
		idleUntil("recording", () -> main.isRecording());
		for (String a : actions) {
			send(a);
		}
		pattern(DOWN_DOWN, DOWN_UP, picture);
		// The end pattern stops the socket server; the wait ends once that thread is no longer
		// alive.
		idleUntil("the end of the recording", () -> !main.socketServer.isAlive());
		idle();
	}

	@Test
	public void recordsTheInputBetweenTheKeyPatterns() throws Exception {
		prepare(R.id.prepare_start_button_id, "notes");
		// The hint is the no-sensor text, and main does not consume the back key while it shows.
		assertEquals(main.getString(R.string.hint_no_sensor), hint());
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		record(false, WAIT, String.format(TOUCH, 0), WAIT, String.format(TOUCH, 2), String.format(TOUCH, 1),
				"captureDispatchKey( 0, 0, 0, 4, 0,0,0,0)", "captureDispatchKey( 0, 0, 1, 4, 0,0,0,0)");
		idleUntil("the hint to go", () -> hint() == null);
		// In the file the leading 100 ms WAIT becomes a 4500 ms wait and a 1500 ms wait closes the
		// script, while neither volume pattern is written.
		List<String> lines = Files.readAllLines(new File(root, "notes").toPath());
		List<String> expected = List.of("type=raw events 1", "count= 1", "speed=1.0",
				"start data >>", "RunCmd(am start -n com.example.notes/.NotesActivity --activity-single-top)",
				"captureUserWait ( 4500 )", String.format(TOUCH, 0), WAIT, String.format(TOUCH, 2),
				String.format(TOUCH, 1), "captureDispatchKey( 0, 0, 0, 4, 0,0,0,0)",
				"captureDispatchKey( 0, 0, 1, 4, 0,0,0,0)", "captureUserWait ( 1500 )");
		assertEquals(expected, lines);
		assertTrue(new File(root, "notesFolder").isDirectory());
	}

	@Test
	public void anIllegalNameGetsADatedNameAndAnEmptyRecordingIsDropped() throws Exception {
		prepare(R.id.prepare_start_button_id, "no name!");
		// The illegal name is replaced by a dated one, which the toast shows after its text,
		// starting with the year's first digits.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(main.getString(R.string.illegal_name_toast) + " 20"));
		record(false, WAIT);
		assertEquals("invalid script", ShadowToast.getTextOfLatestToast());
		// A recording of only a WAIT is refused and leaves nothing under root, not even a folder.
		assertEquals(0, root.list().length);
	}

	@Test
	public void aMultiTouchRecordingIsDropped() throws Exception {
		prepare(R.id.prepare_start_button_id, "pinch");
		// The 5 and 6 actions add and lift a second pointer, which makes the app refuse the
		// recording and write neither the script nor its folder.
		record(false, WAIT, String.format(TOUCH, 0), String.format(TOUCH, 5), String.format(TOUCH, 6),
				String.format(TOUCH, 1), WAIT, String.format(TOUCH, 0), String.format(TOUCH, 1));
		assertEquals(main.getString(R.string.record_error_text), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root, "pinch").exists());
		assertFalse(new File(root, "pinchFolder").exists());
	}

	@Test
	public void anIrRecordingKeepsItsPicturesAndPlaysBack() throws Exception {
		prepare(R.id.prepare_IR_start_button_id, "screen");
		record(true, WAIT, "compareScreenshot", WAIT, String.format(TOUCH, 0), String.format(TOUCH, 1));
		String compare = null;
		// The loop keeps the last compareScreenshot( line in the file.
		for (String line : Files.readAllLines(new File(root, "screen").toPath())) {
			if (line.startsWith("compareScreenshot(")) {
				compare = line;
			}
		}
		assertTrue(compare.endsWith(", 1, 1.0, 10)"));
		// "compareScreenshot(" is 18 characters, so this substring is the picture's file name up
		// to the first comma.
		File picture = new File(root, "screenFolder/" + compare.substring(18, compare.indexOf(',')));
		idleUntil("the picture", () -> picture.length() > 0);
		controller.pause().resume(); // the framework brings the main screen back after recording
		((TextView) main.findViewById(R.id.loop_count_editText_id)).setText("1");
		main.findViewById(R.id.start_test_button_id).performClick();
		File log = new File(root, ".report/log.txt");
		// An array so the lambda can set it; it records whether the hint showed at any poll during
		// playback.
		boolean[] hinted = { false };
		idleUntil("the end of the test", () -> {
			hinted[0] |= hint() != null;
			return read(log).contains("<Result>");
		});
		assertTrue(read(log), read(log).contains("pass screen"));
		assertFalse("no hint over a screen compare", hinted[0]);
	}
}
