/*
 * Downloads one remote file on a worker thread behind a cancelable spinner dialog, then hands the
 * saved file to LoadAsyncTask so the package is imported. execute must get exactly two strings,
 * the source URL and the destination path. doInBackground keeps them in fields so that
 * onPostExecute can pass dstPath on. Cancelling the dialog calls cancel(true) on the task.
 */
package com.qualcomm.logkit.settings.load;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

public class DownloadAsyncTask extends AsyncTask<String, Void, Boolean>
		implements DialogInterface.OnCancelListener {
	
	private ProgressDialog mProgressDialog;
	private Context appContext = null;
	private Context activityContext = null;
	
	private String url;
	private String dstPath;
	
	/**
	 * appContext goes to DownloadManager and to the follow-up task, while activityContext hosts
	 * the progress dialog.
	 */
	public DownloadAsyncTask(Context appContext, Context activityContext){
		super();
		this.appContext = appContext;
		this.activityContext = activityContext;
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		logd("");
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try{
			mProgressDialog.dismiss();
			}
			catch(Exception e){
				loge(e);
			}
			mProgressDialog = null;
		}
		
		// dstPath is set only when doInBackground received two arguments, and a true result can
		// only come from that branch.
		if(result){
			new LoadAsyncTask(appContext,activityContext).execute(dstPath);
		}
		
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
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.show();
		
	}
	
	@Override
	protected Boolean doInBackground(String... path) {
		Boolean b;
		if(path.length != 2){
			b = false;
		}
		else{
			this.url = path[0];
			this.dstPath = path[1];
			b = new DownloadManager(appContext).downloadFile(this.url,dstPath);
		}
		return b;
	}
	
	/**
	 * Prefixes the message with the method name found at stack frame 3 before writing a debug
	 * line.
	 */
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
