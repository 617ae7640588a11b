package com.qualcomm.logkit.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.statistics.StatDBManager;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Qlogd;

@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;

    @Before
    public void setUp() {
        app = DeviceStorage.use(folder.getRoot());
    }

    @After
    public void tearDown() {
        Qlogd.reset();
        MainApp.getInstance().setZipping(false);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric drops the manifest filters' data schemes, so these are handed over as the system does. */
    private void deliver(Intent intent) {
        new SystemEventReceiver().onReceive(app, intent);
        ShadowLooper.idleMainLooper();
    }

    private String runtime() {
        try {
            return new String(Files.readAllBytes(new File(ValuesSettings.RUNTIME_PATH).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private int crashCount(String reason) {
        StatDBManager stat = new StatDBManager(app);
        stat.openDataBase();
        Cursor cursor = stat.fetchAllReasons();
        int count = 0;
        while (cursor.moveToNext()) {
            if (reason.equals(cursor.getString(0))) {
                count = cursor.getInt(1);
            }
        }
        cursor.close();
        stat.closeDataBase();
        return count;
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void bootAndShutdownAreWrittenToTheRuntimeFile() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(runtime().contains("POWER_ON: "));
        assertFalse(runtime().contains("RUNTIME: "));

        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(runtime().contains("POWER_OFF: "));
        assertTrue(runtime().contains("RUNTIME: "));
    }

    @Test
    public void mountedCrashDumpIsNotifiedParsedAndCounted() throws IOException {
        UtilsSharedPreferences.saveIntValue(app, "SelectedId", 1); // FUT keeps qlogd running
        UtilsSharedPreferences.saveStringValue(app, ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, "Crash", "true");
        UtilsSharedPreferences.saveStringValue(app, ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, "DumpParser", "true");
        UtilsSettings.enableQlogd(app, "1");
        write(new File(ValuesSettings.SDCARD_ROOT + "/1700000000/DATARAM.BIN"), "\u0001\u0002 MODEM_WDOG bite");
        write(new File(ValuesSettings.SDCARD_ROOT + "/notadump/DATARAM.BIN"), "APPS_PANIC");

        deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(ValuesSettings.SDCARD_ROOT))));

        Await.until("the parsed reason", () -> crashCount("MODEM_WDOG") == 1);
        assertEquals(0, crashCount("APPS_PANIC"));
        assertTrue(runtime().contains("CRASH_REASON: MODEM_WDOG\n"));
        assertTrue(Notifications.posted(app).contains("Device Logs: Crash logs found on the SD card"));
    }

    @Test
    public void zipRequestEndsInTheUploadNotification() throws IOException {
        UtilsSettings.enableQlogd(app, "1");
        File dump = new File(folder.getRoot(), "dump");
        write(new File(dump, "log.txt"), "kernel log");

        broadcast(new Intent("action.logkit.from_qlogd").putExtra("para", "ZIP Crash " + dump + " 2026-01-01"));

        Await.until("the zip notification", () -> Notifications.posted(app).contains("Zip: Success. Can upload now."));
        assertTrue(new File(ValuesSettings.UPLOAD_PATH + "/Crash/log_dump.zip").exists());
        assertTrue(new File(dump, "description_2026-01-01.txt").exists());
        assertFalse(MainApp.getInstance().isZipping());
    }

    @Test
    public void deployedItemChangesTheSelectedProfileAndIsApplied() throws Exception {
        UtilsSharedPreferences.saveIntValue(app, "SelectedId", 1); // FUT, QXDM off

        broadcast(new Intent("action.logkit.deploy_profile_item").putExtra("item", "QXDM").putExtra("value", "true"));

        Await.until("QXDM on in qlogd", () -> Integer.valueOf(1).equals(Qlogd.enable("QXDM")));
        ProfileDBManager db = new ProfileDBManager(app);
        db.openDataBase();
        Cursor cursor = db.fetchProfile(1);
        assertEquals("true", cursor.getString(cursor.getColumnIndex("QXDM")));
        assertEquals("true", cursor.getString(cursor.getColumnIndex("ADB")));
        cursor.close();
        db.closeDataBase();
        assertEquals("true", MainAppTest.currentProfile(app, "QXDM", "true").getString("QXDM", null));
    }

    @Test
    public void ejectOfTheLogVolumeStopsQlogdAndTheRootAgent() {
        UtilsSettings.enableQlogd(app, "1");
        SystemProperties.set("persist.sys.agentvalue", "autotrigger SYSTEM_RESTART " + ValuesSettings.ROOT_LOGPATH);

        deliver(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File(ValuesSettings.SDCARD_ROOT))));

        assertFalse(Qlogd.isRunning());
        assertEquals("0", SystemProperties.get("persist.sys.agentvalue"));
        assertEquals("0", SystemProperties.get("persist.sys.rootagent"));
    }

    @Test
    public void resetDatabaseAndSecretCode() {
        ProfileDBManager db = new ProfileDBManager(app);
        db.openDataBase();
        db.deleteProfile(2);
        db.closeDataBase();

        broadcast(new Intent("intent.systemreceiver.reset.database"));
        db.openDataBase();
        assertEquals(4, db.getProfileNum());
        db.closeDataBase();
        assertEquals(1, UtilsSharedPreferences.getIntValueSaved(app, "SelectedId", -1));

        deliver(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://5645")));
        assertEquals(Logkit.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
