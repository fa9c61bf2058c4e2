/*
 * Keeps one process-wide application context in a public field, which HiddenActivity reads.
 */
package com.lansabex.samsung.global.log;

import android.content.Context;

public final class LogManager {

    private static LogManager instance;

    public Context context;

    public static LogManager getInstance(Context context) {

        if (instance == null) instance = new LogManager();
        instance.context = context.getApplicationContext();

        return instance;
    }
}
