/*
 * Stores Profile objects in SQLite database profiles, table settings, with an integer primary key
 * _id and a varchar column for every other PROFILE_ITEMS name. openDataBase must run before any
 * insert, update, query or delete, since they all use the handle it sets. The schema is version 2.
 * Opening a database at any other version drops and recreates the table, losing all stored
 * profiles, and broadcasts a reset intent.
 */
package com.qualcomm.logkit.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsNotification;

import java.util.Map;

public class ProfileDBManager {
    private Context mContext = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private DataBaseManagementHelper mDatabaseHelper = null;

    public ProfileDBManager(Context context) {
        this.mContext = context;
    }

    public void openDataBase() throws SQLException {
        logd("");
        mDatabaseHelper = new DataBaseManagementHelper(mContext);
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void closeDataBase() throws SQLException {
        logd("");
        // Closing the helper also closes the handle, so openDataBase must run again before further
        // use.
        mDatabaseHelper.close();
    }

    public long insertProfile(Profile mProfile) {
        logd("");
        Map<String, String> mList = mProfile.getAllItems();
        ContentValues initialValues = new ContentValues();
        String key = null;
        for (String str : Profile.PROFILE_ITEMS) {
            key = str;
            // _id is left out so SQLite assigns it. The result is the new row id, or -1 if the
            // insert fails.
            if (!"_id".equals(key)) {
                initialValues.put(key, mList.get(key));
            }
        }
        return mSQLiteDatabase.insert("settings", "_id", initialValues);
    }

    public boolean updateProfile(Profile podl, int Id) {
        ContentValues args = new ContentValues();
        for (String key : Profile.PROFILE_ITEMS) {
            if (key.equals("_id")) {
                continue;
            }
            args.put(key, podl.getItemValue(key));
        }
        // Returns true when at least one row with that _id changed. Every non-_id column is
        // overwritten, and a missing item is stored as null.
        return mSQLiteDatabase.update("settings", args, "_id=" + Id, null) > 0;
    }

    public boolean updateProfile(Profile podl) {
        // Uses the id kept in the profile's Info; the default of -1 matches no row and gives
        // false.
        return updateProfile(podl, podl.getInfo().getId());
    }

    public Cursor fetchProfile(int rowId) throws SQLException {
        logd("");
        Cursor mCursor = mSQLiteDatabase.query(false, "settings", null,
                "_id=" + rowId, null, null, null, null, null);
        // The cursor is moved to its first row; when no row has that id it is empty. The caller
        // must close it.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchAllProfiles() {
        logd("");
        return mSQLiteDatabase.query("settings", null, null, null, null, null, null);
    }

    public int getProfileNum() {
        Cursor cursor = fetchAllProfiles();
        int num = cursor.getCount();
        cursor.close();
        return num;
    }

    public boolean deleteProfile(int rowId) {
        return mSQLiteDatabase.delete("settings", "_id=" + rowId, null) > 0;
    }

    public boolean deleteAllProfiles() {
        // Returns false when the table was already empty.
        return mSQLiteDatabase.delete("settings", null, null) > 0;
    }

    private static void logd(Object mess) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();

        mess = "[" + mMethodName + "] " + mess;
        Log.d(ProfileDBManager.class.getSimpleName(), "" + mess);
    }

    private static class DataBaseManagementHelper extends SQLiteOpenHelper {
        DataBaseManagementHelper(Context context) {
            // When the stored version differs from 2, SQLiteOpenHelper calls onUpgrade or
            // onDowngrade.
            super(context, "profiles", null, 2);
            logd("DataBaseManagementHelper");
        }

        /**
         * Relies on _id being the first column: only that branch opens the parenthesis, and only
         * the last column closes it. For {_id, A, B} the result is CREATE TABLE settings (_id
         * integer primary key,A varchar,B varchar).
         */
        private static String makeSQLCommand(String name, String[] columns) {
            String CREATETABLE = "CREATE TABLE " + name;

            for (int i = 0; i < columns.length; i++) {
                String key = columns[i];
                if ("_id".equals(key)) {
                    CREATETABLE += " (" + key + " integer primary key,";
                } else {
                    if (i == (columns.length - 1)) {
                        CREATETABLE += key + " varchar)";
                    } else {
                        CREATETABLE += key + " varchar,";
                    }
                }
            }

            logd(CREATETABLE);

            return CREATETABLE;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logd("onCreate");
            String CREATETABLE = makeSQLCommand("settings", Profile.PROFILE_ITEMS);
            db.execSQL(CREATETABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logd("onUpgrade: " + oldVersion + " ->" + newVersion);
            // Drops the table instead of migrating it, rebuilds it from the current PROFILE_ITEMS,
            // then broadcasts the reset intent.
            db.execSQL("DROP TABLE IF EXISTS settings");
            onCreate(db);
            UtilsNotification.sendBroadcast(MainApp.getInstance().getContext(), "intent.systemreceiver.reset.database");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logd("onDowngrade: " + oldVersion + " ->" + newVersion);
            db.execSQL("DROP TABLE IF EXISTS settings");
            onCreate(db);
            UtilsNotification.sendBroadcast(MainApp.getInstance().getContext(), "intent.systemreceiver.reset.database");
        }
    }
}
