package com.melrolia.autotesting;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the recording, the test run and the reports: the hint shown over the app in
 * front, the script check before a test, file copies, media scans and folder permissions.
 */
public class Utility {

	private static Utility sUtility;

	private final Context mContext;
	private final Handler mHandler;
	private TextView mHintView;

	private Utility(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * One instance for the application.
	 */
	public static synchronized Utility getUtility(Context context) {
		Context app = context.getApplicationContext();
		if (sUtility == null || sUtility.mContext != app) {
			sUtility = new Utility(app);
		}
		return sUtility;
	}

	public void showHint(int resId) {
		showHint(mContext.getString(resId));
	}

	/**
	 * Shows the text over whichever app is in front until removeHint(); a new hint replaces the
	 * one shown. The window work is done on the main thread, whoever calls.
	 */
	public void showHint(final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				removeHintView();
				TextView view = new TextView(mContext);
				view.setText(text);
				view.setTextColor(0xffffffff);
				view.setBackgroundColor(0xb0000000);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				getWindowManager().addView(view, lp);
				mHintView = view;
			}
		});
	}

	public void removeHint() {
		mHandler.post(new Runnable() {
			public void run() {
				removeHintView();
			}
		});
	}

	private void removeHintView() {
		if (mHintView != null) {
			getWindowManager().removeView(mHintView);
			mHintView = null;
		}
	}

	private WindowManager getWindowManager() {
		return (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * The hint lies over the screen, so a script that compares the screen with its pictures
	 * plays without it.
	 */
	public static boolean needHint(String scriptPath) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(scriptPath));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().startsWith("compareScreenshot")) {
						return false;
					}
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public static String checkScript(String folder, Context context) {
		return checkScript(folder, false, context);
	}

	/**
	 * Checks each script in the folder (config.xml, in auto action, is none): it must be readable,
	 * hold "start data >>", and each picture its compareScreenshot lines name must stand in its
	 * Folder. Returns one line per problem, or "" when the scripts can run.
	 */
	public static String checkScript(String folder, boolean autoAction, Context context) {
		StringBuilder warning = new StringBuilder();
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return warning.toString();
		}
		for (File script : files) {
			if (!script.isFile() || (autoAction && script.getName().equals("config.xml"))) {
				continue;
			}
			boolean started = false;
			try {
				BufferedReader br = new BufferedReader(new FileReader(script));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (line.equals("start data >>")) {
							started = true;
						} else if (line.startsWith("compareScreenshot(")) {
							String picture = line.substring(line.indexOf('(') + 1).split(",")[0].trim();
							if (!new File(script.getPath() + AutoTestingMain.postFolderName, picture).isFile()) {
								warning.append("<" + script.getName() + "> picture " + picture + " is missing\n");
							}
						}
					}
				} finally {
					br.close();
				}
			} catch (Exception e) {
				warning.append("<" + script.getName() + "> can't be read\n");
				continue;
			}
			if (!started) {
				warning.append("<" + script.getName() + "> has no \"start data >>\" line\n");
			}
		}
		return warning.toString();
	}

	public static int[] convertStringArraytoIntArray(String[] strings) {
		int[] ints = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			ints[i] = Integer.parseInt(strings[i].trim());
		}
		return ints;
	}

	public static boolean copyfile(File from, File to) {
		try {
			InputStream is = new FileInputStream(from);
			try {
				OutputStream os = new FileOutputStream(to);
				try {
					byte[] buf = new byte[4096];
					int len;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void fileScan(String path, Context context) {
		Uri data = Uri.parse("file://" + path);
		Log.i(AutoTestingMain.TAG, "scan " + data);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	public static void folderScan(String folder, Context context) {
		folderScan(folder, context, false);
	}

	/**
	 * Scans each file in the folder, and with subFolders the files of its sub-folders too.
	 */
	public static void folderScan(String folder, Context context, boolean subFolders) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				fileScan(f.getPath(), context);
			} else if (subFolders && f.isDirectory()) {
				folderScan(f.getPath(), context, true);
			}
		}
	}

	/**
	 * Makes the folder and all it holds readable and writable by all, and its folders
	 * executable by all.
	 */
	public static void updateFolderPermission(String folder) {
		File f = new File(folder);
		f.setReadable(true, false);
		f.setWritable(true, false);
		if (f.isDirectory()) {
			f.setExecutable(true, false);
			File[] files = f.listFiles();
			if (files != null) {
				for (File child : files) {
					updateFolderPermission(child.getPath());
				}
			}
		}
	}

	/**
	 * Date and time for folder names: no '/', ':' or spaces.
	 */
	public static String getDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(date);
	}

	/** Closes a stream or socket left open by an error; a failure to close is only logged. */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
