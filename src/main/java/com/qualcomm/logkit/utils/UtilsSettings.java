/*
 * Applies logging profiles to the device and stores them. Profile items become config packets for
 * the qlogd daemon, sent through UnixSocketSendThread. The code also sets the persist.sys.qlogd
 * property and writes or removes the crash cookie files. doSettings works on a background thread.
 * Bit 0 of AdvancedConfig decides whether it enables qlogd and waits for it, or disables it. It
 * then walks the profile items from index 3, letting doSpecialSettings claim the named ones and
 * sending the rest as plain booleans or strings. resetProfileDataBase and deployItem keep the
 * profile database, the SelectedId preference and the current-profile preferences in step, and
 * deployItem re-applies the profile after each real change.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.qualcomm.logkit.settings.ConfigPacket;
import com.qualcomm.logkit.settings.Profile;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.settings.UnixSocketSendThread;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UtilsSettings {

    /**
     * Written when doSpecialSettings meets the Dmesg item and read when it handles DynamicDebug.
     * DynamicDebug therefore sees the Dmesg value from the last Dmesg item processed, in this walk
     * or an earlier one, by any thread.
     */
    static boolean isDmesgOn;

    /**
     * Send setting to qlogd. Negative numbers and null strings fall back to defaults.
     * @param msg_type type of the message
     * @param logid log id
     * @param enable enable or disable
     * @param loglevel log level
     * @param time time segment for each log file
     * @param size size for each log file
     * @param logname name of the log, such as Dmesg, Crash. "global" sends the global config.
     * @param filter_str path of the profile
     */
    public static void sendToQlogd(byte msg_type, byte logid, byte enable, byte loglevel, int time,
                                   int size, String logname, String filter_str) {
        // Logs the raw arguments before the defaults below replace them, so a negative number or a
        // null can appear here.
        logd("=>" + logname + ": enable=" + enable + " path=" + filter_str);
        // Callers pass -1 to mean "not set", and every negative value is swapped for a default:
        // type 2, log id 5, enable 0, level 2, time and size 0. For example, the boolean branch of
        // doSettings passes (-1, -1, enable, -1, -1, -1), so only enable and the item name reach
        // the packet as given.
        msg_type = msg_type >= 0 ? msg_type : 2;
        logid = logid >= 0 ? logid : 5;
        enable = enable >= 0 ? enable : 0;
        loglevel = loglevel >= 0 ? loglevel : 2;
        time = time >= 0 ? time : 0;
        size = size >= 0 ? size : 0;
        logname = logname != null ? logname : "Dmesg";
        filter_str = filter_str != null ? filter_str : "";
        // The name "global" forces message type 4 whatever the caller passed, and uses the global
        // packet builder, which takes no logid or logname.
        if (logname.equals("global")) {
            logd("SetGlobal " + filter_str);
            msg_type = 4;
            byte[] content = ConfigPacket
                    .getGlobleConfigBytes(msg_type, enable, loglevel, time, size, filter_str);
            // The bytes are handed to a newly started thread, so this method returns once the
            // thread is started, not when the data has been written.
            new UnixSocketSendThread(content, null).start();
        } else {
            byte[] content = ConfigPacket
                    .getConfigBytes(msg_type, logid, enable, loglevel, time, size, logname, filter_str);
            new UnixSocketSendThread(content, null).start();
        }
    }

    /**
     * Take profile into effects.
     * @param context Context
     * @param profile Profile object
     * @param reset power on reset or not
     */
    public static void doSettings(final Context context, final Profile profile, final boolean reset) {
        // A null profile does nothing. Otherwise all the work runs on a new thread, so the caller
        // is not blocked by the waits and ps calls below.
        if (profile != null) {
            new Thread() {
                @Override
                public void run() {
                    // Bit 0 of AdvancedConfig picks the path. Values such as 1 or 3 enable qlogd
                    // and push every setting to it; values such as 0 or 2 disable it and push
                    // settings only if a qlogd process is still found.
                    int config = Integer.valueOf(profile.getItemValue("AdvancedConfig"));
                    if ((config & 1) != 0) {
                        // Before enabling the daemon, it probes writability by creating and then
                        // deleting temp.txt in the parent of ROOT_LOGPATH. If the write fails, the
                        // daemon is not enabled and no setting is sent.
                        String rootlogpath = new File(ValuesSettings.ROOT_LOGPATH).getParent();
                        String temp_file = rootlogpath + "/temp.txt";
                        if (UtilsFileOperation.writeFile(temp_file, "", false)) {
                            UtilsFileOperation.removeFile(temp_file);
                            enableQlogd(context, "1");
                            // wait until the daemon shows up, sleeping before each check
                            int retry = 10;
                            // At most ten isProcessRunning checks run, each after a 50 ms sleep.
                            // When all of them fail, an eleventh sleep runs before retry-- > 0
                            // turns false, about 550 ms of sleep in total. An interrupted sleep is
                            // ignored and the loop goes on.
                            do {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    //ignore
                                }
                            } while ((retry-- > 0) && !isProcessRunning("qlogd"));
                            // The post-decrement leaves retry at -1 only when all checks fail; a
                            // daemon found on the last allowed check leaves it at 0.
                            if (retry < 0) {
                                loge("logkit deamon is not running");
                            } else {
                                logd("Profile set to:" + profile.getItemValue("ProfileName"));
                                // The loop starts at index 3, so the first three entries of
                                // PROFILE_ITEMS are never sent. For each item, doSpecialSettings
                                // is tried first; only when it returns false does
                                // PROFILE_ITEM_TYPES choose the generic send: 'b' for boolean, 's'
                                // for string, and any other type sends nothing.
                                for (int i = 3; i < Profile.PROFILE_ITEMS.length; i++) {
                                    if (!doSpecialSettings(context, profile, i, reset)) {
                                        String item = Profile.PROFILE_ITEMS[i];
                                        String value = profile.getItemValue(item);
                                        switch (Profile.PROFILE_ITEM_TYPES[i]) {
                                            case 'b':
                                                // Boolean.valueOf gives 1 only for "true", ignoring
                                                // case, and 0 for anything else, including null.
                                                // With reset, bit 1 is added: true becomes 3 and
                                                // false becomes 2.
                                                byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
                                                if (reset) {
                                                    enable |= 2;
                                                }
                                                sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, "");
                                                break;
                                            case 's':
                                                String filter_str = value;
                                                // String items pass the stored value as the filter
                                                // string, with every numeric field -1 so sendToQlogd
                                                // fills in the defaults. A null value is sent as "".
                                                sendToQlogd((byte) -1, (byte) -1, (byte) -1, (byte) -1, -1, -1, item, filter_str);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } else {
                            logd(ValuesSettings.ROOT_LOGPATH + " cann't write. Do nothing.");
                        }
                    } else {
                        // The disable path releases the diag_mdlog wake lock through
                        // /sys/power/wake_unlock and sets the property to 0. It then checks for
                        // qlogd with a single ps call, with no waiting, and sends settings only if
                        // the process is still listed.
                        UtilsFileOperation.writeSystemFiles(context, "/sys/power/wake_unlock", "diag_mdlog");
                        enableQlogd(context, "0");
                        if (isProcessRunning("qlogd")) {
                            logd("Profile set to:" + profile.getItemValue("ProfileName"));
                            // Same per-item dispatch as the enabled path above.
                            for (int i = 3; i < Profile.PROFILE_ITEMS.length; i++) {
                                if (!doSpecialSettings(context, profile, i, reset)) {
                                    String item = Profile.PROFILE_ITEMS[i];
                                    String value = profile.getItemValue(item);
                                    switch (Profile.PROFILE_ITEM_TYPES[i]) {
                                        case 'b':
                                            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
                                            if (reset) {
                                                enable |= 2;
                                            }
                                            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, "");
                                            break;
                                        case 's':
                                            String filter_str = value;
                                            sendToQlogd((byte) -1, (byte) -1, (byte) -1, (byte) -1, -1, -1, item, filter_str);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            logd("logkit deamon is disabled");
                        }
                        // Runs whether or not qlogd was found, so the crash cookie files follow
                        // the Crash item even when nothing reaches the daemon.
                        boolean enable = Boolean.valueOf(profile.getItemValue("Crash"));
                        logd("=>" + "Crash" + ": enable=" + enable);
                        if (enable) {
                            UtilsFileOperation.writeFile(ValuesSettings.CRASH_RDCOOKIE_FILE, "", false);
                            UtilsFileOperation.writeFile(ValuesSettings.CRASH_RTCOOKIE_FILE, "", false);
                        } else {
                            UtilsFileOperation.removeFile(ValuesSettings.CRASH_RDCOOKIE_FILE);
                            UtilsFileOperation.removeFile(ValuesSettings.CRASH_RTCOOKIE_FILE);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * When take setting into effects, some special ones should be handled separately.
     * @param context Context
     * @param profile Profile object
     * @param itemIndex index of item in {@link Profile#PROFILE_ITEMS}
     * @param reset reset or not 
     * @return indicator if this one is handled
     */
    public static boolean doSpecialSettings(Context context, Profile profile, int itemIndex, boolean reset) {
        // Returns true for items fully handled here, including the mask items and DumpZip, which
        // are claimed so that they send nothing alone. Dmesg leaves done false: it only records
        // isDmesgOn, and doSettings still sends it through the generic boolean branch.
        boolean done = false;
        String item = Profile.PROFILE_ITEMS[itemIndex];
        String value = profile.getItemValue(item);
        // Crash is never sent to qlogd; the setting is only whether the two cookie files exist.
        if ("Crash".equals(item)) {
            done = true;
            boolean enable = Boolean.valueOf(value);
            logd("=>" + item + ": enable=" + enable);
            if (enable) {
                UtilsFileOperation.writeFile(ValuesSettings.CRASH_RDCOOKIE_FILE, "", false);
                UtilsFileOperation.writeFile(ValuesSettings.CRASH_RTCOOKIE_FILE, "", false);
            } else {
                UtilsFileOperation.removeFile(ValuesSettings.CRASH_RDCOOKIE_FILE);
                UtilsFileOperation.removeFile(ValuesSettings.CRASH_RTCOOKIE_FILE);
            }
        } else if ("QXDM".equals(item)) {
            done = true;
            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
            if (reset) {
                enable |= 2;
            }
            String mask = profile.getItemValue("QxdmMask");
            // The QXDM mask is not sent as the stored path. Instead it is the INTERNAL_STORAGE
            // path joined with what getFileNameFromPath returns for the stored QxdmMask value.
            String maskInSD = ValuesSettings.INTERNAL_STORAGE + "/" + UtilsFileOperation.getFileNameFromPath(mask);
            logd("=>" + item + ": enable=" + Boolean.valueOf(value) + " mask=" + maskInSD);
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, maskInSD);
        } else if ("QxdmMask".equals(item)) {
            done = true;
        } else if ("ADB".equals(item)) {
            // The one ADB item fans out into four messages, each with the same enable byte.
            done = true;
            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
            if (reset) {
                enable |= 2;
            }
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, "AdbMain", "");
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, "AdbSystem", "");
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, "AdbRadio", "");
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, "AdbEvents", "");
        } else if ("AdvancedConfig".equals(item)) {
            done = true;
            // A value that does not parse is logged and treated as 0, which disables qlogd. For
            // example, "3" has bit 0 set and writes "1", while "2" writes "0".
            int advancedConfg = 0;
            try {
                advancedConfg = Integer.valueOf(value);
            } catch (Exception e) {
                loge(e);
            }
            logd("=>" + item + " :" + advancedConfg);
            if ((advancedConfg & 1) != 0) {
                enableQlogd(context, "1");
            } else {
                enableQlogd(context, "0");
            }
        } else if ("QDSS".equals(item)) {
            done = true;
            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
            if (reset) {
                enable |= 2;
            }
            // Unlike the QXDM mask, the QDSS mask is sent exactly as stored.
            String mask = profile.getItemValue("QDSSMask");
            logd("=>" + item + ": enable=" + Boolean.valueOf(value) + " mask=" + mask);
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, mask);
        } else if ("QDSSMask".equals(item)) {
            done = true;
        } else if ("DynamicDebug".equals(item)) {
            done = true;
            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
            if (reset) {
                enable |= 2;
            }
            String mask = profile.getItemValue("DynamicDebugMask");
            // DynamicDebug is sent as enabled only while isDmesgOn is set. Otherwise enable & 2
            // keeps just the reset bit: true with reset is 3 and is sent as 2; without reset it is
            // sent as 0.
            if (isDmesgOn) {
                logd("=>" + item + ": enable=" + Boolean.valueOf(value) + " mask=" + mask);
                sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, mask);
            } else {
                logd("=>" + item + ": enable=false mask=" + mask);
                sendToQlogd((byte) -1, (byte) -1, (byte) (enable & 2), (byte) -1, -1, -1, item, mask);
            }
        } else if ("DynamicDebugMask".equals(item)) {
            done = true;
        } else if ("Dmesg".equals(item)) {
            // Only records the flag that DynamicDebug reads later; done stays false.
            if (Boolean.valueOf(value)) {
                isDmesgOn = true;
            } else {
                isDmesgOn = false;
            }
        } else if ("DumpParser".equals(item)) {
            done = true;
            byte enable = (byte) (Boolean.valueOf(value) ? 1 : 0);
            // DumpParser is sent as 0 unless Crash is also true, and the reset bit is never added
            // to it.
            boolean isCrashOn = Boolean.valueOf(profile.getItemValue("Crash"));
            enable = isCrashOn ? enable : 0;
            sendToQlogd((byte) -1, (byte) -1, enable, (byte) -1, -1, -1, item, "");
        } else if ("DumpZip".equals(item)) {
            done = true;
        }
        return done;
    }

    /**
     * Enable qlogd
     * @param context
     * @param enable "1" or "0"
     */
    public static void enableQlogd(Context context, String enable) {
        logd("qlogd enable=" + enable);
        // Only writes the property and returns; doSettings polls isProcessRunning afterwards to
        // see whether qlogd appeared.
        UtilsProperty.setSystemProperties(context, "persist.sys.qlogd", enable);
    }

    /**
     * Judge if the process is running
     * @param processName Processname to be judged
     * @return boolean true if the process is running else false
     */
    public static boolean isProcessRunning(String processName) {
        logd("check " + processName);
        // Stays false on every path out of the method; a match returns true from inside the loop,
        // and an exception is logged and yields false.
        boolean ret = false;
        Process mProcess = null;
        String s = "";
        try {
            // Matches by substring against each ps line, so any process whose line contains the
            // name counts; the output is read as it comes, so a long ps listing cannot stall.
            mProcess = Runtime.getRuntime().exec("ps");

            InputStream inStream = mProcess.getInputStream();
            InputStreamReader inReader = new InputStreamReader(inStream);
            BufferedReader inBuffer = new BufferedReader(inReader);
            while ((s = inBuffer.readLine()) != null) {
                if (s.contains(processName)) {
                    logd(processName + " is running");
                    return true;
                }
            }
        } catch (Exception e) {
            loge(e);
            ret = false;
        } finally {
            if (mProcess != null) {
                // Runs on every exit, including the early return on a match, so the ps process is
                // destroyed whether or not its output was read to the end.
                mProcess.destroy();
            }
        }
        return ret;
    }

    /**
     * Save the selected profile into the current profile preferences
     * @param context Context
     */
    public static void updateCurProfilePreference(final Context context) {
        logd("");
        // Runs on its own thread, so the preferences may still be updating when the caller goes
        // on.
        new Thread() {
            public void run() {
                //get profile from profile database
                ProfileDBManager mProfileDBManager = new ProfileDBManager(context);
                mProfileDBManager.openDataBase();
                // Nothing is copied unless a positive SelectedId is saved; the -1 default means
                // none was chosen.
                int profileId = UtilsSharedPreferences.getIntValueSaved(context, "SelectedId", -1);
                if (profileId > 0) {
                    Cursor cursor = mProfileDBManager.fetchProfile(profileId);
                    if (cursor.getCount() > 0) {
                        //save profile
                        for (String item : Profile.PROFILE_ITEMS) {
                            // The _id column is never copied into the preferences.
                            if ("_id".equals(item)) {
                                //ignore _id
                            } else {
                                String value = "";
                                int columnIndex = cursor.getColumnIndex(item);
                                // An item with no column in the cursor is skipped, so its saved
                                // preference keeps the value it had before.
                                if (columnIndex < 0) {//ignore
                                } else {
                                    // Concatenating onto "" turns a null column into the string
                                    // "null" rather than skipping it.
                                    value = value + cursor.getString(columnIndex);
                                    UtilsSharedPreferences.saveStringValue(context, ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, item, value);
                                }
                            }
                        }
                    }
                    cursor.close();
                }
                mProfileDBManager.closeDataBase();
            }
        }.start();
    }

    /**
     * Reset Profilet database
     * @param context Context
     * @param selectId profile id to be selected after reset
     */
    public static void resetProfileDataBase(Context context, int selectId) {
        logd("selectId =" + selectId);
        // Deletes every profile, then inserts the four built-in profiles in a fixed order: FUT,
        // Field, Func, Quiet.
        ProfileDBManager mProfileDBManager = new ProfileDBManager(context);
        mProfileDBManager.openDataBase();
        mProfileDBManager.deleteAllProfiles();
        // FUT, Field and Func each pass a name, a description and fourteen flag strings. Quiet
        // passes sixteen flags, three mask paths and two more values.
        Profile futProfile = new Profile("FUT",
                "For FUT users",
                "true", "true", "true", "false", "false", "true",
                "false", "true", "false", "false", "false", "false", "false", "true");

        Profile fieldTestProfile = new Profile("Field",
                "Used for Field Test",
                "true", "true", "false", "true", "false", "true",
                "false", "false", "false", "false", "false", "false", "false", "true");

        Profile funcTestProfile = new Profile("Func",
                "Used for Functional Test",
                "true", "true", "true", "false", "false", "true",
                "false", "false", "false", "false", "false", "false", "false", "true");

        Profile quietProfile = new Profile("Quiet",
                "Disable all logs and running deamon",
                "false", "false", "false", "false", "false", "false", "false", "false",
                "false", "false", "false", "false", "false", "false", "false", "false",
                "/etc/logmask/default_diag_mask.cfg",
                "/etc/logmask/qdss.cfg",
                "/etc/logmask/dynamic_debug_mask.cfg",
                "false",
                "0");

        mProfileDBManager.insertProfile(futProfile);
        mProfileDBManager.insertProfile(fieldTestProfile);
        mProfileDBManager.insertProfile(funcTestProfile);
        mProfileDBManager.insertProfile(quietProfile);

        // A selectId of 0 saves getProfileNum() instead, the profile count after the four inserts.
        // Any other value is saved as given, and the one-argument overload passes 1.
        int defaultId = selectId == 0 ? mProfileDBManager.getProfileNum() : selectId;
        logd("reset selectId to " + defaultId);
        UtilsSharedPreferences.saveIntValue(context, "SelectedId", defaultId);
        mProfileDBManager.closeDataBase();
    }

    /**
     * Reset Profile database to default
     * @param context Context
     */
    public static void resetProfileDataBase(Context context) {
        resetProfileDataBase(context, 1);
    }

    /**
     * get Control Code defined in sys properties
     * @param context
     * @return Control Code
     */
    public static int getControlCode(Context context) {
        // Starts from CTRLCODE_DEFAULT and drops to 0 when ro.debuggable reads "0". A missing
        // ro.debuggable defaults to "1", which keeps the default.
        int code = ValuesCommon.CTRLCODE_DEFAULT;
        String buildinfo = "ro.debuggable";
        String isDebug = UtilsProperty.getSystemProperties(context, buildinfo, "1");
        if (isDebug.equals("0")) {
            code = 0; //0 in user version
        }
        String propertyName = "persist.sys.logkit.ctrlcode";
        // The property is parsed as hexadecimal, so "ff" gives 255. When it is unset, the code
        // computed above is used as the fallback string. A value that fails to parse is logged,
        // and the earlier code is returned.
        String hexCode = UtilsProperty.getSystemProperties(context, propertyName, String.valueOf(code));
        try {
            code = Integer.valueOf(hexCode, 16);
        } catch (NumberFormatException e) {
            logd("Invalid Control Code:" + e);
        }
        return code;
    }

    /**
     * Deploy new setting item into the selected profile
     * @param context Context
     * @param item Setting item:{@link Profile#PROFILE_ITEMS}
     * @param value Value of the setting
     */
    public static void deployItem(Context context, String item, String value) {
        ProfileDBManager mProfileDBManager = new ProfileDBManager(context);
        // Does nothing unless a positive SelectedId is saved.
        int profileId = UtilsSharedPreferences.getIntValueSaved(context, "SelectedId", -1);
        if (profileId > 0) {
            logd("profileId is " + profileId);
            mProfileDBManager.openDataBase();
            Cursor cursor = mProfileDBManager.fetchProfile(profileId);
            if (cursor != null) {
                Profile profile = UtilsProfile.makeProfileFromCursor(context, cursor);
                boolean changed = false;
                // Changes the profile only when item names a known profile item and the new value
                // differs from the stored one. An unknown item or an unchanged value leaves
                // changed false, so nothing is written or applied.
                for (String profileItem : Profile.PROFILE_ITEMS) {
                    if (profileItem.equals(item) && !value.equals(profile.getItemValue(item))) {
                        profile.setItemValue(item, value);
                        changed = true;
                    }
                }
                if (changed) {
                    // On a real change the order is: update the database row, copy it into the
                    // current-profile preferences on one thread, then apply it with reset false on
                    // another.
                    mProfileDBManager.updateProfile(profile, profileId);
                    updateCurProfilePreference(context);
                    doSettings(context, profile, false);
                }
                cursor.close();
            }
            mProfileDBManager.closeDataBase();
        }
    }

    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        // Index 3 skips the stack-walking frames and logd itself on Android's runtime, so the tag
        // prefix names the method that called logd.
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("UtilsSettings", "" + s);
    }

    /**
     * Write error message to logcat
     * @param e error message
     */
    private static void loge(Object e) {
        Thread mThread = Thread.currentThread();
        // Same frame index as logd, so the prefix names the method that called loge.
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        e = "[" + mMethodName + "] " + e;
        Log.e("UtilsSettings", "" + e);
    }
}
