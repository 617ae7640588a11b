/*
 * Reacts to system and app broadcasts for a log-collection tool. It records power-on/off times and
 * runtime in a runtime file, and stops the logging daemon and two helper properties when the
 * storage holding logs is ejected. On remount it scans for crash dump folders, replays a queued
 * autotrigger event and reapplies the selected profile. It also handles replies from the daemon:
 * for parse and zip results it counts crash reasons, writes a description file and asks the daemon
 * to zip, and for upload results it notifies and clears the zipping flag. Each onReceive stores
 * the context and a new profile database manager, which later helpers read.
 */
package com.qualcomm.logkit.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.autotrigger.CollectInfo;
import com.qualcomm.logkit.report.ZipRunnable;
import com.qualcomm.logkit.settings.Profile;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.statistics.StatDBManager;
import com.qualcomm.logkit.upload.Upload;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsProfile;
import com.qualcomm.logkit.utils.UtilsProperty;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;

public class SystemEventReceiver extends BroadcastReceiver {

    /**
     * Reassigned at the start of every onReceive, so later code always uses the current singleton.
     */
    MainApp mainApp = MainApp.getInstance();
    /**
     * Set per broadcast; zipLogs, collectAutotrigger and check_dump_exists read it, including from
     * the background scan thread.
     */
    private Context mContext;
    ProfileDBManager mProfileDBManager;
    /**
     * Used when this class generates the timestamp for a description file rather than receiving
     * one from the daemon.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mainApp = MainApp.getInstance();
        String action = intent.getAction();
        logd(action);
        // A fresh manager per broadcast; setProfile opens and closes it around each profile read.
        mProfileDBManager = new ProfileDBManager(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            printPowerOnOff(context, true);

        } else if ("intent.systemreceiver.reset.database".equals(action)) {
            UtilsSettings.resetProfileDataBase(context);
            UtilsSettings.updateCurProfilePreference(context);
            toast("Logkit database reset for upgrading");

        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            // The broadcast's data URI path is the mount point that is going away; getData is
            // assumed present for this action.
            String mountPoint = intent.getData().getPath();
            // A prefix check: it matches when the log root lies at or under the ejected mount
            // point.
            if (ValuesSettings.ROOT_LOGPATH.startsWith(mountPoint)) {
                UtilsSettings.enableQlogd(context, "0");
                MainApp.getInstance().setSdUnmounting(true);
                // The two properties are reset only when an agent value is set and nonzero, and
                // each write is polled until it reads back.
                if (isRootagentRunning(context)) {
                    ensureSetProperty(context, "persist.sys.rootagent", "0");
                    ensureSetProperty(context, "persist.sys.agentvalue", "0");
                }

            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            String mountPoint = intent.getData().getPath();

            // The preference defaults to "true", so only an explicit "false" skips the dump scan;
            // the autotrigger and profile checks below still run either way.
            if ("false".equals(UtilsSharedPreferences.getStringValueSaved(context,
                                                                          ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE,
                                                                          "Crash",
                                                                          "true"))) {
                logd("CrashLog is disabled.");

            } else if (mountPoint.equals(ValuesSettings.SDCARD_ROOT)) {
                MainApp.getInstance().setSdUnmounting(false);
                // The dump scan lists directories and may post notifications and zip requests, so
                // it runs on a separate thread.
                new Thread() {
                    public void run() {
                        check_dump_exists();
                    }
                }.start();
            }

            if (ValuesSettings.AUTOTRIGGER_LOGPATH.startsWith(mountPoint)) {
                collectAutotrigger();
            }

            // Reapplies the stored profile without forcing, since the log root is available again.
            if (ValuesSettings.ROOT_LOGPATH.startsWith(mountPoint)) {
                setProfile(context, false);
            }

        } else if ("android.provider.Telephony.SECRET_CODE".equals(action)) {
            Intent intentOpen = new Intent(context, Logkit.class);
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentOpen);

        } else if ("action.logkit.deploy_profile_item".equals(action)) {
            String item = intent.getStringExtra("item");
            String value = intent.getStringExtra("value");
            logd("deploy item " + item + " --> " + value);
            // Both extras must be present, otherwise the request is logged and ignored.
            if (item != null && value != null) {
                UtilsSettings.deployItem(context, item, value);
            }

        } else if ("action.logkit.reset_profile".equals(action)) {
            setProfile(context, true);

        } else if ("action.logkit.from_qlogd".equals(action)) {
            // Defaults to 0, which the UPLOAD branch treats as success.
            int reslut = intent.getIntExtra("result", 0);
            String para = intent.getStringExtra("para");
            context.getResources().getString(R.string.logkit);

            // Branches are chosen by substring in this order, so a para containing both
            // "DumpParser" and "ZIP" takes the parser path. Expected form is three space-separated
            // tokens, e.g. "DumpParser Kernel /sdcard/123" gives type Kernel and folder
            // /sdcard/123.
            if (para.contains("DumpParser")) {
                String selectedDirName = null;
                String[] parameters = para.split(" ");
                if (parameters.length != 3) {
                    loge("Something wrong with " + para);
                    UtilsNotification.sendEmptyNotification(context, 18, R.drawable.qcom_small, para, "parameters of zip are wrong!");

                } else {
                    String logType = parameters[1];
                    selectedDirName = parameters[2];
                    // The crash reason is counted in the statistics database and also appended to
                    // the runtime file next to the power records.
                    increaseStatistics(context, logType);
                    UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "CRASH_REASON: " + logType + "\n",
                                                 true);

                    // Zipping after a parse only happens when the DumpZip preference is "true";
                    // the timestamp is taken now.
                    boolean autoZipEnabled = "true".equals(UtilsSharedPreferences.getStringValueSaved(mContext,
                                                                                                      ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE,
                                                                                                      "DumpZip",
                                                                                                      "false"));
                    if (autoZipEnabled) {
                        mainApp.setZipping(true);
                        mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
                        zipLogs("Crash", selectedDirName, UtilsTimes.getCurrentTime(DATE_FORMAT, 0));
                    }
                }

            } else if (para.contains("ZIP")) {
                // Expected form is four tokens, "ZIP <type> <folder> <time>", where the
                // daemon-supplied time names the description file.
                String[] parameters = para.split(" ");
                if (parameters.length != 4) {
                    loge("Something wrong with " + para);
                    UtilsNotification.sendEmptyNotification(context, 18, R.drawable.qcom_small, para, "parameters of zip are wrong!");

                } else {
                    String logType = parameters[1];
                    String selectedDirName = parameters[2];
                    String currentTime = parameters[3];
                    mainApp.setZipping(true);
                    mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
                    zipLogs(logType, selectedDirName, currentTime);
                }

            } else if (para.contains("UPLOAD")) {
                // Result 0 means the daemon finished zipping; any other value is reported as a
                // failure, most likely from lack of space.
                if (reslut == 0) {
                    UtilsNotification.sendNotification(mContext, Upload.class, 18, R.drawable.qcom_small,
                                                       "Zip", "Success. Can upload now.");
                } else {
                    UtilsNotification.sendNotification(mContext, Upload.class, 18, R.drawable.qcom_small,
                                                       "Zip", "Failed. Check if sdcard's free space is enough.");
                }
                // Clearing the flag and broadcasting lets listeners that showed a busy state
                // refresh.
                mainApp.setZipping(false);
                mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
            }

        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            printPowerOnOff(context, false);
        }
    }

    /**
     * Writes a description file into the folder being zipped, then sends command byte 8 with the
     * log type and folder to the daemon. Callers set the zipping flag and broadcast the status
     * before calling.
     */
    private void zipLogs(String logType, String selectedDirName, String currentTime) {
        ZipRunnable.verifyFiles(ValuesSettings.UPLOAD_PATH);
        String descriptionInfo = "";
        descriptionInfo += "<LogKit v2.3.3>";
        descriptionInfo += "\n" + currentTime + "\n";
        descriptionInfo += "AP: " + Build.DISPLAY + "\n";
        // The second version line comes from a system property, falling back to "QcnUnknown" when
        // it is unset.
        descriptionInfo += "MP: " + UtilsProperty.getSystemProperties(mContext, "debug.agent.metainfo",
                                                                      "QcnUnknown") + "\n";
        descriptionInfo += "User description: [" + logType + "]\n";
        // The file name embeds the time, e.g. description_<currentTime>.txt inside
        // selectedDirName.
        UtilsFileOperation.writeFile(selectedDirName + "/description_" + currentTime + ".txt",
                                     descriptionInfo, false);
        UtilsSettings.sendToQlogd((byte) 8, (byte) -1, (byte) -1, (byte) -1,
                                  -1, -1, logType, selectedDirName);
    }

