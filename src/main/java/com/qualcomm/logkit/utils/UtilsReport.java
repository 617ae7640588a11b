/*
 * Supplies fixed lists of log paths from the settings: the files to collect for a report type, and
 * the paths to skip.
 */
package com.qualcomm.logkit.utils;

import com.qualcomm.logkit.values.ValuesSettings;

import java.util.ArrayList;

public class UtilsReport {

    /**
     * A null type gives an empty list. Otherwise the list holds three common paths plus extras for
     * the type, e.g. "Bluetooth" gives four entries, and an unknown type gives three.
     */
    public static ArrayList<String> getDefaultLogFiles(String logtype) {
        ArrayList<String> list = new ArrayList<String>();
        if (logtype != null) {
            // add default log
            list.add(ValuesSettings.ADB_LOGPATH);
            list.add(ValuesSettings.DMESG_LOGPATH);
            list.add(ValuesSettings.SCREENSHOT_PATH);
            // add logs specific to the log type
            if ("DataService".equals(logtype)) {
                list.add(ValuesSettings.TCP_LOGPATH);
                list.add(ValuesSettings.QXDM_LOGPATH);
            } else if ("Bluetooth".equals(logtype)) {
                list.add(ValuesSettings.BLUETOOTH_LOGPATH);
            }
        }
        return list;
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public static ArrayList<String> getIgnoreLogFiles() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(ValuesSettings.UPLOAD_PATH);
        list.add(ValuesSettings.TEMP_PATH);
        list.add(ValuesSettings.DOWNLOAD_PATH);
        return list;
    }

}
