/*
 * Checks the crash statistics screen. With nothing counted it lists one placeholder row; after
 * events are counted through SystemEventReceiver.increaseStatistics, it lists one row per event
 * name with its count. Each check builds a new Statistics activity, so the counts must outlast the
 * activity.
 */
package com.qualcomm.logkit.statistics;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualcomm.logkit.framework.SystemEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private static List<String> shown() {
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        // The list is the first child of the activity's content view, and its adapter items are
        // the displayed strings.
        ListAdapter adapter = ((ListView) ((ViewGroup) statistics.findViewById(android.R.id.content))
                .getChildAt(0)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    @Test
    public void showsCrashCountsOrNone() {
        List<String> none = new ArrayList<String>();
        none.add("No crash happened!");
        assertEquals(none, shown());

        SystemEventReceiver.increaseStatistics(RuntimeEnvironment.getApplication(), "MODEM_WDOG");
        SystemEventReceiver.increaseStatistics(RuntimeEnvironment.getApplication(), "APPS_PANIC");
        SystemEventReceiver.increaseStatistics(RuntimeEnvironment.getApplication(), "MODEM_WDOG");

        List<String> counted = new ArrayList<String>();
        counted.add("MODEM_WDOG: 2");
        counted.add("APPS_PANIC: 1");
        // MODEM_WDOG was counted twice and APPS_PANIC once, and the rows are expected with
        // MODEM_WDOG first.
        assertEquals(counted, shown());
    }
}
