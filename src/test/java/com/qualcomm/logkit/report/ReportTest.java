/*
 * Tests the Report flow: describing an issue, picking files in SelectFiles, and zipping the choice
 * into the upload folder for the issue's area. Setup fills the log root with one file in each of
 * several folders, plus an old zip under upload and a file under other. select takes the
 * SelectFiles intent the report started and builds that activity, optionally unfolding a folder
 * and checking named rows. It then presses OK and feeds the result back to the report. zipEntries
 * waits for the single zip and lists its entries, with the description file shortened to
 * "description".
 */
package com.qualcomm.logkit.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private String root;

    @Before
    public void setUp() throws Exception {
        app = DeviceStorage.use(folder.getRoot());
        root = ValuesSettings.ROOT_LOGPATH;
        // Files under upload and other never end up among the checked rows in these tests.
        for (String file : new String[] {"adb/main.log", "dmesg/kmsg.log", "tcp/data.pcap", "update/update.txt",
                "autotrigger/collected.txt", "upload/Bluetooth/log_old.zip", "other/note.txt"}) {
            write(new File(root, file));
        }
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Each file holds its own name, so no file is empty.
        new FileWriter(file).append(file.getName()).close();
    }

    private static void describe(Report report, String text) {
        ((EditText) report.findViewById(R.id.description_text)).setText(text);
        report.findViewById(R.id.report_ok_button).performClick();
    }

    private static void tap(SelectFiles select, String name) {
        ListView list = select.getListView();
        // Matches by the last path segment, so the first row with that name wins and names should
        // be unique among the shown rows.
        for (int i = 0; i < select.items.size(); i++) {
            if (new File(select.items.get(i).path).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test when no shown row has that name.
        throw new AssertionError("no row " + name);
    }

    /** Takes SelectFiles from the report, unfolds a folder, lets it check more rows, and hands its result back. */
    private List<String> select(Report report, String unfold, String... alsoCheck) {
        // The report starts SelectFiles for a result; the same request intent is passed to
        // receiveResult so the report sees its own request.
        Intent request = shadowOf(report).getNextStartedActivity();
        SelectFiles select = Robolectric.buildActivity(SelectFiles.class, request).setup().get();
        ListView list = select.getListView();
        if (unfold != null) {
            tap(select, unfold);
        }
        List<String> checked = new ArrayList<String>();
        for (int i = 0; i < select.items.size(); i++) {
            Item item = select.items.get(i);
            if (Arrays.asList(alsoCheck).contains(new File(item.path).getName())) {
                ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checked)).performClick();
            }
            if (item.isChecked) {
                // Only the last path segment is kept, so kmsg.log appears without its dmesg
                // folder.
                checked.add(item.path.substring(item.path.lastIndexOf('/') + 1));
            }
        }
        select.findViewById(R.id.btn_ok).performClick();
        // The picker's result intent is handed to the report as the system would deliver it on
        // return.
        shadowOf(report).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Collections.sort(checked);
        return checked;
    }

    private List<String> zipEntries(String area) throws Exception {
        final File upload = new File(ValuesSettings.UPLOAD_PATH, area);
        // Waits for exactly one file in the area folder and for the success notification, so the
        // zip is complete before it is opened.
        Await.until("the report zip", () -> upload.list() != null && upload.list().length == 1
                && Notifications.posted(app).contains("Zip: Success. Can upload now."));
        List<String> entries = new ArrayList<String>();
        ZipFile zip = new ZipFile(new File(upload, upload.list()[0]));
        for (ZipEntry entry : Collections.list(zip.entries())) {
            // The description file's name has a varying suffix, so it is reduced to "description"
            // for comparison.
            entries.add(entry.getName().startsWith("description_") ? "description" : entry.getName());
        }
        zip.close();
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void reportZipsTheChosenLogs() throws Exception {
        Report report = Robolectric.buildActivity(Report.class).setup().get();
        // An empty description is refused with a toast and starts no picker.
        describe(report, "");
        assertEquals("Please add issue description", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_content)).getText().toString());
        assertNull(shadowOf(report).getNextStartedActivity());

        report.findViewById(R.id.report_issue_button).performClick();
        // Choosing the second entry of the issue dialog sets the issue text to DataService, and
        // the zip then lands in that area's folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("DataService", ((TextView) report.findViewById(R.id.report_issue_text)).getText().toString());
        describe(report, "data stall");

        // update and autotrigger are checked by hand, adb, dmesg and tcp come in checked, and
        // unfolding dmesg shows kmsg.log checked; the names are sorted.
        assertEquals(Arrays.asList("adb", "autotrigger", "dmesg", "kmsg.log", "tcp", "update"),
                select(report, "dmesg", "update", "autotrigger"));

        // Files from each chosen folder keep their folder path in the zip, next to the
        // description.
        assertEquals(Arrays.asList("adb/main.log", "autotrigger/collected.txt", "description", "dmesg/kmsg.log",
                "tcp/data.pcap", "update/update.txt"), zipEntries("DataService"));
        // After zipping, update and autotrigger are gone from the log root, while adb stays.
        assertFalse(new File(root, "update").exists());
        assertFalse(new File(root, "autotrigger").exists());
        assertTrue(new File(root, "adb/main.log").exists());
    }

    @Test
    public void rowsStandOnlyForTheirOwnFolder() throws Exception {
        // A file whose name starts with adb sits next to the adb folder, to check that each row
        // stands only for its own path.
        write(new File(root, "adb_old.txt"));
        SelectFiles select = Robolectric.buildActivity(SelectFiles.class, new Intent(app, SelectFiles.class)
                .putStringArrayListExtra("default", new ArrayList<String>(Arrays.asList(root + "/adb")))).setup().get();
        // in name order, as a file system may list them: adb, adb_old.txt, autotrigger, ...
        select.items.sort((a, b) -> a.path.compareTo(b.path));

        tap(select, "adb_old.txt"); // checked
        tap(select, "adb"); // unfolded
        tap(select, "adb"); // folded
        tap(select, "adb_old.txt"); // unchecked
        assertTrue(select.items.get(0).isChecked); // adb
        tap(select, "adb_old.txt"); // checked again
        ListView list = select.getListView();
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checked)).performClick(); // adb off
        select.findViewById(R.id.btn_ok).performClick();

        // Only adb_old.txt is returned: folding adb left it alone, and unchecking adb did not
        // clear it.
        assertEquals(Arrays.asList(root + "/adb_old.txt"), shadowOf(select).getResultIntent().getStringArrayListExtra("list"));
    }

    @Test
    public void screenshotIsCancelledOrReported() throws Exception {
        // The screenshot lies outside the log root, under Pictures on the SD card root.
        File screenshot = new File(ValuesSettings.SDCARD_ROOT, "Pictures/screenshot_1.png");
        write(screenshot);
        Intent fromScreenshot = new Intent(app, Report.class).putExtra("reason", "screenshot")
                .putExtra("path", screenshot.getPath());

        Report cancelled = Robolectric.buildActivity(Report.class, fromScreenshot).setup().get();
        // Declining the dialog finishes the report and deletes the screenshot.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.isFinishing());
        assertFalse(screenshot.exists());

        // Written again, since the cancelled run deleted it.
        write(screenshot);
        Report report = Robolectric.buildActivity(Report.class, fromScreenshot).setup().get();
        // Accepting adds the screenshot to the selection, where it shows among the checked rows by
        // its file name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        describe(report, "wrong colour");
        assertEquals(Arrays.asList("adb", "dmesg", "screenshot_1.png"), select(report, null));

        // With no issue chosen the zip goes to General, and the screenshot is stored under crash/.
        assertTrue(zipEntries("General").contains("crash/screenshot_1.png"));
        // After zipping, the screenshot no longer exists at its original place.
        assertFalse(screenshot.exists());
    }
}
