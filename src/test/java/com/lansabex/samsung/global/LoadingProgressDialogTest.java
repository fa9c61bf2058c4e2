/*
 * Checks LoadingProgressDialog: the animation runs once it is shown, back does not close it, and
 * it closes itself after a limit. That limit is 30 s by default, or the milliseconds given to
 * setLimit_time.
 */
package com.lansabex.samsung.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingProgressDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsAnimationCannotBeCancelledAndClosesAfterItsLimit() {
        LoadingProgressDialog dialog = new LoadingProgressDialog(activity);
        dialog.show();
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loadingview).getBackground()).isRunning());
        // Back is ignored while the dialog is shown.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Still open at 29 s, and closed once 30 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());

        LoadingProgressDialog shorter = new LoadingProgressDialog(activity);
        // Limit in milliseconds: 1000 closes the dialog within 1 s.
        shorter.setLimit_time(1000);
        shorter.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shorter.isShowing());
    }
}
