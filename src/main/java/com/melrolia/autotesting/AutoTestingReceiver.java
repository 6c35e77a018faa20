/*
 * Reacts to four broadcasts during automated runs. Force-close and ANR notices record a failure
 * cause on Monkey, but only while the reboot-tracking system property is above zero. On boot
 * completion the same property decides whether the device restarted during a run; if so, the main
 * activity is launched with the abnormal-reboot action and a request to save logs. A secret-code
 * broadcast just opens the main activity.
 */
package com.melrolia.autotesting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import com.melrolia.monkey.Monkey;

public class AutoTestingReceiver extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        Log.i(AutoTestingMain.TAG, "AutoTestingReceiver.onReceiver() action = " + action);
        if (action.equals("AP_FORCE_CLOSE_DETECTED")) {
            if (SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0) > 0) {
                Monkey.mFailCause = AutoTestingMain.MONKEY_FC;
            }
        } else if (action.equals("AP_ANR_CLOSE_DETECTED")) {
            if (SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0) > 0) {
                Monkey.mFailCause = AutoTestingMain.MONKEY_ANR;
            }
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            String runStatus = SystemProperties.get(AutoTestingMain.SYS_PROP_MONKEY_REBOOT);
            // An unset or empty value, or "0", means no run was active, so the boot counts as
            // normal.
            if (runStatus != null && !runStatus.equals("") && !runStatus.equals("0")) {
                Log.i(AutoTestingMain.TAG, "runStatus = " + runStatus + " ----  abnormal reboot");
                Intent intent01 = new Intent();
                intent01.setAction("com.fitdc.autotesting.AB_REBOOT");
                intent01.setClass(mContext, AutoTestingMain.class);
                intent01.putExtra(AutoTestingMain.EXTRA_SAVE_LOG_TO_SD, true);
                // A receiver context has no activity task, so startActivity needs the new-task
                // flag here.
                intent01.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent01);
            } else {
                Log.i(AutoTestingMain.TAG, "normal");
            }
        } else if(action.equals("android.provider.Telephony.SECRET_CODE")) {
            Intent i1 = new Intent(Intent.ACTION_MAIN);
            i1.setClass(context, AutoTestingMain.class);
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i1);
        }
    }
}
