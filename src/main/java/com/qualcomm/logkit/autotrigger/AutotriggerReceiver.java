/*
 * Turns crash and restart broadcasts into log-collection requests. For the tags data_app_crash,
 * system_app_crash, SYSTEM_RESTART and SYSTEM_TOMBSTONE, it starts the service for the action
 * intent.logkit.autotrigger.service and passes the tag as "reason"; any other or missing tag is
 * ignored. When the log root cannot be written yet, the tag is queued instead, with its arrival
 * time, in the application's collect queue.
 */
package com.qualcomm.logkit.autotrigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;

public class AutotriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        logd(" " + intent.toString());
        if (intent != null) {
            String tag = intent.getStringExtra("tag");
            if (tag != null) {
                if (tag.equals("data_app_crash") || tag.equals("system_app_crash")
                        || tag.equals("SYSTEM_RESTART") || tag.equals("SYSTEM_TOMBSTONE")) {
                    String action = intent.getAction();
                    logd(action + ": " + tag);
                    File logPath = new File(ValuesSettings.ROOT_LOGPATH);
                    if(logPath.canWrite()){
                        Intent i = new Intent();
                        i.setAction("intent.logkit.autotrigger.service");
                        i.putExtra("reason",tag);
                        context.startService(i);
                    }else {
                        // Log path not writable yet: queue the request for later
                        CollectInfo collectInfo = new CollectInfo(tag);
                        collectInfo.setTime(System.currentTimeMillis());
                        // offer does not block, and the queue in MainApp holds one entry, so a
                        // request that arrives while another is already waiting is dropped.
                        MainApp.getInstance().getCollectQueue().offer(collectInfo);
                    }
                }
            }
        }
    }

    /**
     * Prefixes the message with the method name at stack index 3, which is the caller of logd.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("AutotriggerReceiver", "" + s);
    }
}
