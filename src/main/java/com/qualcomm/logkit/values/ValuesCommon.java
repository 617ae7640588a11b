/*
 * Holds preference file and key names, method-name strings, and control-code bit masks as public
 * non-final statics that any code can reassign.
 */
package com.qualcomm.logkit.values;

public class ValuesCommon {
    public static String CURRENT_PROFILE_PREFERENCE_FILE = "current_profile";
    public static String IS_FIRST_LAUNCH = "isFirstLaunch";
    public static String PREFERENCE_SHORTCUT_SENT = "ShortcutSent";
    public static String PREFERENCE_LAST_CTRLCODE = "LastCtrlcode";
    public static String RUNTIME_ON = "runtime_on";

    public static String SET_SYSTEM_PROPERTIES = "setSystemProperties";
    public static String GET_SYSTEM_PROPERTIES = "getSystemProperties";
    public static String WRITE_SYSTEM_FILES = "writeSystemFiles";
    public static String TAKE_SCREENSHOT = "takeScreeshot";
    public static String LOG_ROOT_PATH = "logRootPath";
    public static String SET_SCREENSHOT_PATH = "setScreeshotPath";

    public static int CTRLCODE_DEFAULT = 0x0;
    public static int CTRLCODE_SEND_SHORTCUT_MASK = 0x1 << 3;
    /**
     * Bits 0–2 hold the profile, bit 3 (8) the shortcut flag and bit 4 (16) runtime, so a code of
     * 0x19 means runtime on, shortcut set and profile 1.
     */
    public static int CTRLCODE_DEFAULT_PROFILE_MASK = 0x7;

    public static int CTRLCODE_RUNTIME = 0x1 << 4;
}
