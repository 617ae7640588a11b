/*
 * Entry screen for uploading logs: checks whether the device is set up, then either asks to
 * confirm an upload or sends the user to registration. Setup means a saved FTP server in FTP mode,
 * or a saved secret key otherwise. Confirming starts UploadService with the configured upload
 * path. Choosing to register launches Register for a result, and a RESULT_OK reply starts the same
 * service. Each choice ends by finishing this activity, the register choice only once its result
 * arrives.
 */
package com.qualcomm.logkit.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesSettings;

public class Upload extends Activity {
    /**
     * Application context, used for preference reads and for starting UploadService.
     */
    private Context mContext;
    
    private void init(Context context) {
        mContext = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this.getApplicationContext());
        
        /** start upload or start register activity */
        Intent intent = getIntent();
        logd("Intent=" + intent.getAction());
        if (intent != null) {
            // Logs the "def" extra, or -1 when it is absent.
            logd(intent.getIntExtra("def", -1));
        }

        // Same FTP-mode marker as Register: a saved upload URL equal to "FtpServer".
        if (UtilsSharedPreferences.getStringValueSaved(mContext, 
                "upload_url", "https://logserver.example").equals("FtpServer")) {
            // In FTP mode a saved server counts as setup; the user and password are not checked
            // here.
            if (UtilsSharedPreferences.getStringValueSaved(mContext, 
                    "FTP", null) == null) {
                showDialog(1, null);
            } else {
                showDialog(0, null);
            }
        } else {
            // In account mode only a saved secret key, written by RegisterManager after a
            // successful registration, counts as setup.
            if (UtilsSharedPreferences.getStringValueSaved(mContext, 
                    "SECRET_KEY", null) == null) {
                showDialog(1, null);
            } else {
                showDialog(0, null);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        logd(id);
        AlertDialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            // Id 0 asks to confirm the upload; id 1 explains that registration is needed first;
            // other ids give no dialog.
            case 0:
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_dialog_confirm_upload_title)
                        .setMessage(R.string.upload_dialog_confirm_upload_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The service gets the path in the "upload_path" extra,
                                        // and this activity closes right after starting it.
                                        Intent intent = new Intent(mContext, UploadService.class);
                                        intent.putExtra("upload_path",
                                                ValuesSettings.UPLOAD_PATH);
                                        mContext.startService(intent);
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                dialog = builder.create();
                break;
            case 1:
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_dialog_alert_register_title)
                        .setMessage(R.string.upload_dialog_alert_register_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Upload.this, Register.class);
                                        // Request code 0 is what onActivityResult matches; the
                                        // dialog closes on this click, but the activity stays
                                        // until the result comes back.
                                        startActivityForResult(intent, 0);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                dialog = builder.create();
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 0 starts the upload; a canceled or any other result just
        // closes. Register returns RESULT_OK after an FTP save or a successful registration.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        Intent intent = new Intent(mContext, UploadService.class);
                        intent.putExtra("upload_path", ValuesSettings.UPLOAD_PATH);
                        mContext.startService(intent);
                        finish();
                        break;
                }
                break;
        }
        // Runs for every result, so this screen never stays open after Register returns.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Debug log under tag "Upload", prefixed with the method name at stack depth 3.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        
        s = "[" + mMethodName + "] " + s;
        Log.d("Upload", "" + s);
    }
}
