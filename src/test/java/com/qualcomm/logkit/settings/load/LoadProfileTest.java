/*
 * Loads profile packages through the LoadProfile screen and checks the rows and files that loading
 * leaves behind. A package is a zip holding a preferences-style profile.xml and mask files. Each
 * load opens the screen, picks the local-file source from its first dialog, answers the file
 * picker with the zip and waits for the screen to finish. Packages are built by
 * RemoteDownloadProfileTest.profilePackage, so each one carries the same description, the ADB and
 * QXDM flags and a four-byte qxdm.cfg.
 */
package com.qualcomm.logkit.settings.load;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.settings.ProfileDBManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadProfileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private ProfileDBManager db;

    @Before
    public void setUp() {
        app = DeviceStorage.use(folder.getRoot());
        // The manager is created once, but each test opens and closes it around its own queries.
        db = new ProfileDBManager(app);
    }

    /** Local file (choice 0), then the picker's answer. */
    private LoadProfile load(File zip) {
        LoadProfile load = Robolectric.buildActivity(LoadProfile.class).setup().get();
        // Setup shows a source chooser whose item 0 is the local-file choice; idling the looper
        // lets that click start the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(load).getNextStartedActivity();
        assertEquals("action.logkit.FILE_SEL", pick.getAction());
        // The picker's answer is passed straight to the screen as a file URI, because Robolectric
        // runs no picker activity.
        shadowOf(load).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        return load;
    }

    @Test
    public void packagesBecomeNewProfilesWithTheirOwnFiles() throws Exception {
        // The extra files, one of them in a subfolder, check that a package holding more than
        // profile.xml and qxdm.cfg still loads.
        File trace = RemoteDownloadProfileTest.profilePackage(new File(folder.getRoot(), "trace.zip"), "Trace", "ftrace.cfg",
                "notes/readme.txt"); // a file in a folder that has no entry of its own
        // The name is XML text, so &amp; is read back as & and the row below is looked up as R&D
        // night.
        File zip = RemoteDownloadProfileTest.profilePackage(new File(folder.getRoot(), "radio.zip"), "R&amp;D night");

        LoadProfile first = load(trace);
        // The first load must finish before the second starts, because each load reads the latest
        // dialog and the next started intent.
        Await.until("the first load", first::isFinishing);
        LoadProfile load = load(zip);

        Await.until("the load", load::isFinishing);
        db.openDataBase();
        // The four starting profiles plus one per loaded package give 6.
        assertEquals(6, db.getProfileNum());
        Cursor cursor = RemoteDownloadProfileTest.profileNamed(db, "R&D night");
        assertEquals("Loaded package", cursor.getString(cursor.getColumnIndex("ProfileDescription")));
        assertEquals("true", cursor.getString(cursor.getColumnIndex("ADB")));
        assertEquals("false", cursor.getString(cursor.getColumnIndex("Dmesg")));
        String mask = cursor.getString(cursor.getColumnIndex("QxdmMask"));
        // Neither Dmesg nor QDSSMask is in profile.xml, so these are the values a loaded profile
        // gets when the package leaves them out.
        assertEquals("/etc/logmask/qdss.cfg", cursor.getString(cursor.getColumnIndex("QDSSMask")));
        cursor.close();
        db.closeDataBase();
        assertTrue(mask, mask.startsWith(app.getFilesDir() + "/") && mask.endsWith("qxdm.cfg"));
        // The row's mask path points into the app's files directory, at a copy that holds the
        // package's qxdm.cfg bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(mask).toPath()));
    }

    @Test
    public void cancelledLoadClosesTheScreen() throws Exception {
        LoadProfile load = load(RemoteDownloadProfileTest.profilePackage(new File(folder.getRoot(), "radio.zip"), "Radio"));

        // Cancelling the progress dialog, as the back key would, must finish the screen.
        ShadowDialog.getLatestDialog().cancel(); // back on the progress dialog

        Await.until("the screen to close", load::isFinishing);
    }

    @Test
    public void zipWithoutProfileXmlIsRefused() throws Exception {
        File zip = new File(folder.getRoot(), "other.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // This zip has a mask but no profile.xml.
        out.putNextEntry(new ZipEntry("qxdm.cfg"));
        out.write(1);
        out.close();

        LoadProfile load = load(zip);

        Await.until("the load", load::isFinishing);
        assertEquals(load.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        db.openDataBase();
        // A refused zip adds no row, leaving the four starting profiles.
        assertEquals(4, db.getProfileNum());
        db.closeDataBase();
    }
}
