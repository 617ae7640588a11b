package com.qualcomm.logkit.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsPropertyTest {

    @Test(timeout = 30000)
    public void outputLongerThanAPipeHoldsIsReadWhole() {
        // 1 to 20000, one a line: about 106 KB, joined without the line ends
        String output = UtilsProperty.runCmd(new String[] {"seq", "20000"});
        assertEquals(88894, output.length());
        assertEquals("1999920000", output.substring(output.length() - 10));
    }
}
