package com.qualcomm.logkit;

import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Points the device's storage at a folder of the test's own, as android-notes.md asks. */
public class DeviceStorage {

    /**
     * Also waits for the start's copy of the selected profile into the current_profile
     * preferences, so that a test's own values there are not overwritten.
     */
    public static MainApp use(File root) {
        File sdcard = new File(root, "sdcard1");
        File internal = new File(root, "sdcard0");
        sdcard.mkdirs();
        internal.mkdirs();
        // These are static fields, so each test's folder replaces the one the test before it set.
        ValuesSettings.SDCARD_ROOT = sdcard.getPath();
        ValuesSettings.INTERNAL_STORAGE = internal.getPath();
        ValuesSettings.CRASH_RDCOOKIE_FILE = sdcard + "/rdcookie.txt";
        ValuesSettings.CRASH_RTCOOKIE_FILE = sdcard + "/rtcookie.txt";
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        app.initPathValues(app, sdcard + "/logs");
        // The AdvancedConfig key stays null until that copy has written it.
        Await.until("the start's current profile", () -> UtilsSharedPreferences.getStringValueSaved(
                app, ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, "AdvancedConfig", null) != null);
        return app;
    }
}
