/*
 * Collects device debug logs and crash files into a storage folder on a background thread, while a
 * progress dialog names the current step. onCreate reads the platform type and destination folder
 * from the launching intent and calls ShowCopyingSdFiles. That method's worker thread holds a
 * partial wake lock, runs copyToSdcard (which picks the "QC" or "MTK" routine) and then broadcasts
 * completion. Worker code reaches the UI only through handler messages (progress text, result,
 * retry, close) and runOnUiThread toasts, and the handler finishes the activity after an
 * intent-launched copy. Every file goes through copyfile or the recursive copyfolder, and a static
 * dumpHeap helper separately writes a process heap dump to a file.
 */
package com.melrolia.autotesting;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CopyClass extends Activity {
	private static final String TAG = "DbgCfgTool";
	
	/**
	 * Handler message codes and onCreateDialog ids share this numbering; the handler treats 0 as
	 * the failure code and shows the no-SD dialog for it, so these ids start at 1.
	 */
	private static final int SHOW_COPY_SD_DIAGLOG = 1;
	private static final int SHOW_NO_SD_DIAGLOG = 2;
	private static final int SHOW_COPY_DONE_DIAGLOG = 3;
	private static final int SHOW_UNMOUNT_SD_CARD = 4;
	
	private static final int SHOW_MODEM_DIAG_ERR = 5;
	private static final int SHOW_NEED_REBOOT = 6;
	private static final int UPDATE_MESSAGE = 7;
	private static final int SHOW_MONITORING_DIAGLOG = 8;
	private static final int OPEN_DIAGLOG = 9;
	private static final int START_NEXT_TEST = 10;
	
	private static final int CLOSE_ACTIVITY = 11;
	
	private static final String log_file="alog";
	private static final String internal_sd_card_path = "sdcard";
	private static final String external_sd_card_path = "ext_sdcard";
	private static final String internal_memory_path = "data";
	private String sdcard_path = internal_sd_card_path;
	/**
	 * Base directory of the rotating alog files read by the "QC" routine, giving paths such as
	 * /data/alog and /data/alog.1.
	 */
	private String source_path = "/"+internal_memory_path+"/";
	private Button BtnSaveLog;
	private Button btnDebug;
	private String dateString = "";
	/**
	 * Set false while the "QC" copy runs and set true when either platform routine completes.
	 */
	private boolean bCopyToSDfinished = true; 
	private boolean bDeleteLogs = false;
	private boolean bShowResult = true; 
	
	private ProgressDialog pd;
	private ProgressDialog scanPd;
	Context mContext;
	
    /**
     * Static, so one result code is shared by every instance; the worker thread writes it and then
     * sends it to the handler as the message code.
     */
    private static int mResults; 
    /**
     * Step counter that updateMsg logs and increments on each progress update; the "QC" routine
     * resets it to 0 at its end.
     */
    private int iCopyPhrase = 1;  
    /**
     * Number of further copy runs still queued; while it is above zero the worker asks the handler
     * for START_NEXT_TEST, and the handler lowers it.
     */
    private int iTestTimes = 0; 
    private int iFailTimes = 0; 
    /**
     * Set by onCreate for an intent-launched copy so that the handler finishes the activity once
     * the result step is done.
     */
    private boolean bCloseActivityAfterCopy = false; 
    
    /**
     * Destination folder for the copy; the platform routines append file names to it directly, so
     * it must end with "/". It becomes null when the intent has no "folder" extra, and
     * copyToSdcard then builds a dated default.
     */
    String mFolder = ""; 
    String mType = ""; 
    
	/**
	 * Timestamp of the current run, taken once in copyToSdcard, so every file name written in one
	 * run carries the same date and time.
	 */
	Date mDate; 
	DateFormat mDateformat;
	DateFormat mTimeformat;
	
    /**
     * Sets up the layout and, only when the intent's "purpose" extra is "copytosd", starts a copy
     * using its "type" and "folder" extras; any other purpose leaves the activity showing its
     * layout with no copy running.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_options);
		mContext = this; 
		TextView textview  = (TextView)findViewById(R.id.textview);
		if(textview != null)
		{
			// Alpha 45 out of 255 keeps the text background mostly transparent.
			textview.getBackground().setAlpha(45);
		}
		else
		{
			Log.e(TAG, "Can't get TextView...");
		}
		
		Intent tempIntent = getIntent(); 
		if(tempIntent != null)
		{
			String purpose = tempIntent.getStringExtra("purpose"); 
			if((purpose != null)&&(purpose.equals("copytosd")))
			{
				mType = tempIntent.getStringExtra("type"); 
				mFolder = tempIntent.getStringExtra("folder"); 
				if(mFolder != null) 
				{
					// The "." turns an absolute folder into one relative to the process working
					// directory, e.g. "/sdcard/logs/" becomes "./sdcard/logs/"; the worker strips
					// it again with substring(1) when it broadcasts the path.
					mFolder = "."+mFolder;  
				}
				ShowCopyingSdFiles(); 
				// Setting this after the thread starts still takes effect, because the handler
				// reads it on the UI thread, which cannot process the worker's messages until
				// onCreate returns.
				bCloseActivityAfterCopy = true; 
			}
		}else
		{
			Log.e(TAG, "There is no incoming intent...");
			finish(); 
		}
		
		Log.e(TAG, "CopyClass start....");
    }
	
	/**
	 * Shows a spinner that cannot be cancelled and runs the whole copy on a new thread so the UI
	 * thread stays responsive. When the copy ends, the thread reports the outcome and, if runs are
	 * queued, requests the next one. This method is re-entered by the retry and next-test handler
	 * cases and by the copy dialog's OK button.
	 */
	private void ShowCopyingSdFiles()
	{
		try{
			// Indeterminate (true) and not cancelable (false), so the user cannot dismiss it
			// mid-copy; if showing it throws, the error is only printed and the copy still runs.
			pd  = ProgressDialog.show(this, "Copying.. ", "please wait. This may need several minutes", true, false);
		}catch(Exception e)
		{
			e.printStackTrace(); 
		}
		Thread thread = new Thread() {
			public void run() {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen is off, so a copy
				// lasting several minutes is not suspended; it is released right after the copy
				// returns.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				Log.e(TAG, "Copy log to SD wake_lock");
				wl.acquire();
				/* result message: SHOW_COPY_SD_DIAGLOG updates the SD card, 0 reports a failure */
				if (copyToSdcard()) {
					mResults = SHOW_COPY_SD_DIAGLOG;
				} else {
					mResults = 0;
				}
				wl.release();
				Log.e(TAG, "Copy log to SD wake_lock release");
				// bShowResult is assigned only in its declaration, so this branch runs after every
				// copy.
				if(bShowResult){
					
					Log.e(TAG, "notify intent" + AutoTestingMain.ACTION_DBG_COPY_LOG_FINISH);
					Intent i = new Intent(AutoTestingMain.ACTION_DBG_COPY_LOG_FINISH);
					// Tells listeners where the logs went; substring(1) drops the first character
					// of mFolder, which is the "." that onCreate added when the intent supplied a
					// folder.
					i.putExtra("log_path", mFolder.substring(1));
					mContext.sendBroadcast(i);
					
					Log.e(TAG, "Call pd.dismiss()"); 
					try{
						pd.dismiss(); 
					}catch(Exception e)
					{
						e.printStackTrace(); 
					}
					// The result code travels as the message code: SHOW_COPY_SD_DIAGLOG starts the
					// scan step, and 0 shows the no-SD dialog.
					handler.sendMessage(Message.obtain(handler, mResults));
				}else{
					Log.e(TAG, "Not call pd.dismiss()"); 
				}
				
				// iTestTimes starts at 0, so this fires only when extra runs have been queued.
				if(iTestTimes > 0)
				{
					Log.e(TAG, "Process the" + (iTestTimes + 1) + "th times test end...");
					handler.sendMessage(Message.obtain(handler, START_NEXT_TEST));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Created in a field initializer on the UI thread, so it is bound to the main looper and every
	 * case below runs on the UI thread, whichever thread sent the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CopyClass.this.showDialog(SHOW_NO_SD_DIAGLOG);
				break;
			case UPDATE_MESSAGE:
				// pd stays null if ProgressDialog.show threw in ShowCopyingSdFiles, so progress
				// text is then dropped instead of failing.
				if(pd != null)
				{
					pd.setMessage((String)msg.obj); 
				}
				break; 
			case SHOW_COPY_SD_DIAGLOG:
				// A second spinner, shown after the copy spinner has been dismissed; its thread
				// only logs before dismissing it.
				scanPd = ProgressDialog.show(mContext, "Update SD card...",
				        "please wait. This may need several minutes", true, false);
				Thread thread = new Thread(){
					@Override  
					public void run() { 
						Log.e(TAG,"start notify media scanner to scan SD card...");
						Log.e(TAG,"notification end...");
						scanPd.dismiss();
						// For an intent-launched copy the activity closes once this step ends; the
						// close goes through a message so that finish runs on the UI thread.
						if(bCloseActivityAfterCopy) 
							handler.sendMessage(Message.obtain(handler, CLOSE_ACTIVITY));
					}
				};
				thread.start();  
				break;
				
			case OPEN_DIAGLOG:
				{
					// Dismisses the copy spinner, then either shows the monitoring dialog when no
					// runs remain or uses up one queued run and copies again.
					if(pd != null)
					{
						pd.dismiss(); 
					}
					if(iTestTimes == 0)
					{
						CopyClass.this.showDialog(SHOW_MONITORING_DIAGLOG); 
					}else
					{
						Log.e(TAG, "copy operation fail the" + iFailTimes +"th times..."); 
						if(iTestTimes > 0)
						{
							iTestTimes--; 
							ShowCopyingSdFiles();
						}
					}
				}
				break;
			case START_NEXT_TEST:
				{
					// Post-decrement logs the count before lowering it; e.g. iTestTimes 3 logs "3"
					// and leaves 2 for the worker's next check.
					Log.e(TAG, "Process the" + iTestTimes-- + "th times test begin..."); 
					ShowCopyingSdFiles();
				}
				break;
			case CLOSE_ACTIVITY:
				finish();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds a dialog the first time showDialog is called with an id; Activity keeps it and reuses
	 * it for later calls with the same id, and ids without a case here get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		case SHOW_COPY_SD_DIAGLOG:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.bug)
			.setTitle(R.string.okcancel_4_copytosd)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK on this dialog starts another full copy run with the current mFolder and
					// mType.
					ShowCopyingSdFiles();
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
			
		case SHOW_NO_SD_DIAGLOG:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.bug)
			.setTitle(R.string.okcancel_4_nosdcard)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		case SHOW_COPY_DONE_DIAGLOG:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.bug)
			.setTitle(R.string.okcancel_4_copytoSdDone)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					CopyClass.this.showDialog(SHOW_UNMOUNT_SD_CARD);
					
				}
			})
			.create();			
			break;
		case SHOW_MODEM_DIAG_ERR:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.bug)
			.setTitle("Error")
			.setMessage(R.string.okcancel_4_modemdiagerror)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();		
			break;
			
		case SHOW_MONITORING_DIAGLOG:
			dialog =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.bug)
			.setTitle(R.string.str_monitor_dialog_title)
			.setMessage(R.string.str_monitor_dialog_msg)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK requests a shutdown; the false confirm extra asks for it without a
					// confirmation prompt, and NEW_TASK starts the target in its own task.
					Intent sIntent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
					sIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
					sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(sIntent);									
				}
			})
			.create();
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Fixes the run's timestamp and formats, makes sure the destination folder exists, then
	 * dispatches on mType and returns whatever the chosen routine returns. "QC".equals is
	 * null-safe, so a null or unknown type falls through to the "QC" routine.
	 */
	private boolean copyToSdcard()
	{
		Calendar calendar = Calendar.getInstance(); 
		mDate = calendar.getTime(); 
		// The formats are built fresh on this worker thread for each run and reach the platform
		// routines through fields, as is the single timestamp.
		mDateformat = new SimpleDateFormat("yyyyMMdd"); 
		mTimeformat = new SimpleDateFormat("HHmmss");
		 
		boolean bRet = false; 
		if(mFolder == null)
		{
			// Default destination when no folder extra was given: mediaPath, then "/", the
			// eight-digit yyyyMMdd date and a trailing "/".
			mFolder = AutoTestingMain.mediaPath+"/"+mDateformat.format(mDate)+"/";
		}
		
		Log.e(TAG, "SD card destination:"+ mFolder); 
		/*create the folder on SD card*/
		try
		{
			// Shell mkdir without -p creates only the last path component, so parent folders must
			// already exist; the exit status is not read, and only an exception from exec or
			// waitFor is logged.
			Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ mFolder);
		    sh.waitFor();
		    sh.destroy();
		}catch(Exception e) {
			Log.e(TAG, "mkdir "+ mFolder+"error"); 
		}
		if("QC".equals(mType))
		{
			Log.e("CopyClass", "Copy logs for QC platform..."); 
			bRet = copyToSdcard_QC();
		}
		else if("MTK".equals(mType))
		{
			Log.e("CopyClass", "Copy logs for MTK platform..."); 
			bRet = copyToSdcard_MTK(); 
		}else
		{
			/*default*/
			Log.e("CopyClass", "Copy logs for QC platform..."); 
			bRet = copyToSdcard_QC();
		}
		return bRet; 
	}
	/**
	 * handle a MTK model for copy log to SD
	 * @return true when the copy operation is done
	 */
	private boolean copyToSdcard_MTK()
	{

    	ArrayList<String> list = new ArrayList<String>();
		int iSleep = 100; 
		
		String dateString = mDateformat.format(mDate); 
		String timestring = mTimeformat.format(mDate); 
		
		// Each step posts progress text first so the spinner names the folder being copied; the
		// 100 ms pauses space out the steps.
		updateMsg("Copy mtklog...");
		// ==== copy mtklog ====
		copyfolder("./mnt/sdcard/mtklog",
				mFolder,  
				"_" + timestring ,
				false);     			
		
		
		sleep(iSleep); 
		
		updateMsg("Copy aee_exp...");
		// ==== copy aee_exp ====
        copyfolder("./data/aee_exp",
				mFolder, 
				"_" + timestring ,
				false);
        
        sleep(iSleep); 
		
        updateMsg("Copy dropbox...");
        // ==== copy dropbox ====
        copyfolder("./data/system/dropbox",
				mFolder, 
				"_" + timestring ,
				false);
        
        updateMsg("Operation done");
        bCopyToSDfinished = true;
        try {
			// The 1.5 s pause leaves "Operation done" readable on the spinner before the text is
			// cleared and the result step dismisses it.
			Thread.sleep(1500);		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		Log.e(TAG,"cplog: operation finished!!");
		updateMsg("");
		// Returns true whatever happened to individual files, since copyfolder and copyfile report
		// their own problems through the log and toasts.
		return true; 
	}
	
	/**
	 * handle a QCT model for copy log to SD
	 */
	private boolean copyToSdcard_QC()
	{
		// Copies each log family from fixed device paths into mFolder and its subfolders, posting
		// a progress step before each. Per-file errors are reported by copyfile and each group's
		// catch, so one failing group does not stop the rest, and the method returns true once
		// every group has been tried.
		String dateString = mDateformat.format(mDate); 
		String timestring = mTimeformat.format(mDate); 
    	
    	int i = 0; 
    	List<String> list = new ArrayList<String>();
    	int iSleep = 100; 
    	
    	String logcatFile = "alog"; 
    	String logcatRadioFile = "alog_radio"; 
    	String logcatSystemFile = "alog_system";   
    	String logcatEventsFile = "alog_events";  
    	    	
    	bCopyToSDfinished = false; 
    	
		updateMsg("Copy alog...");
		// Rotated logcat files go under a "logs/" subfolder, created before the first copy because
		// copyfile does not create folders.
		String newFolder = mFolder+"logs/";
		try 
		{
			Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ newFolder);
		    sh.waitFor();
		    sh.destroy();
		}
		catch(Exception e) 
		{
			Log.e(TAG, "mkdir "+ newFolder+"error"); 
		}
		
		
		try {
			// Walks the rotation series alog, alog.1, alog.2 and onward, stopping at the first
			// missing index; e.g. with alog and alog.1 present but no alog.2, it copies two files,
			// named with the endings _alog.0 and _alog.1.
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+ logcatFile;
				}else 
				{
					sourcePath = source_path+ logcatFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        // Destination is the eight-digit date, "_", the six-digit time, "_", the base
		        // name, "." and the index; with time 140509 and index 1 the name ends
		        // "_140509_alog.1".
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			// Each loop counter starts from the current i, so every group resets it to 0 on a
			// normal exit for the loop that follows.
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog files from /data to SD!"); 
		}
		
		
		// Same rotation walk under /data/logs/, writing into the same logs/ folder with the same
		// naming pattern.
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+"logs/"+ logcatFile;
				}else 
				{
					sourcePath = source_path+"logs/"+ logcatFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog files from /data to SD!"); 
		}
		
		sleep(iSleep); 
		
		
		updateMsg("Copy alog_radio...");
		
		// alog_radio series: the same two-location walk as alog, first /data and then /data/logs.
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path + logcatRadioFile;
				}
				else
				{
					sourcePath = source_path + logcatRadioFile + "." + i;
				}
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatRadioFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog_radio files from /data to SD error!"); 
		}
		
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+"logs/"+ logcatRadioFile;
				}else 
				{
					sourcePath = source_path+"logs/"+ logcatRadioFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatRadioFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog_radio files from /data to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy alog_system...");
		
		// alog_system series, walked the same way in both locations.
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+ logcatSystemFile;
				}else 
				{
					sourcePath = source_path+ logcatSystemFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatSystemFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog files from /data to SD!"); 
		}
		
		
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+"logs/"+ logcatSystemFile;
				}else 
				{
					sourcePath = source_path+"logs/"+ logcatSystemFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatSystemFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all alog files from /data to SD!"); 
		}
		
		sleep(iSleep); 
		
		updateMsg("Copy alog_event...");
		

		// alog_events series, walked the same way in both locations.
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path + logcatEventsFile;
				}
				else
				{
					sourcePath = source_path + logcatEventsFile + "." + i;
				}
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatEventsFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all events alog files from /data to SD error!"); 
		}
		
		try {
			for(;;i++)
			{
				String sourcePath = null; 
				if(i == 0)
				{
					sourcePath = source_path+"logs/"+ logcatEventsFile;
				}else 
				{
					sourcePath = source_path+"logs/"+ logcatEventsFile + "." + i;
				}
				
				File file = new File(sourcePath); 
		        if(!file.exists()) 
		        {
		        	break; 
		        }
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+logcatEventsFile+"."+i);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
				copyfile(sourcePath, destinationPath); 
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all events alog files from /data to SD error!"); 
		}		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy panic_kmesg...");
		
		// panic_kmesg has no unsuffixed base file: the walk starts at panic_kmesg.0 under the
		// relative "data/" path and stops at the first gap, and copies land directly in mFolder,
		// not under logs/.
		try {
			for(;;i++)
			{
				String kmesg = null;
				kmesg="data/"+"panic_kmesg"+"."+i;
				File file = new File(kmesg);
				if(!file.exists()) 
				{
					break; 
				}
		        String destinationPath = mFolder+(dateString+"_"+timestring +"_"+"panic_kmesg"+"."+i);
		        Log.w(TAG, "Copy "+kmesg+" to "+destinationPath); 
		        copyfile(kmesg, destinationPath);   			
			}
			i = 0; 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all panic_kmesg files from /data to SD error!"); 
		}
		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy tombstone...");
		
		// Tombstones get their own subfolder, created the same way as logs/.
		newFolder = mFolder+"tombstones/"; 
		try 
		{
			Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ newFolder);
			sh.waitFor();
		    sh.destroy();
		}
		catch(Exception e) 
		{
			Log.e(TAG, "mkdir "+ newFolder+"error"); 
		}
		
		try {
			for(;;i++)
			{
				String sourcePath=null;
				// Two-digit zero-padded index, so i 0 gives tombstone_00 and i 10 gives
				// tombstone_10; the walk stops at the first missing number, and no reset follows
				// because every later loop assigns i itself.
				String index = String.format("%02d", i);
				sourcePath = "data/"+"tombstones"+"/"+"tombstone_"+index;
				File file = new File(sourcePath);
		        if(!file.exists()) 
				{
					break;
				}
		        String destinationPath = newFolder+(dateString+"_"+timestring +"_"+"tombstone_"+index);
		        Log.w(TAG, "Copy "+sourcePath+" to "+destinationPath); 
		        copyfile(sourcePath, destinationPath);
			}
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy all tombstone files from /data to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy traces.txt...");
		
		// Copy the files under /data/anr to the anr folder
		list.clear();
        // ANR traces: every entry of ./data/anr is copied under its own name into an anr/
        // subfolder.
        String path="./data/anr/";
        File file=new File(path);
        newFolder = mFolder+"anr/"; 
        
    	try 
		{
			Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ newFolder);
		    sh.waitFor();
		    sh.destroy();
		}
		catch(Exception e) 
		{
			Log.e(TAG, "mkdir "+ newFolder+"error"); 
		}
		
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		// listFiles returns null when the directory cannot be read; the resulting
	        		// NullPointerException lands in the catch and is reported through errorHandle.
	        		// A subdirectory entry makes FileInputStream fail, and copyfile only logs
	        		// that.
	        		File [] names=f.listFiles();
	        		for(i=0;i<names.length;i++)
	        			list.add(names[i].getName());
	        		
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = newFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(path+"/"+list.get(i),newFolder+list.get(i));
					}
	        	}
	        }
	        
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy *.* from ./data/anr/ to SD error!"); 
		}
		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy last_kmsg...");
		
		// Copy last_kmsg files to the destination folder
		String last_kmsg_prefix = "last_kmsg";
		list.clear();
        path="./data/last_kmsg";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
		            	// The length check keeps substring(0, 9) in range because the prefix is
		            	// nine characters: "last_kmsg.1" is kept, "kmsg" is skipped before
		            	// substring, and a longer name with another prefix is dropped by the
		            	// equals test.
		            	if(names[i].getName().length()>=9){ //add protection to avoid exception
		                     String tempStr=names[i].getName().substring(0, last_kmsg_prefix.length());
		                     if(tempStr.equals(last_kmsg_prefix))
		                     {        	 
		                       list.add(names[i].getName());
		                     }
		            	}
		            }
		            
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = mFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		// Matching files keep their names and go straight into mFolder.
			     		copyfile(path+"/"+list.get(i),mFolder+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy last_kmsg from /data to SD error!"); 
		}
		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy last_alog...");
		
		// Copy last_alog files to the destination folder
		String last_alog_prefix = "last_alog";
		list.clear();
        path="./data/last_alog";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
		            	// Same nine-character guard as for last_kmsg, since "last_alog" is also
		            	// nine characters long.
		            	if(names[i].getName().length()>=9){ //add protection to avoid exception
		                     String tempStr=names[i].getName().substring(0, last_alog_prefix.length());
		                     if(tempStr.equals(last_alog_prefix))
		                     {        	 
		                       list.add(names[i].getName());
		                     }
		            	}
		            }
		            
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = mFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(path+"/"+list.get(i),mFolder+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy last_alog from /data to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy pmlog.log...");
		
		// Copy pmlog.log to sdcard
		try {
			String sourcePath="./data/pmlog.log";
			String destinationPath = mFolder+"pmlog.log";
			Log.w(TAG, "Copy " + sourcePath + " to " + destinationPath); 
			// A missing pmlog.log makes copyfile log a FileNotFoundException at debug level and
			// move on; no toast is shown.
			copyfile(sourcePath,destinationPath);
		}
		catch (Exception e) {
			errorHandle(e, "cplog: Copy pmlog.log from /data to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy efslog...");
		
		// Copy OEMDBG_LOG files
		list.clear();		
        path="./data/efslog/OEMDBG_LOG";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
	                  list.add(names[i].getName());
		            }	            
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	// These entries get the eight-digit date, "_", the six-digit time and "_"
			        	// as a prefix, e.g. "x.log" ends up as "..._140509_x.log", while the err
			        	// and qxdm groups below keep their original names.
			        	String destinationPath = mFolder+(dateString+"_"+timestring +"_");
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(sourcePath+"/"+list.get(i),destinationPath+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {			
			errorHandle(e, "cplog: Copy OEMDBG_LOG from ./data/efslog to SD error!"); 
		}		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy efslog err...");
		
		// Copy efslog err files
		list.clear();		
        path="./data/efslog/err";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
	                  list.add(names[i].getName());
		            }	            
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = mFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(sourcePath+"/"+list.get(i),destinationPath+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {			
			errorHandle(e, "cplog: Copy err log from ./data/efslog to SD error!"); 
		}		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy efslog qxdm...");
		
		// Copy efslog qxdm files
		list.clear();		
        // Absolute path, unlike the relative ./data paths of the other efslog groups.
        path="/data/efslog/qxdm";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
	                  list.add(names[i].getName());
		            }	            
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = mFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(sourcePath+"/"+list.get(i),destinationPath+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {			
			errorHandle(e, "cplog: Copy qxdm log from /data/efslog to SD error!"); 
		}		
		
		
		sleep(iSleep); 
		
		updateMsg("Copy meminfo ...");
		
		try {
			// /proc/meminfo is generated when read, so this stores the memory figures at copy
			// time; copyfile reads it until end of stream.
			String sourcePath="/proc/meminfo";
			String destinationPath = mFolder+"meminfo.txt";
			Log.w(TAG, "Copy " + sourcePath + " to " + destinationPath); 
			copyfile(sourcePath,destinationPath);
		}
		catch (Exception e) {
			errorHandle(e, "cplog: Copy meminfo from /proc to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy event-log-tags ...");
		
		try {
			String src="/system/etc/event-log-tags";
			File sdfile = new File(src);
			// Checked for existence first, so a missing file is skipped without any log or toast.
			if(sdfile.exists())
			{
				String sourcePath=src;
				String destinationPath = mFolder+"event-log-tags";
				Log.w(TAG, "Copy " + sourcePath + " to " + destinationPath); 
				copyfile(sourcePath,destinationPath);
			}
		}
		catch (Exception e) {
			errorHandle(e, "cplog: Copy event-log-tags from /data to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy dropbox ...");
		
		// dropbox entries are copied flat into a dropbox/ subfolder, made with the same shell
		// mkdir as the others.
		newFolder = mFolder+"dropbox/"; 
		try 
		{
			Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ newFolder);
			sh.waitFor();
		    sh.destroy();
		}
		catch(Exception e) 
		{
			Log.e(TAG, "mkdir "+ newFolder+"error"); 
		}
		
        list.clear();
        // ==== copy dropbox ====
        path="./data/system/dropbox";
        file=new File(path);
    	try {
	        if(file.exists()){
	        	File f=new File(path);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
	                  list.add(names[i].getName());
					}
					for(i=0;i<list.size();i++)
					{
						String sourcePath = path;
			        	String destinationPath = newFolder;
			        	Log.w(TAG, "Copy "+ sourcePath+"/"+list.get(i)+" to "+destinationPath+list.get(i)); 
			     		copyfile(path+"/"+list.get(i),newFolder+list.get(i));
					}
	        	}
	        }	        
		}catch (Exception e) {			
			errorHandle(e, "cplog: Copy dropbox from ./data/system/dropbox/ to SD error!"); 
		}
		
		
		sleep(iSleep); 
		
		updateMsg("Copy binder satus file ..."); 
		
		try {
			String sourcePath="/data/binderInfo.txt";
			String destinationPath = mFolder + "binderInfo.txt";
			Log.w(TAG, "Copy " + sourcePath + " to " + destinationPath); 
			copyfile(sourcePath,destinationPath); 
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy binder satus file from /data/binderInfo.txt to SD error!"); 
		}
		
		sleep(iSleep); 
		
		updateMsg("Copy PR Pics ..."); 
		
		try {
			String sourcePath = AutoTestingMain.mediaPath + "/temp";
			
			File newfile = new File(mFolder + "pr_pic");
			// mkdirs also creates any missing parents, unlike the shell mkdir used elsewhere in
			// this routine.
			newfile.mkdirs();
			File target_dir = new File(sourcePath);
			// listFiles gives null if mediaPath/temp is missing, and the catch then reports this
			// group as failed.
			File[] filelist = target_dir.listFiles();
			for(File f : filelist){
				copyfile(f.getAbsolutePath(), mFolder + "pr_pic/"+f.getName());
			}
		}catch (Exception e) {
			errorHandle(e, "cplog: Copy PR Pics to SD error!"); 
		}
		
		
		
        updateMsg("Operation done");
        
        bCopyToSDfinished = true;

        try {
			// Holds "Operation done" on screen for 2.5 s before the text is cleared.
			Thread.sleep(2500);		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
		Log.e(TAG,"cplog: operation finished!!");
		updateMsg("");
		
		// Restarts the step counter so the next run's log numbering begins at 0.
		iCopyPhrase = 0; 
		return true; 
	}
	
	public void fileScan(String file) {
		Uri data = Uri.parse("file://" + file);
		Log.e(TAG, "scan target uri:"+data);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}
	
	/**
	 * Lists the top level of a directory and logs each regular file; subfolders are not entered
	 * and nothing is broadcast.
	 */
	public void folderScan(String path) {
		File file = new File(path); 
		if(file.isDirectory()) 
		{
			File[] fArray = file.listFiles(); 
			// A directory that cannot be read gives a null array, which ends the method here.
			if(fArray == null){Log.e(TAG, "There is no file under this directory..."); return;}
			for(int i=0; i<fArray.length; i++) 
			{
				File f = fArray[i]; 
				if(f.isFile()) 
				{
					Log.e(TAG,"scan "+f.getAbsolutePath()+" ..."); 
				}
			}
		}else
		{
			Log.e(TAG, "file path:"+path+" is not a directory..."); 
		}
	}
	
	/**
	 * Reports a copy failure with an error log line and a long toast asking the user to repeat the
	 * copy.
	 */
	private void errorHandle(Exception e, final String errMsg)
	{
		Log.e(TAG, errMsg); 
		// called on the copy thread, which has no Looper: the toast is shown on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					Toast.makeText(CopyClass.this, errMsg + "\nPlease re-process copy operation", Toast.LENGTH_LONG).show();
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	delay time to execute next operation
	delayTime:unit, ms
	*/
	private void sleep(int delayTime)
	{
		try
		{
			// An interrupt only cuts the pause short; it is printed and the copy carries on.
			Thread.sleep(delayTime);
		}catch(InterruptedException e)
		{
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Posts progress text to the handler, which puts it on the copy spinner; this can be called
	 * from the worker thread because only the handler touches the dialog.
	 */
	private void updateMsg(String msgStr)
	{
		Message msg = Message.obtain(); 
		msg.what = UPDATE_MESSAGE; 
		msg.obj = msgStr; 
		handler.sendMessage(msg); 
		
		// Logs the step number and then increments it, so a run's first step logs whatever value
		// the previous run or reset left.
		Log.e(TAG, "Current phrase of copy operation:" + iCopyPhrase++);
	}
	
	/**
	 * Recursively copies a directory tree: subfolders are recreated with shell mkdir and entered,
	 * and regular files get the suffix appended. destinationPath must end with "/" because file
	 * names are appended directly; e.g. "./sdcard/x/" with file "main_log" and suffix "_140509"
	 * gives "./sdcard/x/main_log_140509". A missing source or a non-directory does nothing.
	 */
	private void copyfolder(String sourcePath, String destinationPath,String suffix, boolean overwrite)  
	{
    	int i = 0;         
    	List<String> list = new ArrayList<String>();
    	try
    	{
			File file=new File(sourcePath);
	        list.clear();
	        if(file.exists()){
	        	File f=new File(sourcePath);
	        	if(f.isDirectory()){
	        		File [] names=f.listFiles();
		            for(i=0;i<names.length;i++){
		                     list.add(names[i].getName());
		              				
					}
					for(i=0;i<list.size();i++)
					{
						File testfile=new File(sourcePath+"/"+list.get(i));
						if(testfile.isDirectory()){
							File testf=new File(destinationPath +"/"+list.get(i));	
							// An existing folder is reused; otherwise mkdir creates it, and
							// failures are only logged.
							if(testf.exists() && testf.isDirectory())
							{}
							else
							{
								try 
								{
									Process sh = Runtime.getRuntime().exec("/system/bin/mkdir "+ destinationPath +"/"+list.get(i));
								    sh.waitFor();
								    sh.destroy();
								}
								catch(Exception e)
								{
									Log.e(TAG, "mkdir "+ destinationPath +"/"+list.get(i)+"error"); 
								}
							}				
							Log.w(TAG, "Copy folder "+sourcePath+"/"+list.get(i)+" to "+ destinationPath + list.get(i)+"/"); 
							// The subfolder destination ends with "/", so names appended inside
							// the recursion keep a separator; e.g. subfolder "dump" maps to
							// destinationPath + "/dump/".
							copyfolder(sourcePath+"/"+list.get(i), destinationPath +"/"+list.get(i)+"/", suffix,overwrite);
						}
						else{
							Log.w(TAG, "Copy "+ sourcePath +"/"+list.get(i)+" to "+ destinationPath + list.get(i)); 
				     		copyfile(sourcePath+"/"+list.get(i),destinationPath+ list.get(i)+suffix);
						}
					}
	        	}
	        }	        
    	}catch (Exception e) {
    		// Any failure while listing or recursing at this level, such as a null listFiles
    		// result, is reported once through errorHandle, and copies already made stay in place.
    		errorHandle(e, "cplog: Copy logs from " + sourcePath + " to " + destinationPath+" error!"); 
    	}
	}
	
	/**
	 * Copy sources file to destin file.
	 * 
	 * @param SourcePath
	 *            source file.
	 * @param destinationPath
	 *            destination file.
	 */
	private void copyfile(String SourcePath, String destinationPath) 
	{
		// Copies in 1 KB chunks; FileOutputStream creates or truncates the destination, so an
		// existing file is replaced and an empty source yields an empty file. The destination
		// folder must already exist.
		InputStream is = null;
		OutputStream os = null;
		try {
			File fSrc = new File(SourcePath);
			File fDst = new File(destinationPath);

			is=new FileInputStream(fSrc);
			os=new FileOutputStream(fDst);
			byte[] buf=new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while((len=is.read(buf))>0){
				os.write(buf,0,len);			
			}

			is.close(); //important,close stream,rather than large memory will never be released.
			is=null;
			os.close(); //important,close stream,rather than large memory will never be released.
			os=null;

		} catch (FileNotFoundException e) {
			// A missing source, a directory given as source, or an unreachable destination all
			// land here and are only logged at debug level, without a toast.
			Log.d(TAG, "FileNotFoundException occurred when copy " + SourcePath +" to "+ destinationPath);
		} catch (IOException e) {
			errorHandle(e, "cplog: Copy " + SourcePath + " to " + destinationPath + " error!");
		}
		finally {
			// After a normal run both streams are null, and after an early failure one may be; the
			// exceptions close then throws are absorbed by the empty Throwable catches, so this
			// only closes streams left open by an exception.
			try {		            
				os.close();
				os=null;
			} catch (Throwable t) {
			}
			try {
				is.close();
				is=null;
			} catch (Throwable t2) {
			}
		}
	}


	/**
	 * Writes the heap of the given process to path and returns a message describing the outcome.
	 * While it runs, persist.sys.dbg_auto_dumpheap is "1", and when a static context is present
	 * the previous value is restored afterward.
	 */
	static public String dumpHeap(String process, int pid, String path) {
		Context mContext = AutoTestingMain.staticContext; 
		String defaultValue = "0"; 
		if(mContext != null)
		{
			// The context only gates saving and restoring this property, and it is also passed to
			// the delayed scan below.
			defaultValue = SystemProperties.get("persist.sys.dbg_auto_dumpheap", "0");
			SystemProperties.set("persist.sys.dbg_auto_dumpheap", "1");
		}
		String msg;
		try 
		{
			File file = new File(path);
			ParcelFileDescriptor fd = null;
			Log.e("DalvikHeapDump", "dump heap file to:" + path);
			// Opened with create and read-write; an unreachable path, such as missing storage,
			// throws FileNotFoundException and yields the "SD card" message.
			fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_READ_WRITE);
	
			if (file != null) {
				// Make sure that the generated HPROF file can be read, by its owner only
				file.setReadable(true , true);  
				file.setWritable(true , true);  
				file.setExecutable(true, true);
			} else {
				Log.e("DalvikHeapDump", "heap file handle is null...");
			}
	
			try {
				// The activity manager writes the heap to the open descriptor; the descriptor is
				// closed in finally whether the call returns or throws.
				ActivityManagerNative.getDefault().dumpHeap(process, pid, true, false, false, null,
						path, fd, null);
			} finally {
				fd.close();
			}
			
			/*notify media scanner scan copied files*/
			if(path.contains(AutoTestingMain.mediaPath))
			{
				// For dumps under mediaPath, a thread waits 5 s and then passes the path and
				// context to Utility.fileScan; any failure there is only printed.
				new Thread(){
					@Override
					public void run() {
						try
						{
							Thread.sleep(5*1000);
							Utility.fileScan(path,mContext);
						}catch(Exception e)
						{
							e.printStackTrace(); 
						}
					}
					
				}.start(); 
			}
			// Reached only if the dump call returned without throwing.
			msg = "Heap had been successfully dumped~";
		}catch(FileNotFoundException e)
		{
			e.printStackTrace(); 
			Log.e("DalvikHeapDump", "File can't access! Please check if SD card is inserted! ");
			Log.e("DalvikHeapDump", "error(path:"+path+"):"+e);
			msg = "File can't access! Please check if SD card is inserted!"; 
		}catch(Exception e)
		{
			e.printStackTrace(); 
			Log.e("DalvikHeapDump", "Unexpected error occur:" + e);
			msg = "Unexpected error occur~";
		}
		finally {
			/* Disable DBG_AUTO_DUMPHEAP property*/
			SystemProperties.set("persist.dbgcfgtool.debug", "0");
			// Runs on every path and clears both properties; the restore below then puts the saved
			// value back when a context was present. E.g. a saved "1" becomes "1", then "0" here,
			// then "1" again, while without a context it stays "0".
			SystemProperties.set("persist.sys.dbg_auto_dumpheap", "0");
		}
		if(mContext != null)
		{
			SystemProperties.set("persist.sys.dbg_auto_dumpheap", defaultValue);
		}
		return msg;
	}
}
