/*
 * Runs a background server on the loopback interface that takes one recorded input command per
 * connection and reacts according to recordFlag. In recording mode each command goes to a tmp file
 * in the output folder. A compareScreenshot command is expanded with a timestamped image name, the
 * screen size and the preference delay and timeout, and a native screenshot is optionally taken.
 * In pattern mode a sliding window of the latest commands is compared with a key-24 start sequence
 * or a key-25 stop sequence: the start switches recording on, and the stop ends the accept loop.
 * After the loop, OutputMonkeyScript rewrites the tmp file into the final script with a header and
 * a rewrite of key-26 lines. It then deletes the script and its image folder if they hold
 * multi-touch or are too short.
 */
package com.melrolia.autotesting;

import android.app.ActivityManagerNative;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketServer extends Thread {
    private final  String TAG = "AutoTesting_4.1300.01";
    /**
     * Port bound by the constructor on the loopback address only; clients must connect to this
     * number on the same device.
     */
    private final  int ServerPort = 2268;
    private ServerSocket server;
    /**
     * Set by stopRun; the loop in run tests it before each accept, and the IOException handler
     * uses it to tell a requested stop from a failed connection.
     */
    private boolean OutServer = false;
    /**
     * Sliding window of the most recent commands, never longer than patternSize, compared with the
     * key start or stop list.
     */
    private ArrayList<String> PatternList = new ArrayList<String>();
    /**
     * Wait durations kept index-for-index with PatternList; created only when
     * AutoTestingMain.sensorOK is false, and every use is guarded by the same check.
     */
    private ArrayList<Integer> tmpWaitTimeList = null;
    private ArrayList<String> KeyStartPatternList = new ArrayList<String>();
    private ArrayList<String> KeyStopPatternList = new ArrayList<String>();
    private ArrayList<String> stopList = new ArrayList<String>();
    private File outputFile;
    private String folderName;
    private Handler mHandler;
    /**
     * Read as two bits: recordFlag % 2 == 1 writes commands to the tmp file, recordFlag / 2 == 1
     * runs pattern matching. So 1 records only, 2 only watches for the key sequence, and 3 does
     * both.
     */
    public int recordFlag = 0;
    private boolean patternMatch = false;
    /**
     * Replaced in the constructor by the length of KeyStartPatternList.
     */
    public int patternSize = 7;
    private AutoTestingMain mContext;
    /**
     * Byte length a finished script must exceed to be kept; built in OutputMonkeyScript.run from
     * the header length plus a sample ending.
     */
    private int minScriptLength = 0;
    private SharedPreferences prefs;
    /**
     * Timeout and delay fill the last two arguments of every compareScreenshot line written in
     * run.
     */
    int timeout;
    double delay;
    int width = 0;
    int height = 0;
    public static final int NORMAL_MODE = 0;
    public static final int RECORDING_MODE = 1;
    public static final int PATTERN_MODE = 2;
    /**
     * Becomes true only after the native library loads; screenShot is called only when it is set.
     */
    public static boolean is_libatss_Load = false;

    static {

        // Catching Throwable also covers the Error a failed load throws, so the class still loads
        // and only screenshots are disabled.
        try {
            System.loadLibrary("atss");
            is_libatss_Load = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public SocketServer(String path, Handler handler, AutoTestingMain con) {
        Log.i("AutoTesting", "path"+path);
        // The default display size becomes the width and height arguments of compareScreenshot
        // lines, so the whole screen is compared.
        Display display = con.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        mContext = con;
        prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
        timeout = prefs.getInt("pr_timeout_key", 10);
        // Integer division comes first, then a double divide: 1000 gives 100 / 100.0 = 1.0, and
        // 1255 gives 125 / 100.0 = 1.25.
        delay = prefs.getInt("pr_delay_key", 1000) / 10 / 100.0;

        if (!AutoTestingMain.sensorOK)
            tmpWaitTimeList = new ArrayList<Integer>();

        PatternList = new ArrayList<String>();
        KeyStartPatternList = new ArrayList<String>();
        KeyStopPatternList = new ArrayList<String>();
        mHandler = handler;
        outputFile = new File(path);
        // Image folder sits beside the script path and is made readable and traversable by all
        // users.
        folderName = path + AutoTestingMain.postFolderName;
        File folder = new File(folderName);
        folder.mkdir();
        folder.setReadable(true,false);
        folder.setExecutable(true, false);
        try {
            outputFile.createNewFile();
            outputFile.setReadable(true,false);
            Log.i(TAG, "new SocketServer(" + path + ")");
            // Binding to the loopback address with backlog 50 accepts only on-device clients. If
            // it fails, the handler receives SOCKET_EXCEPTION and server stays null.
            server = new ServerSocket(ServerPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(AutoTestingMain.SOCKET_EXCEPTION);
            Log.i(TAG, "Sockect start problem");
            Log.i(TAG, "IOException :" + e.toString());
        }

        // Start sequence as it must appear in the command stream: key 24 down, wait, up, repeated.
        // When status is INPUT_DISPATCHER, compareScreenshot follows each release except the last.
        KeyStartPatternList.add("captureDispatchKey( 0, 0, 0, 24, 0,0,0,0)");
        KeyStartPatternList.add("captureUserWait");
        KeyStartPatternList.add("captureDispatchKey( 0, 0, 1, 24, 0,0,0,0)");

        if (AutoTestingMain.status == AutoTestingMain.INPUT_DISPATCHER)
            KeyStartPatternList.add("compareScreenshot");

        KeyStartPatternList.add("captureUserWait");
        KeyStartPatternList.add("captureDispatchKey( 0, 0, 0, 24, 0,0,0,0)");
        KeyStartPatternList.add("captureUserWait");
        KeyStartPatternList.add("captureDispatchKey( 0, 0, 1, 24, 0,0,0,0)");

        // Without a proximity sensor, a third press and release is required in both sequences.
        if (!AutoTestingMain.sensorOK) {
            if (AutoTestingMain.status == AutoTestingMain.INPUT_DISPATCHER)
                KeyStartPatternList.add("compareScreenshot");
            KeyStartPatternList.add("captureUserWait");
            KeyStartPatternList.add("captureDispatchKey( 0, 0, 0, 24, 0,0,0,0)");
            KeyStartPatternList.add("captureUserWait");
            KeyStartPatternList.add("captureDispatchKey( 0, 0, 1, 24, 0,0,0,0)");
            patternSize = 11;
        }
        // The window size always equals the start list length: 7 or 8 with a sensor and 11 or 13
        // without, the larger value in INPUT_DISPATCHER mode.
        patternSize = KeyStartPatternList.size();

        // Stop sequence mirrors the start one with key 25 and has the same length, which matters
        // because one window of patternSize is compared with either list.
        KeyStopPatternList.add("captureDispatchKey( 0, 0, 0, 25, 0,0,0,0)");
        KeyStopPatternList.add("captureUserWait");
        KeyStopPatternList.add("captureDispatchKey( 0, 0, 1, 25, 0,0,0,0)");

        if (AutoTestingMain.status == AutoTestingMain.INPUT_DISPATCHER)
            KeyStopPatternList.add("compareScreenshot");

        KeyStopPatternList.add("captureUserWait");
        KeyStopPatternList.add("captureDispatchKey( 0, 0, 0, 25, 0,0,0,0)");
        KeyStopPatternList.add("captureUserWait");
        KeyStopPatternList.add("captureDispatchKey( 0, 0, 1, 25, 0,0,0,0)");

        if (!AutoTestingMain.sensorOK) {
            if (AutoTestingMain.status == AutoTestingMain.INPUT_DISPATCHER)
                KeyStopPatternList.add("compareScreenshot");
            KeyStopPatternList.add("captureUserWait");
            KeyStopPatternList.add("captureDispatchKey( 0, 0, 0, 25, 0,0,0,0)");
            KeyStopPatternList.add("captureUserWait");
            KeyStopPatternList.add("captureDispatchKey( 0, 0, 1, 25, 0,0,0,0)");
        }
    }

    /**
     * Setting the flag before closing makes the accept failure caused by the close be logged as a
     * stop, and ends the loop in run. If binding failed and server is null, the resulting
     * exception is only printed.
     */
    public void stopRun() {
        OutServer = true;
        try {
            server.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFlag(int flag) {
        recordFlag = flag;
    }

    /**
     * Sums the window's waits in milliseconds; an empty list gives 0. For waits 0, 300, 0, 250, 0,
     * 400, 0 the total is 950, within the 2000 limit used in run.
     */
    private Integer totalWaitTime(ArrayList<Integer> waitTimeList) {
        Integer waitTime = 0;
        for (Integer tmpWaitTime : waitTimeList)
            waitTime = waitTime + tmpWaitTime;

        Log.i(TAG, "total wait Time : " + waitTime);

        return waitTime;
    }

    /**
     * Handles one command per connection until stopRun, then closes the tmp file and converts it
     * to the final script on this same thread.
     */
    public void run() {
        String StrBuffer;
        FileOutputStream fileOutput = null;

        // Every recorded command lands in this tmp file first; OutputMonkeyScript later rewrites
        // it into outputFile and deletes it.
        File tmpFile = new File(folderName + "/" + "tmp");
        try {
            fileOutput = new FileOutputStream(tmpFile);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Log.i(TAG, "Server is ready");
        while (!OutServer) {
            Socket socket = null;
            try {
                socket = server.accept();
                // A client that connects but sends nothing is dropped after 15 seconds; the
                // timeout arrives as an IOException, and the loop goes on to the next client.
                socket.setSoTimeout(15000);
                BufferedInputStream input = new BufferedInputStream(socket
                        .getInputStream());
                
                byte a[] = new byte[512];
                // A single read of up to 512 bytes is taken as the whole command; nothing beyond
                // what this read returns is used.
                int i = input.read(a);

                StrBuffer = new String(a, 0, i);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // writeUTF prefixes the reply with a two-byte length, so the client must read it
                // in that format.
                out.writeUTF("Thank you for connecting to " + socket.getLocalSocketAddress() + "\nGoodbye!");
                out.close();

                Log.i(TAG, "Buffer:" + StrBuffer);

                // Record bit set: the command is appended to the tmp file, followed by a newline.
                if (recordFlag % 2 == RECORDING_MODE) {
                    if (StrBuffer.startsWith("compareScreenshot")) {
                        // One timestamp names both the image file and the reference in the script
                        // line, so the two stay paired.
                        String fileName = AutoTestingMain.getDate();
                        
                        // compareScreenshot(img, start_x, start_y, width, height, 0 or 1, interval, timeout)
                        fileOutput.write((StrBuffer + "(" + fileName + ".jpg, 0, 0, " + width + ", " + height + ", " + ( (AutoTestingMain.status == AutoTestingMain.PROXIMITY_SENSOR )? "0" : "1" ) + ", " + delay + ", " + timeout + ")").getBytes());
                        // The capture runs on its own thread so the next accept is not held up. It
                        // is skipped when the screen_shot_key preference is off or the library did
                        // not load.
                        if ( prefs.getBoolean("screen_shot_key", true) ) {
                        	new Thread(){
				        		public void run(){
				        			if ( is_libatss_Load ) {
				        				Log.i(TAG, "!!!!!!!!!!!"+folderName + "/" + fileName + ".jpg!!!!!!!!!!");
				        				screenShot(folderName + "/" + fileName + ".jpg");
				        			}
				        		}
				        	}.start();	
			        	}
                    }
                    else
                        fileOutput.write(a, 0, i);

                    fileOutput.write("\n".getBytes());
                }
                // Pattern bit set: the oldest entry and its wait are dropped before adding when
                // the window is full, so after the add the size equals patternSize once enough
                // commands have arrived.
                if (recordFlag / 2 == RECORDING_MODE) {

                    Integer waitTime = 0;
                    if (PatternList.size() == patternSize) {
                        PatternList.remove(0);
                        if (!AutoTestingMain.sensorOK)
                            tmpWaitTimeList.remove(0);
                    }

                    if (StrBuffer.startsWith("captureUserWait")) {
                        // For "captureUserWait ( 300 )" the text between the brackets trims to
                        // 300. The entry is then stored as plain captureUserWait, so it equals the
                        // pattern lists whatever the duration.
                        int u = StrBuffer.indexOf("(") + 1;
                        int v = StrBuffer.indexOf(")");
                        waitTime = Integer.valueOf(StrBuffer.substring(u, v).trim());
                        Log.i(TAG, "waitTime" + waitTime + "   ");

                        StrBuffer = "captureUserWait";
                    }

                    // Commands other than waits add 0, which keeps both lists the same length.
                    if (!AutoTestingMain.sensorOK)
                        tmpWaitTimeList.add(waitTime);

                    PatternList.add(StrBuffer);
                    if (PatternList.size() == patternSize) {

                        ArrayList<String> KeyPatternList;
                        // While recording only the stop sequence can match; otherwise only the
                        // start one can.
                        if (mContext.isRecording())
                            KeyPatternList = KeyStopPatternList;
                        else
                            KeyPatternList = KeyStartPatternList;
                        // A match also needs getDistance() == 0, or, without a sensor, all waits
                        // in the window totalling at most 2000 ms.
                        if ((PatternList.equals(KeyPatternList) && 
                                (mContext.getDistance() == 0 || (!AutoTestingMain.sensorOK && totalWaitTime(tmpWaitTimeList) <= 2000)))) {
                            // Stop: end the server loop, drop the receivers and the proximity
                            // listener, update the recording state, bring the main activity to the
                            // front and notify listeners. The script itself is written after the
                            // loop exits.
                            if (mContext.isRecording()) {
                            	stopRun();
                            	mContext.unregisterRTBroadcastReceiver();
                            	mContext.unregisterProximity();
                                Log.e(TAG, "!!!Disable recording monitoring...");
                                mContext.setRecordingDone(true);
                                mContext.setRecording(false);
                                mContext.setUnderRecording(false);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setComponent(new ComponentName("com.melrolia.autotesting",
                                            "com.melrolia.autotesting.AutoTestingMain"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // A failed activity start is only logged; the stop broadcast
                                    // and message still follow.
                                    ActivityManagerNative.getDefault().startActivity(null, null, intent,
                                            null, null, null, 0, 0, null, null);
                                } catch (Exception e) {
                                	e.printStackTrace();
                                    Log.e("Monkey", ":start AutoTestingMain fail...");
                                }
                                Intent intent = new Intent("android.intent.action.autotesting.start");
                                intent.putExtra("status", 0);
                                mContext.sendBroadcast(intent);
                                mHandler.sendEmptyMessage(AutoTestingMain.STOP_MONITORING);
                                Log.e(TAG, "Recording was done");
                            }
                            else {
                                // Start: mark recording and set flag 3, so commands are written
                                // from now on while the stop sequence is still watched for.
                                mContext.setRecordingDone(false);
                                mContext.setRecording(true);
                                Log.i(TAG, "isRecording=" + mContext.isRecording() + " isRecordingDone=" + mContext.isRecordingDone()
                                + " isUnderRecording:" + mContext.isUnderRecording());
                                Log.e(TAG, "!!!Enable recording monitoring...");
                                setFlag(NORMAL_MODE + 3);
                                mHandler.sendEmptyMessage(AutoTestingMain.START_MONITORING);
                                
                                Utility.getUtility(mContext).removeHint();
                            }
                        }
                        else
                        {
                        	Log.i(TAG, PatternList.toString());
                        	Log.i(TAG, KeyPatternList.toString());
                        }
                    }
                }

                input.close();
                socket.close();
            } catch (IOException e) {
                if (!OutServer) {
                    Log.i(TAG, "Socket connection problem");
                    Log.i(TAG, "IOException :" + e.toString());
                }
                else{
                	Log.i(TAG, "SocketServer Stop");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "Exception :" + e.toString());
            } finally {
                // closing the socket closes its streams too, also when the command failed
                Utility.closeQuietly(socket);
            }
        }
        mHandler.sendEmptyMessage(AutoTestingMain.SHOW_PROGRESS_DIALOG);
        Log.i(TAG, "end socket connection");
        try {
             fileOutput.flush();
             fileOutput.close();
            server.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
		// Called directly, not started as a thread, so conversion finishes before run returns.
		new OutputMonkeyScript(tmpFile, outputFile, mHandler, mContext).run();     
    }

    /**
     * Turns the tmp command file into the final script, then keeps or deletes the script and its
     * image folder.
     */
    class OutputMonkeyScript {

        File inputFile;
        File outputFile;
        Handler mHandler;

        OutputMonkeyScript(File tmpFile, File outFile, Handler handler, Context con) {
            Log.i(TAG, " output monkey script process");
            inputFile = tmpFile;
            outputFile = outFile;
            mHandler = handler;
        }

        /**
         * Checks positions 0 to 10 against the key-25 layout without compareScreenshot entries:
         * down at 0, 4 and 8, up at 2, 6 and 10, and waits at odd positions. It returns false at
         * the first mismatch; an empty list gives true, and positions past 10 are not checked.
         */
        boolean matchPattern(ArrayList<String> tmpPatternList) {
            boolean returnVal = true;

            for (int i = 0; i < tmpPatternList.size(); i++) {
                switch (i) {
                    case 0:
                    case 4:
                    case 8:
                        if (!tmpPatternList.get(i).equals("captureDispatchKey( 0, 0, 0, 25, 0,0,0,0)"))
                            returnVal = false;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        if (!tmpPatternList.get(i).startsWith("captureUserWait"))
                            returnVal = false;
                        break;
                    case 2:
                    case 6:
                    case 10:
                        if (!tmpPatternList.get(i).equals("captureDispatchKey( 0, 0, 1, 25, 0,0,0,0)"))
                            returnVal = false;
                        break;
                }

                if (!returnVal)
                    break;
            }

            return returnVal;
        }

        public void run() {
            // Broadcasts status 0 on the menuvelocity action before conversion begins.
            Intent intent = new Intent("android.intent.action.autotesting.menuvelocity");
            intent.putExtra("status", 0);
            mContext.sendBroadcast(intent);
            Log.i(TAG, "send intent " + intent);
            PrintWriter pw = null;
            BufferedReader br = null;
            String str;
            ArrayList<String> tmpPatternList = null;
            String strOld = null;
            boolean firstFlag = true;
            boolean containMultiTouch = false;
            // When this preference is on, key-26 press lines are rewritten below.
            boolean power_key_parser = prefs.getBoolean(AutoTestingMain.PREF_KEY_POWERKEY_SWITCH, true);
            int skipLine = 0;
            try {
                pw = new PrintWriter(outputFile);
                br = new BufferedReader(new FileReader(inputFile));

                // Header: the status as event type, one run at speed 1.0, the control string and a
                // fixed 4500 ms wait. Its length is the base of minScriptLength.
                String initStr = "type=raw events " + AutoTestingMain.status + "\n" +
                        "count= 1\n" +
                        "speed=1.0\n" +
                        "start data >>\n";

                initStr += mContext.getControlString() + "\n";
                initStr += "captureUserWait ( 4500 )\n";
                minScriptLength = initStr.length();
                try {
                    pw.write(initStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                while ((str = br.readLine()) != null) {
                    // While skipLine is above zero every line is dropped. A compareScreenshot line
                    // adds one back, so six other lines are removed, plus any screenshot lines
                    // among them.
                    if (skipLine > 0) { // skip Suspend & Resume device
                        if( str.startsWith("compareScreenshot"))
                            skipLine++;
                        Log.i(TAG, "ignore : "+str);
                        skipLine--;
                        continue;
                    }
                    if (str.startsWith("captureDispatchPointer(")) {
                        // The third field is the pointer action. Only 0, 1 and 2 can be replayed;
                        // any other value marks the script as multi-touch, and it is deleted below.
                        String numStr = str.split(",")[2].trim();
                        if (!(numStr.equals("2") || numStr.equals("1") || numStr.equals("0"))) {
                            Log.e(TAG, "might trigger multi touch : " + str);
                            containMultiTouch = true;
                        }
                    }

                    // Only the first captureUserWait is dropped; the header already opens with its
                    // own wait.
                    if (firstFlag && str.startsWith("captureUserWait")) {
                        firstFlag = false;
                        Log.i(TAG, "ignore  " + str);
                        continue;
                    }

                    // fakeDispatchKey lines are never written and do not enter the hold-back list.
                    if (!str.startsWith("fakeDispatchKey")) {

                        if (tmpPatternList == null)
                            tmpPatternList = new ArrayList<String>(patternSize + 1);

                        // Key-26 down line: the line after it decides how it is rewritten.
                        if (str.startsWith("captureDispatchKey( 0, 0, 0, 26, 0,0,0,0)") && power_key_parser) {
                            strOld = str;
                            str = br.readLine();

                            // A following key-26 line with 1 in the fifth field starts a run.
                            // Every further line with the key-26 prefix is skipped, and the first
                            // line that does not match is consumed too. The whole run becomes the
                            // down line plus a 1000 ms wait, two lines in one entry.
                            if (str.startsWith("captureDispatchKey( 0, 0, 0, 26, 1,0,0,0)")) {
                                for (str = br.readLine(); str != null && str.startsWith("captureDispatchKey( 0, 0, 0, 26,"); str = br.readLine())
                                    Log.i(TAG, "skip " + str);

                                str = strOld + "\n" + "captureUserWait ( 1000 )";

                            } else if (str.startsWith("captureUserWait (")) {
                                // A wait right after the press instead becomes one fihSusResDevice
                                // call with the preference delay (default "5"), and the next six
                                // lines are dropped above. If neither case matches, the line just
                                // read is kept and the down line is not written.
                                skipLine = 6;
                                str = "fihSusResDevice(" + prefs.getString(AutoTestingMain.PREF_KEY_SUSPEND_RESUME_DELAY, "5") + ")";
                            }
                        }

                        tmpPatternList.add(str);
                        // keep the last patternSize lines back so a trailing key pattern is not written
                        if (tmpPatternList.size() == patternSize + 1) {
                            pw.write(tmpPatternList.get(0) + "\n");
                            tmpPatternList.remove(0);
                        }
                    }
                }
                // The held-back lines are never written; the script ends with this 1500 ms wait.
                pw.write("captureUserWait ( 1500 )\n");
                // The threshold adds one sample compareScreenshot line and the closing wait, so a
                // script holding little beyond the header, one screenshot line and the ending
                // counts as empty.
                minScriptLength += ("compareScreenshot(20xx-xx-xx_xx-xx-xx.jpg, 0, 0, XXXX, XXXX, 1, " + delay + ", " + timeout + ")" + "\n")
                        .length();
                minScriptLength += "captureUserWait ( 1500 )\n".length();
                br.close();
                pw.flush();
                pw.close();
                inputFile.delete();
                Log.i(TAG, "outputFile:"+outputFile.getParent());
                Utility.updateFolderPermission(outputFile.getParent());
                Utility.folderScan(outputFile.getParent(), mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utility.closeQuietly(br);
                Utility.closeQuietly(pw);
            }

            Log.i(TAG, "total-length:" + outputFile.length() + " min-length : " + minScriptLength);
            // Multi-touch takes precedence: the script and its image folder are deleted even when
            // the script is long enough.
            if (containMultiTouch) {
                Log.i(TAG, "delete invalid monkey script and jpg folder");
                outputFile.delete();
                AutoTestingMain.deleteFolder(new File(outputFile.toString() + AutoTestingMain.postFolderName));
                mHandler.sendMessage(mHandler.obtainMessage(AutoTestingMain.TOAST_MSG,
                        mContext.getResources().getString(R.string.record_error_text)));
            } else if (outputFile.length() <= minScriptLength) {
                Log.i(TAG, "delete empty monkey script and jpg folder");
                outputFile.delete();
                AutoTestingMain.deleteFolder(new File(outputFile.toString() + AutoTestingMain.postFolderName));
                mHandler.sendMessage(mHandler.obtainMessage(AutoTestingMain.TOAST_MSG, "invalid script"));
            } else {
                // A kept script gets each of its images made readable by all users.
                File picFolder = new File(outputFile.toString() + AutoTestingMain.postFolderName);
                for ( File f : picFolder.listFiles()) {
                    f.setReadable(true,false);
                }
            }
            // DISMISS_PROGRESS_DIALOG is sent in every case, including when the script was deleted.
            mHandler.sendEmptyMessage(AutoTestingMain.DISMISS_PROGRESS_DIALOG);
			
        }
    }

    public native static   void screenShot(String imageFilePath);
}
