/*
 * Copies a list of strings into an array of exactly its size.
 */
package com.qualcomm.logkit.utils;

import java.util.List;

public class UtilsStringOperation {

    public static String[] getStringArrayFromList(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
