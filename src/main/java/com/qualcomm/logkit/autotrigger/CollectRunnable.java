/*
 * Runs one log collection by driving a root helper through system properties. It waits for an
 * earlier run to end, writes a command into persist.sys.agentvalue, sets persist.sys.rootagent to
 * 1, then polls until agentvalue reads empty or 0. On success it writes a description file and
 * zips it with the autotrigger log directory through ZipRunnable on the same thread. The context
 * must be a Service, because run casts it to enter and leave the foreground, and each branch of
 * run ends with stopForeground(true).
 */
package com.qualcomm.logkit.autotrigger;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.report.ZipInfo;
import com.qualcomm.logkit.report.ZipRunnable;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsProperty;
import com.qualcomm.logkit.utils.UtilsStringOperation;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesSettings;

import java.util.ArrayList;
import java.util.List;

public class CollectRunnable implements Runnable {
    private Context mContext;
    private CollectInfo mCollectInfo;

    public CollectRunnable(Context context, CollectInfo collectInfo) {
        logd("New CollectThread");
        mContext = context;
        mCollectInfo = collectInfo;
    }

    public void run() {
        logd("Start CollectThread");
        ((Service) mContext).startForeground(130227, new Notification());
        // Allows up to 10 one-second waits. If the agent is idle at once, the check leaves retry
        // at 9 and no reset follows. If it stays busy, the loop ends with retry at -1, and both
        // properties are forced to 0 before going on.
        int retry = 10;
        boolean bOk = true;
        // Wait for a previous RootAgent run to finish
        while (retry-- > 0 && bOk && isRootagentRunning()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
        if ((retry > 0) || resetRootAgent()) {
            // This is the command the helper reads, for example "autotrigger SYSTEM_RESTART "
            // followed by the log root.
            bOk = ensureSetProperty("persist.sys.agentvalue", "autotrigger " + mCollectInfo.getReason() + " " +  ValuesSettings.ROOT_LOGPATH);
            if (bOk) {

                logd("Start collect logs:" + mCollectInfo.getReason());
                UtilsNotification.sendEmptyNotification(mContext, 0x12, R.drawable.qcom_small, "Autotrigger", "Auto-collecting issue logs...");

                bOk = ensureSetProperty("persist.sys.rootagent", "1");
                if (bOk) {
                    // Gives the helper up to 120 one-second polls, about two minutes, to clear
                    // agentvalue.
                    retry = 120;
                    while (retry-- > 0 && bOk && isRootagentRunning()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            loge(e);
                        }
                    }
                    // Reading the property again after the loop tells a timeout apart from a
                    // finished run. On timeout the same notification id 0x12 is reused, so the
                    // failure message replaces the progress one.
                    if (!isRootagentRunning()) {
                        ZipInfo z = new ZipInfo();
                        z.setLogType(mCollectInfo.getLogType());
                        z.setLogTime(UtilsTimes.getCurrentTime("yyyy-MM-dd_HH-mm-ss"));

                        String description = "<LogKit v2.3.3>\n";
                        description += z.getLogTime() + "\n";
                        description += "AP: " + Build.DISPLAY + "\n";
                        description += "MP: " + UtilsProperty.getSystemProperties(mContext, "debug.agent.metainfo", "QcnUnknown") + "\n";
                        description += "User description: [" + mCollectInfo.getReason() + "]\n";

                        String[] inFiles;
                        List<String> mList = new ArrayList<String>();
                        mList.add(ValuesSettings.AUTOTRIGGER_LOGPATH);
                        // The description file sits in the log root and carries the zip's
                        // timestamp in its name.
                        String tmpDescriptionFile = ValuesSettings.TEMP_DESCRIPTION_FILE_PATH + "/description_" + z.getLogTime() + ".txt";
                        UtilsFileOperation.writeFile(tmpDescriptionFile, description, false);
                        mList.add(tmpDescriptionFile);
                        inFiles = UtilsStringOperation.getStringArrayFromList(mList);

                        z.setInFiles(inFiles);
                        ZipRunnable zipRunnable = new ZipRunnable(mContext, z);
                        // run is called directly rather than on another thread, so the zip is
                        // complete before stopForeground runs.
                        zipRunnable.run();
                    } else {
                        UtilsNotification.sendEmptyNotification(mContext, 0x12, R.drawable.qcom_small, "Autotrigger", "Collect failed");
                    }
                    ((Service) mContext).stopForeground(true);
                } else {
                    loge("Failed to start RootAgent");
                    ((Service) mContext).stopForeground(true);
                }
            } else {
                loge("Failed to set RootAgentValue");
                ((Service) mContext).stopForeground(true);
            }
        } else {
            loge("Failed to reset RootAgent");
            ((Service) mContext).stopForeground(true);
        }
    }

    /**
     * Any agentvalue other than null, empty or "0" counts as busy. resetRootAgent writes "0",
     * which the wait loops read as finished.
     */
    private boolean isRootagentRunning() {
        String value = UtilsProperty.getSystemProperties(mContext, "persist.sys.agentvalue", null);
        if (value == null || "".equals(value) || "0".equals(value)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the property, then reads it back up to 30 more times at 50 ms intervals, about 1.5
     * seconds in all, and returns false if the value never matches.
     */
    private boolean ensureSetProperty(String persistSysAgentvalue, String value) {
        UtilsProperty.setSystemProperties(mContext, persistSysAgentvalue, value);
        int retry = 30;
        String persistSysProperty = UtilsProperty.getSystemProperties(mContext, persistSysAgentvalue, null);
        while (!value.equals(persistSysProperty) && retry-- > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                loge(e);
            }
            persistSysProperty = UtilsProperty.getSystemProperties(mContext, persistSysAgentvalue, null);
        }

        // A match found only on the last poll leaves retry at 0; only a timeout leaves it at -1.
        if (retry < 0) {
            loge("set " + persistSysAgentvalue + " timeout!");
            return false;
        }
        return true;
    }

    /**
     * Clears agentvalue first, and clears rootagent only if that write was confirmed; it returns
     * false when either write times out. The loge call with an empty string still logs the
     * caller's name.
     */
    private boolean resetRootAgent() {
        loge("");
        boolean bOk = true;
        bOk &= ensureSetProperty("persist.sys.agentvalue", "0");
        if (bOk) {
            bOk &= ensureSetProperty("persist.sys.rootagent", "0");
        }
        return bOk;
    }

    /**
     * A null argument logs nothing. Any other value, such as an exception, is prefixed with the
     * caller's method name from stack index 3 and logged at error level.
     */
    private static void loge(Object e) {
        if (e == null) {
            return;
        }
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        e = "[" + mMethodName + "] " + e;
        Log.e("CollectRunnable", "" + e);
    }

    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("CollectRunnable", "" + s);
    }
}
