/*
 * Checks the Advanced screen's log path choice and its reaction to an upload server change,
 * against a temporary device storage and the qlogd stub. Each test starts Advanced after
 * DeviceStorage.use has set up storage under the temporary folder. tearDown resets the stub so its
 * recorded state does not carry over between tests.
 */
package com.qualcomm.logkit.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.Qlogd;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private Advanced advanced;

    @Before
    public void setUp() {
        app = DeviceStorage.use(folder.getRoot());
        advanced = Robolectric.buildActivity(Advanced.class).setup().get();
    }

    @After
    public void tearDown() {
        Qlogd.reset();
    }

    /**
     * Drives the log path preference the way a user would. Its click must start the DIR_SEL
     * activity, and that request is answered with the given folder as result_dir_sel.
     */
    private void pickLogPath(String path) {
        PreferenceScreen logPath = (PreferenceScreen) advanced.findPreference("choose_log_path");
        logPath.getOnPreferenceClickListener().onPreferenceClick(logPath);
        Intent request = shadowOf(advanced).getNextStartedActivity();
        assertEquals("action.logkit.DIR_SEL", request.getAction());
        shadowOf(advanced).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("result_dir_sel", path));
    }

    @Test
    public void chosenDirectoryBecomesTheLogRoot() {
        // Selects profile 1 so that the later qlogd check can expect its AdbMain value.
        UtilsSharedPreferences.saveIntValue(app, "SelectedId", 1); // FUT
        final String media = folder.getRoot() + "/media";
        new File(media).mkdirs();

        pickLogPath(media);

        // The chosen folder gets a logs folder appended, with upload beneath it, and that root is
        // also saved as a preference.
        assertEquals(media + "/logs", ValuesSettings.ROOT_LOGPATH);
        assertEquals(media + "/logs/upload", ValuesSettings.UPLOAD_PATH);
        assertEquals(media + "/logs", UtilsSharedPreferences.getStringValueSaved(app, ValuesCommon.LOG_ROOT_PATH, null));
        // qlogd is told on another thread, so the test waits until the stub has recorded both the
        // global path and AdbMain set to 1.
        Await.until("global path and FUT in qlogd",
                () -> (media + "/logs").equals(Qlogd.globalPath()) && Integer.valueOf(1).equals(Qlogd.enable("AdbMain")));
    }

    @Test
    public void tooLongPathIsRefused() {
        String before = ValuesSettings.ROOT_LOGPATH;
        StringBuilder path = new StringBuilder(folder.getRoot().getPath());
        // Appends folders until the path is longer than 116 characters; for example, a
        // 100-character root grows to 107, then 114, then 121.
        while (path.length() <= 116) {
            path.append("/deeper");
        }

        pickLogPath(path.toString());

        assertTrue(ShadowToast.getTextOfLatestToast().contains("exceed the maximum path length"));
        // A refused path leaves both the in-memory root and the saved preference as they were.
        assertEquals(before, ValuesSettings.ROOT_LOGPATH);
        assertNull(UtilsSharedPreferences.getStringValueSaved(app, ValuesCommon.LOG_ROOT_PATH, null));
    }

    @Test
    public void newUploadServerDropsKeyAndStopsRuntimeUpload() {
        UtilsSharedPreferences.saveStringValue(app, "SECRET_KEY", "ABCDEF");
        UtilsSharedPreferences.saveStringValue(app, "runtime_switch", "ON");
        // Schedules one alarm so that its cancellation can be checked afterwards.
        UtilsTimes.setAlarmTask(app, 2);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The preference is written directly, not through a screen, so the running Advanced screen
        // has to react to the preference change itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("upload_url", "https://127.0.0.1:8443").commit();

        assertNull(UtilsSharedPreferences.getStringValueSaved(app, "SECRET_KEY", null));
        assertEquals("OFF", UtilsSharedPreferences.getStringValueSaved(app, "runtime_switch", null));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
