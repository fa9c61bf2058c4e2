/*
 * Defines a SQLite table for web-load errors, in a file whose name the caller chooses. Writers,
 * HiddenActivity and the tests share the column-name constants.
 */
package com.lansabex.samsung.global.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Web-load errors, one row each, kept in the app's log database.
 */
public class LogDbHelper extends SQLiteOpenHelper {

    /**
     * Day of the error; MainActivityTest writes yyyyMMdd here and expects rows eight days old to
     * be removed.
     */
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DATE_TIME = "date_time";
    public static final String COLUMN_ERROR_CODE = "error_code";
    public static final String COLUMN_ERROR_NAME = "error_name";
    public static final String COLUMN_ERROR_TEXT = "error_text";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FAILING_URL = "failing_url";

    /**
     * Every query in the document reads the table name from this field.
     */
    public String tableName = "error_log";

    public LogDbHelper(Context context, String dbName) {
        // Schema version 1 with the default cursor factory.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. There is no key or constraint, so
        // identical rows are kept.
        db.execSQL("CREATE TABLE " + tableName + " ("
                + COLUMN_DATE + " TEXT, "
                + COLUMN_DATE_TIME + " TEXT, "
                + COLUMN_ERROR_CODE + " INTEGER, "
                + COLUMN_ERROR_NAME + " TEXT, "
                + COLUMN_ERROR_TEXT + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_FAILING_URL + " TEXT)");
    }

    /**
     * With the version fixed at 1 this is not called. Raising the version would leave the existing
     * table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
