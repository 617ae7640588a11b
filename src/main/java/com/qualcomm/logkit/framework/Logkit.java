/*
 * Shows the stored profiles and the entry rows, and keeps both in step with the database and with
 * background work. Profiles go from ProfileDBManager through loadProfiles into mProfiles, the same
 * list object the adapter was built on. A tap selects a profile, and a long press offers edit or
 * delete. ProfileEdit results come back through onActivityResult, where they are inserted or
 * updated before the list reloads. Each database use opens the connection and closes it again
 * around that one task. While the screen is resumed, the broadcast receiver and onResume both call
 * updateUploadItem, which greys out the Upload row while zipping or uploading runs.
 */
package com.qualcomm.logkit.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.report.Report;
import com.qualcomm.logkit.settings.Profile;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.settings.ProfileEdit;
import com.qualcomm.logkit.settings.ProfileListAdapter;
import com.qualcomm.logkit.settings.load.LoadProfile;
import com.qualcomm.logkit.statistics.Statistics;
import com.qualcomm.logkit.upload.Upload;
import com.qualcomm.logkit.utils.UtilsImage;
import com.qualcomm.logkit.utils.UtilsProfile;
import com.qualcomm.logkit.utils.UtilsSettings;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the profile list, with the selected one checked, and the rows that start
 * Report, Upload, Load profile, New profile and Statistics. A double tap opens Advanced.
 */
public class Logkit extends Activity implements View.OnClickListener {

    private ProfileDBManager mProfileDBManager;
    /**
     * The adapter holds a reference to this list, so the list is only cleared and refilled and is
     * never replaced; a new list object would leave the adapter showing stale rows.
     */
    private List<Profile> mProfiles = new ArrayList<Profile>();
    private ProfileListAdapter mProfileListAdapter;
    private GestureDetector mGestureDetector;
    private View uploadItem;
    private ImageView uploadIcon;

