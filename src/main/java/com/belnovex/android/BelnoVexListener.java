/*
 * Receives push messages and forwards each new one to onMessage on the main thread. A message is
 * dropped when the ENABLE preference exists and is false, or when its data.msgTag equals the tag
 * of the previous forwarded message. Here onMessage only logs the call.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;

public class BelnoVexListener extends GcmListenerService {
    /**
     * Static, so the last forwarded tag is shared by every instance in the process; a tag of null
     * never matches, and after it this holds the empty default.
     */
    private static String messageIdx = "";
    @Override
    public void onMessageReceived(String from, final Bundle data) {
        GCMConstants.showLog("onMessageReceived called");
        SPUtility sp = SPUtility.getInstance(this);
        try {
            // A missing ENABLE preference counts as enabled.
            if(!sp.hasPreference("ENABLE") || sp.getBooleanPreference("ENABLE")) {
                GCMConstants.showLog("key check : " + data.containsKey("data.msgTag11"));
                if(!messageIdx.equals(data.getString("data.msgTag"))) {
                    messageIdx = data.getString("data.msgTag", "");
                    // Posting to the main looper makes onMessage run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            onMessage(getApplicationContext(), data);
                        }

                    });
                }
            } else {
                GCMConstants.showLog("push off");
            }
        } catch(NullPointerException e) {
        }
    }

    public void onMessage(Context context, Bundle pushData) {
        GCMConstants.showLog("onMessage called");
    }
}
