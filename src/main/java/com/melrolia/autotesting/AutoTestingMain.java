/*
 * Lists the script files in the external-storage test folder, records new scripts, and replays
 * checked scripts in loops through Monkey while keeping a pass and failure Report. Recording
 * starts a SocketServer on a worker thread, and the proximity sensor, or the no-sensor setting,
 * switches it into pattern mode. Replay is a message loop on handler h: MONKEY_NEXT_LOOP builds a
 * Counter for the loop and adds it to the Report, and MONKEY_NEXT_RUN serializes the Report and
 * starts Monkey on a worker thread. Monkey's result codes record the outcome and queue the next
 * run, sometimes after a log copy whose finish broadcast sends MONKEY_NEXT_RUN again. While a loop
 * runs, the persist.sys.autotesting property is "1" and the Report and memory-leak state sit in
 * private files, so a relaunch with the save-log extra can deserialize them and resume through
 * MONKEY_REBOOT. endCounter clears both, and auto-action mode reads its loop count and cases from
 * config.xml.
 */
package com.melrolia.autotesting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrolia.monkey.Monkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AutoTestingMain extends ListActivity implements
		View.OnClickListener {
	/**
	 * Memory-leak mode flag, refreshed from the "memory_leak_mode_key" preference by startTest,
	 * endCounter and the MONKEY_REBOOT branch; when set, Monkey gets a SingleCaseMemoryLeak and
	 * MLReport files are produced.
	 */
	public boolean isMLModeEnable;
	/**
	 * Set by setUI to SD_UNMOUNTED, SD_LESS_SPACE or SD_ENOUGH_SPACE from the getFreeSpace result.
	 */
	private int SDCondition;
	private final int SD_UNMOUNTED = -1;
	private final int SD_ENOUGH_SPACE = 1;
	private final int SD_LESS_SPACE = 0;
	/**
	 * Appended to the external storage path to form rootPath, the folder whose plain files are
	 * listed as scripts.
	 */
	private final String contextPath = "/AutoTesting";

	/**
	 * Filled in MONKEY_NEXT_RUN with the script path and a count of 1, then split on single spaces
	 * for Monkey.run, so a script path must contain no spaces to stay one argument.
	 */
	private final String MONKEY_COMMAND = "-f %s -v -v --monitor-native-crashes %d";

	public static final String TAG = "AutoTesting_4.1300.01";

	private final String PREF_KEY_UNDER_RECORDING = "UNDER_RECORDING";
	/**
	 * Stores the last accepted loop count; onResume shows it in the loop field, defaulting to 1.
	 */
	private final String PREF_KEY_LOOP_COUNT = "LOOP_COUNT";

	/**
	 * Written by the initial settings dialog and passed as the "type" extra to CopyClass when logs
	 * are saved.
	 */
	private final String PREF_KEY_CHIPSET = "chipset_vendor_key";
	/**
	 * When false, recording skips the proximity listener and the recording thread sets pattern
	 * mode at once.
	 */
	private final String PREF_KEY_SENSOR = "proximity_sensor_condition_key";
	/**
	 * Once true, the initial settings dialog in onCreate is no longer shown.
	 */
	private final String PREF_KEY_INITIAL_DIALOG = "initial_dialog_setting_key";
	/**
	 * Gates every Report.genReport and MLReport call; defaults to true.
	 */
	private final String PREF_KEY_XLS_REPORT = "xls_report_on_off_key";
	private final String PREF_KEY_LOG_REPORT = "log_report_on_off_key";
	/**
	 * Defaults to true; when set, the failure branches of h copy logs through saveLogToSD before
	 * the next run instead of queueing it directly.
	 */
	public static final String PRE_LOGGING_WHEN_EXCEPTION_KEY = "logging_when_exception_key";

	/**
	 * Megabytes, compared with getFreeSpace, which also reports megabytes.
	 */
	private final int SDCARD_SIZE = 50;

	/**
	 * Set to "1" by MONKEY_NEXT_LOOP while scripts run and to "0" by endCounter and the stop
	 * paths; any value above zero locks the controls in setUI, blocks the back key and lets
	 * onCreate treat a save-log launch as a resume.
	 */
	public final static String SYS_PROP_MONKEY_REBOOT = "persist.sys.autotesting";

	/**
	 * Set to this activity in onCreate so code outside it can reach a Context.
	 */
	public static Context staticContext;
	/**
	 * True from a prepare button press; onResume then sends the user home, and
	 * TestingTimeBroadcastReceiver ignores broadcasts while it is set.
	 */
	private boolean isUnderRecording;
	/**
	 * The sensor listener acts only while isRecording and isRecordingDone differ, for example with
	 * the defaults false and true; both change only through the public setters.
	 */
	private boolean isRecording = false;
	private boolean isRecordingDone = true;

	/**
	 * One of the two actions TestingTimeBroadcastReceiver is registered for; its arrival after
	 * saveLogToSD is what resumes a test.
	 */
	public final static String ACTION_DBG_COPY_LOG_FINISH = "fih.autotesting.copylogfinish";

	public static final String ACTION_SAVE_LOG_TO_SD = "fih.dbgcfgtool.copytosd";

	/**
	 * Boolean launch extra; together with the reboot property it makes onCreate restore the
	 * serialized Report.
	 */
	public static final String EXTRA_SAVE_LOG_TO_SD = "SAVE_LOG_TO_SD";

	/**
	 * Broadcast action that carries an optional "report_path" extra, which is scanned; without it,
	 * auto-action mode finishes the activity.
	 */
	public static final String ACTION_REPORT_FINISH = "fih.autotesting.reportfinish";

	/**
	 * String preference in milliseconds, parsed in MONKEY_SUCCESS; 0 skips the countdown dialog
	 * between runs.
	 */
	public static final String PROMPT_DELAY_KEY = "prompt_delay_key";

	public static final String PREF_KEY_SUSPEND_RESUME_DELAY = "suspend_resume_delay_key";

	public static final String PREF_KEY_POWERKEY_SWITCH = "powerkey_switcher_key";

	/**
	 * Values sent as the "status" extra of the recording start broadcast; onClick resets status to
	 * PROXIMITY_SENSOR before the IR button changes it.
	 */
	public static int PROXIMITY_SENSOR = 1;
	public static int INPUT_DISPATCHER = 2;
	public static int Activity_NOTIFICATION = 4;
	public static int status = PROXIMITY_SENSOR;

	/**
	 * Copied from PREF_KEY_SENSOR when recording starts and forced false when the device has no
	 * proximity sensor.
	 */
	public static boolean sensorOK = true;

	public static SharedPreferences prefs;

	Resources resources;

	/**
	 * The serialized files live in the app's private "serialized" directory; each .tmp file holds
	 * the previous snapshot and is the fallback when the main file cannot be read.
	 */
	public final static String SER_LISTITEMRECORD_FILE_NAME = "listItemRecord.set";
	public static File SER_LISTITEMRECORD_FILE_FILE;

	public final static String SER_REPORT_FILE_NAME = "report.set";
	public static File SER_REPORT_FILE_NAME_FILE;

	public final static String SER_REPORT_FILE_NAME_TMP = "report.tmp";
	public static File SER_REPORT_FILE_NAME_FILE_TMP;

	public final static String SER_ML_FILE_NAME = "ML.set";
	public static File SER_ML_FILE_NAME_FILE;

	public final static String SER_ML_FILE_NAME_TMP = "ML.tmp";
	public static File SER_ML_FILE_NAME_FILE_TMP;

	public final static String SER_COUNTER_FILE_NAME = "counter.set";

	/**
	 * One ListItemRecord per script file in rootPath, in list order; serialized by saveRecord and
	 * brought in line with the folder by getFileDir.
	 */
	private List<ListItemRecord> recordList;

	private EditText renameEditText;
	private View myView;
	/**
	 * Parallel lists rebuilt by getFileDir: file names and full paths of the plain files in the
	 * listed folder.
	 */
	private List<String> items = null;
	private List<String> paths = null;

	private String mScriptName = null;
	private String mMonkeyCommand = null;

	/**
	 * Set on the Monkey worker thread by runMonkey; the Stop button of getAlertDialog synchronizes
	 * on it.
	 */
	Monkey mMonkey;
	/**
	 * mloopCount is the 1-based number of the loop in progress, raised in MONKEY_NEXT_LOOP;
	 * mTotalLoopCount is the target, and Integer.MAX_VALUE means run until stopped.
	 */
	private int mloopCount = 0;
	private int mTotalLoopCount = 0;

	/**
	 * Handler message codes: the negative ones are UI events and failures, 1 to 3 drive the run
	 * sequence, and both PR failure codes share one branch of h.
	 */
	public static final int SHOW_PROGRESS_DIALOG = -100;
	public static final int DISMISS_PROGRESS_DIALOG = -101;
	public static final int TOAST_MSG = -5000;

	public static final int SOCKET_EXCEPTION = -1000;
	public static final int START_MONITORING = -7;
	public static final int STOP_MONITORING = -8;
	public static final int MONKEY_SUCCESS = 1;
	public static final int MONKEY_NEXT_RUN = 2;
	public static final int MONKEY_NEXT_LOOP = 3;
	public static final int MONKEY_FC = -1;
	public static final int MONKEY_ANR = -2;
	public static final int MONKEY_TOMBSTONE = -3;
	public static final int MONKEY_REBOOT = -4;
	public static final int MONKEY_FAIL = -5;
	public static final int MONKEY_STOP_REQUEST = -6;
	public static final int MONKEY_PR_FAIL = -10;
	public static final int MONKEY_PR_FAIL_PIC_NOT_EXISTED = -11;

	private ProgressDialog mProgressDialog;

	/**
	 * Set by saveLogToSD(boolean, String) and read and cleared when the copy-finished broadcast
	 * arrives, deciding between resuming and ending after a reboot.
	 */
	private boolean mCall_from_monkey_reboot;

	/**
	 * Threshold read from "pr_threshold_key" before each test starts, defaulting to 90.
	 */
	public static int prThreshold = 90;

	EditText fileNameEditText, loopCountEditText;

	Button prepareStartButton;
	Button prepareIRStartButton;
	Button startTestButton;
	Button stopTestButton;

	/**
	 * Run sequencer for the loop in progress; rebuilt by MONKEY_NEXT_LOOP, restored from the
	 * Report after a reboot, and null when no test runs.
	 */
	Counter mCounter;

	MemoryLeakRecord mMemoryLeakRecord;

	SingleCaseMemoryLeak mCaseML;

	FileAdapter mFileAdapter;

	/**
	 * Record of the script now running; null between loops. mOlderCurrentExecutiveRecord is the
	 * one the Counter reports as before it, closed when a new one starts.
	 */
	ListItemExecutiveRecord mCurrentExecutiveRecord;

	ListItemExecutiveRecord mOlderCurrentExecutiveRecord;

	public static String mediaPath;

	Context mContext;

	NotificationManager notificationManager;
	Notification notification;

	/**
	 * Makes the low-space dialog appear once until free space is back above SDCARD_SIZE.
	 */
	boolean showLessSpaceDialog = true;

	SocketServer socketServer;

	boolean isSDCardMounted = false;

	private boolean underRecordingMotion = false;
	/**
	 * Last proximity reading; -1 until the first sensor event.
	 */
	float mDistance = -1.0f;
	long mPreProximitySensorChangeTime = 0;
	/**
	 * Command text set by RecordingTimeBroadcastReceiver and handed out once by getControlString.
	 */
	private String mControlString = "";

	Vibrator vibrator;

	public static String rootPath;
	/**
	 * Intent action for unattended runs; the "path" extra names the folder holding config.xml and
	 * the scripts.
	 */
	public static String AUTOACTION = "com.melrolia.autotesting.autoaction";
	public static final int ACTIVITY_START = -9;
	Notification.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootPath depends on mediaPath, so both are set before anything lists or creates the
		// script folder.
		mediaPath = Environment.getExternalStorageDirectory().toString();
		rootPath = mediaPath + contextPath;
		setContentView(R.layout.main);

		// The action decides between manual mode, auto-action mode and the reboot path, and is
		// compared in onResume, startTest and h.
		mAction = getIntent().getAction();
		Log.i(TAG, "onCreate() action:" + mAction);
		mContext = this;
		staticContext = this;
		isUnderRecording = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prepareStartButton = (Button) findViewById(R.id.prepare_start_button_id);
		prepareStartButton.setOnClickListener(this);
		prepareIRStartButton = (Button) findViewById(R.id.prepare_IR_start_button_id);
		prepareIRStartButton.setOnClickListener(this);
		startTestButton = (Button) findViewById(R.id.start_test_button_id);
		startTestButton.setOnClickListener(this);
		stopTestButton = (Button) findViewById(R.id.stop_test_button_id);
		stopTestButton.setOnClickListener(this);
		fileNameEditText = (EditText) findViewById(R.id.file_name_editText_id);
		loopCountEditText = (EditText) findViewById(R.id.loop_count_editText_id);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						Log.i(TAG, "" + position);
						longPressFileHandle(position);
						return true;
					}
				});

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		resources = getResources();

		// Only with mounted storage is the saved record list loaded; otherwise rootPath becomes
		// empty.
		isSDCardMounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		// All five serialized files share one private directory that getDir creates if it is
		// absent.
		SER_LISTITEMRECORD_FILE_FILE = new File(getDir("serialized", MODE_PRIVATE),
				SER_LISTITEMRECORD_FILE_NAME);

		SER_REPORT_FILE_NAME_FILE = new File(getDir("serialized", MODE_PRIVATE),
				SER_REPORT_FILE_NAME);

		SER_REPORT_FILE_NAME_FILE_TMP = new File(getDir("serialized", MODE_PRIVATE),
				SER_REPORT_FILE_NAME_TMP);

		SER_ML_FILE_NAME_FILE = new File(getDir("serialized", MODE_PRIVATE),
				SER_ML_FILE_NAME);

		SER_ML_FILE_NAME_FILE_TMP = new File(getDir("serialized", MODE_PRIVATE),
				SER_ML_FILE_NAME_TMP);

		if (isSDCardMounted) {
			Log.i(TAG, "SD Card was mounted, rootPath = " + rootPath);

			if (SER_LISTITEMRECORD_FILE_FILE.exists()) {
				// Returns null on any read failure, which leaves recordList null so getFileDir
				// builds a fresh list.
				recordList = (List<ListItemRecord>) getSerializeObj(SER_LISTITEMRECORD_FILE_FILE);
			} else {
				recordList = null;
			}

			if (recordList != null) {
				Log.i(TAG, "serialized recordList is existed");
				for (ListItemRecord r : recordList) {
					Log.i(TAG, r.toString());
				}
			} else {
				Log.i(TAG, "serialized recordList is null");
			}

		} else {
			rootPath = "";
			Log.i(TAG, "SD Card was unmounted, rootPath is null");
		}

		mTTBroadCastReceiver = new TestingTimeBroadcastReceiver();
		IntentFilter ttFilter = new IntentFilter(ACTION_DBG_COPY_LOG_FINISH);
		ttFilter.addAction(ACTION_REPORT_FINISH);

		// Registered for the life of the activity and unregistered in onDestroy.
		registerReceiver(mTTBroadCastReceiver, ttFilter);

		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

		// Resume after a reboot: the launch carries the save-log extra while the test property is
		// still set.
		if (getIntent().getBooleanExtra(EXTRA_SAVE_LOG_TO_SD, false)
				&& SystemProperties.getInt(SYS_PROP_MONKEY_REBOOT, 0) > 0) {
			// Stops onResume from also starting an auto action on this relaunch.
			mFirstAutoAction = false;
			// The extra is removed so that a later onCreate with the same intent does not resume
			// again.
			getIntent().removeExtra(EXTRA_SAVE_LOG_TO_SD);
			if (SER_REPORT_FILE_NAME_FILE != null) {
				Log.e(TAG, "SER_REPORT_FILE_NAME_FILE size is "
						+ SER_REPORT_FILE_NAME_FILE.length() + " bytes");
			}
			// The main file is rewritten before every run; if that write was cut short, the .tmp
			// copy holds the previous run's Report.
			report = (Report) getSerializeObj(SER_REPORT_FILE_NAME_FILE);

			if (report == null) {
				if (SER_REPORT_FILE_NAME_FILE_TMP != null) {
					Log.e(TAG, "SER_REPORT_FILE_NAME_FILE_TMP size is "
							+ SER_REPORT_FILE_NAME_FILE_TMP.length()
							+ " bytes");
				}
				report = (Report) getSerializeObj(SER_REPORT_FILE_NAME_FILE_TMP);
				if (report != null) {
					Log.e(TAG, "!!!get older serialized Report Obj");
				} else {
					Log.e(TAG, "!!!can't get older serialized Report Obj");
				}
			}

			if (report != null) {
				Log.e(TAG, "get serialized Report Obj");
				// Handing the restore to MONKEY_REBOOT lets h rebuild mCounter and the loop
				// counters from the Report.
				h.sendEmptyMessage(MONKEY_REBOOT);
				// Dismisses the keyguard so runs can continue on a locked device after restart.
				this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			} else {
				// With no Report nothing can resume, so the test is ended and logs are still
				// copied.
				Log.e(TAG,
						"can't deserialize, stop all test, and can't gen report ");
				showNotification("Can't deserialize Obj !!! Stop all test, and can't gen report");
				endCounter();
				saveLogToSD(true, null);
			}

		}

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		mProximitySensorEventListener = new SensorEventListener() {
			// Keeps a second pattern-mode thread from starting while one is still running.
			boolean intoPatternTest = false;

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Readings are ignored unless a recording session is active.
				if (!isUnderRecording) {
					return;
				}
				// True when exactly one of isRecording and isRecordingDone is set, for example the
				// defaults false and true.
				if ((isRecordingDone && !isRecording)
						|| (!isRecordingDone && isRecording)) {
					Log.i(TAG, "isRecording=" + isRecording + " isRecordingDone="
							+ isRecordingDone + " isUnderRecording:"
							+ isUnderRecording);
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
						mDistance = event.values[0];
						long currentTime = SystemClock.elapsedRealtime();
						long timeGap =currentTime-mPreProximitySensorChangeTime;
						mPreProximitySensorChangeTime = currentTime;
						// A reading of 0.0 starts pattern mode on a new thread; any other reading
						// only updates mDistance and the time gap.
						if (mDistance == 0.0f && !intoPatternTest) {
							intoPatternTest = true;
							new Thread() {
								public void run() {
									try {
										Log.e(TAG,
												"start thread to monitor proximity...");
										// Adds PATTERN_MODE to the server's current flags instead
										// of replacing them.
										socketServer
												.setFlag(socketServer.recordFlag
														| SocketServer.PATTERN_MODE);

									} catch (Exception e) {
										e.printStackTrace();
									}
									intoPatternTest = false;
								}
							}.start();
						}
						Log.e(TAG,
								"got proximity sensor state changed(" + "distance:"
										+ mDistance + ";" + "current time:"+currentTime
										+";timeGap:"
										+ timeGap 
										+ ")...");
					}
				}
			}
		};

		// The settings dialog is skipped for the reboot action, for auto actions and once the user
		// chose not to see it again.
		if (!mAction.equals("com.fitdc.autotesting.AB_REBOOT")
				&& !prefs.getBoolean(PREF_KEY_INITIAL_DIALOG, false)
				&& !mAction.equals(AUTOACTION)) {
			LayoutInflater factory = LayoutInflater.from(this);
			View myView = factory.inflate(R.layout.initial, null);

			final RadioButton withSensor = (RadioButton) myView
					.findViewById(R.id.withSensor);

			final RadioButton withoutSensor = (RadioButton) myView
					.findViewById(R.id.withoutSensor);

			final RadioButton chipsetMTK = (RadioButton) myView
					.findViewById(R.id.chipsetMTK);

			final RadioButton chipsetQC = (RadioButton) myView
					.findViewById(R.id.chipseQC);

			final CheckBox show_setting_dialog_cb = (CheckBox) myView
					.findViewById(R.id.show_setting_dialog_cb);

			// Preselects the radio buttons from the stored values, defaulting to with-sensor and
			// "QC".
			boolean sensor = prefs.getBoolean(PREF_KEY_SENSOR, true);
			String chipset = prefs.getString(PREF_KEY_CHIPSET, "QC");

			if (sensor) {
				withSensor.setChecked(true);
			} else {
				withoutSensor.setChecked(true);
			}

			if (chipset.equals("QC")) {
				chipsetQC.setChecked(true);
			} else {
				chipsetMTK.setChecked(true);
			}

			// Saves both choices on OK; the opt-out flag is only ever set to true here, never
			// cleared.
			DialogInterface.OnClickListener settingClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					boolean sensorChecked = false;
					String chipsetName = "QC";
					if (withSensor.isChecked()) {
						sensorChecked = true;
					} else if (withoutSensor.isChecked()) {
						sensorChecked = false;
					}

					prefs.edit().putBoolean(PREF_KEY_SENSOR, sensorChecked)
							.commit();

					if (chipsetQC.isChecked()) {
						chipsetName = "QC";
					} else if (chipsetMTK.isChecked()) {
						chipsetName = "MTK";
					}

					prefs.edit().putString(PREF_KEY_CHIPSET, chipsetName)
							.commit();

					if (show_setting_dialog_cb.isChecked()) {
						prefs.edit()
								.putBoolean(PREF_KEY_INITIAL_DIALOG, true)
								.commit();
					}

				}
			};

			AlertDialog.Builder initialDialogBuilder = new AlertDialog.Builder(
					this);
			initialDialogBuilder.setView(myView);
			// Not cancelable, so the dialog closes only through OK and the choices are always
			// saved.
			initialDialogBuilder.setCancelable(false);
			initialDialogBuilder.setPositiveButton("OK", settingClickListener);
			AlertDialog initialDialog = initialDialogBuilder.create();
			initialDialog.show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// Refreshes the loop field from the last accepted value each time the screen returns.
		loopCountEditText.setText(String.valueOf(prefs.getInt(PREF_KEY_LOOP_COUNT, 1)));
		Log.i(TAG, "isUnderRecording : " + isUnderRecording);
		// While recording, the screen sends the user straight back to the home screen so the
		// recorded app stays in front.
		if (isUnderRecording) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			setUI();
			// Reloads the script list, which also brings recordList in line with the files on
			// storage.
			getFileDir(rootPath);
			Log.e(TAG, "onResume  action = " + mAction);
			// Auto action starts once per activity instance; mFirstAutoAction stays false
			// afterwards.
			if (mAction.equals(AUTOACTION) && mFirstAutoAction) {
				mFirstAutoAction = false;
				mAutoActionPath = getIntent().getStringExtra("path");
				Log.i(TAG, "[Auto Action] Path : " + mAutoActionPath);
				if (mAutoActionPath == null) {
					Toast.makeText(mContext, "No AutoAction Path !!!", Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					// The threshold is read here because autoStart bypasses the start button that
					// normally reads it.
					prThreshold = prefs.getInt("pr_threshold_key", 90);
					autoStart();
				}
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Saves the run settings of the list before the receiver is dropped; the write happens on
		// its own thread.
		saveRecord();
		unregisterReceiver(mTTBroadCastReceiver);
	}

	/**
	 * Serializes recordList on a background thread so the UI thread does not block on file I/O;
	 * the result is only logged.
	 */
	public void saveRecord() {
		new Thread() {
			@Override
			public void run() {
				boolean serResult = setSerializeObj(
						SER_LISTITEMRECORD_FILE_FILE, recordList);
				Log.i(TAG, "serialize listItemRecord "
						+ (serResult ? "success" : "failure"));
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOK = false;

		// Back is swallowed while recording or while the test property is set, so the activity is
		// not left mid-test.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isUnderRecording
					|| SystemProperties.getInt(SYS_PROP_MONKEY_REBOOT, 0) > 0) {
				Log.i(TAG, "do not allow back key when recording");
			} else {
				isOK = super.onKeyDown(keyCode, event);
			}
		} else {
			isOK = super.onKeyDown(keyCode, event);
		}
		return isOK;
	}

	/**
	 * Parses mAutoActionPath/config.xml, then starts the test or shows the error and finishes.
	 * LoopCount is required and must be 1 to 250; MemoryChecker and MemoryThreshold are stored
	 * only when exactly one element exists, and LogPathName is optional. For example, LoopCount
	 * 300 parses but sets xmlError, so the finally block finishes the activity.
	 */
	public void autoStart() {
		String err = "";
		// stays set until a legal LoopCount was read; later parse errors do not stop the test
		boolean xmlError = true;
		try {
			Log.i(TAG, "[Auto Action] autoStart()");
			// Resets the stop flag and counters so leftovers from an earlier test cannot leak into
			// this one.
			forceStopFlag = false;
			mTotalLoopCount = 0;
			mloopCount = 0;
			DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder mDocumentBuilder = mDocumentBuilderFactory
					.newDocumentBuilder();
			File xmlFile = new File(mAutoActionPath + "/config.xml");
			if (xmlFile.exists() && xmlFile.isFile()) {
				Document mDocument = mDocumentBuilder.parse(xmlFile);
				Element mElement = mDocument.getDocumentElement();
				mMissionName = mElement.getAttribute("MissionName");
				Log.i(TAG, "mMissionName = " + mMissionName);
				// Takes the first LoopCount element; a missing element or non-number ends up in
				// the catch blocks below.
				mTotalLoopCount = Integer.parseInt(mDocument
						.getElementsByTagName("LoopCount").item(0)
						.getTextContent());
				xmlError = mTotalLoopCount <= 0 || mTotalLoopCount > 250;

				// ML setting
				NodeList mML = mDocument
						.getElementsByTagName("MemoryChecker");
				// The boolean is read with parseBoolean, so any text other than "true" in any case
				// stores false.
				if (mML.getLength() == 1) {
					prefs.edit()
							.putBoolean(
									"memory_leak_mode_key",
									Boolean.parseBoolean(mML.item(0)
											.getTextContent().trim()))
							.commit();
				}

				// ml_threshold_key
				NodeList mTH = mDocument
						.getElementsByTagName("MemoryThreshold");
				if (mTH.getLength() == 1) {
					prefs.edit()
							.putInt("ml_threshold_key",
									Integer.parseInt(mTH.item(0)
											.getTextContent().trim()))
							.commit();
				}

				// Log Folder name
				NodeList mLogPathName = mDocument
						.getElementsByTagName("LogPathName");
				Log.i(TAG, "NodeList:" + mLogPathName.toString());

				// item(0) is null when no LogPathName exists, which keeps the previous
				// logPathName.
				Node logPathNode = mLogPathName.item(0);

				if (logPathNode != null) {
					logPathName = logPathNode.getTextContent().trim();
					Log.i(TAG, "node = " + logPathNode.toString());
					Log.i(TAG, "logPathName = " + logPathName);
				} else {
					Log.i(TAG, "node = null");
				}

			} else {
				throw new FileNotFoundException();
			}
		} catch (NumberFormatException NFE) {
			err = "config.xml LoopCount is illegal, it must be > 0 and <= 250 integer";
			Log.i(TAG, "[Auto Action] " + err);
			NFE.printStackTrace();
		} catch (java.io.FileNotFoundException FNFE) {
			err = "config.xml was not found";
			Log.i(TAG, "[Auto Action] " + err);
			FNFE.printStackTrace();
		} catch (SAXException saxe) {
			err = "config.xml might not a correct xml document";
			Log.i(TAG, "[Auto Action] " + err);
			saxe.printStackTrace();
		} catch (Exception ex) {
			err = "got Exception";
			ex.printStackTrace();
		} finally {
			// The finally block always ends in exactly one of startTest or an error toast followed
			// by finish.
			if (!xmlError) {
				startTest();
			} else {
				Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();
				Toast.makeText(mContext, "[1] congig.xml got some error!!!", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick() v.getId():" + v.getId());
		// Reset for every click so the IR button's value does not carry over to a later plain
		// recording.
		status = PROXIMITY_SENSOR;
		switch (v.getId()) {
		// No break here: the IR button falls through to the plain prepare case after setting
		// INPUT_DISPATCHER.
		case R.id.prepare_IR_start_button_id:
			status = INPUT_DISPATCHER;

		case R.id.prepare_start_button_id:
			isUnderRecording = true;
			Log.i(TAG, "isUnderRecording=" + isUnderRecording);
			// setUI now disables the start and name controls because isUnderRecording is set.
			setUI();
			if (isUnderRecording) {
				String logName = fileNameEditText.getText().toString().trim();
				fileNameEditText.getText().clear();
				// An empty name or one outside fileNameReg is replaced by a timestamp from
				// getDate.
				if (logName.equals("") || !logName.matches(fileNameReg)) {
					logName = getDate();
					Log.i(TAG, "input illegal file name");
					Toast.makeText(
							this,
							resources.getText(R.string.illegal_name_toast)
									+ " " + logName, Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent("android.intent.action.autotesting.start");
				intent.putExtra("status", status);
				mContext.sendBroadcast(intent);

				// Status 1 on this broadcast is sent when a recording or test starts; endCounter
				// sends 0.
				Intent i = new Intent(
						"android.intent.action.autotesting.menuvelocity");
				i.putExtra("status", 1);
				mContext.sendBroadcast(i);
				Log.i(TAG, "send intent " + i);

				// A new receiver is registered on every recording start;
				// unregisterRTBroadcastReceiver removes it.
				mRTBroadcastReceiver = new RecordingTimeBroadcastReceiver();
				IntentFilter RTFilter = new IntentFilter(ACTION_AM_NOTIFICATION);
				registerReceiver(mRTBroadcastReceiver, RTFilter);
				// Shows the progress dialog now and queues its dismissal two seconds later on the
				// same handler.
				h.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
				h.sendEmptyMessageDelayed(DISMISS_PROGRESS_DIALOG, 2*1000);
				Intent homeIntent = new Intent();
				homeIntent.setAction(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(homeIntent);
				Intent homeIntent2 = new Intent();
				homeIntent2.setAction(Intent.ACTION_MAIN);
				homeIntent2.addCategory(Intent.CATEGORY_HOME);
				startActivity(homeIntent2);

				sensorOK = prefs.getBoolean(PREF_KEY_SENSOR, true);
				Log.e(TAG, "register proximity sensor");
				// Without a sensor, or with the sensor setting off, sensorOK becomes false and the
				// recording thread enables pattern mode itself.
				if (mProximitySensor != null && sensorOK) {
					mSensorManager.registerListener(
							mProximitySensorEventListener, mProximitySensor,
							SensorManager.SENSOR_DELAY_NORMAL);
				} else {
					Log.e(TAG, "There is no mSensorManager....");
					sensorOK = false;
				}
				Utility u = Utility.getUtility(this);
				
				u.showHint(sensorOK ? R.string.hint : R.string.hint_no_sensor);
				
				// logName is assigned twice, so it cannot be captured by the thread below; this
				// copy is effectively final.
				String name = logName;
				Thread t = new Thread() {
					public void run() {
						try {
							// The recording is written under rootPath/<name>, and h gets the
							// server's messages.
							socketServer = new SocketServer(rootPath + "/"
									+ name, h, AutoTestingMain.this);
							socketServer.start();
							if(!sensorOK){
								Log.i(TAG,"no proximity sensor and still srart");
								socketServer.setFlag(socketServer.recordFlag
				                        | SocketServer.PATTERN_MODE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				};
				t.start();
			}
			break;
		case R.id.start_test_button_id:
			Intent i = new Intent(
					"android.intent.action.autotesting.menuvelocity");
			i.putExtra("status", 1);
			mContext.sendBroadcast(i);
			Log.i(TAG, "send intent " + i);
			// The threshold is refreshed from preferences at each manual start.
			prThreshold = prefs.getInt("pr_threshold_key", 90);
			forceStopFlag = false;
			boolean valueError = false;
			// Accepts 0 to 250 and stores that value; 0 becomes Integer.MAX_VALUE, so
			// MONKEY_NEXT_LOOP keeps going until stopped. Anything unparsable or out of range
			// shows the error dialog.
			try {
				mTotalLoopCount = Integer.parseInt(loopCountEditText.getText()
						.toString().trim());

				mloopCount = 0;
				if (mTotalLoopCount < 0 || mTotalLoopCount > 250) {
					valueError = true;
				} else {
					SharedPreferences.Editor loopCountEditor = prefs.edit();
					loopCountEditor.putInt(PREF_KEY_LOOP_COUNT, mTotalLoopCount)
							.commit();
					if (mTotalLoopCount == 0) {
						mTotalLoopCount = Integer.MAX_VALUE;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				valueError = true;
			}
			if (valueError) {
				getDialog("Illegal Loop Count",
						"The vale must be between 1 and 250", false).show();
				break;
			}

			// Counts checked scripts but stops at two, the only count that matters for the log
			// size warning.
			int checkedCount = 0;
			for (ListItemRecord r : recordList) {
				if (r.itemChecked) {
					checkedCount++;
				}
				if (checkedCount >= 2) {
					break;
				}
			}

			// With two or more checked scripts, the test starts only after the user presses
			// continue.
			if (checkedCount >= 2) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("!!!");
				adb.setMessage(getString(R.string.log_size_alert_dialog_msg));
				adb.setCancelable(false);
				adb.setPositiveButton(getString(R.string.button_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i(TAG, "click continue");
								startTest();

							}
						})
						.setNegativeButton(getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.i(TAG, "click cancel");
									}
								});
				adb.create();
				adb.show();

			} else {
				startTest();
			}
			break;
		case R.id.stop_test_button_id:
			// Clearing the property first keeps a reboot during the stop from being treated as a
			// resume.
			SystemProperties.set(SYS_PROP_MONKEY_REBOOT, "0");
			if (report == null) {
				// relaunched while the property was still set: no test runs in this screen
				stopProcess();
				break;
			}
			// The run shown is getRun() + 1, and the loop part reads "loop/total".
			report.setForceStopStr("[x] Stopped manually on <"
					+ mCurrentExecutiveRecord.getItemName() + "> at run ["
					+ (mCurrentExecutiveRecord.getRun() + 1) + "/"
					+ mCurrentExecutiveRecord.getAmount() + ", " + mloopCount
					+ "/" + mTotalLoopCount + "]");
			report.setLastListItemExecutiveRecord(mCurrentExecutiveRecord);
			mCurrentExecutiveRecord.setEndTime(new Date());
			// The record is cleared after being handed to the Report as the last one.
			mCurrentExecutiveRecord = null;
			if (prefs.getBoolean(PREF_KEY_XLS_REPORT, true)) {
				Log.i(TAG, "Gen force stop report");

				report.genReport(Report.FORCE_STOP, logPathName);
				if (isMLModeEnable) {
					new MLReport(mMemoryLeakRecord, getIMEI(),
							(mAutoActionPath == null) ? rootPath
									: mAutoActionPath, mloopCount);
				}
			}
			mCounter = null;
			stopTestButton.setVisibility(View.INVISIBLE);
			// Any Monkey result that arrives later sees this flag in h and only calls stopProcess.
			forceStopFlag = true;
			stopProcess();

			break;
		}
	}

	/**
	 * Opens a dialog to change how many times the clicked script runs: either a spinner choice,
	 * stored as an index, or a typed count. The checkbox picks which control is visible and which
	 * value OK saves, and the list and saved records are refreshed afterwards.
	 */
	protected void onListItemClick(ListView l, View v, final int position,
			final long id) {
		super.onListItemClick(l, v, position, id);
		LayoutInflater inflater = LayoutInflater.from(this);
		View modifyRunTimeDialog = inflater.inflate(
				R.layout.modify_run_time_dialog, null);
		final Spinner mSpinner = (Spinner) modifyRunTimeDialog
				.findViewById(R.id.loop_count_spinner_id);
		final EditText mEditText = (EditText) modifyRunTimeDialog
				.findViewById(R.id.count_et);
		final CheckBox mCheckBox = (CheckBox) modifyRunTimeDialog
				.findViewById(R.id.spinner_or_input_cb);
		final ListItemRecord listItemRecord = recordList.get(position);

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(modifyRunTimeDialog);
		dialog.setCancelable(true);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "onClick postive");
						if (mCheckBox.isChecked()) {
							int index = mSpinner.getSelectedItemPosition();
							listItemRecord.setItemSpinnerIndex(index);
						} else {
							// A count that does not parse is logged and the old run count is kept.
							try {
								listItemRecord.setRunTimes(Integer.parseInt(mEditText
										.getText().toString().trim()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mFileAdapter.notifyDataSetChanged();
						saveRecord();
					}
				});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		dialog.setTitle(resources.getString(R.string.run_time_prompt_text));
		dialog.show();

		// The button exists only after show(), so it is fetched here for the listeners below to
		// enable and disable.
		final Button mButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Log.i(TAG, "" + mButton);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field disables OK so no empty count can be submitted.
				if(s.length() == 0){
					Log.i(TAG,"text changed1");
					Toast.makeText(AutoTestingMain.this, "the value is illegal", 
							Toast.LENGTH_LONG).show();
					Log.i(TAG,"text changed2");
					mButton.setEnabled(false);
				}else{
					mButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.i(TAG, "checkbox changed");
						if (isChecked) {
							mButton.setEnabled(true);
							mSpinner.setVisibility(View.VISIBLE);
							mEditText.setVisibility(View.GONE);
							// An index of -1 means no spinner choice was stored yet, so the first
							// entry is shown.
							if (listItemRecord.getItemSpinnerIndex() == -1) {
								mSpinner.setSelection(0, true);
							} else {
								mSpinner.setSelection(
										listItemRecord.getItemSpinnerIndex(),
										true);
							}
						} else {
							mSpinner.setVisibility(View.GONE);
							mEditText.setVisibility(View.VISIBLE);
							mEditText.setText(Integer.toString(listItemRecord
									.getRunTimes()));
						}
					}
				});
		// Setting true first and then the real state makes the listener run at least once: with
		// index -1 the second call unchecks and shows the text field, otherwise the first call
		// already showed the spinner.
		mCheckBox.setChecked(true);
		mCheckBox
				.setChecked(listItemRecord.getItemSpinnerIndex() != -1);
	}

	/**
	 * Opens the file in any app that handles ACTION_VIEW for a broad MIME type from getMIMEType.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else {
			type = "*";
		}
		type += "/*";
		return type;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent()");
	}

	/**
	 * Contains only digits, hyphens and an underscore, so it matches fileNameReg and can replace
	 * an illegal recording name.
	 */
	public static String getDate() {
		Date date = new Date();
		SimpleDateFormat simpleDate = new SimpleDateFormat(
				"yyyy-MM-dd_HH-mm-ss");
		String day = simpleDate.format(date);
		return day;
	}

	/**
	 * Human-readable form used in failure notifications and logs.
	 */
	public static String getDate1(Date date) {
		SimpleDateFormat simpleDate = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		String day = simpleDate.format(date);
		return day;
	}

	/**
	 * Lists plain files in filePath and makes recordList match them. Records whose paths still
	 * exist stay in their order, new files are appended checked with run setting 0, and records
	 * for vanished files are removed. Each script also gets a companion folder at its path plus
	 * postFolderName. Example: records [A, B] and files [B, C] give [A, B, C], then [B, C].
	 */
	private void getFileDir(String filePath) {
		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		File f = new File(filePath);
		// A missing folder is created and opened to all users before listing.
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
			f.setReadable(true, false);
			f.setExecutable(true, false);
			f.setWritable(true, false);
			Log.i(TAG, "mkdir : " + filePath);
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				// Runs on its own thread, so permission updates may finish after the listing
				// below.
				Utility.updateFolderPermission(filePath);
			}
		};
		t.start();

		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Companion folders are directories and so never show up as scripts.
				if (file.isFile()) {
					items.add(file.getName());
					paths.add(file.getPath());
				}
			}
		}

		if (recordList != null) {
			// One flag per record present before new files are appended; records added below lie
			// past this array and are kept.
			boolean[] flag = new boolean[recordList.size()];
			int maxSize = recordList.size();

			for (String path : paths) {
				boolean isExist = false;
				int j = 0;
				for (; j < maxSize; j++) {

					ListItemRecord r = recordList.get(j);
					if (r.getItemPath().equals(path)) {
						isExist = true;
						flag[recordList.indexOf(r)] = true;
						break;
					}

				}

				File pFolder = new File(path + postFolderName);
				if ((pFolder != null) && (!pFolder.exists())) {
					pFolder.mkdir();
					pFolder.setReadable(true, false);
					pFolder.setExecutable(true, false);
					pFolder.setWritable(true, false);
				}

				if (!isExist) {
					String item_name = path.substring(path.lastIndexOf("/") + 1);
					ListItemRecord r = new ListItemRecord(true, 0,
							item_name, path, resources);
					recordList.add(r);
				}
			}

			// Removal runs from the highest index down so earlier indexes stay valid while
			// deleting.
			for (int j = flag.length - 1; j >= 0; j--) {
				if (!flag[j]) {
					recordList.remove(j);
				}
			}

		} else {
			recordList = new ArrayList<ListItemRecord>();
			for (String path : paths) {
				String item_name = path.substring(path.lastIndexOf("/") + 1);
				ListItemRecord r = new ListItemRecord(true, 0, item_name,
						path, resources);
				recordList.add(r);
			}
		}

		// A new adapter is set each time, so the list always shows the reconciled recordList.
		mFileAdapter = new FileAdapter(this, recordList);
		setListAdapter(mFileAdapter);
	}



	/**
	 * Offers Rename, Delete and every "_fail.jpg" picture in the script's companion folder;
	 * choices from index 2 up open that picture. Rename and Delete change the script file, its
	 * companion folder, recordList and the media scan, then rebuild the list.
	 */
	private void longPressFileHandle(final int position) {

		final File file = new File(recordList.get(position).getItemPath());

		final File fileFolder = new File(recordList.get(position).getItemPath()
				+ postFolderName);
		List<CharSequence> options = new ArrayList<CharSequence>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					LayoutInflater factory = LayoutInflater
							.from(AutoTestingMain.this);
					myView = factory.inflate(R.layout.rename_alert_dialog, null);
					renameEditText = (EditText) myView.findViewById(R.id.mEdit);
					renameEditText.setText(file.getName());
					DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							String modName = renameEditText.getText()
									.toString();
							String pFile = file.getParentFile().getPath() + "/";
							String newPath = pFile + modName;
							// New names must match fileNameReg, the same rule used for recording
							// names.
							if (!modName.matches(fileNameReg)) {
								Toast.makeText(
										AutoTestingMain.this,
										modName
												+ " "
												+ resources
														.getString(R.string.illegal_rename_toast)
												+ " " + fileNameReg,
										Toast.LENGTH_LONG).show();

							} else {
								if (new File(newPath).exists()) {

									// Renaming to the current name does nothing.
									if (modName.equals(file.getName())) {
										return;
									}

									new AlertDialog.Builder(AutoTestingMain.this)
											.setTitle("!!!")
											.setMessage(
													"The file was existed. Do you want to override?")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															ListItemRecord listItemRecord = recordList
																	.get(position);
															ListItemRecord listItemRecord_tmp;
															ListItemRecord listItemRecord_target = null;

															// Finds the record that already owns the target
															// name; if several match, the last one found is
															// removed.
															for (Iterator iterator = recordList
																	.iterator(); iterator
																	.hasNext();) {
																listItemRecord_tmp = (ListItemRecord) iterator
																		.next();
																if (listItemRecord_tmp
																		.getItemName()
																		.equals(modName)) {
																	listItemRecord_target = listItemRecord_tmp;
																}

															}
															recordList
																	.remove(listItemRecord_target);
															listItemRecord
																	.setItemName(modName);
															listItemRecord
																	.setItemPath(newPath);
															String filePath = file
																	.getPath();
															file.renameTo(new File(
																	newPath));
															Utility.fileScan(
																	filePath,
																	mContext);
															File oldPicFolder = new File(
																	file.toString()
																			+ postFolderName);
															File newPicFolder = new File(
																	newPath
																			.toString()
																			+ postFolderName);
															// The target's companion folder is deleted first so
															// the old folder can be renamed onto its path.
															ArrayList<String> fileList = deleteFolder(newPicFolder);
															for (Iterator iterator = fileList
																	.iterator(); iterator
																	.hasNext();) {
																String str = (String) iterator
																		.next();
																Utility.fileScan(
																		str,
																		mContext);
															}
															ArrayList<String> sourceFiles = new ArrayList<String>();
															for (File sourceFile : oldPicFolder
																	.listFiles()) {
																sourceFiles.add(sourceFile
																		.getPath());
															}
															oldPicFolder
																	.renameTo(newPicFolder);
															setUI();
															getFileDir(pFile);
															Utility.folderScan(
																	file.getParent(),
																	mContext);
														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {

														}
													}).show();

								} else {
									// No conflict: the record, script file and companion folder
									// are renamed without a prompt.
									ListItemRecord listItemRecord = recordList
											.get(position);
									listItemRecord.setItemName(newPath
											.substring(newPath.lastIndexOf("/") + 1));
									listItemRecord.setItemPath(newPath);
									String filePath = file.getPath();
									file.renameTo(new File(newPath));
									Utility.fileScan(filePath, mContext);
									File f = new File(file.toString()
											+ postFolderName);
									f.renameTo(new File(newPath.toString()
											+ postFolderName));
									getFileDir(pFile);
									Utility.updateFolderPermission(file
											.getParent());
									Utility.folderScan(file.getParent(),
											mContext);

								}
							}
						}
					};

					AlertDialog.Builder modifyDialogBuilder = new AlertDialog.Builder(
							AutoTestingMain.this);
					modifyDialogBuilder.setView(myView);
					modifyDialogBuilder.setPositiveButton("Ok", listener2);
					modifyDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}

							});
					modifyDialogBuilder.create();
					modifyDialogBuilder.show();

				} else if (which == 1) {
					new AlertDialog.Builder(AutoTestingMain.this)
							.setTitle("!!!")
							.setMessage("Do you want to delete the file ?")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											// The record is removed before the list is rebuilt, so
											// getFileDir does not see a vanished path.
											recordList.remove(position);
											file.delete();
											String filePath = file.getPath();
											Utility.fileScan(filePath,
													AutoTestingMain.this);
											File f = new File(filePath
													+ postFolderName);
											ArrayList<String> fileList = deleteFolder(f);
											for (Iterator iterator = fileList
													.iterator(); iterator
													.hasNext();) {
												String str = (String) iterator
														.next();
												Utility.fileScan(str,
														AutoTestingMain.this);
											}
											setUI();
											getFileDir(file.getParent());

										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).show();
				} else {
					File f = new File(fileFolder, options.get(which).toString());
					f.setReadable(true, false);
					Log.i(TAG, f.getAbsolutePath());
					openFile(f);
				}
			}
		};

		options.add("Rename");
		options.add("Delete");
		// Picture names are added after the two fixed entries, matching the which >= 2 branch
		// above.
		for (File f : fileFolder.listFiles()) {
			if (f.getName().contains("_fail.jpg")) {
				options.add(f.getName());
			}
		}
		CharSequence[] charSequence = options
				.toArray(new CharSequence[options.size()]);
		new AlertDialog.Builder(this).setItems(charSequence, listener).show();
	}

	/**
	 * Sets enabled states from free space, recording state and the test property. Unmounted
	 * storage shows a dialog that finishes the activity; under SDCARD_SIZE megabytes shows a
	 * one-time warning and blocks new recordings. The property check comes last so a running test
	 * locks every control except Stop.
	 */
	private void setUI() {
		boolean isEnable = false;
		long freeSpace = getFreeSpace();
		if (freeSpace == -1) {
			SDCondition = SD_UNMOUNTED;
			Log.i(TAG, "SD Card unmounted");
			AlertDialog.Builder dialog = getDialog("SD-Card Was Not Found",
					"Mount the SD-Card and try it again", true);
			dialog.show();
		} else {
			if (freeSpace >= SDCARD_SIZE) {
				SDCondition = SD_ENOUGH_SPACE;
				Log.i(TAG, "enugh SD Card space");
				showLessSpaceDialog = true;
			} else {
				SDCondition = SD_LESS_SPACE;
				Log.i(TAG, "no enugh SD Card space");
				if (showLessSpaceDialog) {
					showLessSpaceDialog = false;
					AlertDialog.Builder dialog = getDialog(
							"Need More Free Space to start Recording",
							"Must have at least 50 MB of free space on SD-Card",
							false);
					dialog.show();
					Log.i(TAG, "#no enough sdcard sapce");
				} else {
					Log.i(TAG, "no enough sdcard sapce");
				}
			}
		}

		// -1 for unmounted storage is below 50 as well, so one comparison covers both cases.
		isEnable = freeSpace >= SDCARD_SIZE;
		Log.i(TAG, "SD Card : "
				+ ((freeSpace >= 0) ? (freeSpace + " MB Free") : "Unmounted"));
		Log.i(TAG, "isUnderRecording : " + isUnderRecording);
		if (!isUnderRecording) {
			startTestButton.setEnabled(true);
			stopTestButton.setVisibility(View.GONE);
			loopCountEditText.setEnabled(true);
			getListView().setEnabled(true);
			prepareStartButton.setText(R.string.prepare_start_button_on_text);
			prepareIRStartButton
					.setText(R.string.prepare_IR_start_button_on_text);
		} else {
			startTestButton.setEnabled(false);
			stopTestButton.setVisibility(View.GONE);
			loopCountEditText.setEnabled(false);
			getListView().setEnabled(true);
		}
		prepareStartButton.setEnabled(!isUnderRecording && isEnable);
		prepareIRStartButton.setEnabled(!isUnderRecording && isEnable);
		fileNameEditText.setEnabled(!isUnderRecording && isEnable);

		// Overrides the states set above while a test loop is marked as running.
		if (SystemProperties.getInt(SYS_PROP_MONKEY_REBOOT, 0) > 0) {
			stopTestButton.setVisibility(View.VISIBLE);
			prepareStartButton.setEnabled(false);
			prepareIRStartButton.setEnabled(false);
			startTestButton.setEnabled(false);
			fileNameEditText.setEnabled(false);
			loopCountEditText.setEnabled(false);
			getListView().setEnabled(false);
		}
	}

	/**
	 * Builds a non-cancelable message dialog whose only button optionally finishes the activity;
	 * callers call show().
	 */
	private AlertDialog.Builder getDialog(String topic, String message, final boolean finish) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							finish();
						}
					}
				}).setMessage(message).setTitle(topic).setCancelable(false);
		dialog.create();
		return dialog;

	}

	/**
	 * Free megabytes on external storage, rounded down, or -1 when not mounted; 12800 free blocks
	 * of 4096 bytes give 52428800 bytes, which is 50.
	 */
	private long getFreeSpace() {

		long memSize = -1;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = mediaPath;
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			memSize = availableBlocks * blockSize / 1024 / 1024;
		}

		return memSize;
	}

	/**
	 * Deletes the folder's direct children and then the folder, returning the deleted paths for
	 * media scanning; returns null when given no directory.
	 */
	public static ArrayList<String> deleteFolder(File folder) {
		ArrayList<String> deleteFiles = new ArrayList<String>();
		if (folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				file.delete();
				deleteFiles.add(file.getPath());
			}
			folder.delete();
		} else {
			deleteFiles = null;
		}
		return deleteFiles;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		Log.i(TAG, "onCreateOptionsMenu(Menu menu)");
		return true;
	}

	/**
	 * The first two menu items are disabled while the test property is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, "onPrepareOptionsMenu(Menu menu)");
		if (SystemProperties.getInt(SYS_PROP_MONKEY_REBOOT, 0) > 0) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(false);
		} else {
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemPrefs:
			startActivity(new Intent(this, PrefsActivity.class));
			break;
		case R.id.itemSaveLog:
			new AlertDialog.Builder(AutoTestingMain.this)
					.setTitle("Are you sure to save log to SD")
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Log.i(TAG, "cancel saving log to SD ");
								}

							})
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Manual save: the flag is false, so the copy-finished
									// broadcast resumes only if a Counter is active.
									saveLogToSD(null);
									Log.i(TAG, "start saving log to SD ");
								}
							}).show();

			break;
		case R.id.itemAboutTool:
			// The version text comes from the string resource, not from TAG.
			String message = "version : " + resources.getString(R.string.tool_version) + "\n\n" 
								+ resources.getString(R.string.about_tool_text);
			getDialog("AutoTesting", message, false).show();
			break;
		}
		return true;
	}

	/**
	 * Builds the non-cancelable countdown dialog shown between runs; CountingTimer continues when
	 * it runs out. Its Stop button ends the test: it closes the record that last ran, writes a
	 * force-stop Report and ML report, and calls endCounter. Pressing Stop dismisses the dialog,
	 * so the timer then finds it hidden and sends nothing.
	 */
	private AlertDialog getAlertDialog(String title, String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setIcon(R.drawable.ic_launcher);
		adb.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				synchronized (mMonkey) {
					ListItemExecutiveRecord tmpItemExecutiveRecord = null;
					// If the stop button was already used, only stopProcess runs.
					if (forceStopFlag) {
						stopProcess();
					} else {
						// Null means the loop's last script finished, so the record the Counter
						// reports as the previous one gets the end time.
						if (mCurrentExecutiveRecord == null) {
							Date date = new Date();

							mOlderCurrentExecutiveRecord = mCounter
									.getOlderExecutiveRecord();
							if (mOlderCurrentExecutiveRecord != null) {
								mOlderCurrentExecutiveRecord.setEndTime(date);
							}
							Log.i(TAG,
									"Stop  remaining "
											+ (mTotalLoopCount - mloopCount)
											+ " loop");
							tmpItemExecutiveRecord = mOlderCurrentExecutiveRecord;
						} else {
							Log.i(TAG, "Stop Monkey Test on <"
									+ mCurrentExecutiveRecord.getItemName()
									+ "> run "
									+ mCurrentExecutiveRecord.getRun() + " ("
									+ mloopCount + "/" + mTotalLoopCount + ")");
							Date date = new Date();
							// At run 0 the current record has not started, so the one before it in
							// the Counter's list is closed instead.
							if (mCurrentExecutiveRecord.getRun() == 0) {
								int index = mCounter.getList().indexOf(
										mCurrentExecutiveRecord) - 1;
								mCurrentExecutiveRecord = mCounter.getList()
										.get(index);
							}
							mCurrentExecutiveRecord.setEndTime(date);
							tmpItemExecutiveRecord = mCurrentExecutiveRecord;
						}

						mFileAdapter.notifyDataSetChanged();

						report.setForceStopStr("[x] Stopped Manually on <"
								+ tmpItemExecutiveRecord.getItemName()
								+ "> at run ["
								+ tmpItemExecutiveRecord.getRun() + "/"
								+ tmpItemExecutiveRecord.getAmount() + ", "
								+ mloopCount + "/" + mTotalLoopCount + "]");
						report.setLastListItemExecutiveRecord(tmpItemExecutiveRecord);
						if (prefs.getBoolean(PREF_KEY_XLS_REPORT, true)) {
							Log.i(TAG, "Gen force stop report");
							report.genReport(Report.FORCE_STOP, logPathName);
							if (isMLModeEnable) {
								new MLReport(mMemoryLeakRecord,
										getIMEI(),
										(mAutoActionPath == null) ? rootPath
												: mAutoActionPath, mloopCount);
							}
						}
						endCounter();
						setUI();
					}
				}
			}
		});
		adb.setCancelable(false);
		return adb.create();
	}

	/**
	 * Runs on a worker thread and blocks it for the whole Monkey run. It sends the device home
	 * twice, waits 2110 ms, loads Monkey with the script's companion folder, attaches the
	 * memory-leak case if enabled and runs the command. Results reach the activity as messages to
	 * h, not through the return value.
	 */
	private void runMonkey(String command, String scriptFolder) {
		mMonkey = null;
		Intent popupintent = new Intent();
		popupintent.setAction(Intent.ACTION_MAIN);
		popupintent.addCategory(Intent.CATEGORY_HOME);
		startActivity(popupintent);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		try {
			Thread.sleep(2110);
			mMonkey = Monkey.main(h, scriptFolder);

			if (isMLModeEnable) {
				mMonkey.setCaseML(mCaseML);
			}

			Log.i(TAG, "run monkey command : " + command);
			// Resets the shared static failure cause before each run so an earlier failure does
			// not carry over.
			Monkey.mFailCause = MONKEY_SUCCESS;
			int resultCode = mMonkey.run(command.split(" "));

			Log.i(TAG, "resultCode : " + resultCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showNotification(String msg, int icon) {

		Intent intent = new Intent();

		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification.Builder(this)
				.setContentTitle("AutoTesting").setContentText(msg)
				.setSmallIcon(icon).setTicker(msg).setContentIntent(pi)
				.setAutoCancel(true).setLights(0xffffffff, 1000, 1000)
				.setVibrate(new long[] { 100, 400, 200, 400 }).getNotification();

		// The id is the current time in milliseconds cut to int, so each notification gets its own
		// id instead of replacing the last.
		notificationManager.notify((int) new Date().getTime(), notification);
	}

	private void showNotification(String msg) {
		showNotification(msg, R.drawable.ic_launcher);
	}

	/**
	 * Starts CopyClass to copy logs into folder, passing the chipset preference as "type". The
	 * flag tells the copy-finished branch of TestingTimeBroadcastReceiver whether this came from
	 * the reboot path.
	 */
	private void saveLogToSD(boolean boolVal, String folder) {
		Log.i(TAG, "Saving log to SD");
		mCall_from_monkey_reboot = boolVal;
		Intent i = new Intent();
		i.putExtra("folder", folder);
		i.putExtra("type", prefs.getString(PREF_KEY_CHIPSET, "QC"));
		i.setClass(mContext, CopyClass.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("purpose", "copytosd");
		startActivity(i);
	}

	private void saveLogToSD(String folder) {
		saveLogToSD(false, folder);
	}

	TestingTimeBroadcastReceiver mTTBroadCastReceiver;
	RecordingTimeBroadcastReceiver mRTBroadcastReceiver;

	/**
	 * Ends a test: sends status 0, removes the hint, clears the test property, starts a background
	 * scan of the output folders, and deletes the serialized Report and ML files so no later
	 * launch resumes. Then it clears the Counter and the current record and refreshes the UI.
	 */
	public void endCounter() {

		Intent i = new Intent(
				"android.intent.action.autotesting.menuvelocity");
		i.putExtra("status", 0);
		mContext.sendBroadcast(i);
		Log.i(TAG, "send intent " + i);
		
		Utility u = Utility.getUtility(this);
		u.removeHint();

		SystemProperties.set(SYS_PROP_MONKEY_REBOOT, "0");
		Thread tt = new Thread() {
			public void run() {
				Utility.updateFolderPermission(rootPath);
				Utility.folderScan(rootPath, mContext, true);
				Utility.updateFolderPermission(mediaPath + "/temp");
				Utility.folderScan(mediaPath + "/temp", mContext, true);
			};
		};
		tt.start();
		
		boolean b1 = SER_REPORT_FILE_NAME_FILE.delete();
		boolean b2 = SER_REPORT_FILE_NAME_FILE_TMP.delete();
		mCounter = null;
		mCurrentExecutiveRecord = null;
		Log.i(TAG, "endCounter() delete SER_REPORT_FILE_NAME_FILE "
				+ (b1 ? "success" : "failure"));
		Log.i(TAG, "endCounter() delete SER_REPORT_FILE_NAME_FILE_TMP "
				+ (b2 ? "success" : "failure"));
		// Re-reading the preference decides whether the ML files are deleted too.
		isMLModeEnable = prefs.getBoolean("memory_leak_mode_key", false);
		if (isMLModeEnable) {
			b1 = SER_ML_FILE_NAME_FILE.delete();
			b2 = SER_ML_FILE_NAME_FILE_TMP.delete();
			Log.i(TAG, "endCounter() delete SER_ML_FILE_NAME_FILE "
					+ (b1 ? "success" : "failure"));
			Log.i(TAG, "endCounter() delete SER_ML_FILE_NAME_FILE_TMP "
					+ (b2 ? "success" : "failure"));
		}

		setUI();

	}

	/**
	 * Writes obj with Java serialization; returns false after any failure, in which case the file
	 * may be partly written.
	 */
	public static boolean setSerializeObj(File file, Object obj) {
		boolean bolVal = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.close();
			fos.close();
			bolVal = true;
		} catch (Exception e) {
			e.printStackTrace();
			Utility.closeQuietly(fos);
		}
		return bolVal;
	}

	/**
	 * Reads one serialized object; returns null after any failure, including a missing file, and
	 * callers then try the .tmp copy or start fresh.
	 */
	public static Object getSerializeObj(File file) {
		Object obj = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			obj = ois.readObject();
			fis.close();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.closeQuietly(fis);
		}
		return obj;
	}

	private Report report = null;

	/**
	 * Letters, digits, underscore and hyphen only, at least one character; applied to recording
	 * names and renames.
	 */
	public static String fileNameReg = "^[0-9a-zA-Z_-]+$";

	/**
	 * Runs the shell input command twice with the same key code; called for FC and ANR before the
	 * failure is recorded. Runtime.exec does not wait for the commands to finish.
	 */
	private void clickDialog() {
		Runtime r = Runtime.getRuntime();
		try {
			r.exec("input keyevent 23");
			r.exec("input keyevent 23");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Proximity sensor for IR trigger
	SensorManager mSensorManager;
	Sensor mProximitySensor;
	SensorEventListener mProximitySensorEventListener;

	/**
	 * Runs the whole test on the UI thread: flow messages move between runs and loops, and result
	 * messages record each outcome. Each failure branch checks forceStopFlag first, then updates
	 * the current record, notifies, and continues either directly or after a log copy.
	 */
	Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			boolean saveLogWhenException = prefs.getBoolean(
					PRE_LOGGING_WHEN_EXCEPTION_KEY, true);
			String failName = "";
			Date date = null;
			String msgDate = "";
			String picPath_tmp = "";
			// Result messages carry their Date in obj and a picture path in the data bundle;
			// TOAST_MSG carries its text in obj instead.
			if ((msg.obj != null) && (msg.what != TOAST_MSG)) {
				picPath_tmp = msg.getData().getString("PicPath");
				File f = new File(picPath_tmp);
				f.setReadable(true, false);
				date = (Date) msg.obj;
				msgDate = getDate1(date);
			}

			// This first switch only picks a name for the log line below.
			switch (msg.what) {
			case ACTIVITY_START:
				failName = "ACTIVITY_START";
				break;
			case SHOW_PROGRESS_DIALOG:
				failName = "SHOW_PROGRESS_DIALOG";
				break;
			case DISMISS_PROGRESS_DIALOG:
				failName = "DISMISS_PROGRESS_DIALOG";
				break;
			case TOAST_MSG:
				failName = "TOAST_MSG";
				break;

			case SOCKET_EXCEPTION:
				failName = "SOCKET_EXCEPTION";
				break;
			case START_MONITORING:
				failName = "START_MONITORING";
				break;
			case STOP_MONITORING:
				failName = "STOP_MONITORING";
				break;
			case MONKEY_SUCCESS:
				failName = "MONKEY_SUCCESS";
				break;
			case MONKEY_NEXT_RUN:
				failName = "MONKEY_NEXT_RUN";
				break;
			case MONKEY_NEXT_LOOP:
				failName = "MONKEY_NEXT_LOOP";
				break;
			case MONKEY_FC:
				failName = "MONKEY_FC";
				break;
			case MONKEY_ANR:
				failName = "MONKEY_ANR";
				break;
			case MONKEY_TOMBSTONE:
				failName = "MONKEY_TOMBSTONE";
				break;
			case MONKEY_REBOOT:
				failName = "MONKEY_REBOOT";
				break;
			case MONKEY_FAIL:
				failName = "MONKEY_FAIL";
				break;
			case MONKEY_STOP_REQUEST:
				failName = "MONKEY_STOP_REQUEST";
				break;
			case MONKEY_PR_FAIL:
			case MONKEY_PR_FAIL_PIC_NOT_EXISTED:
				failName = "MONKEY_PR_FAIL";
				break;

			}
			Log.i(TAG, "msg.what=" + msg.what + " -- " + failName);
			// Second switch: the actions for each message.
			switch (msg.what) {
			case ACTIVITY_START:
				Log.e(TAG, "activity start notification...and the" + " name is:"
						+ mControlString);
				break;
			case TOAST_MSG:

				Toast.makeText(AutoTestingMain.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				// A toast from the recording side also refreshes the UI and the script list.
				setUI();
				getFileDir(rootPath);
				break;
			case SOCKET_EXCEPTION:
				Toast.makeText(AutoTestingMain.this,
						"Plz conact FIH.StabilityTeam@HC", Toast.LENGTH_LONG)
						.show();
				showNotification("Plz conact FIH.StabilityTeam@HC");
				break;
			case SHOW_PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(AutoTestingMain.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("Under Processing");
				mProgressDialog.setMessage("Please Wait!!!");
				mProgressDialog.setIcon(R.drawable.ic_launcher);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.show();
				break;
			case DISMISS_PROGRESS_DIALOG:
				Log.i(TAG, "dismiss progress dialog");
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						try {
							mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mProgressDialog = null;
				}
				break;
			case START_MONITORING:
				Toast.makeText(AutoTestingMain.this, "Start recording",
						Toast.LENGTH_LONG).show();
				vibrator.vibrate(1000);
				break;
			case STOP_MONITORING:
				vibrator.vibrate(1000);
				break;
			case MONKEY_PR_FAIL_PIC_NOT_EXISTED:
			case MONKEY_PR_FAIL:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				// Same pattern as the other failures: count it, store the error with picture and
				// time, close the record's end time.
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.PR_FAIL, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				if (msg.what == MONKEY_PR_FAIL_PIC_NOT_EXISTED) {
					Log.i(TAG, "<" + mScriptName
							+ "> PR Fail(pic was not existed) occurred around " + msgDate
							+ " at run" + mCurrentExecutiveRecord.getRun()
							+ " (" + mloopCount + "/" + mTotalLoopCount + ")");
					showNotification("<" + mScriptName
							+ "> PR Fail(pic was not existed) occurred around " + msgDate
							+ " at run " + mCurrentExecutiveRecord.getRun()
							+ " (" + mloopCount + "/" + mTotalLoopCount + ")");

				} else {
					Log.i(TAG, "<" + mScriptName + "> PR Fail occurred around "
							+ msgDate + " at run"
							+ mCurrentExecutiveRecord.getRun() + " ("
							+ mloopCount + "/" + mTotalLoopCount + ")");
					showNotification("<" + mScriptName
							+ "> PR Fail occurred around " + msgDate
							+ " at run " + mCurrentExecutiveRecord.getRun()
							+ " (" + mloopCount + "/" + mTotalLoopCount + ")");
				}

				// With log saving on, the next run is sent when the copy-finished broadcast
				// arrives; the folder name is script_date_run-loop.
				if (saveLogWhenException) {
					saveLogToSD(mediaPath + "/" + mScriptName + "_"
							+ Utility.getDate(date) + "_"
							+ mCurrentExecutiveRecord.getRun() + "-"
							+ mloopCount + "/");
				} else {
					// Without log saving, the next run follows after two seconds.
					h.sendEmptyMessageDelayed(MONKEY_NEXT_RUN, 2000);
				}
				break;
			case MONKEY_FC:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				// Sends the key events before the failure is recorded.
				clickDialog();
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.FC, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				Log.i(TAG, "<" + mScriptName + "> FC occurred around " + msgDate
						+ " at run " + mCurrentExecutiveRecord.getRun() + " ("
						+ mloopCount + "/" + mTotalLoopCount + ")");
				showNotification("<" + mScriptName + "> FC occurred around "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				if (saveLogWhenException) {
					saveLogToSD(mediaPath + "/" + mScriptName + "_"
							+ Utility.getDate(date) + "_"
							+ mCurrentExecutiveRecord.getRun() + "-"
							+ mloopCount + "/");
				} else {
					h.sendEmptyMessageDelayed(MONKEY_NEXT_RUN, 2000);
				}
				break;
			case MONKEY_ANR:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				clickDialog();
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.ANR, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				Log.i(TAG, "<" + mScriptName + "> ANR occurred around "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " ("
						+ mloopCount + "/" + mTotalLoopCount + ")");
				showNotification("<" + mScriptName + "> ANR occurred around "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				if (saveLogWhenException) {
					saveLogToSD(mediaPath + "/" + mScriptName + "_"
							+ Utility.getDate(date) + "_"
							+ mCurrentExecutiveRecord.getRun() + "-"
							+ mloopCount + "/");
				} else {
					h.sendEmptyMessageDelayed(MONKEY_NEXT_RUN, 2000);
				}
				break;
			case MONKEY_TOMBSTONE:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.TOMBSTONE, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				Log.i(TAG, "<" + mScriptName + "> TOMBSTONE occurred around "
						+ msgDate + " at run"
						+ mCurrentExecutiveRecord.getRun() + " ("
						+ mloopCount + "/" + mTotalLoopCount + ")");
				showNotification("<" + mScriptName + "> TOMBSTONE occurred around "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				if (saveLogWhenException) {
					saveLogToSD(mediaPath + "/" + mScriptName + "_"
							+ Utility.getDate(date) + "_"
							+ mCurrentExecutiveRecord.getRun() + "-"
							+ mloopCount + "/");
				} else {
					h.sendEmptyMessageDelayed(MONKEY_NEXT_RUN, 2000);
				}
				break;
			case MONKEY_STOP_REQUEST:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.MONKEY_STOP_REQUEST, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				// A stop request clears the test property; without log saving no next run is
				// queued.
				SystemProperties.set(SYS_PROP_MONKEY_REBOOT, "0");
				Log.i(TAG, "<" + mScriptName + "> Got test stop request  "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				showNotification("<" + mScriptName
						+ "> Got test stop request " + msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				if (saveLogWhenException) {
					saveLogToSD(null);
				}
				break;
			case MONKEY_FAIL:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				mCurrentExecutiveRecord.addFailureCount();
				mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.FAIL, picPath_tmp, date);
				mCurrentExecutiveRecord.setEndTime(date);
				Log.i(TAG, "<" + mScriptName + "> Unknown Monkey Failed around "
						+ msgDate + " at run "
						+ mCurrentExecutiveRecord.getRun() + " (" + mloopCount
						+ "/" + mTotalLoopCount + ")");
				showNotification("<" + mScriptName
						+ "> Unknown Monkey Failed around" + msgDate
						+ " at run " + mCurrentExecutiveRecord.getRun() + " ("
						+ mloopCount + "/" + mTotalLoopCount + ")");
				if (saveLogWhenException) {
					saveLogToSD(null);
				} else {
					// Unlike the other failures, the next run is queued without a delay.
					h.sendEmptyMessage(MONKEY_NEXT_RUN);
				}
				break;
			case MONKEY_REBOOT:
				if (report!=null) {
					// The Counter restored from the Report carries the loop counters and the
					// record that was running.
					mCounter = report.getLastCounter();
				}
				
				// Any read failure, or a file with no matching line, counts as abnormal.
				boolean abnormal = true;
				String cause = "";
				// a power-on cause containing "0x00" marks a normal reboot
				File f = new File("/proc/poweroncause");
				try {
					BufferedReader br = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line=br.readLine())!=null) {
						if (line.indexOf("0x00")>=0) {
							abnormal = false;
							break;
						}
					}
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
					abnormal = true;
				}
				String inf = null;
				// Abnormal reboot with a Counter: the running record fails with REBOOT, the action
				// and path are restored from the Report, and the log folder name is built.
				if (mCounter != null && abnormal) {
					mCurrentExecutiveRecord = mCounter
							.getCurrentExecutiveRecord();
					mCurrentExecutiveRecord.addFailureCount();
					int run = mCurrentExecutiveRecord.getRun();
					mloopCount = mCounter.getLoopCount();
					mTotalLoopCount = mCounter.getTotalLoopCount();
					mAction = report.getAction();
					mAutoActionPath = report.getAutoActionPath();
						cause = 	" at <"
									+ mCurrentExecutiveRecord.getItemName()
									+ "> run "
									+ run 
									+" ("
									+ mloopCount
									+ "/"
									+ mTotalLoopCount 
									+")";
					Date d = new Date();
					inf = 	mediaPath 
									+ "/"
									+mCurrentExecutiveRecord.getItemName()
									+ "_" 
									+ Utility.getDate(d) 
									+ "_" 
									+ run 
									+ "-"
									+ mloopCount
									+ "/";
					mCurrentExecutiveRecord.metError(ListItemExecutiveRecord.REBOOT,"n/a",d);
					mCurrentExecutiveRecord.setEndTime(d);
					report.setForceStopStr("[x] Reboot on <"
							+ mCurrentExecutiveRecord.getItemName() 
							+ "> at run ["
							+ mCurrentExecutiveRecord.getRun() + "/"
							+ mCurrentExecutiveRecord.getAmount() +", "+ mloopCount +"/"+mTotalLoopCount+"]");
					report.setLastListItemExecutiveRecord(mCurrentExecutiveRecord);
				} else if (mCounter!=null && !abnormal){
					mCurrentExecutiveRecord = mCounter
							.getCurrentExecutiveRecord();
					mCurrentExecutiveRecord.addPassCount();
					mloopCount = mCounter.getLoopCount();
					mTotalLoopCount = mCounter.getTotalLoopCount();
					mAction = report.getAction();
					mAutoActionPath = report.getAutoActionPath();
				}
	
				isMLModeEnable = prefs.getBoolean(
						"memory_leak_mode_key", false);
				if (isMLModeEnable) {
					// Falls back to the .tmp copy, then to an empty record so later runs can still
					// add cases.
					mMemoryLeakRecord = (MemoryLeakRecord) getSerializeObj(SER_ML_FILE_NAME_FILE);
					if (mMemoryLeakRecord == null) {
						mMemoryLeakRecord = (MemoryLeakRecord) getSerializeObj(SER_ML_FILE_NAME_FILE_TMP);
					}

					if (mMemoryLeakRecord == null) {
						mMemoryLeakRecord = new MemoryLeakRecord();
						Log.i(TAG,
								"After reboot ML is null, can't resume old records  ");
					}
				}
			
				if (abnormal) {
					showNotification("Abnormal Reboot" +cause );
					Log.i(TAG, "Abnormal Reboot " + cause);
				}
				// When saving logs after an abnormal reboot, the copy-finished broadcast resumes,
				// because saveLogToSD(true, ...) sets mCall_from_monkey_reboot.
				if (abnormal && saveLogWhenException) {
					saveLogToSD(true,inf);
				} else if (report != null) {
					Log.i(TAG, "After reboot and then resume next test");
					h.sendEmptyMessage(MONKEY_NEXT_RUN);
				} else {
					Log.i(TAG,
							"After reboot report is null, can't resume next test ");
					// With no Report there is nothing to resume, so the test ends here.
					endCounter();
				}

				break;
			case MONKEY_NEXT_RUN:
				if (forceStopFlag) {
					stopProcess();
					return;
				}

				// A null record means every script in this loop has run.
				mCurrentExecutiveRecord = mCounter
						.getCurrentExecutiveRecord();
				// When a loop ends or a new script starts, the ML result of the previous case is
				// stored on its record.
				if (isMLModeEnable && (mCurrentExecutiveRecord == null || mCurrentExecutiveRecord.getRun() == 0)) {
					mOlderCurrentExecutiveRecord = mCounter
							.getOlderExecutiveRecord();
					if (mOlderCurrentExecutiveRecord != null
							&& mCaseML != null) {
						mOlderCurrentExecutiveRecord
								.setMLStatus(mCaseML.getResultCode());
					}
				}

				// A new leak case starts at run 0 of each script; its dump file ends with the loop
				// number and ".hprof".
				if (isMLModeEnable && mCurrentExecutiveRecord != null && mCurrentExecutiveRecord.getRun() == 0) {
					String mMemoryLeakPath = (mAutoActionPath == null) ? rootPath
							+ "/.report/"
							: mAutoActionPath + "/.report/";

					mCaseML = new SingleCaseMemoryLeak(mMemoryLeakPath,
							mCurrentExecutiveRecord.getAmount(),
							mCurrentExecutiveRecord.getItemName(), "_"
									+ mloopCount + ".hprof");
					mMemoryLeakRecord.add(mCaseML);
				}

				// Loop done: close the last record, write the loop's ML report, then move on to
				// MONKEY_NEXT_LOOP after 500 ms.
				if (mCurrentExecutiveRecord == null) {
					Date now = new Date();
					mOlderCurrentExecutiveRecord = mCounter
							.getOlderExecutiveRecord();
					
					if (mOlderCurrentExecutiveRecord != null
							&& mOlderCurrentExecutiveRecord.getEndTime() == null) {
						mOlderCurrentExecutiveRecord.setEndTime(now);
					}
					
					Log.i(TAG, "Run (" + mloopCount + "/" + mTotalLoopCount
							+ ") was finished");

					if (isMLModeEnable
							&& prefs.getBoolean(PREF_KEY_XLS_REPORT, true)) {
						new MLReport(
								mMemoryLeakRecord,
								getIMEI(),
								(mAutoActionPath == null) ? rootPath
										: mAutoActionPath, mloopCount);
					}

					h.sendEmptyMessageDelayed(MONKEY_NEXT_LOOP, 500);
				} else {
					// Run 0 is the script's first run, so its start time is set and the script
					// before it is closed if still open.
					if (mCurrentExecutiveRecord.getRun() == 0) {
						Date now = new Date();
						mCurrentExecutiveRecord.setStartTime(now);
						mOlderCurrentExecutiveRecord = mCounter
								.getOlderExecutiveRecord();
						if (mOlderCurrentExecutiveRecord != null
								&& mOlderCurrentExecutiveRecord.getEndTime() == null) {
							mOlderCurrentExecutiveRecord.setEndTime(now);
						}
					}

					// The last snapshot moves to .tmp before the new one is written, so a write
					// cut short by a reboot still leaves the earlier Report to load.
					File r_tmp = SER_REPORT_FILE_NAME_FILE;
					if (r_tmp.exists()) {
						boolean v = Utility.copyfile(r_tmp,
								SER_REPORT_FILE_NAME_FILE_TMP);
						Log.i(TAG,
								"copy "
										+ r_tmp.toString()
										+ " to "
										+ SER_REPORT_FILE_NAME_FILE_TMP
												.toString() + " "
										+ (v ? "success" : "fail") + "!!! size : "+ SER_REPORT_FILE_NAME_FILE_TMP.length()+" bytes");
						if (v) {
							Log.i(TAG, "delete " + r_tmp.toString() + " "
									+ r_tmp.delete());
						}
					}

					File ml_tmp = SER_ML_FILE_NAME_FILE;
					if (ml_tmp.exists()) {
						boolean v = Utility.copyfile(ml_tmp,
								SER_ML_FILE_NAME_FILE_TMP);
						Log.i(TAG,
								"copy "
										+ ml_tmp.toString()
										+ " to "
										+ SER_ML_FILE_NAME_FILE_TMP.toString()
										+ " " + (v ? "success" : "fail"));
						if (v) {
							Log.i(TAG, "delete " + ml_tmp.toString() + " "
									+ ml_tmp.delete());
						}
					}

					boolean setSerReport = setSerializeObj(
							SER_REPORT_FILE_NAME_FILE, report);

					if (setSerReport) {
						Log.i(TAG, "ser Report success!!  size : "+ SER_REPORT_FILE_NAME_FILE.length() +" bytes");
					} else {
						Log.i(TAG, "ser Report fail");
					}
					mScriptName = mCurrentExecutiveRecord.getItemName();
					// Each Monkey call runs the script once; repeats come from the record's run
					// count in the Counter.
					mMonkeyCommand = String
							.format(MONKEY_COMMAND, mCurrentExecutiveRecord.getItemPath(),1);
					if (isMLModeEnable) {
						boolean setSerObj = setSerializeObj(
								SER_ML_FILE_NAME_FILE, mMemoryLeakRecord);
						Log.i(TAG, "ser ML" + (setSerObj ? "success" : "fail"));
					}
					try {
						// Monkey blocks, so it runs on a new thread and reports back to h.
						Thread t = new Thread() {
							@Override
							public void run() {
								// Set inside the thread, so mScriptFolder may change while an
								// earlier value is still being read elsewhere.
								mScriptFolder = mCurrentExecutiveRecord.getItemPath() + postFolderName;
								runMonkey(mMonkeyCommand, mScriptFolder);
							}
						};
						t.start();

					} catch (Exception ex) {
						Log.i(TAG, ex.toString());
						SystemProperties.set(SYS_PROP_MONKEY_REBOOT, "0");
						ex.printStackTrace();
					}
					Utility u = Utility.getUtility(AutoTestingMain.this);
					u.removeHint();
					// Shows the next run as getRun() + 1 out of the amount, plus the loop numbers.
					if(Utility.needHint(mCurrentExecutiveRecord.getItemPath())){
						u.showHint("<" + mScriptName + "> at "
								+ (mCurrentExecutiveRecord.getRun() + 1) + "/"
								+ mCurrentExecutiveRecord.getAmount()
								+ "  (" + mloopCount + "/"
								+ mTotalLoopCount + ")");
					}

				}

				break;
			case MONKEY_SUCCESS:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				// The pass is counted on the record that just ran, before the Counter is asked for
				// the next one.
				mCurrentExecutiveRecord.addPassCount();

				mCurrentExecutiveRecord = mCounter.getCurrentExecutiveRecord();
				// Delay in milliseconds; the dialog title shows whole seconds, for example 5000
				// shows 5.
				int timeDelay = Integer.parseInt(prefs.getString(
						PROMPT_DELAY_KEY, (String) resources
								.getText(R.string.prompt_delay_default_value)));

				if (mCurrentExecutiveRecord != null) {
					mScriptName = mCurrentExecutiveRecord.getItemName();
					Log.i(TAG, "start <" + mScriptName + "> remaining "
							+ mCurrentExecutiveRecord.getRemainingRun() + " runs ("
							+ mloopCount + "/" + mTotalLoopCount + ")");

					if (timeDelay != 0) {
						Log.i(TAG, "success :  " + AutoTestingMain.this);
						AlertDialog dialog = getAlertDialog("Contine after "
								+ timeDelay / 1000 + " seconds",
								"Stop <" + mScriptName
										+ "> remaining "
										+ mCurrentExecutiveRecord.getRemainingRun()
										+ " runs (" + mloopCount + "/"
										+ mTotalLoopCount + ")");

						try {
							dialog.show();
							CountingTimer ct = new CountingTimer(timeDelay,
									1000, dialog);
							ct.start();
						} catch (Exception ex) {
							Log.e(TAG, "got Exception when showing dialog");
							// If the dialog cannot be shown, the test continues without waiting.
							h.sendEmptyMessage(MONKEY_NEXT_RUN);
						}
					} else {
						h.sendEmptyMessage(MONKEY_NEXT_RUN);
					}
				} else {
					Log.i(TAG, "last run end");
					Log.i(TAG, "remaining " + (mTotalLoopCount - mloopCount)
							+ " loop");
					// After the last loop, or with no delay, the next message follows at once;
					// NEXT_RUN then finds no record and moves to the loop step.
					if (mloopCount >= mTotalLoopCount || timeDelay == 0) {
						h.sendEmptyMessage(MONKEY_NEXT_RUN);
					} else {
						AlertDialog dialog = getAlertDialog("Contine after "
								+ timeDelay / 1000 + " seconds",
								"Stop  remaining "
										+ (mTotalLoopCount - mloopCount)
										+ " loop");
						try {
							dialog.show();
							CountingTimer ct = new CountingTimer(timeDelay,
									1000, dialog);
							ct.start();
						} catch (Exception ex) {
							Log.e(TAG, "got Exception when showing dialog");
							h.sendEmptyMessage(MONKEY_NEXT_RUN);
						}

					}
				}

				break;

			case MONKEY_NEXT_LOOP:
				if (forceStopFlag) {
					stopProcess();
					return;
				}
				// With a total of 3, loops 1 to 3 start here; the call after loop 3 fails the test
				// and ends everything.
				if (mloopCount + 1 <= mTotalLoopCount) {
					mloopCount++;
					Log.e(TAG, "MONKEY_NEXT_LOOP : " + mAction);
					// A new Counter is built for each loop, from config.xml in auto-action mode or
					// from recordList.
					if(mAction.equals(AUTOACTION)){
						mCounter = new Counter(getAutoActionRecordList(),resources);
					}else{
						mCounter = new Counter(recordList,resources);
					}
					if(isMLModeEnable){
						mMemoryLeakRecord = new MemoryLeakRecord();
					}
					mCounter.setLoopCount(mloopCount);
					mCounter.setTotalLoopCount(mTotalLoopCount);
					report.addCounter(mCounter);
					// A Counter finished from the start gets no runs, and nothing more is queued.
					if(mCounter.isFinished()){
						mCounter = null;
						mCurrentExecutiveRecord = null;
					}else{
						// Marks the test as running before the first run so a reboot during it can
						// be resumed.
						SystemProperties.set(SYS_PROP_MONKEY_REBOOT, "1");
						h.sendEmptyMessage(MONKEY_NEXT_RUN);
					}

				} else {
					Log.i(TAG, "Finish all tests ("+mloopCount+"/"+mTotalLoopCount+")");
					showNotification("Finish all tests ("+mloopCount+"/"+mTotalLoopCount+")", R.drawable.success);
					// endCounter clears the property and the serialized state before the final
					// Report is written.
					endCounter();
					mFileAdapter.notifyDataSetChanged();
					if (prefs.getBoolean(PREF_KEY_XLS_REPORT, true)) {
						Log.i(TAG, "Gen finished report");
						report.genReport(Report.FINISHED, logPathName);
						Log.i(TAG, report.toString());
					}else if(mAction.equals(AUTOACTION)){
						AutoTestingMain.this.finish();
					}

				}

				break;

			}
		}
	};

	/**
	 * Guards the single auto start in onResume; cleared after the first use or on a reboot resume.
	 */
	boolean mFirstAutoAction = true;

	/**
	 * Cache for getAutoActionRecordList; stays null after a failed parse, so the next call parses
	 * again.
	 */
	public List<ListItemRecord> mAutoActionRecordList = null;

	public String mAction = null;

	public String mAutoActionPath = null;
	private boolean forceStopFlag = false;

	/**
	 * Registered when a recording starts; turns each activity-start broadcast into a RunCmd line
	 * that getControlString hands out.
	 */
	class RecordingTimeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while isRecording is set.
			if (!isRecording) {
				String action = intent.getAction();
				Log.i(TAG, "onReceiver() action=" + action);
				if (ACTION_AM_NOTIFICATION.equals(action)) {
					try {
						String acName = intent.getStringExtra("actName");
						System.out.println("AutoTest-sendCommand:" + acName);
						mControlString = String
								.format("RunCmd(am start -n %s --activity-single-top)",
										acName);
						Log.e(TAG, "RunCmd = " + mControlString);

					} catch (Exception e) {
						System.out
								.println("Monkey - activityStarting() happen exception!");
						// On failure the pending command is cleared so no partial command is
						// handed out.
						mControlString = "";
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Handles report-finished and copy-finished broadcasts; ignored while a recording session is
	 * active.
	 */
	class TestingTimeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isUnderRecording) {
				String action = intent.getAction();
				if (action.equals(ACTION_REPORT_FINISH)) {
					final CharSequence folder_path = intent.getCharSequenceExtra("report_path");
					if (folder_path != null) {
						// Posting through h with a 10 ms delay moves the scan off the receiver
						// call into a later message on the same thread.
						h.postDelayed(new Runnable() {
							public void run() {
								Utility.folderScan((String)folder_path, mContext, true);
							}
						}, 10);
					} else if (mAction.equals(AUTOACTION)) {
						// Only auto-action folders under external storage are scanned before the
						// activity finishes.
						if (mAutoActionPath != null && mAutoActionPath.startsWith(mediaPath)) {
							h.postDelayed(new Runnable() {
								public void run() {
									Utility.folderScan(mAutoActionPath, mContext, true);
								}
							}, 10);
						}
						AutoTestingMain.this.finish();
					}
				} else {
					final CharSequence folder_path = intent.getCharSequenceExtra("log_path");
					if (folder_path != null) {
						Utility.updateFolderPermission((String)folder_path);
						h.postDelayed(new Runnable() {
							public void run() {
								Utility.folderScan((String)folder_path, mContext);
							}
						}, 10);
						Log.i(TAG, "onReceiver() action=" + action);
					}
					if (ACTION_DBG_COPY_LOG_FINISH.equals(action)) {
						// The reboot path's copy either ends the test, when no Report exists, or
						// resumes after one second.
						if (mCall_from_monkey_reboot) {
							mCall_from_monkey_reboot = false;
							if (report == null) {
								endCounter();
							} else {
								h.sendEmptyMessageDelayed(MONKEY_NEXT_RUN,
										1000);
							}
						} else if (mCounter != null) {
							Log.i(TAG, "save log finished and then next run");
							Thread t = new Thread() {
								public void run() {
									try {
										Thread.sleep(1500);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									h.sendEmptyMessage(MONKEY_NEXT_RUN);
								}
							};
							t.start();

						} else {
							Log.i(TAG, "user click save log to SD done");
						}
					}
				}
			}
		}
	}

	class SaveLogTimer extends CountDownTimer {
		AlertDialog alertDialog;

		public SaveLogTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
		}

	}

	/**
	 * Counts down the delay between runs, updating the dialog title each second; sends
	 * MONKEY_NEXT_RUN at the end only if the dialog is still showing, because Stop dismisses it.
	 */
	class CountingTimer extends CountDownTimer {

		AlertDialog alertDialog;

		public CountingTimer(long millisInFuture, long countDownInterval, AlertDialog alertDialog) {
			super(millisInFuture, countDownInterval);
			this.alertDialog = alertDialog;
		}

		@Override
		public void onFinish() {
			if (alertDialog.isShowing()) {
				alertDialog.setTitle("continuing!");
				try {
					alertDialog.cancel();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.i(TAG, "Continue remaining test ");
				h.sendEmptyMessage(MONKEY_NEXT_RUN);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i(TAG, "Contine after " + (millisUntilFinished / 1000) + " seconds");
			// Title shows remaining whole seconds, rounded down.
			alertDialog.setTitle("Contine after " + (millisUntilFinished / 1000) + " seconds");
		}
	}

	/**
	 * Action of the activity-start broadcast handled by RecordingTimeBroadcastReceiver.
	 */
	public static final String ACTION_AM_NOTIFICATION = "android.intent.action.autotesting.notification";
	public boolean isUnderRecording() {
		return isUnderRecording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isRecordingDone() {
		return isRecordingDone;
	}

	public void setUnderRecording(boolean f) {
		isUnderRecording = f;
	};

	public void setRecording(boolean f) {
		isRecording = f;
	};

	public void setRecordingDone(boolean f) {
		isRecordingDone = f;
	};

	public float getDistance() {
		return mDistance;
	}

	/**
	 * Matches the registration in onClick; with no sensor present nothing was registered.
	 */
	public void unregisterProximity() {
		Log.e(TAG, "unregister proximity sensor");
		if (mProximitySensor != null) {
			mSensorManager.unregisterListener(mProximitySensorEventListener);
		} else {
			Log.e(TAG, "no mSensorManager....");
		}
	}

	/**
	 * Returns the pending command and clears it, so each command is handed out once.
	 */
	public String getControlString() {
		String s = mControlString;
		mControlString = "";
		return s;
	}

	/**
	 * Pairs with the registration done on every recording start.
	 */
	public void unregisterRTBroadcastReceiver() {

		unregisterReceiver(mRTBroadcastReceiver);
	}


	public String mScriptFolder = "";

	/**
	 * Device id for the Report and ML report; "NO_IMEI" when it is null or empty.
	 */
	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei==null || imei.equals("")) {
			imei = "NO_IMEI";
		}
		return imei;
	}

	/**
	 * Ends the test through endCounter and refreshes the list so run counts show their final
	 * values.
	 */
	public void stopProcess() {
		Log.i(TAG, "might force stop");

		endCounter();

		mFileAdapter.notifyDataSetChanged();

	}

	/**
	 * Reads the first line of /proc/fver, or of /system/etc/fver if the first is missing. A line
	 * starting with "MLF" in any case yields the trimmed text between the first comma and the next
	 * hyphen, for example "mlf, X1 -r" gives "X1"; anything else yields "n/a".
	 */
	protected String readModel() {

		String model = "n/a";

		String str = null;
		File file = null;
		FileReader fr = null;
		BufferedReader localBufferedReader = null;

		try {
			try {
				file = new File("/proc/fver");
				fr = new FileReader(file);
			} catch (FileNotFoundException e) {
				file = new File("/system/etc/fver");
				fr = new FileReader(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			localBufferedReader = new BufferedReader(fr, 256);
			str = localBufferedReader.readLine();

			// A file with no lines makes str null and throws here, which is not an IOException and
			// is not caught.
			if (str.toUpperCase().startsWith("MLF")) {
				int i = str.indexOf(",", 0);
				i++;
				int j = str.indexOf("-", i);
				if (j != -1) {
					model = str.substring(i, j).trim();
				} else {
					model = "n/a";
				}
			} else {
				model = "n/a";
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (localBufferedReader != null) {
				try {
					localBufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return model;
	}

	/**
	 * Checks the scripts and then starts the first loop. A non-empty message from
	 * Utility.checkScript shows a warning, which in auto-action mode finishes the activity.
	 * Otherwise a new Report gets device and build details and the record list, and
	 * MONKEY_NEXT_LOOP is sent.
	 */
	public void startTest() {
		boolean testing_finish = false;
		String msg = "";
		if (mAction.equals(AUTOACTION)) {
			msg = Utility.checkScript(mAutoActionPath, true, this).toString();
			testing_finish = true;
		} else {
			msg = Utility.checkScript(mediaPath + "/AutoTesting", this).toString();

			testing_finish = false;
		}
		if (!msg.equals("")) {
			AlertDialog.Builder dialog = getDialog("Warning", msg, testing_finish);
			dialog.show();

		} else {
			if (mAction.equals(AUTOACTION)) {
				report = new Report(mAction, mAutoActionPath);
				report.setLogPathName(logPathName);
			} else {
				report = new Report();
			}
			report.put(report.TOTAL_LOOP,
					String.valueOf(mTotalLoopCount));
			report.put(report.IMEI, getIMEI());
			report.put(report.Android,
					SystemProperties.get("ro.build.version.release", "n/a"));
			report.put(report.VERSION, SystemProperties.get(
					"ro.build.version.incremental", "n/a"));
			report.put(report.PROJECT, readModel());
			report.put(report.MISSION_NAME, mMissionName);
			// The mission name applies to one Report only and is cleared after use.
			mMissionName = null;
			if (!mAction.equals(AUTOACTION)) {
				report.setRecordList(recordList);
				h.sendEmptyMessage(MONKEY_NEXT_LOOP);
			} else {
				if (getAutoActionRecordList() == null) {
					Toast.makeText(mContext,
							"[2] congig.xml got some error!!!", Toast.LENGTH_LONG).show();
					finish();
				} else {
					report.setRecordList(getAutoActionRecordList());
					h.sendEmptyMessage(MONKEY_NEXT_LOOP);
				}
			}
			// Set after the message is sent, but h runs the message later on this same thread, so
			// the flag is ready when the loop starts.
			isMLModeEnable = prefs.getBoolean("memory_leak_mode_key",
					false);
		}
	}

	/**
	 * Suffix added directly to a script path to name its companion folder, for example "/x/a"
	 * gives "/x/aFolder".
	 */
	public static String postFolderName = "Folder";

	private String mMissionName;

	/**
	 * Builds the auto-action list from config.xml once and caches it. The i-th "check", "name" and
	 * "loop" elements are paired by document order for each TestCase. A case stays checked only if
	 * a file with that name exists next to config.xml, and its companion folder is created. Any
	 * parse error returns null and shows a toast.
	 */
	public List<ListItemRecord> getAutoActionRecordList() {
		List<ListItemRecord> list = null;
		if (mAutoActionRecordList == null) {
			String err = "";
			try {
				list = new ArrayList<ListItemRecord>();
				File xmlFile = new File(mAutoActionPath + "/config.xml");
				DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder mDocumentBuilder = mDocumentBuilderFactory
						.newDocumentBuilder();
				Document mDocument = mDocumentBuilder.parse(xmlFile);
				NodeList nl = mDocument.getElementsByTagName("TestCase");
				// The i-th check, name and loop come from whole-document lists, not from inside
				// the i-th TestCase element.
				for (int i = 0; i < nl.getLength(); i++) {
					boolean status = Boolean.parseBoolean(mDocument
							.getElementsByTagName("check").item(i)
							.getTextContent());
					String itemName = mDocument.getElementsByTagName("name")
							.item(i).getTextContent();
					int loopCount = Integer.parseInt(mDocument
							.getElementsByTagName("loop").item(i)
							.getTextContent());

					// A checked case whose file is missing is kept but unchecked.
					if (status) {
						status = false;
						File[] files = xmlFile.getParentFile().listFiles();
						for (File f : files) {
							if (f.getName().equals(itemName)) {
								status = true;
								File fFolder = new File(f.toString()
										+ postFolderName);
								fFolder.mkdir();
								fFolder.setExecutable(true, false);
								fFolder.setReadable(true, false);
								fFolder.setWritable(true, false);
								break;
							}
						}
					}
					ListItemRecord itemRecord = new ListItemRecord(loopCount,
							status, itemName, mAutoActionPath + "/" + itemName,resources);
					list.add(itemRecord);
				}
			} catch (NumberFormatException NFE) {
				list = null;
				err = "there might be some illegal values in config.xml";
				Log.i(TAG, "[Auto Action] " + err);
				NFE.printStackTrace();
			} catch (SAXException saxe) {
				list = null;
				err = "config.xml might not a correct xml document";
				Log.i(TAG, "[Auto Action]" + err);
				saxe.printStackTrace();
			} catch (Exception e) {
				list = null;
				err = "got Exception";
				Log.i(TAG, "[Auto Action]" + err);
				e.printStackTrace();
			}
			if (!err.equals("")) {
				Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();

			}
			Log.i(TAG, "[Auto Action] " + list);
			mAutoActionRecordList = list;
		} else {
			list = mAutoActionRecordList;
		}
		return list;
	}
	/**
	 * Log folder name from config.xml's LogPathName, passed to every genReport call and to
	 * auto-action Reports.
	 */
	String logPathName = "";
}
