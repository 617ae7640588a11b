/*
 * Tests the autotrigger path from a drop-box broadcast to a zip in the upload folder. Setup
 * selects profile id 1, copies it into the current-profile preferences and waits until that copy
 * shows Autotrigger as "true". It then clears the started-service record, so each test sees only
 * what its own broadcast starts. dropBox sends the entry and idles the main looper so receivers
 * run; runServiceAndUnzip then runs the requested service, waits for it to stop itself and lists
 * the zip it left under the reason's folder. Tests cover a crash tag, an ignored tag, and a
 * request held until the log root is mounted.
 */
package com.qualcomm.logkit.autotrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.framework.SystemEventReceiver;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.Qlogd;

@RunWith(RobolectricTestRunner.class)
public class AutotriggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;

    @Before
    public void setUp() {
        app = DeviceStorage.use(folder.getRoot());
        UtilsSharedPreferences.saveIntValue(app, "SelectedId", 1); // FUT: Autotrigger on
        // The profile copy happens off the main thread, which is why setup polls with Await before
        // sending any broadcast.
        UtilsSettings.updateCurProfilePreference(app);
        Await.until("FUT as current profile", () -> "true".equals(UtilsSharedPreferences.getStringValueSaved(
                app, ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, "Autotrigger", null)));
        // Setup itself may have started services; clearing them keeps getNextStartedService tied
        // to the test's own broadcast.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Qlogd is static stub state, reset so one test's daemon state does not carry into the
        // next.
        Qlogd.reset();
    }

    private void dropBox(String tag) {
        app.sendBroadcast(new Intent("android.intent.action.DROPBOX_ENTRY_ADDED").putExtra("tag", tag));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // test looks for a started service.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the started service as the system would, then waits for its zip. */
    private List<String> runServiceAndUnzip(String reason) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("intent.logkit.autotrigger.service", started.getAction());
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        AutotriggerService service = Robolectric.buildService(AutotriggerService.class, started).create()
                .startCommand(0, 1).get();
        // The service finishes in the background, so the test polls until it has called stopSelf.
        Await.until("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());
        // Only once its collection is zipped.
        File upload = new File(ValuesSettings.UPLOAD_PATH, reason);
        assertEquals(1, upload.list().length);
        // Exactly one zip is expected in the reason's folder, and the collection directory under
        // AUTOTRIGGER_LOGPATH must no longer exist.
        assertFalse(new File(ValuesSettings.AUTOTRIGGER_LOGPATH).exists());
        assertTrue(Notifications.posted(app).contains("Zip: Success. Can upload now."));
        String zipName = upload.list()[0];
        // The expected name is log_ followed by a four-digit year and two-digit month, day, hour,
        // minute and second, joined by dashes and one underscore.
        assertTrue(zipName, zipName.matches("log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
        List<String> entries = new ArrayList<String>();
        ZipFile zip = new ZipFile(new File(upload, zipName));
        for (ZipEntry entry : Collections.list(zip.entries())) {
            entries.add(entry.getName());
        }
        zip.close();
        // Sorted so tests can assert entries by position whatever order the zip stores them in.
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void crashTagCollectsAndZipsTheLogs() throws Exception {
        new File(ValuesSettings.ROOT_LOGPATH).mkdirs();
        // Android delivers drop-box broadcasts only to holders of READ_LOGS.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.READ_LOGS));

        dropBox("SYSTEM_TOMBSTONE");

        List<String> entries = runServiceAndUnzip("SYSTEM_TOMBSTONE");
        // The zip holds exactly two entries: the collected text under autotrigger/ and a
        // description file, which sort in that order.
        assertEquals(2, entries.size());
        assertTrue(entries.get(0), entries.get(0).matches("autotrigger/collected_\\d+\\.txt"));
        assertTrue(entries.get(1), entries.get(1).matches("description_.*\\.txt"));
        // Once the run is done, the persist.sys.rootagent property reads "0".
        assertEquals("0", android.os.SystemProperties.get("persist.sys.rootagent"));
    }

    @Test
    public void otherTagsStartNothing() {
        new File(ValuesSettings.ROOT_LOGPATH).mkdirs();
        dropBox("system_server_wtf");
        // A tag the receiver does not act on starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestWaitsForTheNextMount() throws Exception {
        dropBox("data_app_crash"); // the log root does not exist yet
        assertNull(shadowOf(app).getNextStartedService());
        // Without the log root the request is kept in MainApp's collect queue instead of starting
        // the service.
        assertEquals(1, MainApp.getInstance().getCollectQueue().size());

        new File(ValuesSettings.ROOT_LOGPATH).mkdirs();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the mount comes later
        // The receiver is called directly with a file URI for the SD card root, the data a mount
        // broadcast carries.
        new SystemEventReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(new File(ValuesSettings.SDCARD_ROOT))));

        // The mount drains the queue and starts the held request, which then yields the same
        // two-entry zip.
        assertTrue(MainApp.getInstance().getCollectQueue().isEmpty());
        List<String> entries = runServiceAndUnzip("data_app_crash");
        assertEquals(2, entries.size());
    }
}
