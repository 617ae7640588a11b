/*
 * Imports a profile package zip. The temp folder is emptied, then the package is validated and
 * unzipped there, and profile.xml is parsed into a Profile. Each listed extra file that exists is
 * copied into the app's files directory under a time-stamped name, and its stored path is set on
 * the profile before the profile is inserted into the database. onPreExecute opens the database
 * and builds the parser, doInBackground uses them, and onPostExecute closes the database and
 * finishes the activity. Failures with a message show a toast on the main thread.
 */
package com.qualcomm.logkit.settings.load;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.settings.Profile;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.utils.UtilsLoadProfile;
import com.qualcomm.logkit.utils.UtilsTimes;
import com.qualcomm.logkit.utils.UtilsZip;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;

public class LoadAsyncTask extends AsyncTask<String, Void, Boolean>
		implements DialogInterface.OnCancelListener {

	private ProgressDialog mProgressDialog;
	private Context appContext = null;
	private Context activityContext = null;

	/**
	 * Both are created in onPreExecute and used in doInBackground, so they are null until the task
	 * has been executed.
	 */
	private XmlParser mProFilePackageParser;
	ProfileDBManager mProfileDBManager;

	public LoadAsyncTask(Context appContext, Context activityContext) {
		super();
		this.appContext = appContext;
		this.activityContext = activityContext;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		logd("");
		// This pairs with openDataBase in onPreExecute and also runs on cancel through
		// onCancelled.
		mProfileDBManager.closeDataBase();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				loge(e);
			}
			mProgressDialog = null;
		}
		((Activity) activityContext).finish();
	}

	@Override
	protected void onCancelled(Boolean result) {
		// A cancelled load ends the same way: the database is closed and the activity finished.
		onPostExecute(result);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		logd("");
		cancel(true);
	}

	@Override
	protected void onPreExecute() {
		logd("");
		mProgressDialog = new ProgressDialog(activityContext);
		mProgressDialog.setTitle("Profile");
		mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.show();
		mProFilePackageParser = new XmlParser();
		mProfileDBManager = new ProfileDBManager(appContext);
		mProfileDBManager.openDataBase();
		logd(mProfileDBManager);

	}

	@Override
	protected Boolean doInBackground(String... zipFile) {
		boolean ret = false;
		String toastMessage = null;
	
		// Only the files of this package count, so the temp folder is emptied first.
		UtilsFileOperation.removeFile(ValuesSettings.TEMP_PATH);
		// An invalid package sets a toast message, but an unzip failure leaves toastMessage null,
		// so that failure shows no toast.
		if (!UtilsLoadProfile.isValidPackage(zipFile[0])) {
			toastMessage = appContext.getString(R.string.invalid_file);
		} else if (!UtilsZip.unzip(zipFile[0], ValuesSettings.TEMP_PATH)) {
			ret = false;
		} else {
			Profile profile = mProFilePackageParser
					.parseProfile(new File(ValuesSettings.TEMP_PATH,
							"profile.xml"));
			if (profile != null) {
				int i;
				// i is declared outside the loop so its final value tells whether every item was
				// handled; a break leaves it below the length. With three items and the second
				// copy failing, i stays 1, nothing is inserted, and the failed toast is shown. A
				// file absent from the package is skipped and does not count as a failure.
				for (i = 0; i < ValuesSettings.LOAD_FILE_ITEMS.length; i++) {
					String databaseColumeName = ValuesSettings.LOAD_FILE_ITEMS[i][0];
					String fileName = ValuesSettings.LOAD_FILE_ITEMS[i][1];
					File srcFile = new File(ValuesSettings.TEMP_PATH, fileName);
					if (srcFile.exists()) {
						// The "ddHHmmssSSS" prefix gives 11 digits (day, hour, minute, second,
						// millisecond), so loads of the same file name get different paths unless
						// they fall in the same millisecond.
						String storePath = appContext.getFilesDir() + "/"
								+ UtilsTimes.getCurrentTime("ddHHmmssSSS")
								+ fileName;
						if (!UtilsFileOperation.copyFile(srcFile, storePath)) {
							break;
						}
						profile.setItemValue(databaseColumeName,
								storePath);
					}
				}
				if( i >= ValuesSettings.LOAD_FILE_ITEMS.length ) {
					ret = true;
					mProfileDBManager.insertProfile(profile);
				}
				else{
					toastMessage = appContext.getString(R.string.failed);
				}

			} else {
				// A missing or unparsable profile.xml fails without a toast, because toastMessage
				// is still null.
				ret = false;
			}
		}

		loge(ret);
		if(!ret){
			toast(toastMessage);
		}
		return ret;
	}

	/**
	 * doInBackground runs off the main thread, so the toast is posted to the main looper; a null
	 * message shows nothing.
	 */
	private void toast(final Object s){
		if(s != null){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, ""+s, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private static void logd(Object s) {
		Thread mThread = Thread.currentThread();
		StackTraceElement[] mStackTrace = mThread.getStackTrace();
		String mMethodName = mStackTrace[3].getMethodName();

		s = "[" + mMethodName + "] " + s;
		Log.d("LoadAsyncTask", "" + s);
	}

	private static void loge(Object s) {
		Thread mThread = Thread.currentThread();
		StackTraceElement[] mStackTrace = mThread.getStackTrace();
		String mMethodName = mStackTrace[3].getMethodName();

		s = "[" + mMethodName + "] " + s;
		Log.e("LoadAsyncTask", "" + s);
	}
}
