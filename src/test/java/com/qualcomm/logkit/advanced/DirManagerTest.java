/*
 * Robolectric tests that drive DirManager the way a user would: rows are read back as the text
 * each adapter view shows, and a tap is an item click at that row's index. Setup points device
 * storage at a temporary folder and marks both external storage and the SD card root as mounted.
 * It then creates one directory and one plain file under that root, so the picker has one of each
 * to show. One test browses in directory mode and confirms with OK; the other taps a file in file
 * mode and checks the returned URI.
 */
package com.qualcomm.logkit.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File logs;
    private File note;

    @Before
    public void setUp() throws Exception {
        DeviceStorage.use(folder.getRoot());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(new File(ValuesSettings.SDCARD_ROOT), Environment.MEDIA_MOUNTED);
        logs = new File(ValuesSettings.SDCARD_ROOT, "mylogs");
        logs.mkdirs();
        note = new File(ValuesSettings.SDCARD_ROOT, "note.txt");
        // note.txt is a plain file, so directory mode must leave it out of the list and file mode
        // must return it when tapped.
        note.createNewFile();
    }

    /**
     * Builds each row's view from the adapter and reads its R.id.text label, giving the strings a
     * user would see, in list order.
     */
    private static List<String> rows(DirManager picker) {
        ListView list = picker.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private static void tap(DirManager picker, String row) {
        ListView list = picker.getListView();
        // indexOf gives -1 for a label that is not shown, and the click would then target position
        // -1, so callers must pass a label currently on screen.
        int position = rows(picker).indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void directoryModeBrowsesAndReturnsTheDirectory() {
        DirManager picker = Robolectric.buildActivity(DirManager.class, new Intent("action.logkit.DIR_SEL")).setup().get();
        // The top level holds exactly two rows, and OK starts disabled before any directory is
        // entered.
        assertEquals(2, rows(picker).size());
        assertFalse(picker.findViewById(R.id.buttonOK).isEnabled());

        tap(picker, "sdcard1");
        List<String> rows = rows(picker);
        // Inside a volume the first row is the parent path and the second is "..", and only
        // directories are listed.
        assertEquals("/storage", rows.get(0));
        assertEquals("..", rows.get(1));
        assertTrue(rows.contains("mylogs"));
        assertFalse(rows.contains("note.txt"));

        // Going up with ".." returns to the volume list; entering sdcard1 and then mylogs makes
        // mylogs the directory OK returns.
        tap(picker, "..");
        assertTrue(rows(picker).containsAll(java.util.Arrays.asList("sdcard0", "sdcard1")));
        tap(picker, "sdcard1");
        tap(picker, "mylogs");
        picker.findViewById(R.id.buttonOK).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen directory comes back as a plain path string extra, not as the intent data.
        assertEquals(logs.getPath(), shadowOf(picker).getResultIntent().getStringExtra("result_dir_sel"));
    }

    @Test
    public void fileModeReturnsTheTappedFile() {
        DirManager picker = Robolectric.buildActivity(DirManager.class, new Intent("action.logkit.FILE_SEL")).setup().get();
        tap(picker, "sdcard1");
        tap(picker, "note.txt");

        // In file mode one tap finishes the picker and sets the file's URI as the result data,
        // with no OK press.
        assertTrue(picker.isFinishing());
        assertEquals(Uri.fromFile(note), shadowOf(picker).getResultIntent().getData());
    }
}