    /**
     * Scans the sdcard root for folders with all-digit names that contain DATARAM.BIN. Each match
     * is added to the upload list, a notification is posted, and the folder is either sent to the
     * daemon for parsing or zipped directly.
     */
    public void check_dump_exists() {
        logd("");
        File fList = new File(ValuesSettings.SDCARD_ROOT);
        File[] fullList = fList.exists() ? fList.listFiles() : null;

        if (fullList != null) {
            // The list is cleared first, so after the scan it holds only the folders found in this
            // pass.
            MainApp.getInstance().getUploadFileList().clear();
            for (int i = 0; i < fullList.length; i++) {
                // isNumeric returns true for an empty name, so only names containing a non-digit
                // are rejected.
                if (fullList[i].isDirectory() && isNumeric(UtilsFileOperation.getFileNameFromPath(fullList[i].toString()))) {
                    boolean findNewLog = false;
                    String name = mContext.getResources().getString(R.string.logkit);
                    File[] files = fullList[i].listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory;
                    // such folders are skipped.
                    if (files == null) {
                        continue;
                    }
                    for (File file : files) {
                        if (file.getName().equals("DATARAM.BIN")) {
                            findNewLog = true;
                            MainApp.getInstance().getUploadFileList().add(fullList[i].getPath());
                            // Stops at the first match so a folder is added to the upload list at
                            // most once.
                            break;
                        }
                    }

                    if (findNewLog) {
                        logd(fullList[i].toString());
                        String info = mContext.getResources().getString(R.string.notification_crashlogs);
                        UtilsNotification.sendNotification(mContext, Logkit.class, 18, R.drawable.qcom_small, name, info);

                        /* parsing takes precedence; zip only when parsing is off */
                        String logParser = UtilsSharedPreferences.getStringValueSaved(mContext,
                                                                                      ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE,
                                                                                      "DumpParser",
                                                                                      "false");
                        String logZip = UtilsSharedPreferences.getStringValueSaved(mContext,
                                                                                   ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE,
                                                                                   "DumpZip",
                                                                                   "false");
                        if ("true".equals(logParser)) {
                            // The parse request goes out on the third byte slot; the daemon's
                            // later "DumpParser" reply is handled in onReceive, which counts the
                            // reason and may then zip.
                            UtilsSettings.sendToQlogd((byte) -1, (byte) -1,
                                                      (byte) 1, (byte) -1,
                                                      -1, -1, "DumpParser", fullList[i].toString());

                        } else if ("true".equals(logZip)) {
                            mainApp.setZipping(true);
                            mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
                            zipLogs("Crash", fullList[i].toString(),
                                    UtilsTimes.getCurrentTime(DATE_FORMAT, i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Consumes at most one queued event per mount and starts the autotrigger service only if it is
     * fresh. Example: an event stamped 10000 ms ago passes, one 20000 ms ago is dropped, and one
     * stamped now or in the future (delta <= 0) is also dropped.
     */
    private void collectAutotrigger() {
        CollectInfo mCurrentCollect = (CollectInfo) MainApp.getInstance().getCollectQueue().poll();
        if (mCurrentCollect != null) {
            long timeDelta = System.currentTimeMillis() - mCurrentCollect.getTime();
            if (timeDelta >= 15000 || timeDelta <= 0) {
                logd("event out of date");
                mCurrentCollect = null;
            }

            if (mCurrentCollect != null) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("intent.logkit.autotrigger.service");
                serviceIntent.putExtra("reason", mCurrentCollect.getReason());
                // The service is addressed by action only, with the event's reason as the sole
                // extra.
                mContext.startService(serviceIntent);
            }
        }
    }

    /**
     * False when the property is missing, empty or "0"; any other value counts as running.
     */
    private boolean isRootagentRunning(Context context) {
        boolean result = true;
        String agentvalue = UtilsProperty.getSystemProperties(context, "persist.sys.agentvalue", null);
        if (agentvalue == null || "".equals(agentvalue) || "0".equals(agentvalue)) {
            result = false;
        }

        return result;
    }

    /**
     * Writes the property and then re-reads it every 50 ms for up to 30 retries, about 1.5
     * seconds, until it reads back the requested value. It logs a timeout and returns false when
     * the retries run out.
     */
    private boolean ensureSetProperty(Context context, String property, String value) {
        UtilsProperty.setSystemProperties(context, property, value);

        int retry = 30;
        String getProperty = UtilsProperty.getSystemProperties(context, property, null);
        while (!value.equals(getProperty) && retry-- > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                loge(e);
            }
            getProperty = UtilsProperty.getSystemProperties(context, property, null);
        }

        boolean result = true;
        if (retry <= 0) {
            loge("set " + property + " timeout!");
            result = false;
        }

        return result;
    }

    /**
     * Applies the profile whose id is stored under "SelectedId"; an id of 0 or less, including the
     * default -1, means none is selected. forceSend is passed on to doSettings, so a reset request
     * can re-send settings that a remount would not.
     */
    private void setProfile(Context context, boolean forceSend) {
        int _id = UtilsSharedPreferences.getIntValueSaved(context, "SelectedId", -1);
        logd("set to " + _id);
        if (_id <= 0) {
            return;
        }
        mProfileDBManager.openDataBase();
        Cursor cursor = mProfileDBManager.fetchProfile(_id);
        if (cursor != null) {
            Profile profile = UtilsProfile.makeProfileFromCursor(context, cursor);
            String src = profile.getItemValue("QxdmMask");
            // The copy keeps the source's file name but places it under internal storage.
            String dest = ValuesSettings.INTERNAL_STORAGE + "/" +
                                  UtilsFileOperation.getFileNameFromPath(src);
            UtilsFileOperation.copyFile(src, dest);
            // Boolean.valueOf is true only for "true" in any case; null or any other text gives
            // false.
            boolean isEnable = Boolean.valueOf(profile.getItemValue("Bluetooth"));
            UtilsSettings.doSettings(context, profile, forceSend);
            // The toast asks the user to restart Bluetooth when the profile enables BT logging
            // while Bluetooth is already on.
            if (isEnable && MainApp.getInstance().isBtOn()) {
                toast("please reopen the BT to enable the BT log");
            }
            cursor.close();
        }
        // Closed even when no cursor was returned, pairing with the open above.
        mProfileDBManager.closeDataBase();
    }

    /**
     * Checks if a string is a number. Definition of number is:
     * consists of only 0-9
     *
     * @param str Target String
     * @return Boolean if string is a number
     */
    private static boolean isNumeric(String str) {
        // Walks from the last character to the first; an empty string skips the loop and counts as
        // numeric.
        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * statistics crash frequency according to different reasons
     *
     * @param context Context instance
     * @param reason  Crash reason
     */
    public static void increaseStatistics(Context context, String reason) {
        // Scans all stored reasons linearly: a match has its count incremented, otherwise a new
        // row is inserted with count 1. Example: "Kernel" stored with 3 becomes 4, while an unseen
        // "Modem" is inserted with 1. Column 0 of CRASH_REASONS holds the name and column 1 the
        // count.
        StatDBManager mStatDBManager = new StatDBManager(context);
        mStatDBManager.openDataBase();
        boolean equal = false;
        int reasonAt = 0;
        Cursor cursor = mStatDBManager.fetchAllReasons();
        // On an empty table isAfterLast is true right away, so the loop is skipped and the reason
        // is inserted.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idx = cursor.getColumnIndex(StatDBManager.CRASH_REASONS[0]);
            if (idx >= 0) {
                String temp = cursor.getString(idx);
                if (reason.equals(temp)) {
                    idx = cursor.getColumnIndex(StatDBManager.CRASH_REASONS[1]);
                    int numCrashes = cursor.getInt(idx);
                    mStatDBManager.updateReason(reason, ++numCrashes);
                    equal = true;
                    break;
                }
            }
            cursor.moveToNext();
            reasonAt++;
        }
        if (!equal) {
            mStatDBManager.insertReason(reason, 1);
        }
        cursor.close();
        mStatDBManager.closeDataBase();
    }

    /**
     * print runtime to the runtime file
     *
     * @param context Context instance
     * @param isOn    Power ON/OFF
     */
    private void printPowerOnOff(Context context, boolean isOn) {
        // Timestamps include milliseconds and are also parsed back by getTimeDelta, so the same
        // pattern must be used for storing and comparing.
        String currentTime = UtilsTimes.getCurrentTime("yyyy-MM-dd_HH-mm-ss-SSS");
        String lastOnTime = UtilsSharedPreferences.getStringValueSaved(context, "last_on_time", null);
        File runtime_txt = new File(ValuesSettings.RUNTIME_PATH);
        // The first write to a new runtime file puts the system metainfo property on its own line
        // before any power records.
        if (!runtime_txt.exists()) {
            UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH,
                                         UtilsProperty.getSystemProperties(context, "debug.agent.metainfo",
                                                                           "QcnUnknown") + "\n",
                                         true);
        }

        if (isOn) {
            UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "POWER_ON: " + currentTime + "\n",
                                         true);
            // A saved on-time means a prior boot recorded its start; the runtime since then is
            // appended before the new on-time replaces it.
            if (lastOnTime != null) {
                long runtime = UtilsTimes.getTimeDelta(lastOnTime, currentTime);
                UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "RUNTIME: " + runtime + "\n",
                                             true);
            }
            UtilsSharedPreferences.saveStringValue(context, "last_on_time", currentTime);

        } else {
            UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "POWER_OFF: " + currentTime + "\n",
                                         true);
            if (lastOnTime != null) {
                long runtime = UtilsTimes.getTimeDelta(lastOnTime, currentTime);
                UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "RUNTIME: " + runtime + "\n",
                                             true);
                // After a power-off the saved on-time is set to null, so the next boot writes
                // POWER_ON without a RUNTIME line.
                UtilsSharedPreferences.saveStringValue(context, "last_on_time", null);
            }
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread; the toast uses the
     * application context from MainApp rather than the receiver's context.
     */
    private void toast(final Object s) {
        if (s != null) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainApp.getInstance().getContext(), "" + s, Toast.LENGTH_SHORT)
                         .show();
                }
            });
        }
    }

    /**
     * Prefixes the message with the caller's method name and logs under the "Settings" tag. Index
     * 3 skips the frames of the stack walk itself and of logd, which on Android's runtime leaves
     * the caller at that position.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("Settings", "" + s);
    }

    /**
     * Same caller lookup as logd, but logs at error level.
     */
    private static void loge(Object e) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        e = "[" + mMethodName + "] " + e;
        Log.e("Settings", "" + e);
    }
}
