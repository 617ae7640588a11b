/*
 * Compresses one report's input files into a zip under the upload directory, deletes the sources
 * it recognises as collected logs once the zip is built, and posts a notification with the
 * outcome. run brackets the work with the app-wide zipping flag and broadcasts a status-change
 * intent after setting it and again after clearing it. Before zipping, loose files directly in the
 * upload directory are deleted, and an existing valid zip of the same name is reused instead of
 * being rebuilt.
 */
package com.qualcomm.logkit.report;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.upload.Upload;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsZip;
import com.qualcomm.logkit.values.ValuesReport;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;
import java.util.List;

public class ZipRunnable implements Runnable {

    private Context mContext;
    private ZipInfo zipInfo;

    public ZipRunnable(Context context, ZipInfo zipInfo) {
        logd("New ZipThread");
        mContext = context;
        this.zipInfo = zipInfo;
    }

    /**
     * Deletes every plain file directly inside path but keeps subdirectories and their contents,
     * such as the per-type folders the zips go into; a path that does not exist is left alone.
     */
    public static void verifyFiles(String path) {
        logd("");
        File file = new File(path);
        if (file.exists()) {
            File[] uploadDirList = file.listFiles();
            for (int i = 0; i < uploadDirList.length; i++) {
                if (!uploadDirList[i].isDirectory()) {
                    UtilsFileOperation.removeFile(uploadDirList[i]);
                }
            }
        }
    }

    @Override
    public void run() {
        logd("Start ZipThread");
        // The flag is set before the broadcast so receivers reading it see zipping in progress.
        MainApp.getInstance().setZipping(true);
        mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));

        verifyFiles(ValuesSettings.UPLOAD_PATH);

        Time stopTime = new Time();
        stopTime.setToNow();
        long startTime = stopTime.toMillis(true);

        // For example, type Crash with time T gives UPLOAD_PATH/Crash/log_T.zip.
        String zipFileName = ValuesSettings.UPLOAD_PATH + "/" + zipInfo.getLogType() + "/log_" + zipInfo.getLogTime() + ".zip";
        logd("zip into " + zipFileName);
        boolean result = false;

        List<String> uf_list = MainApp.getInstance().getUploadFileList();

        // An existing valid zip counts as success without re-zipping, and in that case no source
        // files are removed.
        if (new File(zipFileName).exists() && UtilsZip.isValidZipFile(zipFileName)) {
            result = true;
        } else {
            // zip
            result = UtilsZip.zip(zipInfo.getInFiles(), zipFileName);
            if (result) {
                // remove compressed logs
                for (int i = 0; i < zipInfo.getInFiles().length; i++) {
                    // Sources are deleted only after a successful zip. The screenshot path must
                    // match exactly, while any other input is deleted when it starts with a
                    // static-log prefix or an upload-list entry. An input that matches several
                    // prefixes gets removeFile once per match.
                    if (zipInfo.getInFiles()[i].equals(ValuesSettings.SCREENSHOT_PATH)) {
                        UtilsFileOperation.removeFile(zipInfo.getInFiles()[i]);
                        logd("remove compressed logs: " + zipInfo.getInFiles()[i]);
                    } else {
                        for (int j = 0; j < ValuesReport.STATIC_LOGS.length; j++) {
                            if (zipInfo.getInFiles()[i].startsWith(ValuesReport.STATIC_LOGS[j])) {
                                logd("remove compressed logs: " + zipInfo.getInFiles()[i]);
                                UtilsFileOperation.removeFile(zipInfo.getInFiles()[i]);
                            }
                        }
                        for (int j = 0; j < uf_list.size(); j++) {
                            if (zipInfo.getInFiles()[i].startsWith(uf_list.get(j))) {
                                logd("remove compressed logs: " + zipInfo.getInFiles()[i]);
                                UtilsFileOperation.removeFile(zipInfo.getInFiles()[i]);
                            }
                        }
                    }
                }
            } else {
                // A failed zip is deleted so no partial archive stays at the target path.
                UtilsFileOperation.removeFile(zipFileName);
            }
        }

        UtilsFileOperation.removeFile(ValuesSettings.TEMP_DESCRIPTION_FILE_PATH + "/description_" + zipInfo.getLogTime() + ".txt");

        stopTime.setToNow();
        logd("ZipTCost=" + (stopTime.toMillis(true) - startTime) + "ms");

        if (result) {
            // Update runtime configuration. It's a special case of CRASHLOG
            if ("Crash".equals(zipInfo.getLogType())) {
                // The line is appended, not overwritten, so each successful Crash zip adds its own
                // CRASHLOG_PATH line.
                UtilsFileOperation.writeFile(ValuesSettings.RUNTIME_PATH, "CRASHLOG_PATH: " + zipFileName + "\n", true);
            }

            UtilsNotification.sendNotification(mContext, Upload.class,
                    18, R.drawable.qcom_small, "Zip", "Success. Can upload now.");
        } else {
            UtilsNotification.sendNotification(mContext, Upload.class,
                    18, R.drawable.qcom_small, "Zip", "Failed. Check if sdcard's free space is enough.");
        }
        MainApp.getInstance().setZipping(false);
        mContext.sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
    }

    /**
     * Takes the method name at stack index 3, which is the direct caller of logd on Android, so
     * calling it through another helper would tag the wrong method.
     */
    private static void logd(Object mess) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();

        mess = "[" + mMethodName + "] " + mess;
        Log.d(ZipRunnable.class.getSimpleName(), "" + mess);
    }
}
