/*
 * Application subclass holding a static exiting flag that the back-press handler in AppUtils
 * clears.
 */
package com.lansabex.samsung.global;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    public static boolean exiting = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