    /**
     * Zipping and uploading both send this broadcast when they start and when they end.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUploadItem();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logkit);

        // One MotionLisener supplies both the gesture listener and the double-tap listener, so the
        // detector reports double taps to it.
        MotionLisener motionLisener = new MotionLisener(this);
        mGestureDetector = new GestureDetector(this, motionLisener.mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(motionLisener.mOnDoubleTapListener);

        findViewById(R.id.item_report).setOnClickListener(this);
        uploadItem = findViewById(R.id.item_upload);
        uploadItem.setOnClickListener(this);
        uploadIcon = (ImageView) findViewById(R.id.upload_icon);
        findViewById(R.id.item_load_profile).setOnClickListener(this);
        findViewById(R.id.item_new_profile).setOnClickListener(this);
        findViewById(R.id.item_statistics).setOnClickListener(this);

        mProfileDBManager = new ProfileDBManager(this);
        mProfileListAdapter = new ProfileListAdapter(this, mProfiles);
        ListView profileList = (ListView) findViewById(R.id.profile_list);
        profileList.setAdapter(mProfileListAdapter);
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as an index into mProfiles, the list the
                // adapter was given.
                selectProfile(mProfiles.get(position));
            }
        });
        profileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showProfileMenu(mProfiles.get(position));
                // Returning true consumes the long press, so the row does not also get a normal
                // click.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so it only acts while the
        // screen is in front. The updateUploadItem call below catches any state change that was
        // broadcast while the screen was paused.
        registerReceiver(mStatusReceiver, new IntentFilter("intent.log.upload.STATUS_CHANGED"));
        loadProfiles();
        updateUploadItem();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mStatusReceiver);
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first, even touches aimed at child views such as the list.
        // Its result is ignored, so normal dispatch still goes on.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_report) {
            startActivity(new Intent(this, Report.class));
        } else if (id == R.id.item_upload) {
            startActivity(new Intent(this, Upload.class));
        } else if (id == R.id.item_load_profile) {
            startActivity(new Intent(this, LoadProfile.class));
        } else if (id == R.id.item_new_profile) {
            // A result is needed so that onActivityResult can store the new profile. The request
            // code 0 is shared with edit and is not checked there.
            startActivityForResult(new Intent(this, ProfileEdit.class), 0);
        } else if (id == R.id.item_statistics) {
            startActivity(new Intent(this, Statistics.class));
        }
    }

    /**
     * ProfileEdit returns the saved profile; a profile that has no row id yet is a new one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            Profile profile = (Profile) data.getSerializableExtra("profileIntentKey");
            if (profile != null) {
                mProfileDBManager.openDataBase();
                // An id of -1 marks the no-id case. For example, an edited profile loaded with _id
                // 3 comes back with 3 and is updated in place.
                if (profile.getInfo().getId() == -1) {
                    mProfileDBManager.insertProfile(profile);
                } else {
                    mProfileDBManager.updateProfile(profile);
                }
                mProfileDBManager.closeDataBase();
                loadProfiles();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadProfiles() {
        mProfiles.clear();
        mProfileDBManager.openDataBase();
        // Each cursor row becomes a Profile. The _id is set from the row so that later updates and
        // deletes target that row, and the description is copied from the profile's
        // ProfileDescription item.
        Cursor cursor = mProfileDBManager.fetchAllProfiles();
        while (cursor.moveToNext()) {
            Profile profile = UtilsProfile.makeProfileFromCursor(this, cursor);
            profile.getInfo().setId(cursor.getInt(cursor.getColumnIndex("_id")));
            profile.getInfo().setDescription(profile.getItemValue("ProfileDescription"));
            mProfiles.add(profile);
        }
        cursor.close();
        mProfileDBManager.closeDataBase();
        // Without this call the ListView keeps showing its old rows.
        mProfileListAdapter.notifyDataSetChanged();
    }

    private void selectProfile(Profile profile) {
        logd(profile.getItemValue("ProfileName"));
        // The selection is stored as the row id under SelectedId in the default preferences. It is
        // written before the two UtilsSettings calls run.
        UtilsSharedPreferences.saveIntValue(this, "SelectedId", profile.getInfo().getId());
        UtilsSettings.updateCurProfilePreference(this);
        UtilsSettings.doSettings(this, profile, false);
        mProfileListAdapter.notifyDataSetChanged();
    }

    private void showProfileMenu(final Profile profile) {
        new AlertDialog.Builder(this)
                .setTitle(profile.getItemValue("ProfileName"))
                .setItems(new String[] {getString(R.string.edit), getString(R.string.delete)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is Edit and item 1 is Delete, in the order of the array
                                // above.
                                if (which == 0) {
                                    Intent intent = new Intent(Logkit.this, ProfileEdit.class);
                                    // The profile carries its row id, so when ProfileEdit returns
                                    // it, onActivityResult updates it instead of inserting it.
                                    intent.putExtra("profileIntentKey", profile);
                                    startActivityForResult(intent, 0);
                                } else {
                                    mProfileDBManager.openDataBase();
                                    // The profile is deleted by row id, and the list is then
                                    // reloaded from the database instead of being edited in place.
                                    mProfileDBManager.deleteProfile(profile.getInfo().getId());
                                    mProfileDBManager.closeDataBase();
                                    loadProfiles();
                                }
                            }
                        })
                .show();
    }

    private void updateUploadItem() {
        boolean busy = MainApp.getInstance().isZipping() || MainApp.getInstance().isUploading();
        uploadItem.setEnabled(!busy);
        if (busy) {
            // While busy, the row is disabled and its icon is drawn in grey from the same
            // drawable. Otherwise the plain drawable is restored.
            uploadIcon.setImageBitmap(UtilsImage.getGrayBitmap(this, R.drawable.upload));
        } else {
            uploadIcon.setImageResource(R.drawable.upload);
        }
    }

    /**
     * Prefixes the message with the name of the method at index 3 of the current thread's stack
     * trace. Which frame sits at that index depends on how many frames the runtime itself puts on
     * top of the stack.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("Logkit", "" + s);
    }
}
