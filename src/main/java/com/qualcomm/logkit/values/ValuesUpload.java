/*
 * Holds one global switch, false when the class loads.
 */
package com.qualcomm.logkit.values;

public class ValuesUpload {
    public static boolean UPLOAD_RUNTIME_TASK = false;
}
