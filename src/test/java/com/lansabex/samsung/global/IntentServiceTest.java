/*
 * Feeds push intents into IntentService and checks what the shadow NotificationManager holds.
 * deliver builds a receive intent with sender, tag, title, message and pushSeq extras. It starts
 * the service, then idles the main looper so that any work posted there runs.
 */
package com.lansabex.samsung.global;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        Await.reset();
    }

    private void deliver(String msgTag) {
        // "from" is the same value the registration tests pass as the project id.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "YOUR_SENDER_ID").putExtra("data.msgTag", msgTag)
                .putExtra("data.title", "Notice " + msgTag).putExtra("data.message", "Body of " + msgTag)
                .putExtra("data.pushSeq", "5");
        // Flags 0 and start id 1.
        Robolectric.buildService(IntentService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessageShowsNotificationThatOpensMainActivity() {
        deliver("receipt-1");
        // Title and text come from data.title and data.message.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Notice receipt-1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body of receipt-1", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens MainActivity with the message's pushSeq carried over.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("data.pushSeq"));
    }

    @Test
    public void repeatedTagAndPushOffDropTheMessage() {
        // A repeated msgTag is dropped, so only one notification exists.
        deliver("receipt-2");
        deliver("receipt-2");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // With ENABLE false in default preferences, a new tag is dropped as well.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ENABLE", false).commit();
        deliver("receipt-3");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aMessageWithoutTagDoesNotStopTheNextOnes() {
        // A message with no tag is still shown and does not block later ones, making two
        // notifications.
        deliver(null);
        deliver("receipt-4");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
