/*
 * Names the events that count as automatic triggers, as a constant array.
 */
package com.qualcomm.logkit.values;

/** Definition of autotrigger by now */
public class ValuesAutotrigger {

    /**
     * The array reference is final, but its elements can still be reassigned.
     */
    public static final String[] AUTOTRIGGER_LIST = new String[] {
            "data_app_crash",
            "system_app_crash",
            "SYSTEM_RESTART",
            "SYSTEM_TOMBSTONE"
    };
}
