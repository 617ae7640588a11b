/*
 * Report values: the static log folders, the build display string, and a meta id.
 */
package com.qualcomm.logkit.values;

import android.os.Build;

public class ValuesReport {
    /**
     * Filled from ValuesSettings when the class loads, so later path changes there are not seen
     * here.
     */
    public static String[] STATIC_LOGS = {
            ValuesSettings.UPDATE_LOGPATH, ValuesSettings.AUTOTRIGGER_LOGPATH
    };


    public static final String AP_BUILD_ID = Build.DISPLAY;
    /**
     * Stays "unknown" until some code reassigns it.
     */
    public static String META_ID = "unknown";

}
