/*
 * Holds the values for one log upload, which UploadManager sends as multipart form fields:
 * placeholder defaults until set, a fixed target URL, and fields read from the device build.
 */
package com.qualcomm.logkit.upload;

import android.os.Build;

import java.io.File;

public class UploadInfo {
    File targetFile;
    String timeStamp = "invalid";
    //SERIAL_NUMBER
    String deviceId = "invalid";
    String key = "invalid";
    String last = "false";
    String reason = "unknown";
    /**
     * Lists only the first six fields, one "name=value" line each, for logging.
     */
    public String toString(){
        String ret = "UploadInfo:\n";
        ret += "targetFile="+targetFile + "\n";
        ret += "timeStamp="+timeStamp + "\n";
        ret += "deviceId="+deviceId + "\n";
        ret += "key="+key + "\n";
        ret += "last="+last + "\n";
        ret += "reason="+reason + "\n";
        return ret;
    }

    String uploadUrl = "https://logupload.example";
    String product_line = Build.DISPLAY;
    String mode = "production";
    String fingerprint = Build.FINGERPRINT;
    String device_type = "unknown";
    String phase = "FUT";
}
