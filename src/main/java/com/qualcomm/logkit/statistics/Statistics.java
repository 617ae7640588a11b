/*
 * Shows stored crash reasons with their counts in a plain ListView, read once when the screen is
 * created. The database is opened through StatDBManager in onCreate and closed in onDestroy, so
 * the list does not refresh while the activity stays open.
 */
package com.qualcomm.logkit.statistics;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Statistics extends Activity {
    private static String TAG = Statistics.class.getSimpleName();
    private StatDBManager mStatDBManager;
    private Context mContext;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(this.getApplicationContext());

        mListView = new ListView(this);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData()));

        setContentView(mListView);
    }

    @Override
    protected void onDestroy() {
        mStatDBManager.closeDataBase();
        super.onDestroy();
    }

    void init(Context context) {
        mContext = context;
        mStatDBManager = new StatDBManager(mContext);
        mStatDBManager.openDataBase();
    }

    /**
     * Turns each row into one line, for example ANR: 3 for reason ANR with count 3; rows with a
     * null reason or a zero count are left out.
     */
    private List<String> getData() {
        Cursor cursor = mStatDBManager.fetchAllReasons();
        List<String> stringList = new ArrayList<String>();
        int reasonNum = cursor.getCount();
        // Only a table with no rows gives the placeholder line; if rows exist but all are left
        // out, the list is empty instead.
        if (reasonNum == 0) {
            stringList.add("No crash happened!");
            cursor.close();
            return stringList;
        }

        String reason = null;
        int value = 0;
        cursor.moveToFirst();
        int index = 0;
        while (!cursor.isAfterLast()) {
            // getColumnIndex returns -1 for a missing column; the read is then skipped and reason
            // or value keeps its value from the previous row.
            int columnIndex = cursor.getColumnIndex(StatDBManager.CRASH_REASONS[0]);
            if (columnIndex >= 0) {
                reason = cursor.getString(columnIndex);
            }
            columnIndex = cursor.getColumnIndex(StatDBManager.CRASH_REASONS[1]);
            if (columnIndex >= 0) {
                value = cursor.getInt(columnIndex);
            }
            if ((reason != null) && (value != 0))
                stringList.add(reason + ": " + value);
            cursor.moveToNext();
            index++;
        }
        cursor.close();
        return stringList;
    }
}
