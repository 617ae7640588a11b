/*
 * Tests what MainApp does on start, using the application Robolectric creates for each test. The
 * first test reads the profile database and checks the four default profiles, Quiet as the
 * selection copied into the current-profile preferences, and the default log paths under
 * SDCARD_ROOT. The other tests change saved state, a log root and a control-code property, or add
 * a storage volume without a description id, and then call onCreate again. currentProfile polls
 * the current-profile preferences because they are filled by a separate thread.
 */
package com.qualcomm.logkit.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.os.SystemProperties;
import android.os.storage.StorageManager;

import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    /** Waits for the copy thread of updateCurProfilePreference to reach the given item. */
    static SharedPreferences currentProfile(Context context, String key, String expected) throws InterruptedException {
        SharedPreferences prefs = context.getSharedPreferences(
                ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !expected.equals(prefs.getString(key, null)); i++) {
            Thread.sleep(20);
        }
        return prefs;
    }

    @Test
    public void firstLaunchResetsProfilesAndSelectsQuiet() throws Exception {
        // Robolectric has already run onCreate on this application, so the database and
        // preferences show the state after a first launch.
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        ProfileDBManager db = new ProfileDBManager(app);
        db.openDataBase();
        Cursor cursor = db.fetchAllProfiles();
        List<String> names = new ArrayList<String>();
        int quietId = -1;
        while (cursor.moveToNext()) {
            // Columns are found by name, so the table's column order does not matter here.
            String name = cursor.getString(cursor.getColumnIndex("ProfileName"));
            names.add(name);
            if ("Quiet".equals(name)) {
                quietId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        }
        cursor.close();
        db.closeDataBase();

        // getInstance returns the running application object itself.
        assertSame(app, MainApp.getInstance());
        assertEquals(Arrays.asList("FUT", "Field", "Func", "Quiet"), names);
        assertEquals(quietId, UtilsSharedPreferences.getIntValueSaved(app, "SelectedId", -1));
        // Once AdvancedConfig reads "0" the copy has reached that item, and ProfileName and ADB
        // are checked from the same preferences.
        SharedPreferences current = currentProfile(app, "AdvancedConfig", "0");
        assertEquals("Quiet", current.getString("ProfileName", null));
        assertEquals("0", current.getString("AdvancedConfig", null));
        assertEquals("false", current.getString("ADB", null));
        assertEquals(ValuesSettings.SDCARD_ROOT + "/logs", ValuesSettings.ROOT_LOGPATH);
        assertEquals(ValuesSettings.SDCARD_ROOT + "/logs/upload", ValuesSettings.UPLOAD_PATH);
    }

    @Test
    public void savedLogRootAndNewControlCodeAreHonouredOnStart() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // A saved log root replaces the default one under SDCARD_ROOT.
        UtilsSharedPreferences.saveStringValue(app, ValuesCommon.LOG_ROOT_PATH, "/mnt/media/logs");
        SystemProperties.set("persist.sys.logkit.ctrlcode", "9"); // shortcut bit, profile 1

        // onCreate runs again so it reads the state set above.
        app.onCreate();

        assertEquals("/mnt/media/logs", ValuesSettings.ROOT_LOGPATH);
        // The autotrigger path follows the new log root.
        assertEquals("/mnt/media/logs/autotrigger", ValuesSettings.AUTOTRIGGER_LOGPATH);
        boolean shortcut = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The shortcut is asked for by broadcast; any broadcast with this action counts.
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction());
        }
        assertTrue(shortcut);
        // The applied control code is saved as the last one, and profile 1, FUT, becomes the
        // selection.
        assertEquals(9, UtilsSharedPreferences.getIntValueSaved(app, ValuesCommon.PREFERENCE_LAST_CTRLCODE, 0));
        assertEquals(1, UtilsSharedPreferences.getIntValueSaved(app, "SelectedId", -1));
        assertEquals("FUT", currentProfile(app, "ProfileName", "FUT").getString("ProfileName", null));
    }

    @Test
    public void startGoesOnWhereTheVolumeDescriptionCannotBeLookedUp() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // Captured before the restart to show the value stays the same.
        String sdcard = ValuesSettings.SDCARD_ROOT;
        // This platform's StorageVolume has no getDescriptionId.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", new File("/storage/sd"), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());

        app.onCreate();

        // Start completes without throwing, and SDCARD_ROOT keeps its earlier value rather than
        // moving to the added volume.
        assertEquals(sdcard, ValuesSettings.SDCARD_ROOT);
    }
}
