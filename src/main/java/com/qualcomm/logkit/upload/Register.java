/*
 * Collects either account credentials or FTP settings in a dialog, choosing between them by the
 * saved upload mode, and reports the outcome to whoever started this screen. In account mode, the
 * OK button validates the fields. It then copies them, with a derived product line and the device
 * id, into the app-wide registration record. Finally it triggers dialog id 2, which runs the
 * network registration in the background. In FTP mode, the OK button writes the server, user,
 * password and port to shared preferences and finishes with RESULT_OK. Both OK handlers flip the
 * dialog's private mShowing flag by reflection, so bad input leaves the dialog open.
 */
package com.qualcomm.logkit.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsProperty;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsUpload;

import java.lang.reflect.Field;

/**
 * Device register, create a Dialog to setup register info.
 */
public class Register extends Activity { 
    /**
     * Application context set in onCreate, used for preference and property reads; the dialogs and
     * the background task are built on the activity itself instead.
     */
    private Context mContext;
    
    private void init(Context context) {
        mContext = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this.getApplicationContext());
        
        // The literal "FtpServer" stored as the upload URL marks FTP mode; any other value,
        // including the default returned when nothing is saved, means account registration.
        if (UtilsSharedPreferences.getStringValueSaved(mContext, 
                "upload_url", "https://logserver.example").equals("FtpServer")) {
            // Only 3 or 4 is shown from here; both are built in onCreateDialog.
            showDialog(4, null);
        } else {
            showDialog(3, null);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = null;
        
        // Ids 3 and 4 build input dialogs; id 2 builds no dialog and only starts the registration
        // task, so it returns null.
        switch (id) {
            case 2:
                /** Start RegisterAsyncTask */
                new RegisterAsyncTask(this).execute(MainApp.getInstance().getRegisterInfo());
                break;
            case 3: {
                final View mainView = LayoutInflater.from(Register.this).inflate(R.layout.upload_register, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.register)
                        .setView(mainView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String userName = ((EditText) mainView.findViewById(R.id.user_name)).getText().toString();
                                        String pwd = ((EditText) mainView.findViewById(R.id.password)).getText().toString();
                                        String deviceName = ((EditText) mainView.findViewById(R.id.device_name)).getText().toString();
                                        boolean isOpenDialog = false;
                                        // All three fields must be non-empty; a field holding only
                                        // spaces still counts as filled.
                                        if (!"".equals(userName)
                                              && !"".equals(pwd)
                                              && !"".equals(deviceName)) {
                                            isOpenDialog = true;
                                            MainApp.getInstance().getRegisterInfo().userName = userName;
                                            MainApp.getInstance().getRegisterInfo().password = pwd;
                                            MainApp.getInstance().getRegisterInfo().deviceName = deviceName;
                                            
                                            // Example: with a Build.DISPLAY of "ABC.1" and the
                                            // property unset, the product line becomes
                                            // "ABC.1_unknown". This overwrites the product line
                                            // the record got in its constructor.
                                            String productline = Build.DISPLAY + "_" + UtilsProperty.getSystemProperties(
                                                    mContext, "debug.agent.metainfo", "unknown");
                                            MainApp.getInstance().getRegisterInfo().productLine = productline;
                                            MainApp.getInstance().getRegisterInfo().deviceId = UtilsUpload.getDeviceId();
                                            
                                            // Starts registration through onCreateDialog id 2; the
                                            // record fields are set first so the task reads the
                                            // new values.
                                            showDialog(2, null);
                                        } else {
                                            toast(getString(R.string.input_error));
                                        }
                                        
                                        // Keep or close the dialog via its mShowing flag
                                        try {
                                            // AlertDialog's superclass is Dialog, which owns
                                            // mShowing. Setting it to true lets the automatic
                                            // dismiss after this click go ahead, while false turns
                                            // that dismiss into a no-op, so on bad input the
                                            // dialog stays up for correction. If the field can't
                                            // be found or set, the error is only logged and the
                                            // dialog closes as usual.
                                            Field field = dialog.getClass().getSuperclass()
                                              .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, isOpenDialog);
                                        } catch (Exception e) {
                                            loge(e);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Keep or close the dialog via its mShowing flag
                                        try {
                                            // Forces mShowing back to true so the dialog can close
                                            // even after an earlier OK click with bad input left
                                            // it false.
                                            Field field = dialog.getClass().getSuperclass()
                                              .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            loge(e);
                                        }
                                        // No result is set here, so the caller receives
                                        // RESULT_CANCELED.
                                        finish();
                                    }
                                });
                dialog = builder.create();
                // Keeps the keyboard hidden when the dialog opens and resizes the window when the
                // keyboard appears, so the fields stay visible.
                dialog.getWindow().setSoftInputMode(
                              WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            }
                
            // Fields are prefilled from saved values; the port is saved under the key "21", whose
            // default is also "21".
            case 4: {
                /** For FTP upload */
                final View mainView = LayoutInflater.from(Register.this)
                    .inflate(R.layout.upload_ftp, null);

                ((EditText)mainView.findViewById(R.id.ftp_user)).setText(UtilsSharedPreferences.getStringValueSaved(
                        mContext, "FTP_USER", null));
                ((EditText)mainView.findViewById(R.id.ftp_pwd)).setText(UtilsSharedPreferences.getStringValueSaved(
                        mContext, "FTP_PASSWORD", null));
                ((EditText)mainView.findViewById(R.id.ftp_server)).setText(UtilsSharedPreferences.getStringValueSaved(
                        mContext, "FTP", null));
                ((EditText)mainView.findViewById(R.id.ftp_port)).setText(UtilsSharedPreferences.getStringValueSaved(
                            mContext, "21", "21"));

                // Reflects a saved anonymous login in the checkbox before the listener is
                // attached, so this initial check does not clear the prefilled password.
                if(UtilsSharedPreferences.getStringValueSaved(mContext, "FTP_USER", "").equals("anonymous")) {
                    ((CheckBox)mainView.findViewById(R.id.anonymous)).setChecked(true);
                }

                CheckBox setAnonymous = ((CheckBox)mainView.findViewById(R.id.anonymous));
                // Checking fills the user as "anonymous" and blanks the password; unchecking
                // blanks only the user so one can be typed.
                setAnonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(setAnonymous.equals(buttonView)) {
                            if (isChecked) {
                                ((EditText)mainView.findViewById(R.id.ftp_user)).setText("anonymous");
                                ((EditText)mainView.findViewById(R.id.ftp_pwd)).setText("");
                            } else {
                                ((EditText)mainView.findViewById(R.id.ftp_user)).setText("");
                            }
                        }
                    }
                });

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.Ftp)
                        .setView(mainView)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String ControlUser = ((EditText) mainView.findViewById(R.id.ftp_user)).getText().toString();
                                        String pwd = ((EditText) mainView.findViewById(R.id.ftp_pwd)).getText().toString();
                                        String Server = ((EditText) mainView.findViewById(R.id.ftp_server)).getText().toString();
                                        String PortNumber = ((EditText) mainView.findViewById(R.id.ftp_port)).getText().toString();
                                        boolean isOpenDialog;
                                        // Only the user and server are required; an empty password
                                        // or port is still saved, as an empty string.
                                        if (!"".equals(ControlUser) && !"".equals(Server)) {
                                            isOpenDialog = true;
                                            UtilsSharedPreferences.saveStringValue(mContext,
                                                "FTP", Server);
                                            UtilsSharedPreferences.saveStringValue(mContext,
                                                "FTP_USER", ControlUser);
                                            UtilsSharedPreferences.saveStringValue(mContext,
                                                "FTP_PASSWORD", pwd);
                                            // The port is stored under the key "21", the same key
                                            // the prefill above reads.
                                            UtilsSharedPreferences.saveStringValue(mContext,
                                                "21", PortNumber);
                                            // Set before finish so the caller's onActivityResult
                                            // receives it.
                                            setResult(RESULT_OK);
                                        } else {
                                            isOpenDialog = false;
                                            toast(getString(R.string.input_error));
                                            // Invalid input keeps the result canceled, which the
                                            // caller still receives if the user then backs out of
                                            // the dialog instead of correcting it.
                                            setResult(RESULT_CANCELED);
                                        }

                                        // Keep or close the dialog via its mShowing flag
                                        try {
                                            // Same mShowing handling as the account dialog;
                                            // the screen closes only when the dialog does.
                                            Field field = dialog.getClass().getSuperclass()
                                              .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, isOpenDialog);
                                        } catch (Exception e) {
                                            loge(e);
                                        }
                                        // Finishing only on valid input keeps the screen alive
                                        // behind the dialog that mShowing false held open.
                                        if (isOpenDialog) {
                                            finish();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Keep or close the dialog via its mShowing flag
                                        try {
                                            Field field = dialog.getClass().getSuperclass()
                                              .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            loge(e);
                                        }
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                });
                dialog = builder.create();
                dialog.getWindow().setSoftInputMode(
                              WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            }

            default:
                break;
        }
        
        return dialog;
    }
    
    /**
     * Shows a short toast of the value's text; null is ignored.
     */
    private void toast(Object s) {
        if (s != null) {
            Toast.makeText(this, "" + s, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Logs under tag "Register" with the method name found at depth 3 of the current stack trace
     * in brackets; the depth is fixed, so calling this through another helper would change which
     * name appears.
     */
    private static void loge(Object e) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        e = "[" + mMethodName + "] " + e;
        Log.e("Register", "" + e);
    }
}
