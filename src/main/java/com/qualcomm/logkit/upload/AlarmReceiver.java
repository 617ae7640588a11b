/*
 * Starts UploadService when the broadcast action is upload_runtime and Wi-Fi is connected. It
 * passes the parent directory of ValuesSettings.RUNTIME_PATH as upload_path. A null intent or
 * action, any other action, or no Wi-Fi only logs a debug line.
 */
package com.qualcomm.logkit.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualcomm.logkit.utils.UtilsUpload;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("upload_runtime") == true
                && UtilsUpload.isWifiConnect(context) == true) {
            Intent mIntent = new Intent(context, UploadService.class);
            mIntent.putExtra("upload_path",
                    new File(ValuesSettings.RUNTIME_PATH).getParent());
            context.startService(mIntent);
        } else {
            logd("Action is not required!");
        }
    }

    /**
     * Prefixes the message with the method name at index 3 of the stack trace, which on Android is
     * the caller of logd.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();

        s = "[" + mMethodName + "] " + s;
        Log.d("AlarmReceiver", s + "");
    }
}
