/*
 * Keeps crash counts per reason in one SQLite table, crash_stat, with a reason text column and a
 * count integer column. openDataBase must run first, because it creates the helper and the
 * writable handle that updateReason, insertReason and fetchAllReasons all share; closeDataBase
 * ends that use. The nested helper creates the table on first open. On any version change it drops
 * the table, rebuilds it empty and broadcasts a reset event.
 */
package com.qualcomm.logkit.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsNotification;

public class StatDBManager {
    /**
     * Column names used both to build the table and to read the cursor: index 0 is the reason,
     * index 1 its count.
     */
    public static String[] CRASH_REASONS = {"reason", "count"};

    private Context mContext = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private DataBaseManagementHelper mDatabaseHelper = null;

    public StatDBManager(Context context) {
        mContext = context;
    }

    public void openDataBase() throws SQLException {
        logd("");
        mDatabaseHelper = new DataBaseManagementHelper(mContext);
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void closeDataBase() throws SQLException {
        logd("");
        mDatabaseHelper.close();
    }

    /**
     * Sets the count of every row whose reason matches exactly and returns true when at least one
     * row changed; false means no row has this reason yet.
     */
    public boolean updateReason(String reason, int value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(CRASH_REASONS[0], reason);
        initialValues.put(CRASH_REASONS[1], value);
        return mSQLiteDatabase.update("crash_stat",
                initialValues,
                CRASH_REASONS[0] + "=?",
                new String[]{reason}) > 0;
    }

    /**
     * Adds a row without checking for an existing reason and returns its row id, or -1 when SQLite
     * reports an error.
     */
    public long insertReason(String reason, int value) {
        logd("");
        ContentValues initialValues = new ContentValues();
        initialValues.put(CRASH_REASONS[0], reason);
        initialValues.put(CRASH_REASONS[1], value);
        return mSQLiteDatabase.insert("crash_stat", null, initialValues);
    }

    /**
     * Returns all columns of all rows; the caller must close the cursor.
     */
    public Cursor fetchAllReasons() {
        logd("");
        return mSQLiteDatabase.query("crash_stat",
                null,
                null,
                null,
                null,
                null,
                null);
    }

    private static class DataBaseManagementHelper extends SQLiteOpenHelper {

        DataBaseManagementHelper(Context context) {
            // Opening a database file stored at a version other than 2 runs onUpgrade or
            // onDowngrade, and either one discards all stored counts.
            super(context, "statictics", null, 2);
            logd("DataBaseManagementHelper");
        }

        /**
         * For crash_stat this yields CREATE TABLE crash_stat (reason varchar,count integer).
         */
        private static String makeSQLCommand(String table) {
            String command = "CREATE TABLE " + table;
            command += " (" + CRASH_REASONS[0] + " varchar,";
            command += CRASH_REASONS[1] + " integer)";
            logd(command);
            return command;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logd("onCreate");
            String crash_stat = makeSQLCommand("crash_stat");
            db.execSQL(crash_stat);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logd("onUpgrade: " + oldVersion + " ->" + newVersion);
            db.execSQL("DROP TABLE IF EXISTS crash_stat");
            onCreate(db);

            //Notify SystemReceiver to reset the database when database is upgraded
            String event = "intent.systemreceiver.reset.database";
            UtilsNotification.sendBroadcast(MainApp.getInstance().getContext(), event);

        }

        /**
         * Without this override the helper throws when the stored version is higher; here a
         * downgrade rebuilds the table the same way an upgrade does.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logd("onDowngrade: " + oldVersion + " ->" + newVersion);
            db.execSQL("DROP TABLE IF EXISTS crash_stat");
            onCreate(db);

            //Notify SystemReceiver to reset the database when database is downgraded
            String event = "intent.systemreceiver.reset.database";
            UtilsNotification.sendBroadcast(MainApp.getInstance().getContext(), event);

        }
    }

    /**
     * Prefixes the message with the method name at index 3 of the current thread's stack trace,
     * which on Android is the caller of logd, then logs it at debug level.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("StatDBManager", s + "");
    }
}
