/*
 * Shows every row of the error_log table in log.db as one multi-line list entry, ordered by
 * date_time descending. The database is opened, read fully into a list and closed inside onCreate,
 * before the adapter is set.
 */
package com.lansabex.samsung.global.log;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lansabex.samsung.global.R;

import java.util.ArrayList;

/**
 * The hidden log screen: the web-load errors in log.db, newest first.
 */
public class HiddenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden);

        ArrayList<String> rows = new ArrayList<>();
        // LogManager.getInstance(this) sets the application context before it is read. A new
        // log.db file gets its table from LogDbHelper.onCreate.
        LogDbHelper logDbHelper = new LogDbHelper(LogManager.getInstance(this).context, "log.db");
        SQLiteDatabase db = logDbHelper.getReadableDatabase();
        // date_time is a TEXT column, so the descending order compares strings.
        Cursor cursor = db.query(logDbHelper.tableName, null, null, null, null, null, LogDbHelper.COLUMN_DATE_TIME + " DESC");
        while (cursor.moveToNext()) {
            // Each entry reads: date_time, then "[code] name", then text, description and URL on
            // their own lines. A null column prints as "null", and getColumnIndexOrThrow throws if
            // a column is missing.
            rows.add(cursor.getString(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_DATE_TIME))
                    + "\n[" + cursor.getInt(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_ERROR_CODE)) + "] "
                    + cursor.getString(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_ERROR_NAME))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_ERROR_TEXT))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_DESCRIPTION))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow(LogDbHelper.COLUMN_FAILING_URL)));
        }
        // Safe to close here because every row has already been copied into the list as a string.
        cursor.close();
        logDbHelper.close();

        ((ListView) findViewById(R.id.list_log)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
