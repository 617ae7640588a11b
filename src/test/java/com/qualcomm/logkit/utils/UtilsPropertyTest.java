/*
 * Checks that UtilsProperty.runCmd gets through output longer than a pipe buffers, on standard
 * output or standard error, and returns only standard output.
 */
package com.qualcomm.logkit.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsPropertyTest {

    private static String run(String... command) throws Exception {
        // The 20-second limit turns a read stalled on a full pipe into a TimeoutException instead
        // of a hung build.
        return Executors.newSingleThreadExecutor().submit(() -> UtilsProperty.runCmd(command)).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void outputOrErrorsLongerThanAPipeHoldsAreReadThrough() throws Exception {
        // 1 to 20000, one a line: about 106 KB, joined without the line ends
        String output = run("seq", "20000");
        // The digit counts for 1 to 20000 are 9 + 180 + 2700 + 36000 + 50005 = 88894.
        assertEquals(88894, output.length());
        assertEquals("1999920000", output.substring(output.length() - 10));
        assertEquals("done", run("sh", "-c", "seq 20000 >&2; echo done"));
    }
}
