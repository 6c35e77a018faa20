/*
 * Loads a script's header and event lines, parsing every line before any plays, then injects key
 * and touch events, waits, compares screen regions with stored pictures and puts the device to
 * sleep and wakes it, repeating the events count= times. Between events and after every 100 ms of
 * any wait, check() looks at the shared static mFailCause, at new files in the tombstone folder
 * and at the reboot system property; the first nonzero code ends the run. run() then samples the
 * memory of the package named by a RunCmd when a SingleCaseMemoryLeak was set, and posts the final
 * code to the handler given to main().
 */
package com.melrolia.monkey;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melrolia.autotesting.AutoTestingMain;
import com.melrolia.autotesting.CopyClass;
import com.melrolia.autotesting.SingleCaseMemoryLeak;
import com.melrolia.autotesting.SocketServer;
import com.melrolia.autotesting.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a replay script as SocketServer.OutputMonkeyScript writes it, and tells the result of
 * the run to AutoTestingMain's handler: one message per run.
 */
public class Monkey {

	private static final String TAG = "Monkey";
	/**
	 * Android writes native crash dumps into this folder; run() lists it once at the start so
	 * check() can spot any new name.
	 */
	private static final String TOMBSTONES = "/data/tombstones";

	/** 1 while a run goes well; AutoTestingReceiver sets -1 on a force close, -2 on an ANR. */
	public static int mFailCause = 1;

	private final Handler mHandler;
	private final String mScriptFolder;
	/**
	 * Read when the Monkey is built, so AutoTestingMain.staticContext must be set before main();
	 * the power and activity services come from it.
	 */
	private final Context mContext = AutoTestingMain.staticContext;
	private SingleCaseMemoryLeak mCaseML;
	/**
	 * Play count from the script's count= header; it stays 1 when the header has none.
	 */
	private int mCount = 1;
	private boolean mMonitorNativeCrashes;
	/**
	 * Tombstone names present when run() began; any name outside this set counts as a native crash
	 * during the run.
	 */
	private Set<String> mTombstones;
	/**
	 * Package taken from the last RunCmd that had "-n "; while it is null, sampleMemory() records
	 * nothing.
	 */
	private String mPackage;
	/**
	 * Sent as PicPath with every failed result; it stays "n/a" unless compare() set it.
	 */
	private String mPicPath = "n/a";
	/**
	 * Time of the last ACTION_DOWN, given to each following pointer event so a gesture's moves and
	 * up carry the time it began.
	 */
	private long mDownTime;

	private Monkey(Handler h, String scriptFolder) {
		mHandler = h;
		mScriptFolder = scriptFolder;
	}

	/**
	 * scriptFolder is where compare() looks for reference pictures and writes the _fail copies.
	 */
	public static Monkey main(Handler h, String scriptFolder) {
		return new Monkey(h, scriptFolder);
	}

	/**
	 * With a case set, run() ends with a memory sample and, once the case is full, the leak
	 * verdict.
	 */
	public void setCaseML(SingleCaseMemoryLeak caseML) {
		mCaseML = caseML;
	}

