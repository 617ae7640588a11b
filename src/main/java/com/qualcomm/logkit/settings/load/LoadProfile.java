/*
 * Entry activity for loading a profile, which opens a chooser dialog as soon as it is created.
 * Choosing local starts a file-selection activity by its action; a returned data URI's path is
 * then loaded by LoadAsyncTask, which finishes this activity when done. Choosing remote starts
 * RemoteDownloadProfile with DownloadRemote set to true and finishes this activity. Cancelling the
 * dialog, pressing the negative button, or returning without data also finishes it.
 */
package com.qualcomm.logkit.settings.load;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualcomm.logkit.R;

import java.util.List;

public class LoadProfile extends Activity implements DialogInterface.OnCancelListener,
    DialogInterface.OnClickListener {

  private Context appContext = null;
  private Context activityContext = null;
  private DownloadManager mDownloadManager;
  private List<RemotePackageInfo> list = null;

  void init(Context context) {
    appContext = context;
    // The activity itself is the context for the chooser adapter and for LoadAsyncTask, which
    // shows its dialog on it and later finishes it.
    activityContext = this;
    mDownloadManager = new DownloadManager(context);
    Thread thread = new Thread() {
      @Override
      public void run() {
      }
    };
    thread.start();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logd("");
    init(getApplicationContext());
    // Id 1 is the only id onCreateDialog builds; any other id yields a null dialog.
    showDialog(1, null);
  }

  @Override
  protected void onResume() {
    logd("");
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 matches the file-selection launch in ChooseListener, and the URI path is used
    // directly as the zip file path.
    if ((null != data) && (null != data.getData())) {
      String filePath = data.getData().getPath();
      switch (requestCode) {
        case 0:
          new LoadAsyncTask(appContext, activityContext).execute(filePath);
          break;
        default:
          break;
      }
    } else {
      finish();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    AlertDialog dialog = null;
    switch (id) {
      case 1:
        // Entry order fixes the choice index: 0 is local and 1 is remote, matching ChooseListener,
        // with the icons given in the same order; item 0 is preselected.
        dialog = new AlertDialog.Builder(this).setSingleChoiceItems(
            new ChoiceDialogAdapter(activityContext, getResources()
                .getStringArray(R.array.load_profile_entries),
                R.drawable.local_load, R.drawable.remote_load), 0,
            new ChooseListener()).setTitle(getString(R.string.title_choose_load))
            .setNegativeButton(R.string.cancel, this).setOnCancelListener(this)
            .create();
        break;
      default:
        break;
    }
    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The negative button and cancel both end the activity, because nothing else is on screen.
    finish();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    finish();
  }

  private class ChooseListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case 0:
          try {
            Intent intent = new Intent("action.logkit.FILE_SEL");
            startActivityForResult(intent, 0);
          } catch (ActivityNotFoundException e) {
            // When no activity handles the action, only the error is logged.
            loge(e);
          }
          break;
        case 1:
          Intent intent = new Intent(LoadProfile.this, RemoteDownloadProfile.class);
          intent.putExtra("DownloadRemote", true);
          startActivity(intent);
          finish();
          break;
        default:
          break;
      }
      // The chooser is dismissed after either choice.
      dismissDialog(1);
    }
  }

  private static void logd(Object s) {
    Thread mThread = Thread.currentThread();
    StackTraceElement[] mStackTrace = mThread.getStackTrace();
    String mMethodName = mStackTrace[3].getMethodName();

    s = "[" + mMethodName + "] " + s;
    Log.d("LoadProfile", "" + s);
  }

  private static void loge(Object s) {
    Thread mThread = Thread.currentThread();
    StackTraceElement[] mStackTrace = mThread.getStackTrace();
    String mMethodName = mStackTrace[3].getMethodName();

    s = "[" + mMethodName + "] " + s;
    Log.e("LoadProfile", "" + s);
  }
}
