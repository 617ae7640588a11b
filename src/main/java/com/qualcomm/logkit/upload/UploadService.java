/*
 * Runs as a background IntentService that gathers log archives from a directory named in the
 * intent and uploads them by FTP or in fixed-size blocks over HTTP. onHandleIntent chooses silent
 * or interactive mode from the path, and fillInUploadList fills the upload queue shared through
 * MainApp. processUploadList then picks the transport and sends each queued file, deleting each
 * one after it succeeds. sizeTotal and sizeUploaded are shared with uploadFile to drive the
 * progress notification. A saved block name lets an HTTP upload that was cut off resume where it
 * stopped.
 */
package com.qualcomm.logkit.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsProperty;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.utils.UtilsUpload;
import com.qualcomm.logkit.utils.UtilsZip;
import com.qualcomm.logkit.values.ValuesSettings;
import com.qualcomm.logkit.values.ValuesUpload;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class UploadService extends IntentService {

    Context mContext;
    PowerManager.WakeLock mWakeLock;
    PowerManager  mPowerManager;

    /**
     * Byte totals for the progress percentage. processUploadList resets both on every run, and the
     * service instance can live across several intents.
     */
    private long sizeTotal = 0;
    private long sizeUploaded = 0;

    /**
     * Set by ftpConnect and then used by ftpUploadFile and ftpDisconnect, so a connect must come
     * first.
     */
    private FTPManager ftpClient = null;

    public UploadService() {
        super("UploadService");
    }

    public UploadService(String name) {
        super(name);
    }

    /**
     * Runs at the start of every intent. The partial wake lock keeps the CPU running, not the
     * screen, while files upload.
     */
    private void init(Context context) {
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");
        mContext = context;
    }

    /**
     * Rebuilds the shared queue from scratch and scans only one level of subfolders. Zips found
     * directly in uploadpath are queued without a validity check. Zips in subfolders are checked,
     * and broken ones are deleted rather than queued. Top-level .txt files are zipped first. Other
     * files are ignored.
     */
    private void fillInUploadList(String uploadpath){
        MainApp.getInstance().getUploadFileList().clear();
        File f = new File(uploadpath);
        //put all the zips in the queue
        File[] files = f.listFiles();
        if (files != null && files.length >= 1) {
            for (int i = 0; i < files.length; i++) {
                //subfolders
                if (files[i].isDirectory()) {
                    File[] uploadFiles = files[i].listFiles();
                    if (uploadFiles != null && uploadFiles.length > 0) {
                        for (int j = 0; j < uploadFiles.length; j++) {
                            if ("zip".equals(UtilsFileOperation.getFileType(uploadFiles[j]))) {
                                if (UtilsZip.isValidZipFile(uploadFiles[j])) {
                                    MainApp.getInstance().getUploadFileList().add(uploadFiles[j].getPath());
                                    logd(uploadFiles[j].getPath());
                                } else {
                                    //remove broken zips
                                    loge("remove broken file: " + uploadFiles[j].getName());
                                    UtilsFileOperation.removeFile(uploadFiles[j]);
                                }
                            }
                        }
                    }
                } else {
                    if ("zip".equals(UtilsFileOperation.getFileType(files[i]))) {
                        MainApp.getInstance().getUploadFileList().add(files[i].getPath()); //put it in queue for uploading
                    } else if ("txt".equals(UtilsFileOperation.getFileType(files[i]))) { //txt files get zipped before uploading
                        // The timestamped name later feeds parseTimeStamp, which takes the text
                        // between the first '_' and the first '.'; the index after it keeps zips
                        // made in the same second apart.
                        String outFile = uploadpath + "/log_" + UtilsTimes.getCurrentTime("yyyy-MM-dd_HH-mm-ss") + "." + i + ".zip";
                        // The source text file is deleted only after its zip was written. If
                        // zipping fails, the text file stays in place and is picked up on a later
                        // run.
                        if (UtilsZip.zip(files[i].getPath(), outFile)){
                            MainApp.getInstance().getUploadFileList().add(outFile);
                            UtilsFileOperation.removeFile(files[i]);
                        } else {
                            logd("Zip failed, file is " + files[i]);
                        }
                    }
                }
            }
            // Interactive runs tell the user when nothing was found. Runtime tasks stay silent.
            if (!ValuesUpload.UPLOAD_RUNTIME_TASK && MainApp.getInstance().getUploadFileList().size() < 1) {
                toast(getString(R.string.no_log_zip_toast));
            }
        } else if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
            toast(getString(R.string.no_log_zip_toast));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The totals are logged before being reset, so they show what is left over from an earlier
        // intent handled by the same instance.
        logd(intent + " " +sizeTotal + " " + sizeUploaded);
        init(getApplicationContext());

        String uploadpath = intent.getStringExtra("upload_path");
        // A path under the root log directory counts as an interactive upload, so
        // UPLOAD_RUNTIME_TASK is false and toasts and notifications are shown. Any other path runs
        // as a silent runtime task.
        if (uploadpath.startsWith(ValuesSettings.ROOT_LOGPATH)) {
            ValuesUpload.UPLOAD_RUNTIME_TASK = false;
        } else {
            ValuesUpload.UPLOAD_RUNTIME_TASK = true;
        }

        fillInUploadList(uploadpath);

        if (MainApp.getInstance().getUploadFileList().size() < 1) {
            logd("Empty uploadFileList  ");
        } else {
            // The uploading flag and the broadcasts bracket the whole transfer. The flag is
            // cleared and the broadcast sent again even when processUploadList returns early on a
            // failure.
            MainApp.getInstance().setUploading(true);
            sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));

            acquireWakeLock();

            processUploadList(uploadpath);

            releaseWakeLock();
            //Set isUploading to false here.
            MainApp.getInstance().setUploading(false);
            sendBroadcast(new Intent("intent.log.upload.STATUS_CHANGED"));
            logd("Done uploading logs");
        }
    }
    /**
     * Uploads the queued files in order and stops at the first failure. Files not yet sent stay on
     * disk, so a later run can pick them up again. The Completed notification is skipped on every
     * early return.
     */
    private void processUploadList(String uploadpath) {
        logd("");
        File logpath = new File(uploadpath);
        if (!logpath.exists()) {
            loge("No log directory exists");

        } else {
            List<String> uploadFileList = MainApp.getInstance().getUploadFileList();
            sizeUploaded = 0;
            sizeTotal = 0;
            // The total counts only files that still exist, so missing entries do not distort the
            // percentage.
            for (String file : uploadFileList) {
                logd(file);
                File temp = new File(file);
                if (new File(file).exists()) sizeTotal += temp.length();
            }
            logd("Total upload file size="+(float)sizeTotal / 1024 / 1024 + "M");

            String upload_mode = UtilsSharedPreferences.getStringValueSaved(mContext, "upload_url", "https://logupload.example");
            //if ftp selected.
            if (upload_mode.equals("FtpServer")){
                String ret;
                String ftpServerName = UtilsSharedPreferences.getStringValueSaved(mContext, "FTP", null);
                String ftpUserName = UtilsSharedPreferences.getStringValueSaved(mContext, "FTP_USER", null);
                String ftpPassword = UtilsSharedPreferences.getStringValueSaved(mContext, "FTP_PASSWORD", null);
                String portString = UtilsSharedPreferences.getStringValueSaved(mContext, "21", "21");

                // ftpConnect reports a failure as text rather than throwing. Anything other than
                // success is shown to the user and ends the run.
                ret = ftpConnect(ftpServerName, ftpUserName, ftpPassword, Integer.parseInt(portString), sizeTotal);
                //if connect failed, disconnect
                if (!"success".equals(ret)) {
                    ftpDisconnect();
                    UtilsNotification.sendNotification(mContext, 18, android.R.drawable.stat_sys_upload_done,
                            "Upload", ret, 0, false);
                    return;
                }

                for (int i = 0; i < uploadFileList.size(); i++) {
                    String file = uploadFileList.get(i);

                    logd("processing file: " + file);
                    if (!(new File(file).exists())) {
                        loge("Trying to upload non-exist file");
                        // The missing entry is removed from the list being walked. Stepping i back
                        // keeps the loop from skipping the entry that moves into its slot.
                        uploadFileList.remove(file);
                        i--;
                        continue;
                    }

                    // sizeUploaded is passed so the FTP client can add this file's progress to the
                    // bytes already sent.
                    ret = ftpUploadFile(file, sizeUploaded);
                    logd(file + " ret=" + ret);
                    if ("success".equals(ret)) {
                        File temp =  new File(file);
                        sizeUploaded += temp.length();
                        //Remove zips when upload success
                        UtilsFileOperation.removeFile(file);

                    } else {
                        UtilsNotification.sendNotification(mContext, 18, android.R.drawable.stat_sys_upload_done,
                                "Upload", ret, 0, false);
                        ftpDisconnect();
                        loge(ret);
                        return;
                    }
                }
                ftpDisconnect();

            } else {//http upload
                // A device id of invalid is replaced with a fresh one before it is used to decrypt
                // the stored key.
                if(MainApp.getInstance().getRegisterInfo().deviceId.equals("invalid")) {
                    MainApp.getInstance().getRegisterInfo().deviceId = UtilsUpload.getDeviceId();
                }
                String deviceId = MainApp.getInstance().getRegisterInfo().deviceId;
                String key = UtilsUpload.decrypt(UtilsSharedPreferences.getStringValueSaved(getApplicationContext(), "SECRET_KEY", "unknown"), MainApp.getInstance().getRegisterInfo().deviceId);

                // One UploadInfo is filled once and reused for every file. Only last, timeStamp,
                // targetFile and reason change per file inside uploadFile.
                UploadInfo generalUploadInfo = new UploadInfo();

                String meta_id = UtilsProperty.getSystemProperties(mContext, "debug.agent.metainfo", "unknown");
                // Without the meta id the product line cannot be built, so nothing is sent. An
                // interactive run reports this in a toast, and a runtime task only logs it.
                if(meta_id.equals("unknown")) {
                    if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
                        toast("Miss meta_id.Please check the meta id file exists!");
                        return;
                    } else {
                        loge("Miss meta_id, unable to upload.");
                        return;
                    }
                }
                generalUploadInfo.uploadUrl = UtilsSharedPreferences.getStringValueSaved(mContext, "upload_url", "https://logupload.example");
                generalUploadInfo.uploadUrl = generalUploadInfo.uploadUrl  + "/uploadLogs";
                generalUploadInfo.key = key;
                generalUploadInfo.deviceId = deviceId;
                generalUploadInfo.product_line = Build.DISPLAY + "_" + meta_id;
                generalUploadInfo.mode = UtilsSharedPreferences.getStringValueSaved(mContext, "upload_mode", "production");
                generalUploadInfo.device_type = UtilsProperty.getSystemProperties(mContext, "ro.hw_platform", "msm");
                generalUploadInfo.phase = UtilsSharedPreferences.getStringValueSaved(mContext, "upload_phase", "FUT");

                for (int i = 0; i < uploadFileList.size(); i++) {
                    String file = uploadFileList.get(i);

                    logd("processing file: " + file);
                    if (!(new File(file).exists())) {
                        loge("Trying to upload non-exist file");
                        uploadFileList.remove(file);
                        i--;
                        continue;
                    }
                    // uploadFile sets last to true on a file's final block, so the flag must be
                    // reset before each new file.
                    generalUploadInfo.last = "false";
                    String ret = uploadFile(file, generalUploadInfo);
                    logd(file + " ret=" + ret);
                    if ("success".equals(ret)) {
                        UtilsFileOperation.removeFile(file);
                        // Once the whole file is sent, the resume marker is cleared so the next
                        // file starts from block 0.
                        UtilsSharedPreferences.saveStringValue(mContext, "upload_breakpoint", null);
                    } else {
                        if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
                            UtilsNotification.sendNotification(mContext, 18, android.R.drawable.stat_sys_upload_done,
                                    "Upload", ret, 0, false);
                        }
                        loge(ret);
                        return;
                    }
                }
            }
            if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
                UtilsNotification.sendEmptyNotification(mContext, 18, android.R.drawable.stat_sys_upload_done,
                        "Upload", "Completed");
            }
        }
    }

    /**
     * Any exception from constructing, connecting, logging in or setting the transfer type ends up
     * in the returned text, which starts with ftp failed. Plain success means every step worked.
     */
    private String ftpConnect(String ftpServerName, String ftpUserName, String ftpPassword, int ftpPort, long sizeTotal) {
        String ftp_ret = "success";
        try {
            ftpClient = new FTPManager(mContext);

            ftpClient.setServer(ftpServerName);
            logd("Connecting");
            ftpClient.setControlPort(ftpPort);
            ftpClient.initConnect();

            logd("Logging in");
            ftpClient.login(ftpUserName, ftpPassword);

            ftpClient.setTypeBinary();

            ftpClient.setSizeTotal(sizeTotal);
        } catch (Exception e) {
            logd("ftp failed: " + e.toString());
            ftp_ret = "ftp failed: " + e.toString();
        }
        return ftp_ret;
    }

    private String ftpUploadFile(String file, long uploadedSize) {
        logd(file);
        String ret="success";
        File f = new File(file);
        String fileName = f.getName();
        try {
            logd("Ftp putting file");
            ftpClient.putFile(file, fileName, uploadedSize);
        } catch (Exception e) {
            logd("ftp upload failed: " + e.toString());
            ret = "ftp upload failed: " + e.toString();
        }
        return ret;
    }

    /**
     * Errors are only logged, so this can be called safely after a half-finished connect. A null
     * client also ends up here, through the caught exception.
     */
    private void ftpDisconnect() {
        try {
            logd("Ftp disconnect");
            ftpClient.quit();
        } catch (Exception e) {
            logd("ftp failed: " + e.toString());
        }
    }


    /**
     * Sends one file in 102400-byte blocks. Each block is copied to a temporary file in app
     * storage and posted by UploadManager. The loop stops at the first block that does not return
     * success, and that result string is returned.
     */
    private String uploadFile(String filepath, UploadInfo uploadInfo) {
        logd(filepath);
        String ret = "success";

        uploadInfo.timeStamp =  parseTimeStamp(filepath);
        File inFile = new File(filepath);

        int blockIdx = 0;
        // The marker names the last block attempted, as filesDir/<zip name>.<five-digit index>. If
        // it belongs to this file, its extension gives the block to resume from. For example, a
        // marker ending in .00003 gives blockIdx 3, a seek to byte 307200 and 307200 bytes counted
        // as already uploaded.
        String breakPointInfo = UtilsSharedPreferences.getStringValueSaved(mContext, "upload_breakpoint", null);
        if (breakPointInfo != null &&
                UtilsFileOperation.getFileNameFromPath(breakPointInfo).contains(inFile.getName())) {
            blockIdx = Integer.parseInt(UtilsFileOperation.getFileType(breakPointInfo));
            logd("continue to upload " +  inFile.getName() + blockIdx);
            sizeUploaded += 102400 * blockIdx;
        }

        RandomAccessFile inR = null;
        BufferedOutputStream bosW = null;

        byte [] block =new byte[102400];
        File outFile;

        try {
            inR = new RandomAccessFile(inFile, "r"); // open file to read binary
            inR.seek(102400 * blockIdx);
            int readLength = 0;
            // read returns -1 at end of file, which ends the loop. A read of 0 bytes would also
            // enter the loop.
            while (( readLength = inR.read(block,0, block.length) ) >= 0) {
                if (!inFile.exists()) {
                    ret = "File Error";
                    break;
                }
                // no remaining data to read
                if (readLength < 102400 ||
                        (blockIdx + 1) * 102400 >= inFile.length()) {
                    logd("Last block of" + inFile);
                    uploadInfo.last = "true";
                }

                String outFileName = mContext.getFilesDir() + "/" + new File(filepath).getName() + "." + String.format("%05d", blockIdx);
                // The marker is saved before the block is sent. If the process dies or the upload
                // fails, the next run resends this same block.
                UtilsSharedPreferences.saveStringValue(mContext, "upload_breakpoint", outFileName);
                outFile = new File(outFileName);
                bosW = new BufferedOutputStream(new FileOutputStream(outFile, false)); // open output file to write in binary
                bosW.write(block, 0, readLength);
                bosW.flush();
                bosW.close();


                //inform the upload manager which file is going to be uploaded
                uploadInfo.targetFile = outFile;

                File file = inFile.getParentFile();
                if (file == null) {
                    ret = "File Error";
                    break;
                }
                // The server is given the name of the archive's parent folder as the reason. For a
                // top-level zip, that folder is the upload directory itself.
                uploadInfo.reason = file.getName();
                if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
                    // The percentage uses long integer division. For example, 51200 of 204800
                    // bytes gives 25.
                    UtilsNotification.sendNotification(mContext, 18, android.R.drawable.stat_sys_upload,
                            "Upload", "Uploading...", (int)(100 * sizeUploaded/sizeTotal), true);
                }

                UploadManager manager = new UploadManager(mContext);
                ret = manager.upload(mContext, uploadInfo);
                logd(ret);

                //Remove the temporary block file
                UtilsFileOperation.removeFile(outFileName);
                if (!"success".equals(ret)){
                    break;
                }else{
                    blockIdx ++;
                }
                // Only successful blocks are counted, because a failure breaks out of the loop
                // above.
                sizeUploaded += readLength;
                if (!ValuesUpload.UPLOAD_RUNTIME_TASK) {
                    UtilsNotification.sendNotification(mContext, 18, android.R.drawable.stat_sys_upload,
                            "Upload", "Uploading...", (int)(100 * sizeUploaded / sizeTotal), true);
                }
            }
        } catch (FileNotFoundException fe) {
            loge(fe);
            ret = fe.toString();
        } catch (IOException ex) {
            loge(ex);
            ret = ex.toString();
        }finally{
            try {
                if (inR != null) inR.close();
                if (bosW != null) bosW.close();
            } catch (IOException e) {
                loge(e);
                // A failure while closing replaces whatever result the upload had produced.
                return e.toString();
            }
        }
        return ret;
    }

    /**
     * Returns the text between the first underscore and the first dot of the file name. For
     * log_A.3.zip this gives A. If there is no dot, or the dot comes before the underscore,
     * substring throws and the result is null. With no underscore at all, the text runs from the
     * start of the name.
     */
    private String parseTimeStamp(String filePath) {
        File temp = new File(filePath);
        String fileName = temp.getName();
        int start = fileName.indexOf('_') + 1;
        int end = fileName.indexOf('.');
        String timeStamp = null;
        try {
            timeStamp =  fileName.substring(start, end);
        } catch (IndexOutOfBoundsException e) {
            // no time stamp in the file name
        }

        return timeStamp;
    }
    /**
     * The isHeld check keeps a second acquire from stacking on a lock already held, so one release
     * can free it.
     */
    private void acquireWakeLock() {
        if (!mWakeLock.isHeld()) {
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
                loge(e);
            }
        }
    }
    private void releaseWakeLock() {
        if (mWakeLock.isHeld()){
            try {
                mWakeLock.release();
            } catch (Exception e) {
                loge(e);
            }
        }
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
     * shown.
     */
    private void toast(final Object s) {
        if (s != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "" + s, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Index 3 of the stack trace is used as the caller's frame, one past the frames of the trace
     * calls and of logd itself. Its method name prefixes the message, and loge below does the
     * same.
     */
    private static void logd(final Object e) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        String msg = "[" + mMethodName + "] " + e;
        Log.d("UploadService", "" + msg);
    }

    private static void loge(Object e) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        String msg = "[" + mMethodName + "] " + e;
        Log.e("UploadService", "" + msg);
    }
}
