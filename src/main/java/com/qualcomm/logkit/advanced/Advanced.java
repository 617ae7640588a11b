/*
 * Shows the advanced settings screen and handles clicks on three entries and changes to stored
 * preferences. Choosing the log path sends the DIR_SEL action to a folder picker, and the picked
 * folder comes back through onActivityResult. resetProfile then makes sure the qlogd daemon runs,
 * stores the new root and reapplies the selected profile. ValuesSettings.ROOT_LOGPATH is the
 * shared state: onCreate fills it from preferences, resetProfile updates it, and the log path
 * summary mirrors it.
 */
package com.qualcomm.logkit.advanced;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.Logkit;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.settings.Profile;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.upload.Register;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsProfile;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

public class Advanced extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    private PreferenceScreen registerPreferenceScreen;
    private PreferenceScreen shortcutPreferenceScreen;
    private PreferenceScreen logpathPreferenceScreen;

    ProfileDBManager mProfileDBManager;

    /**
     * Keys of the three clickable entries in R.xml.advanced; onPreferenceClick compares the
     * clicked key against them to pick an action.
     */
    private final String REGISTER_KEY = "re_register";
    private final String SHORTCUT_KEY = "send_shortcut";
    private final String LOGPATH_KEY  = "choose_log_path";

    /**
     * Must run after addPreferencesFromResource, because findPreference only finds entries that
     * are already inflated; a key absent from the XML would leave a null screen here.
     */
    private void init(Context context){
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        registerPreferenceScreen  = (PreferenceScreen) findPreference(REGISTER_KEY);
        registerPreferenceScreen.setOnPreferenceClickListener(this);
        shortcutPreferenceScreen  = (PreferenceScreen) findPreference(SHORTCUT_KEY);
        shortcutPreferenceScreen.setOnPreferenceClickListener(this);
        logpathPreferenceScreen   = (PreferenceScreen) findPreference(LOGPATH_KEY);
        logpathPreferenceScreen.setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advanced);
        getListView().setBackgroundResource(R.drawable.bg);
        init(getApplicationContext());

        // With no saved root path the default is SDCARD_ROOT plus "/logs"; otherwise the saved
        // path is used as is, and the summary shows whichever was chosen.
        if (null == UtilsSharedPreferences.getStringValueSaved(mContext,
                ValuesCommon.LOG_ROOT_PATH, null)) {
            ValuesSettings.ROOT_LOGPATH = ValuesSettings.SDCARD_ROOT + "/logs";
        } else {
            ValuesSettings.ROOT_LOGPATH = UtilsSharedPreferences.getStringValueSaved(mContext,
                    ValuesCommon.LOG_ROOT_PATH, null);
        }
        logpathPreferenceScreen.setSummary(ValuesSettings.ROOT_LOGPATH);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is held only between onResume and onPause, so changes made while this
        // screen is hidden are not reported here.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        logd(key);
        // A new upload URL clears the saved SECRET_KEY value and sets runtime_switch back to OFF.
        if (key.equals("upload_url")) {
            longToast(getString(R.string.upload_url_change_toast));
            UtilsSharedPreferences.saveStringValue(mContext,
                    "SECRET_KEY", null);
            UtilsSharedPreferences.saveStringValue(mContext,
                    "runtime_switch", "OFF");
        } else if (key.equals("runtime_switch")) {
            // The value is read back through UtilsSharedPreferences rather than from pref. OFF
            // cancels the alarm task; any other value only shows a toast and schedules nothing.
            if ("OFF".equals(UtilsSharedPreferences.getStringValueSaved(mContext,
                                "runtime_switch","OFF"))) {
                UtilsTimes.cancelAlarmTask(mContext);
            } else {
                longToast("Please register with your qualpass to set runtime on.");
            }
        }
    }

    private boolean startFileExplorer(int requestId) {
        logd("");
        boolean ret = true;
        try {
            // Implicit action that DirManager checks to enter directory-select mode; requestId
            // returns as requestCode in onActivityResult. If no activity handles it, the error is
            // shown and false is returned.
            Intent intent = new Intent("action.logkit.DIR_SEL");
            startActivityForResult(intent, requestId);
        } catch (ActivityNotFoundException e) {
            logd(e.toString());
            toast("Can't start dir_sel: "+ e.toString());
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        logd(key);

        if (REGISTER_KEY.equals(key)) {
            startActivity(new Intent(this, Register.class));
        } else if (SHORTCUT_KEY.equals(key)) {
            UtilsNotification.createShortcut(this, Logkit.class);
            toast(getString(R.string.done));
        } else if (LOGPATH_KEY.equals(key)) {
            startFileExplorer(0);
        }

        // Every click is reported as consumed, even for a key that matches none of the three.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logd("");
        String logPath = null;
        // A cancelled picker returns no data, so logPath stays null and case 0 changes nothing.
        if (data != null) {
            logPath = data.getStringExtra("result_dir_sel");
        }
        switch (requestCode) {
            case 0 :
                if (logPath == null) {
                    logd("log path is null!");
                    break;
                }
                logd("select path-> "+logPath);
                // Paths longer than 116 characters are refused before resetProfile, leaving the
                // stored path and the summary unchanged.
                if (logPath.length() > 116) {
                    longToast("The log path exceed the maximum path length allowed by the system, " +
                            "please re-select!");
                    return;
                }

                resetProfile(logPath);
                logpathPreferenceScreen.setSummary(ValuesSettings.ROOT_LOGPATH);
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Behaves differently depending on whether qlogd is running. If it is not, the daemon is
     * enabled and polled. If it is, an all-false Quiet profile is applied before the path moves.
     * Both branches then save ROOT_LOGPATH as initPathValues left it, send it to the daemon and
     * reapply the profile stored under SelectedId.
     */
    private void resetProfile(String logPath) {
        mProfileDBManager = new ProfileDBManager(mContext);
        if (!UtilsSettings.isProcessRunning("qlogd")) {
            UtilsSettings.enableQlogd(mContext, "1");
            // Wait for the qlogd daemon to come up
            int retry = 10;
            // Sleeps 50 ms before each try, so a daemon that never appears costs eleven sleeps,
            // about 550 ms, and ten process checks on the calling thread.
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logd(e.toString());
                }
                // Post-decrement means the break on timeout leaves retry at -1. A daemon that is
                // only found on the last check leaves it at 0.
                if (retry-- <= 0 || UtilsSettings.isProcessRunning("qlogd"))
                    break;
            }

            // On timeout nothing is initialised or saved.
            if (retry < 0) {
                longToast("logkit deamon is not running, please retry!");
                return;
            }

            // The picked folder gets "/logs" appended, e.g. /storage/sdcard1 becomes
            // /storage/sdcard1/logs.
            MainApp.getInstance().initPathValues(mContext, logPath + "/logs");
        } else {
            MainApp.getInstance().initPathValues(mContext, logPath+"/logs");

            Profile quietProfile = new Profile("Quiet", "only disable all logs",
                    "false", "false", "false", "false", "false", "false",
                    "false", "false", "false", "false", "false", "false",
                    "false", "false", "false", "false");

            UtilsSettings.doSettings(mContext, quietProfile, false);
        }

        UtilsSharedPreferences.saveStringValue(mContext,
                ValuesCommon.LOG_ROOT_PATH, ValuesSettings.ROOT_LOGPATH);

        UtilsSettings.sendToQlogd((byte) -1, (byte) -1, (byte) -1, (byte) -1,
                -1, -1, "global", ValuesSettings.ROOT_LOGPATH);

        int id = UtilsSharedPreferences.getIntValueSaved(mContext,
                "SelectedId", -1);

        // Only ids above zero are reapplied, so the default -1 skips this. A null cursor still
        // lets the database be closed.
        if (id > 0) {
            mProfileDBManager.openDataBase();
            Cursor cursor = mProfileDBManager.fetchProfile(id);
            if (cursor != null) {
                Profile profile = UtilsProfile.makeProfileFromCursor(mContext, cursor);
                UtilsSettings.doSettings(mContext, profile, false);
                cursor.close();
            }
            mProfileDBManager.closeDataBase();
        }
    }

    /**
     * Index 3 is taken as the frame of the method that called logd, so each line is tagged with
     * the caller's name, e.g. "[onActivityResult] select path-> /storage/sdcard1".
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("Advanced", s + "");
    }

    /**
     * Null messages are dropped; anything else is turned into text with + "" and shown briefly.
     */
    private void toast(Object s) {
        if (s != null)
            Toast.makeText(this, s + "", Toast.LENGTH_SHORT).show();
    }

    private void longToast(Object s) {
        if (s != null)
            Toast.makeText(this, s + "", Toast.LENGTH_LONG).show();
    }
}
