/*
 * Receives push messages through the BelnoVexListener callback and turns each one into a
 * notification whose tap opens MainActivity with the message bundle as extras. Each message gets a
 * time-derived request code and notification identifier, so separate messages stay separate. Any
 * failure is printed and that message is dropped.
 */
package com.lansabex.samsung.global;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexListener;

public class IntentService extends BelnoVexListener {

    @Override
    public void onMessage(Context context, Bundle bundle) {
        try {
            Intent intent = new Intent(context, MainActivity.class);

            // Clear-top combined with single-top reuses an existing MainActivity, which then gets
            // the extras as a new intent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtras(bundle);
            // Milliseconds truncated to int serve as a per-message request code; two messages in
            // the same millisecond would share it, and one-shot lets the tap fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
            FingerNotification fNotification = new FingerNotification(context);
            fNotification.setNofiticaionIdentifier((int) System.currentTimeMillis());
            fNotification.setIcon(R.mipmap.ic_notication);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fNotification.setColor(Color.parseColor("#CCCCCC"));
            }
            fNotification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            // Pattern: wait 0 ms, vibrate 500, pause 600, vibrate 1000.
            fNotification.setVibrate(new long[]{0, 500, 600, 1000});
            fNotification.setLights(Color.parseColor("#FFFF00FF"), 500, 500);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fNotification.createChannel("C1", "Push");
            }

            fNotification.showNotification(bundle, contentIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
