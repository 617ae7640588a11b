package com.qualcomm.logkit.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.advanced.Advanced;
import com.qualcomm.logkit.report.Report;
import com.qualcomm.logkit.settings.ProfileEdit;
import com.qualcomm.logkit.settings.load.LoadProfile;
import com.qualcomm.logkit.statistics.Statistics;
import com.qualcomm.logkit.upload.Upload;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        MainApp.getInstance().setZipping(false);
    }

    private View row(int position) {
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
        assertEquals(4, list.getAdapter().getCount());
        String[] expected = {"FUT", "Field", "Func", "Quiet"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], name(row(i)));
            assertEquals(i == 3, checked(row(i)));
        }
        assertEquals("Used for Functional Test",
                ((TextView) row(2).findViewById(R.id.profile_description)).getText().toString());

        list.performItemClick(row(2), 2, 2);

        assertEquals(3, UtilsSharedPreferences.getIntValueSaved(app, "SelectedId", -1));
        assertTrue(checked(row(2)));
        assertFalse(checked(row(3)));
    }

    @Test
    public void uploadRowIsDisabledWhileZipping() {
        View upload = logkit.findViewById(R.id.item_upload);
        assertTrue(upload.isEnabled());

        MainApp.getInstance().setZipping(true);
        app.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertFalse(upload.isEnabled());

        MainApp.getInstance().setZipping(false);
        app.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertTrue(upload.isEnabled());
    }

    @Test
    public void rowsStartTheirScreens() {
        int[] rows = {R.id.item_report, R.id.item_upload, R.id.item_load_profile,
                R.id.item_new_profile, R.id.item_statistics};
        Class<?>[] screens = {Report.class, Upload.class, LoadProfile.class, ProfileEdit.class,
                Statistics.class};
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
            long down = t + (i / 2) * 100;
            logkit.dispatchTouchEvent(MotionEvent.obtain(down, t + i * 50, actions[i], x, y, 0));
        }

        assertEquals(Advanced.class.getName(),
                shadowOf(logkit).getNextStartedActivity().getComponent().getClassName());
    }
}
