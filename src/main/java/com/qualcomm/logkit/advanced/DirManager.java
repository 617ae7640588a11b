/*
 * Lets the user browse storage from a list of mounted volumes and returns a choice to the caller.
 * Started with the DIR_SEL action, it lists only folders and returns the folder on screen as
 * result_dir_sel when OK is pressed. Started any other way, it also lists files and returns a
 * tapped file's Uri as the intent data. items and dirs are rebuilt on every navigation and handed
 * to a new DirAdapter, while currDir follows the last tapped path.
 */
package com.qualcomm.logkit.advanced;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.utils.UtilsFileOperation;
import com.qualcomm.logkit.values.ValuesSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirManager extends ListActivity {

    private TextView fileDir;
    Intent mIntent;
    Button buttonConfirm;

    /**
     * Set once in onCreate from the intent action; it decides the layout, whether files are listed
     * and how the result is sent.
     */
    private boolean isDirSel;
    private List<String> items = null;
    private List<String> dirs = null;
    /**
     * Reaching rootDir shows the volume list instead of the folder's contents.
     */
    private String rootDir = "/storage";
    private String currDir = "/storage";
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        logd("");
        if ("action.logkit.DIR_SEL".equals(getIntent().getAction())) {
            isDirSel = true;
        }
        if (isDirSel) {
            setContentView(R.layout.dir_select);
            this.fileDir = (TextView) findViewById(R.id.dir);
            buttonConfirm = (Button) findViewById(R.id.buttonOK);
            buttonConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK returns currDir, the folder whose contents are shown; the button is
                    // disabled on the volume list, so that list itself can't be returned.
                    mIntent = new Intent();
                    mIntent.putExtra("result_dir_sel", currDir);
                    DirManager.this.setResult(RESULT_OK, mIntent);
                    DirManager.this.finish();
                }
            });
            Button buttonCancle = (Button) findViewById(R.id.buttonCancel);
            buttonCancle.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DirManager.this.finish();
                }
            });
        } else {
            setContentView(R.layout.file_select);
            this.fileDir = (TextView) findViewById(R.id.dir);
            mIntent = new Intent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logd("root dir-> "+rootDir);
        // Every resume goes back to the volume list, so returning to this screen drops the folder
        // the user had reached.
        initSelection();
    }

    private void initSelection() {
        this.fileDir.setText("LogPath: ");
        items = new ArrayList<String>();
        dirs = new ArrayList<String>();

        File externalStorage = new File(ValuesSettings.SDCARD_ROOT);
        // At most two entries: internal storage when the primary external storage is mounted, and
        // the SDCARD_ROOT volume when its own state is mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            items.add("Phone Storage");
            dirs.add(ValuesSettings.INTERNAL_STORAGE);
        }
        state = UtilsFileOperation.getVolumeSate(this, ValuesSettings.SDCARD_ROOT);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            items.add(externalStorage.getName());
            dirs.add(externalStorage.getPath());
        }

        setListAdapter(new DirAdapter(this, items, dirs));
        if (isDirSel) {
            buttonConfirm.setEnabled(false);
        }
    }

    private void getFileDir(String filePath) {
        this.fileDir.setText("LogPath: " + filePath);
        items = new ArrayList<String>();
        dirs = new ArrayList<String>();

        File f = new File(filePath);
        File[] files = f.listFiles();

        // Below the root, two navigation rows come first: rt points at rootDir and bk at the
        // parent. E.g. in /storage/sdcard1 the bk row points at /storage, which equals rootDir, so
        // tapping it shows the volume list.
        if (!filePath.equals(rootDir)) {
            items.add("rt");
            dirs.add(rootDir);
            items.add("bk");
            dirs.add(f.getParent());
        }

        // listFiles gives null for a folder that can't be read, leaving only the navigation rows;
        // files are added only outside directory-select mode.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    items.add(file.getName());
                    dirs.add(file.getPath());
                } else {
                    if (!isDirSel) {
                        items.add(file.getName());
                        dirs.add(file.getPath());
                    }
                }
            }
        }
        setListAdapter(new DirAdapter(this, items, dirs));
        if (isDirSel) {
            buttonConfirm.setEnabled(true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a directory navigates, and a path equal to rootDir goes back to the volume list.
        // Tapping anything else returns its path as a file Uri with RESULT_OK and closes the
        // screen.
        File file = new File(dirs.get(position));
        if (file.isDirectory()) {
            currDir = dirs.get(position);
            if (currDir.equals(rootDir)) {
                initSelection();
            } else {
                getFileDir(dirs.get(position));
            }
        } else {
            currDir = dirs.get(position);
            mIntent.setData(Uri.fromFile(new File(currDir)));
            setResult(RESULT_OK, mIntent);
            this.finish();
        }
    }

    /**
     * The same caller-tagging logger as in Advanced, under the tag DirManager.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("DirManager", s + "");
    }
}
