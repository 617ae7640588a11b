/*
 * Holds app-wide state and sets up global paths when the application is created. onCreate stores
 * the instance for getInstance and applies the device control code to the shortcut and profile
 * settings. It then finds the SD card through hidden StorageManager methods, picks the log root
 * from preferences or from SDCARD_ROOT/logs, and derives every log subdirectory in ValuesSettings.
 * Other components share the zipping and uploading flags, the upload file list, one single-thread
 * scheduler and a one-slot queue of pending collection requests.
 */
package com.qualcomm.logkit.framework;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.storage.StorageManager;
import android.util.Log;

import com.qualcomm.logkit.autotrigger.CollectInfo;
import com.qualcomm.logkit.upload.RegisterInfo;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesCommon;
import com.qualcomm.logkit.values.ValuesReport;
import com.qualcomm.logkit.values.ValuesSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class MainApp extends Application {

    private static MainApp mMainApp;
    /**
     * Application context kept by init and returned by getContext.
     */
    private static Context mContext;
    private boolean isZipping = false;
    private boolean isUploading = false;
    private RegisterInfo registerInfo = new RegisterInfo();
    private List<String> uploadFileList = new LinkedList<String>();
    private List<String> crashLogPathList = new LinkedList<String>();
    private ReentrantLock uploadLock = new ReentrantLock();

    /**
     * Has one worker thread, so tasks submitted here run one at a time, in the order submitted.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Capacity is one; AutotriggerReceiver offers a request here when the log root is not yet
     * writable.
     */
    private BlockingQueue<CollectInfo> mBlockingQueue = new ArrayBlockingQueue<CollectInfo>(1);

    public BlockingQueue<CollectInfo> getCollectQueue() {
        return mBlockingQueue;
    }

    /**
     * Order matters here. mContext must be set before the SD card lookup, which resolves resource
     * names through it. SDCARD_ROOT must be found before the cookie paths and the default log root
     * are built from it.
     */
    private void init(Context context) {
        logd("");

        mContext = context;

        int code = UtilsSettings.getControlCode(context);
        parseCtrlCode(context, code);

        // init ValuesSettings global variables.

        getExternalAndInternalStoragePath();
        ValuesSettings.CRASH_RDCOOKIE_FILE = ValuesSettings.SDCARD_ROOT + "/rdcookie.txt";
        ValuesSettings.CRASH_RTCOOKIE_FILE = ValuesSettings.SDCARD_ROOT + "/rtcookie.txt";

        // A log root saved in preferences wins; otherwise the root defaults to the logs folder
        // under SDCARD_ROOT.
        String path =  UtilsSharedPreferences.getStringValueSaved(context, ValuesCommon.LOG_ROOT_PATH,null);
        if (path == null) {
            ValuesSettings.ROOT_LOGPATH = ValuesSettings.SDCARD_ROOT + "/logs";
        } else {
            ValuesSettings.ROOT_LOGPATH = UtilsSharedPreferences.getStringValueSaved(context, ValuesCommon.LOG_ROOT_PATH,null);
        }

        initPathValues(context,ValuesSettings.ROOT_LOGPATH);
    }

    /**
     * Applies the control code in steps. A shortcut is created once, when its mask bit is set and
     * none has been sent. The first launch resets the profile database to the code's profile bits.
     * A code that differs from the last saved one (CTRLCODE_DEFAULT when none is saved) creates
     * the shortcut again if its bit is set and resets the profiles again. The current profile
     * preference is then refreshed, and the code is saved for the next comparison.
     */
    private void parseCtrlCode(Context context, int ctrlCode) {

        if (((ValuesCommon.CTRLCODE_SEND_SHORTCUT_MASK & ctrlCode) != 0)
                && !UtilsSharedPreferences.getBooleanValueSaved(this,
                ValuesCommon.PREFERENCE_SHORTCUT_SENT, false)) {

            UtilsNotification.createShortcut(context, Logkit.class);
            UtilsSharedPreferences.saveBooleanValue(this,
                    ValuesCommon.PREFERENCE_SHORTCUT_SENT, true);
        }
        
        if(UtilsSharedPreferences.getBooleanValueSaved(this, ValuesCommon.IS_FIRST_LAUNCH, true)) {
            UtilsSettings.resetProfileDataBase(this, ValuesCommon.CTRLCODE_DEFAULT_PROFILE_MASK & ctrlCode);
            UtilsSharedPreferences.saveBooleanValue(this, ValuesCommon.IS_FIRST_LAUNCH, false);
        }
        
        if (ctrlCode != UtilsSharedPreferences.getIntValueSaved(context,
                ValuesCommon.PREFERENCE_LAST_CTRLCODE, ValuesCommon.CTRLCODE_DEFAULT)) {

            if (((ValuesCommon.CTRLCODE_SEND_SHORTCUT_MASK & ctrlCode) != 0)) {

                UtilsNotification.createShortcut(context, Logkit.class);
            }

            UtilsSettings.resetProfileDataBase(this, ValuesCommon.CTRLCODE_DEFAULT_PROFILE_MASK & ctrlCode);
        }

        UtilsSettings.updateCurProfilePreference(this);
        
        UtilsSharedPreferences.saveIntValue(context, ValuesCommon.PREFERENCE_LAST_CTRLCODE, ctrlCode);
    }

    @Override
    public void onCreate() {
        logd("");
        // The instance is stored before init runs, so any getInstance call made during init
        // returns this object instead of building a new one.
        mMainApp = this;

        init(this.getApplicationContext());

        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        logd("");

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        logd("Logkit quit!");

        super.onTerminate();
    }

    /**
     * Returns the running application, which onCreate stores; only before that is a new instance
     * built that has not gone through onCreate.
     */
    public static MainApp getInstance() {
        if (mMainApp == null) {
            mMainApp = new MainApp();
        }
        return mMainApp;
    }
    
    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public boolean isZipping() {
        return isZipping;
    }

    public RegisterInfo getRegisterInfo() {
        return registerInfo;
    }

    public List<String> getUploadFileList() {
        return uploadFileList;
    }

    public void setZipping(boolean isZipppingBoolean) {
        this.isZipping = isZipppingBoolean;
    }

    public Context getContext() {
        return mContext;
    }

    private boolean mSdUnmounting = false;

    public void setSdUnmounting(boolean mSdUnmounting) {
        this.mSdUnmounting = mSdUnmounting;
    }

    /**
     * Prefixes the message with the caller's method name, read from stack index 3.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();

        s = "[" + mMethodName + "] " + s;
        Log.d("MainApp", "" + s);
    }
    
    /**
     * Previous and new Bluetooth log states. Callers set them, and only isBtLogStatChange compares
     * them.
     */
    private boolean oldBtLogStat = false;
    private boolean newBtLogStat = false;
    
    public boolean isBtOn () {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on devices without Bluetooth.
        return ba != null && ba.isEnabled();
    }
    
    public void setOldBtLogStat(boolean isEnable) {
        this.oldBtLogStat = isEnable;
    }
    
    public void setNewBtLogStat(boolean isEnable) {
        this.newBtLogStat = isEnable;
    }
    
    /**
     * True only for a change from off to on; every other pair of states gives false.
     */
    public boolean isBtLogStatChange() {
        return (newBtLogStat && !oldBtLogStat);
    }

    /**
     * Uses reflection on StorageManager.getVolumeList and on StorageVolume.getDescriptionId and
     * getPath. A volume whose description resource name contains storage_sd_card sets SDCARD_ROOT,
     * and the last such volume wins. If a method or class lookup fails, the method returns early
     * and SDCARD_ROOT keeps its previous value.
     */
    public void getExternalAndInternalStoragePath() {
        StorageManager mStorageManager = null;
        Method getVolumeList = null;
        Method getDescription = null;
        Method getPath = null;
        mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = null;
            Class<?> c = mStorageManager.getClass();
            getVolumeList = c.getMethod("getVolumeList");
            storageVolumeClazz = Class
                    .forName("android.os.storage.StorageVolume");
            getDescription = storageVolumeClazz
                    .getMethod("getDescriptionId");
            getPath = storageVolumeClazz.getMethod("getPath");
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Object[] retObj;
        try {
            retObj = (Object[]) getVolumeList.invoke(mStorageManager);
            for (int i = 0; i < retObj.length; i++) {
                int id = (Integer) getDescription.invoke(retObj[i]);
                String des = mContext.getResources().getResourceName(id);
                if (des != null) {
                    if (des.contains("storage_sd_card")) {
                        ValuesSettings.SDCARD_ROOT = (String) getPath.invoke(retObj[i]);
                        logd("external sdcard-> " + ValuesSettings.SDCARD_ROOT);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives every log subdirectory, including the STATIC_LOGS list, from the given root, so
     * calling it again with another root moves them all. Description files go straight into the
     * root. RUNTIME_PATH lies in the app's private runtime directory instead.
     */
    public void initPathValues(Context context,String path) {

        ValuesSettings.ROOT_LOGPATH = path;
        ValuesSettings.UPLOAD_PATH = path + "/upload";
        ValuesSettings.TEMP_DESCRIPTION_FILE_PATH = ValuesSettings.ROOT_LOGPATH;
        ValuesSettings.ADB_LOGPATH = path + "/adb";
        ValuesSettings.DMESG_LOGPATH = path + "/dmesg";
        ValuesSettings.UPDATE_LOGPATH = path + "/update";
        ValuesSettings.QXDM_LOGPATH = path + "/qxdm";
        ValuesSettings.TCP_LOGPATH = path + "/tcp";
        ValuesSettings.AUTOTRIGGER_LOGPATH = path + "/autotrigger";
        ValuesSettings.TEMP_PATH = path + "/temp";
        ValuesSettings.DOWNLOAD_PATH = path + "/download";
        ValuesReport.STATIC_LOGS = new String[] {ValuesSettings.UPDATE_LOGPATH, ValuesSettings.AUTOTRIGGER_LOGPATH};
        ValuesSettings.RUNTIME_PATH = context.getDir(
                "runtime", MODE_PRIVATE).getAbsolutePath()
                + "/runtime.txt";
    }
}