	/**
	 * args: -f script [-v ...] [--monitor-native-crashes] [count]
	 */
	public int run(String[] args) {
		// Only -f and --monitor-native-crashes are read; other arguments pass unread, and the play
		// count comes from count= in the script.
		String script = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f") && i + 1 < args.length) {
				script = args[++i];
			} else if (args[i].equals("--monitor-native-crashes")) {
				mMonitorNativeCrashes = true;
			}
		}
		// The snapshot is taken before anything plays, so crash dumps already on the device never
		// fail the run.
		mTombstones = tombstones();
		int code;
		try {
			// load() throws on a missing file, a missing start line or any unparsable event; the
			// catch turns that into MONKEY_FAIL before one event plays.
			List<String> events = load(script);
			code = 0;
			// The outer loop repeats the whole event list mCount times and stops at the first
			// nonzero code; e.g. count=3 plays all events three times unless an event or a check
			// fails.
			for (int c = 0; c < mCount && code == 0; c++) {
				for (String line : events) {
					code = event(line, true);
					if (code == 0) {
						code = check();
					}
					if (code != 0) {
						break;
					}
				}
			}
			// 0 only means every event played and every check passed; it is mapped to
			// MONKEY_SUCCESS for the handler.
			if (code == 0) {
				code = AutoTestingMain.MONKEY_SUCCESS;
			}
		} catch (Exception e) {
			Log.e(TAG, "can't play " + script + ": " + e);
			code = AutoTestingMain.MONKEY_FAIL;
		}
		// Sampled whatever the result, failures included.
		sampleMemory();
		// The message's what is the result code; only failures carry the time in obj and the
		// picture path in its data.
		Message msg = mHandler.obtainMessage(code);
		if (code != AutoTestingMain.MONKEY_SUCCESS) {
			msg.obj = new Date();
			msg.getData().putString("PicPath", mPicPath);
		}
		mHandler.sendMessage(msg);
		return code;
	}

	/**
	 * Reads the header up to "start data >>" (count= gives how many times the events play) and
	 * parses each event line, so that a broken script plays nothing.
	 */
	private List<String> load(String script) throws Exception {
		List<String> events = new ArrayList<String>();
		boolean data = false;
		BufferedReader br = new BufferedReader(new FileReader(script));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				if (data) {
					// With play false, event() only parses, so a bad line throws here and nothing
					// of the script plays.
					event(line, false);
					events.add(line);
				} else if (line.equals("start data >>")) {
					data = true;
				} else if (line.startsWith("count=")) {
					// E.g. "count= 3" gives the substring " 3", trimmed to 3; a non-number throws
					// and fails the run.
					mCount = Integer.parseInt(line.substring(6).trim());
				}
			}
		} finally {
			br.close();
		}
		if (!data) {
			throw new IOException("no \"start data >>\" line");
		}
		return events;
	}

	/**
	 * Parses one event line and, with play, carries it out. Returns 0 to go on, else the result
	 * that ends the run.
	 */
	private int event(String line, boolean play) throws Exception {
		// The name is the text before the first '(' and the body runs to the last ')', so a body
		// may hold parentheses; e.g. "captureUserWait(500)" gives name captureUserWait and body
		// 500.
		int open = line.indexOf('(');
		int close = line.lastIndexOf(')');
		if (open < 0 || close < open) {
			throw new IllegalArgumentException(line);
		}
		String name = line.substring(0, open).trim();
		String body = line.substring(open + 1, close).trim();
		// RunCmd's body is kept whole, not split at commas, since a shell command may hold them.
		if (name.equals("RunCmd")) {
			if (play) {
				runCmd(body);
			}
			return 0;
		}
		String[] a = body.split(",");
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i].trim();
		}
		// A known name with the wrong field count falls through to the final throw, as an unknown
		// name does.
		if (name.equals("captureDispatchKey") && a.length == 8) {
			// Fields 0 and 1, the recorded times, are ignored and both times become now; fields 2
			// to 7 are action, key code, repeat, meta state, device id and scan code in KeyEvent's
			// constructor order.
			int[] v = ints(a, 2, 8);
			if (play) {
				long now = SystemClock.uptimeMillis();
				inject(new KeyEvent(now, now, v[2], v[3], v[4], v[5], v[6], v[7]));
			}
		} else if (name.equals("captureDispatchPointer") && a.length == 12) {
			// Fields 3 to 6 are x, y, pressure and size, 8 and 9 the precisions, and 10 and 11 the
			// device id and edge flags, in MotionEvent.obtain's order.
			int action = Integer.parseInt(a[2]);
			float[] f = new float[4];
			for (int i = 0; i < 4; i++) {
				f[i] = Float.parseFloat(a[3 + i]);
			}
			int metaState = Integer.parseInt(a[7]);
			float xPrecision = Float.parseFloat(a[8]);
			float yPrecision = Float.parseFloat(a[9]);
			int[] v = ints(a, 10, 12);
			if (play) {
				long now = SystemClock.uptimeMillis();
				if (action == MotionEvent.ACTION_DOWN) {
					mDownTime = now;
				}
				MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, f[0], f[1], f[2],
						f[3], metaState, xPrecision, yPrecision, v[10], v[11]);
				ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
				inject(ev);
				// inject() waits until dispatch has finished, so the event can go back to the pool
				// right after.
				ev.recycle();
			}
		} else if (name.equals("captureUserWait") && a.length == 1) {
			long ms = Long.parseLong(a[0]);
			if (play) {
				return waitFor(ms);
			}
		} else if (name.equals("compareScreenshot") && a.length == 8) {
			// Field 0 is the picture name, 1 to 4 the rectangle, 6 and 7 the interval and timeout
			// in seconds; field 5 isn't used here.
			int[] v = ints(a, 1, 5);
			double interval = Double.parseDouble(a[6]);
			double timeout = Double.parseDouble(a[7]);
			if (play) {
				return compare(a[0], v[1], v[2], v[3], v[4], interval, timeout);
			}
		} else if (name.equals("fihSusResDevice") && a.length == 1) {
			int seconds = Integer.parseInt(a[0]);
			if (play) {
				return suspendResume(seconds);
			}
		} else {
			throw new IllegalArgumentException(line);
		}
		return 0;
	}

	/**
	 * The result is as long as a, with only positions from to to-1 parsed, so callers index it by
	 * field position; e.g. ints(a, 2, 8) fills v[2] to v[7] and leaves v[0] and v[1] at 0.
	 */
	private static int[] ints(String[] a, int from, int to) {
		int[] v = new int[a.length];
		for (int i = from; i < to; i++) {
			v[i] = Integer.parseInt(a[i]);
		}
		return v;
	}

	private void inject(InputEvent ev) {
		// Waits until the target has handled the event; a refused injection is only logged and the
		// run goes on.
		if (!InputManager.getInstance().injectInputEvent(ev,
				InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH)) {
			Log.w(TAG, "not injected: " + ev);
		}
	}

	/**
	 * Runs the recorded "am start -n <package>/<activity> ..." as clickDialog runs its command;
	 * the package is the tested app for the memory samples.
	 */
	private void runCmd(String cmd) {
		// E.g. "am start -n com.example/.Main" gives component "com.example/.Main" and package
		// "com.example"; a command without "-n " leaves mPackage as it was.
		int n = cmd.indexOf("-n ");
		if (n >= 0) {
			String component = cmd.substring(n + 3).trim();
			mPackage = component.substring(0, component.indexOf('/'));
		}
		try {
			// exec() starts the process and returns without waiting for it; a failure to start is
			// only logged.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			Log.e(TAG, "RunCmd(" + cmd + ") failed: " + e);
		}
	}

	/**
	 * Sleeps, looking for a failure every 100 ms.
	 */
	private int waitFor(long ms) throws InterruptedException {
		// E.g. 250 ms sleeps 100, 100 and 50 with a check after each; a wait of 0 or less returns
		// 0 without any check.
		for (long left = ms; left > 0; left -= 100) {
			Thread.sleep(Math.min(left, 100));
			int code = check();
			if (code != 0) {
				return code;
			}
		}
		return 0;
	}

	/**
	 * The order sets the priority: a force close or ANR reported through mFailCause wins over a
	 * new tombstone, which wins over a stop request.
	 */
	private int check() {
		if (mFailCause == AutoTestingMain.MONKEY_FC) {
			return AutoTestingMain.MONKEY_FC;
		}
		if (mFailCause == AutoTestingMain.MONKEY_ANR) {
			return AutoTestingMain.MONKEY_ANR;
		}
		// containsAll is false as soon as any current name is new since run() began; removed
		// tombstones don't count.
		if (mMonitorNativeCrashes && !mTombstones.containsAll(tombstones())) {
			return AutoTestingMain.MONKEY_TOMBSTONE;
		}
		// A value of 0, or the property unset, ends the run with a stop request.
		if (SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0) == 0) {
			return AutoTestingMain.MONKEY_STOP_REQUEST;
		}
		return 0;
	}

	private static Set<String> tombstones() {
		String[] names = new File(TOMBSTONES).list();
		// A missing or unlistable folder gives an empty set rather than null.
		return new HashSet<String>(names == null ? new ArrayList<String>() : Arrays.asList(names));
	}

	/**
	 * Takes the screen and compares the rectangle with the script's picture, every interval
	 * seconds until timeout seconds have passed.
	 */
	private int compare(String picture, int x, int y, int width, int height, double interval,
			double timeout) throws InterruptedException {
		// The reference comes from mScriptFolder; when it is absent, the compare fails at once and
		// reports that path.
		File reference = new File(mScriptFolder, picture);
		if (!reference.isFile()) {
			mPicPath = reference.getPath();
			return AutoTestingMain.MONKEY_PR_FAIL_PIC_NOT_EXISTED;
		}
		Bitmap expected = BitmapFactory.decodeFile(reference.getPath());
		File temp = new File(AutoTestingMain.mediaPath + "/temp");
		temp.mkdirs();
		File screen = new File(temp, picture);
		// E.g. interval 0.5 and timeout 2 give 5 tries with 4 waits of 500 ms between them; an
		// interval of 0 or less gives a single try.
		int tries = interval > 0 ? (int) (timeout / interval) + 1 : 1;
		for (int i = 0; i < tries; i++) {
			if (i > 0) {
				// Waits go through waitFor(), so a crash or a stop request during the retries ends
				// the compare with that code.
				int code = waitFor((long) (interval * 1000));
				if (code != 0) {
					return code;
				}
			}
			// A failed screenshot is only logged; the file then holds an older screen or none, and
			// a null decode compares as different.
			try {
				SocketServer.screenShot(screen.getPath());
			} catch (Throwable t) {
				Log.e(TAG, "no screen shot: " + t);
			}
			if (same(expected, BitmapFactory.decodeFile(screen.getPath()), x, y, width, height)) {
				return 0;
			}
		}
		// E.g. "ref.png" gives "ref_fail.jpg"; the last screen taken is copied there for the
		// failure report.
		String name = picture.contains(".") ? picture.substring(0, picture.lastIndexOf('.')) : picture;
		File fail = new File(mScriptFolder, name + "_fail.jpg");
		Utility.copyfile(screen, fail);
		mPicPath = fail.getPath();
		return AutoTestingMain.MONKEY_PR_FAIL;
	}

	/**
	 * The share of equal pixels in the rectangle, clipped to both pictures, against
	 * AutoTestingMain.prThreshold percent.
	 */
	private static boolean same(Bitmap a, Bitmap b, int x, int y, int width, int height) {
		if (a == null || b == null) {
			return false;
		}
		// Clips the rectangle to both bitmaps; e.g. x -10 and width 100 on 1080-wide pictures give
		// left 0 and w 90, and an empty result counts as different.
		int left = Math.max(x, 0);
		int top = Math.max(y, 0);
		int w = Math.min(x + width, Math.min(a.getWidth(), b.getWidth())) - left;
		int h = Math.min(y + height, Math.min(a.getHeight(), b.getHeight())) - top;
		if (w <= 0 || h <= 0) {
			return false;
		}
		int[] pa = new int[w * h];
		int[] pb = new int[w * h];
		// Both arrays hold the same clipped region row by row with stride w, so index i is the
		// same pixel in each.
		a.getPixels(pa, 0, w, left, top, w, h);
		b.getPixels(pb, 0, w, left, top, w, h);
		long equal = 0;
		for (int i = 0; i < pa.length; i++) {
			if (pa[i] == pb[i]) {
				equal++;
			}
		}
		// Pixels must match exactly in ARGB; long arithmetic avoids overflow, e.g. 10000 pixels at
		// a threshold of 95 need at least 9500 equal.
		return equal * 100 >= (long) AutoTestingMain.prThreshold * pa.length;
	}

	private int suspendResume(int seconds) throws InterruptedException {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		pm.goToSleep(SystemClock.uptimeMillis());
		int code = waitFor(seconds * 1000L);
		// The device is woken even when the wait ends early on a failure, and the wait's code is
		// then returned.
		pm.wakeUp(SystemClock.uptimeMillis());
		return code;
	}

	/**
	 * Memory-leak mode: one sample of the tested app after each run, and the verdict once the
	 * case is full.
	 */
	private void sampleMemory() {
		// Nothing is recorded without both a case and a package named by a RunCmd.
		if (mCaseML == null || mPackage == null) {
			return;
		}
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			// Matches the process whose name equals the package, i.e. the app's main process; only
			// the first match is sampled.
			if (mPackage.equals(p.processName)) {
				Debug.MemoryInfo mi = am.getProcessMemoryInfo(new int[] { p.pid })[0];
				mCaseML.setPid(p.pid);
				mCaseML.setPackageName(mPackage);
				// One sample is private dirty plus private clean memory.
				mCaseML.setMemoryLeak(mi.getTotalPrivateDirty() + mi.getTotalPrivateClean());
				if (mCaseML.isCaseEnd()) {
					verdict(p.pid);
				}
				return;
			}
		}
	}

	/**
	 * Growth from the first to the last sample, in percent of the first, against
	 * ml_threshold_key; a leak gets a heap dump beside the report.
	 */
	private void verdict(int pid) {
		int[] samples = mCaseML.getUssRecords();
		long first = samples[0];
		long last = samples[samples.length - 1];
		int threshold = AutoTestingMain.prefs.getInt("ml_threshold_key", 25);
		// E.g. first 20000, last 25500, threshold 25: 5500 times 100 is 550000, above 25 times
		// 20000 = 500000, so a leak; a shrinking footprint never fails.
		if ((last - first) * 100 > threshold * first) {
			mCaseML.setResultCode(SingleCaseMemoryLeak.MEMORY_LEAK_FAIL);
			mCaseML.setResult("might leak");
			// The path joins folder, case name and suffix with no separator added, and the folder
			// is created before the dump is written.
			String path = mCaseML.getReportFolder() + mCaseML.getCaseName() + mCaseML.getHprofSubName();
			new File(mCaseML.getReportFolder()).mkdirs();
			Log.i(TAG, CopyClass.dumpHeap(mPackage, pid, path));
			mCaseML.setHprofName(new File(path).getName());
		} else {
			mCaseML.setResultCode(SingleCaseMemoryLeak.MEMORY_LEAK_PASS);
			mCaseML.setResult("seem fine");
		}
	}
}
