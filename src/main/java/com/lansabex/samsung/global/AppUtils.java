/*
 * Static helpers for activities: reading the installed version name, showing an alert with one OK
 * button, short toasts, and a press-back-twice-to-exit gate. The back-press gate keeps its last
 * press time and its hint toast in static fields, so it spans activities. Its exit branch relies
 * on showToast having run on the arming press, because it cancels that stored toast.
 */
package com.lansabex.samsung.global;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public final class AppUtils {

    /**
     * Time of the press that armed the exit gate; it starts at 0, so the first press after launch
     * always arms the gate.
     */
    private static long lastBackPressTime;
    private static Toast toast;

    public static String getAppVersion(Context context) {

        final String className = context.getClass().getSimpleName();
        // Stays empty if the package lookup fails, so on that error callers get "" rather than
        // null.
        String version = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(className, e.getMessage());
        }
        return version;
    }

    public static void showDefaultAlert(Activity context) {
        showAlert(context, "Alert", "Failed to communicate with the server.");
    }

    public static void showAlert(Activity activity, String title, String msg) {

        showDialog(activity, title, msg, "", "OK");
    }

    private static void showDialog(Activity activity, String title, String msg, String btnNegTxt, String btnPosTxt) {

        // Empty or null title, message or button text is never passed on, so the empty negative
        // text from showAlert is skipped; any exception while building or showing the dialog is
        // printed and swallowed.
        try {
            android.support.v7.app.b.a builder = new
                    android.support.v7.app.b.a(activity,
                    R.style.AppCompatAlertDialogStyle);

            if (!TextUtils.isEmpty(title)) builder.a(title);
            if (!TextUtils.isEmpty(msg)) builder.b(msg);
            if (!TextUtils.isEmpty(btnNegTxt)) builder.c(btnNegTxt);
            if (!TextUtils.isEmpty(btnPosTxt)) builder.d(btnPosTxt);

            builder.a();

            builder.b().show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(Context context, String msg) {

        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void handleBackPress(Activity activity) {

        // Example: the gate was armed at 10000 ms; a press at 11500 is within 10000 + 2000 and
        // exits, while a press at 12500 arms the gate again and shows the hint.
        if(System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            AppUtils.showToast(activity, "Press 'back' button again to exit.");
            return;
        }

        if(System.currentTimeMillis() <= lastBackPressTime + 2000 ) {
            App.exiting = false;
            activity.finish();
            // Cancels the hint toast kept from the arming press so it does not stay on screen
            // after the activity finishes.
            toast.cancel();
        }
    }
}
