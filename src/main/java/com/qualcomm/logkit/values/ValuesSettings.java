/*
 * Storage paths for the log tree, most of them built by concatenation from SDCARD_ROOT and
 * ROOT_LOGPATH.
 */
package com.qualcomm.logkit.values;

public class ValuesSettings {
    public static String SDCARD_ROOT = "/storage/sdcard1";
    public static String INTERNAL_STORAGE = "/storage/sdcard0";

    /**
     * Derived paths are computed once at class load, so reassigning SDCARD_ROOT later moves none
     * of them; UtilsZip compares file parents to ROOT_LOGPATH and SDCARD_ROOT to pick entry
     * prefixes.
     */
    public static String ROOT_LOGPATH = SDCARD_ROOT + "/logs";
    public static String UPLOAD_PATH = ROOT_LOGPATH + "/upload";
    public static String TEMP_DESCRIPTION_FILE_PATH = ROOT_LOGPATH;
    public static String CRASH_RTCOOKIE_FILE = SDCARD_ROOT + "/rtcookie.txt";
    public static String CRASH_RDCOOKIE_FILE = SDCARD_ROOT + "/rdcookie.txt";

    public static String ADB_LOGPATH = ROOT_LOGPATH + "/adb";
    public static String DMESG_LOGPATH = ROOT_LOGPATH + "/dmesg";
    public static String UPDATE_LOGPATH = ROOT_LOGPATH + "/update";
    public static String QXDM_LOGPATH = ROOT_LOGPATH + "/qxdm";
    public static String TCP_LOGPATH = ROOT_LOGPATH + "/tcp";
    public static String SCREENSHOT_PATH = ROOT_LOGPATH + "/screenshot.png";
    public static String AUTOTRIGGER_LOGPATH = ROOT_LOGPATH + "/autotrigger";
    public static String TEMP_PATH = ROOT_LOGPATH + "/temp";
    public static String DOWNLOAD_PATH = ROOT_LOGPATH + "/download";
    /**
     * These two paths lie outside SDCARD_ROOT, so UtilsZip files them under "runtime/".
     */
    public static String BLUETOOTH_LOGPATH = "/sdcard/btsnoop_hci.log";
    public static String RUNTIME_PATH = "/data/data/com.qualcomm.logkit/files/runtime.txt";



    public static final String[] LOAD_COMPULSIVE_ITEMS = {
            "profile.xml"
    };

    /**
     * Each pair links a key name to a config file name.
     */
    public static final String[][] LOAD_FILE_ITEMS = {
            {"QxdmMask", "qxdm.cfg"},
            {"QDSSMask", "ftrace.cfg"},
    };
}
