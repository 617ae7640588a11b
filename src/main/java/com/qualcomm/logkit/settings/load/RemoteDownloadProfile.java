/*
 * Lists the profile packages offered by a remote server and downloads the one tapped. When the
 * DownloadRemote extra is true, RemoteListTask fetches the server's list.xml on a worker thread
 * and fills in package sizes. It then shows either the list or a no-available hint, and resets the
 * extra to false. Tapping a row reads the RemotePackageInfo stored in the row's tag and starts
 * DownloadAsyncTask, which chains into LoadAsyncTask.
 */
package com.qualcomm.logkit.settings.load;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.report.SelectFilesAdapter;
import com.qualcomm.logkit.values.ValuesSettings;

import java.util.List;

public class RemoteDownloadProfile extends Activity implements
    AdapterView.OnItemClickListener {

  /**
   * A null adapter means no list is shown and the hint is displayed instead.
   */
  RemoteListAdapter mRemoteListAdapter;
  private ListView mListView;
  private DownloadManager mDownloadManager;
  private ProgressDialog mProgressDialog;
  private Context mContext;
  private TextView hintText;
  private LinearLayout rootView;

  void init(Context context) {
    mContext = context;
    mDownloadManager = new DownloadManager(context);
    // The layout is set before the view lookups that follow, which would otherwise find nothing.
    setContentView(R.layout.remote_download_profile);
    mListView = (ListView) findViewById(R.id.package_list);
    mListView.setOnItemClickListener(this);
    hintText = (TextView) findViewById(R.id.no_available);
    rootView = (LinearLayout) findViewById(R.id.root);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean downloadRemote = getIntent().getBooleanExtra("DownloadRemote", false);
    init(getApplicationContext());
    if (downloadRemote) {
      // The argument is not read by doInBackground.
      new RemoteListTask().execute("");
    } else {
      if (mRemoteListAdapter == null) {
        rootView.setGravity(Gravity.CENTER);
        mListView.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(getString(R.string.no_available));
      } else {
        mListView.setAdapter(mRemoteListAdapter);
        rootView.setGravity(Gravity.TOP);
        mListView.setVisibility(View.VISIBLE);
        hintText.setGravity(Gravity.TOP);
        hintText.setText(getString(R.string.available_packages));
        hintText.setVisibility(View.VISIBLE);
      }
    }
  }

  private class RemoteListTask extends
      AsyncTask<String, Object, List<RemotePackageInfo>> implements
      DialogInterface.OnCancelListener {

    @Override
    protected void onPostExecute(List<RemotePackageInfo> list) {
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
      // Both a null list and an empty list fall through to the no-available hint.
      if (list != null && list.size() > 0) {
        mRemoteListAdapter = new RemoteListAdapter(mContext, list);
        mListView.setAdapter(mRemoteListAdapter);
        rootView.setGravity(Gravity.TOP);
        mListView.setVisibility(View.VISIBLE);
        hintText.setGravity(Gravity.TOP);
        hintText.setText(getString(R.string.available_packages));
        hintText.setVisibility(View.VISIBLE);
      } else {
        mRemoteListAdapter = null;
        rootView.setGravity(Gravity.CENTER);
        mListView.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(getString(R.string.no_available));
      }
      // A later onCreate that reads this same intent takes the non-fetching branch.
      getIntent().putExtra("DownloadRemote", false);
    }

    @Override
    protected void onPreExecute() {
      logd("");
      mProgressDialog = new ProgressDialog(RemoteDownloadProfile.this);
      mProgressDialog.setTitle("Profile");
      mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
      mProgressDialog.setMessage("Fetching list...");
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.setOnCancelListener(this);
      mProgressDialog.show();

    }

    @Override
    protected List<RemotePackageInfo> doInBackground(String... params) {
      List<RemotePackageInfo> list = mDownloadManager
          .downloadRemoteList(mDownloadManager.getServer() + "/logkit/packages/list.xml");
      mDownloadManager.fetchFileSize(list);
      return list;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // AsyncTask skips onPostExecute for a cancelled task, so the displayed list is left
      // unchanged.
      cancel(true);
    }
  }

  private class RemoteListAdapter extends BaseAdapter {

    private Context mContext;
    private List<RemotePackageInfo> mList;

    public RemoteListAdapter(Context context, List<RemotePackageInfo> list) {
      mContext = context;
      mList = list;
    }

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int location) {
      return mList.get(location);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      if (view == null) {
        view = LayoutInflater.from(mContext).inflate(R.layout.remote_list_item,
            null);
      }
      // The holder is rebuilt on every call rather than cached, so each row's views are looked up
      // again.
      PackageView packageView = new PackageView();
      packageView.name = (TextView) view.findViewById(R.id.package_name);
      packageView.description = (TextView) view
          .findViewById(R.id.package_description);
      packageView.size = (TextView) view.findViewById(R.id.package_size);
      RemotePackageInfo remotePackageInfo = mList.get(position);
      packageView.name.setText(remotePackageInfo.getName());
      packageView.description.setText(remotePackageInfo.getDescription());
      packageView.size
          .setText(SelectFilesAdapter.getSizeString(remotePackageInfo
              .getSize()));
      // onItemClick reads the package back from this tag rather than from the position.
      view.setTag(remotePackageInfo);
      return view;
    }

    private class PackageView {
      TextView name;
      TextView description;
      TextView size;
    }
  }

  private static void logd(Object s) {
    Thread mThread = Thread.currentThread();
    StackTraceElement[] mStackTrace = mThread.getStackTrace();
    String mMethodName = mStackTrace[3].getMethodName();

    s = "[" + mMethodName + "] " + s;
    Log.d("RemoteDownloadProfile", "" + s);
  }

  @Override
  protected void onPause() {
    // Dismissing here keeps the spinner from outliving the visible activity.
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    super.onPause();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    RemotePackageInfo info = (RemotePackageInfo) view.getTag();
    // For a package path p, the URL is the server plus "/" plus p, and the file is saved in
    // DOWNLOAD_PATH under the name getFileNameFromPath takes from p.
    new DownloadAsyncTask(this.getApplicationContext(), RemoteDownloadProfile.this).execute(mDownloadManager.getServer() + "/" + info.getPath(),
        ValuesSettings.DOWNLOAD_PATH + "/" + UtilsFileOperation.getFileNameFromPath(info.getPath()));
  }
}
