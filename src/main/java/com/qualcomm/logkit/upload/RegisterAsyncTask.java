/*
 * Runs one registration request off the main thread while a cancelable spinner is shown over the
 * registering activity. doInBackground hands the record to RegisterManager and turns its return
 * code into a notification. On success it also enables the runtime switch and schedules an alarm.
 * It then sets the activity result and finishes that activity; onPostExecute only tears down the
 * spinner. The context passed in must be an Activity, since it is cast to one.
 */
package com.qualcomm.logkit.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsNotification;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsTimes;

public class RegisterAsyncTask extends AsyncTask<RegisterInfo, Void, Boolean> 
                               implements DialogInterface.OnCancelListener{
    private ProgressDialog mProgressDialog;
    
    Context mContext;
    
    public RegisterAsyncTask(Context context) {
        mContext = context;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        logd("");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                loge(e);
            }
            mProgressDialog = null;
        }
        
        // Drops the activity reference once the task has finished.
        mContext = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logd("");
        // Cancelling the spinner, for example with the back key, interrupts the background
        // request.
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        logd("");
        
        // Built on the activity passed in, since a dialog needs an activity window to attach to.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("Register");
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setMessage("Communicating with server...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(RegisterInfo... params) {
        boolean isRegisterSuccess = false;
        RegisterInfo registerInfo = params[0];
        
        // Blocks until the server answers or the client's timeouts expire; codes not listed below,
        // such as -13, leave the task reporting failure with no notification.
        int result = new RegisterManager(mContext).register(registerInfo);
        
        switch (result) {
            case -11:
                loge("Network Error cannot register");
                UtilsNotification.sendEmptyNotification(mContext, 
                        18, 
                        R.drawable.qcom_small,
                        "Register", "Network Error"); 
                break;
            case 0:
                logd("Successfully Registered");
                // Every outcome posts under the same id 18.
                UtilsNotification.sendEmptyNotification(mContext, 
                        18, 
                        R.drawable.qcom_small,
                        "Register", "Success");
                isRegisterSuccess = true;
                // Turns the runtime switch preference on and schedules an alarm with id 18 on the
                // application context.
                UtilsSharedPreferences.saveStringValue(mContext,
                        "runtime_switch", "ON");
                UtilsTimes.setAlarmTask(MainApp.getInstance().getContext(), 18);
                break;
            case -16:
                loge("Wrong credentials");
                UtilsNotification.sendEmptyNotification(mContext, 
                        18, 
                        R.drawable.qcom_small,
                        "Register", "Wrong credentials");
                break;
        }
        
        // The result is set before finish so the starting screen's onActivityResult sees it; this
        // runs on the background thread, before onPostExecute.
        if (isRegisterSuccess) {
            ((Activity)mContext).setResult(Activity.RESULT_OK);
        } else {
            ((Activity)mContext).setResult(Activity.RESULT_CANCELED);
        }
        ((Activity)mContext).finish();
        
        return isRegisterSuccess;
    }
    
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        
        s = "[" + mMethodName + "] " + s;
        Log.d("RegisterAsyncTask", "" + s);
    }
    
    private static void loge(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        
        s = "[" + mMethodName + "] " + s;
        Log.e("RegisterAsyncTask", "" + s);
    }
}
