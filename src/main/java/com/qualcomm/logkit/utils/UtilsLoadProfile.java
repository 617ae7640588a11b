/*
 * Checks whether a zip file holds every entry listed in the settings' compulsory item list. It
 * first reads all entry names, then matches each required name against them. Any I/O failure while
 * opening or listing the archive makes the package invalid.
 */
package com.qualcomm.logkit.utils;

import android.util.Log;

import com.qualcomm.logkit.values.ValuesSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UtilsLoadProfile {

    // check if the package contains all the compulsive items
    public static boolean isValidPackage(String srcZipPath) {
        boolean ret = true;
        List<String> fileList = new ArrayList<String>();
        try {
            // get existed files in the zip package
            ZipFile srcZip = new ZipFile(srcZipPath);
            Enumeration<? extends ZipEntry> zipEntries = srcZip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                fileList.add(zipEntry.getName());
            }
            srcZip.close();
        } catch (IOException e) {
            loge(e);
            return false;
        }

        // check compulsive items
        for (String compulsiveItem : ValuesSettings.LOAD_COMPULSIVE_ITEMS) {
            if (!fileList.contains(compulsiveItem)) {
                ret = false;
                // The first missing item already decides the result.
                break;
            }
        }

        return ret;
    }

    /**
     * Tags the error with the method name from frame 3 of the current stack, then writes it at
     * error level.
     */
    private static void loge(Object message) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        String logMessage = "[" + mMethodName + "] " + message;
        Log.e(UtilsLoadProfile.class.getSimpleName(), "" + logMessage);
    }

}
