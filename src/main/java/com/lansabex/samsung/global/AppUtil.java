/*
 * Static UI helpers: toasts, alert dialogs built from optional parts, the app version name, a
 * press-back-twice-to-exit check and a tablet test. The exit check and the toast helpers share the
 * stored toast, so the second back press can cancel the hint shown by the first.
 */
package com.lansabex.samsung.global;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class AppUtil {
	/**
	 * Holds only the most recently shown toast, whichever helper made it.
	 */
	private static Toast toast;
	public static void ToastShort(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static void ToastLong(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void NetworkAlert(Activity activity) {
		Alert(activity, "Alert", "Failed to communicate with the server.");
	}

	public static void Alert(Activity activity, String title, String body) {
		// The OK text goes to the negative button with no listener, so the dialog has one button
		// and pressing it only closes the dialog.
		Alert(activity, title, body, "", "OK", null, null, true);
	}

	/**
	 * Each empty title, message or button text is left out of the dialog. Failures while building
	 * or showing are swallowed.
	 */
	public static void Alert(Activity activity, String title, String body, String okBtnText, String cancelBtnText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener,
							 boolean cancelable) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					activity, R.style.AppCompatAlertDialogStyle);
			if (!TextUtils.isEmpty(title)) {
				alert.setTitle(title);
			}
			if (!TextUtils.isEmpty(body)) {
				alert.setMessage(body);
			}

			if (!TextUtils.isEmpty(okBtnText)) {
				alert.setPositiveButton(okBtnText, okClickListener);
			}
			if (!TextUtils.isEmpty(cancelBtnText)) {
				alert.setNegativeButton(cancelBtnText, cancelClickListener);
			}
			alert.setCancelable(cancelable);
			alert.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the text version, but with a custom view as the body. A null view is left out.
	 */
	public static void Alert(Activity activity, String title, View body, String okBtnText, String cancelBtnText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener,
							 boolean cancelable) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					activity, R.style.AppCompatAlertDialogStyle);
			if (!TextUtils.isEmpty(title)) {
				alert.setTitle(title);
			}
			if (body != null) {
				alert.setView(body);
			}

			if (!TextUtils.isEmpty(okBtnText)) {
				alert.setPositiveButton(okBtnText, okClickListener);
			}
			if (!TextUtils.isEmpty(cancelBtnText)) {
				alert.setNegativeButton(cancelBtnText, cancelClickListener);
			}
			alert.setCancelable(cancelable);
			alert.create().show();
		} catch(Exception e) {

		}
	}

	public static String getAppVersion(Context context) {
		// Stays empty when the package lookup fails.
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(context.getClass().getSimpleName(), e.getMessage());
		}
		return version;
	}

	/**
	 * Time of the last press that opened the exit window. At 0, the first press always falls into
	 * the hint branch.
	 */
	private static long backKeyPressedTime = 0;

	/**
	 * A first press, or one more than 2000 ms after the last counted press, shows the hint and
	 * restarts the window. A press within 2000 ms clears App.exiting and finishes the activity.
	 */
	public static void  onBackPressed(Activity act) {
		// Example: a press at t=10000 opens the window. A press at 11500 is within 12000, so it
		// exits. A press at 12500 instead shows the hint again and restarts the window.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			showGuide(act);
		}
		else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			App.exiting = false;
			act.finish();
			// Cancels the hint toast so it does not stay on screen after the activity closes.
			toast.cancel();
		}
	}

	public static void showGuide(Activity act) {
		ToastShort(act, "Press 'back' button again to exit.");
	}

	public static boolean isTablet(Context context){
		// Both the large and the extra-large screen size classes count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
