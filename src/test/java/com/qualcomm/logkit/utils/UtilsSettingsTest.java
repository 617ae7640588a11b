/*
 * Taps entries in the Logkit activity's profile list and checks, through the static state Qlogd
 * keeps from the packets it receives, what each profile applies. It checks which logs are enabled
 * or disabled, the QXDM mask path, whether qlogd runs, and whether the crash cookie files exist.
 */
package com.qualcomm.logkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.Logkit;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.Qlogd;

@RunWith(RobolectricTestRunner.class)
public class UtilsSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Qlogd.reset();
    }

    private static void tap(ListView list, int position) {
        // Builds the row view from the adapter and passes the position as both position and id, so
        // the list's item click listener runs as it would on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void selectingAProfileAppliesItThroughQlogd() {
        DeviceStorage.use(folder.getRoot());
        Logkit logkit = Robolectric.buildActivity(Logkit.class).setup().get();
        ListView list = (ListView) logkit.findViewById(R.id.profile_list);
        final File rdCookie = new File(ValuesSettings.CRASH_RDCOOKIE_FILE);
        final File rtCookie = new File(ValuesSettings.CRASH_RTCOOKIE_FILE);

        tap(list, 0); // FUT
        final String[] on = {"AdbMain", "AdbSystem", "AdbRadio", "AdbEvents", "Dmesg", "GPU"};
        final String[] off = {"QXDM", "DumpParser", "DynamicDebug", "Bluetooth"};
        // A null enable means Qlogd has not yet received a packet for that log, so the wait ends
        // only once every listed log has a value and the runtime cookie exists.
        Await.until("FUT in qlogd", () -> {
            for (String log : on) {
                if (Qlogd.enable(log) == null) return false;
            }
            for (String log : off) {
                if (Qlogd.enable(log) == null) return false;
            }
            return rtCookie.exists();
        });
        for (String log : on) {
            assertEquals(log, Integer.valueOf(1), Qlogd.enable(log));
        }
        for (String log : off) {
            assertEquals(log, Integer.valueOf(0), Qlogd.enable(log));
        }
        assertEquals(ValuesSettings.INTERNAL_STORAGE + "/default_diag_mask.cfg", Qlogd.path("QXDM"));
        assertTrue(rdCookie.exists());

        tap(list, 3); // Quiet
        Await.until("qlogd off and cookies removed",
                () -> !Qlogd.isRunning() && !rdCookie.exists() && !rtCookie.exists());
    }
}
