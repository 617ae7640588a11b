/*
 * Robolectric tests of the Logkit main screen, with storage redirected to a temporary folder.
 * Setup builds the activity and keeps its profile list; row builds an adapter view for a position,
 * and name and checked read the profile name and radio button from it. Tests check the listed
 * profiles and selection, that the upload row is disabled while qlogd zips, that each menu row
 * starts its screen, and that a double tap below the profiles opens Advanced. The Qlogd stub is
 * reset after each test.
 */
package com.qualcomm.logkit.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.advanced.Advanced;
import com.qualcomm.logkit.report.Report;
import com.qualcomm.logkit.settings.ProfileEdit;
import com.qualcomm.logkit.settings.load.LoadProfile;
import com.qualcomm.logkit.statistics.Statistics;
import com.qualcomm.logkit.upload.Upload;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Qlogd;

@RunWith(RobolectricTestRunner.class)
public class LogkitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private Logkit logkit;
    private ListView list;

    @Before
    public void setUp() {
        app = DeviceStorage.use(folder.getRoot());
        logkit = Robolectric.buildActivity(Logkit.class).setup().get();
        list = (ListView) logkit.findViewById(R.id.profile_list);
    }

    @After
    public void tearDown() {
        Qlogd.reset();
    }

    private View row(int position) {
        // A fresh view per call, so each check reflects the adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.profile_name)).getText().toString();
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.profile_check_button)).isChecked();
    }

    @Test
    public void listsProfilesAndSelectsTappedOne() {
        // Four profiles in name order, and only the fourth, Quiet, starts checked.
        assertEquals(4, list.getAdapter().getCount());
        String[] expected = {"FUT", "Field", "Func", "Quiet"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], name(row(i)));
            assertEquals(i == 3, checked(row(i)));
        }
        assertEquals("Used for Functional Test",
                ((TextView) row(2).findViewById(R.id.profile_description)).getText().toString());

        // Tapping Func at position 2 stores id 3 under SelectedId and moves the check from Quiet
        // to Func.
        list.performItemClick(row(2), 2, 2);

        assertEquals(3, UtilsSharedPreferences.getIntValueSaved(app, "SelectedId", -1));
        assertTrue(checked(row(2)));
        assertFalse(checked(row(3)));
    }

    @Test
    public void uploadRowIsDisabledWhileQlogdZips() throws IOException {
        UtilsSettings.enableQlogd(app, "1");
        File crash = new File(ValuesSettings.ROOT_LOGPATH + "/crash7/kmsg.log");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "kernel log".getBytes());
        View upload = logkit.findViewById(R.id.item_upload);
        List<Boolean> enabled = new ArrayList<Boolean>();
        app.registerReceiver(new BroadcastReceiver() { // runs after the screen's own receiver
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the upload row's enabled state each time the status broadcast arrives.
                enabled.add(upload.isEnabled());
            }
        }, new IntentFilter("intent.log.upload.STATUS_CHANGED"));

        // The para string carries a command, an area, the folder to zip and a final token; here
        // the crash7 folder is zipped under the Kernel area.
        app.sendBroadcast(new Intent("action.logkit.from_qlogd")
                .putExtra("para", "ZIP Kernel " + crash.getParent() + " 1212_0745"));

        // Exactly two status changes are expected: disabled when zipping starts, enabled again
        // when it ends.
        Await.until("the daemon's answer", () -> enabled.size() == 2);
        assertEquals(Arrays.asList(false, true), enabled);
        // The zip is named after the zipped folder, log_crash7.zip, inside the area's upload
        // folder.
        assertTrue(new File(ValuesSettings.UPLOAD_PATH + "/Kernel/log_crash7.zip").exists());
    }

    @Test
    public void rowsStartTheirScreens() {
        int[] rows = {R.id.item_report, R.id.item_upload, R.id.item_load_profile,
                R.id.item_new_profile, R.id.item_statistics};
        Class<?>[] screens = {Report.class, Upload.class, LoadProfile.class, ProfileEdit.class,
                Statistics.class};
        // rows and screens are parallel arrays; each click must start the matching activity, read
        // from the next started intent.
        for (int i = 0; i < rows.length; i++) {
            logkit.findViewById(rows[i]).performClick();
            Intent started = shadowOf(logkit).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void doubleTapOpensAdvanced() {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + 5;
        float y = at[1] + list.getHeight() - 5; // below the last profile
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events fall at 0, 50, 100 and 150 ms after t, while the down time is t for the first
            // down/up pair and t + 100 for the second, since i / 2 is 0 then 1.
            long down = t + (i / 2) * 100;
            logkit.dispatchTouchEvent(MotionEvent.obtain(down, t + i * 50, actions[i], x, y, 0));
        }

        // The double tap starts Advanced as the next activity.
        assertEquals(Advanced.class.getName(),
                shadowOf(logkit).getNextStartedActivity().getComponent().getClassName());
    }
}
