/*
 * Boots MainActivity under Robolectric and waits until push registration yields a device index. It
 * then makes the page's end-of-loading call through the JavaScript bridge and prints the visible
 * layouts, loaded URL, user agent and stored identity values. The steps must run in this order:
 * the registration wait, then loadingEnd, then a two-second looper idle for delayed main-thread
 * work. Nothing is asserted; the output is meant for reading.
 */
package com.lansabex.samsung.global;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.belnovex.android.GCMConstants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric against the server replacement and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrefStore prefs = PrefStore.getInstance(activity);
        // Each round runs tasks posted to the main looper and sleeps real time so work on other
        // threads can progress. It gives up after 400 rounds of 25 ms, about 10 seconds, and stops
        // early once the index is non-empty.
        for (int i = 0; i < 400 && GCMConstants.getDeviceIDX(activity).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("android");
        // The shadow hands the bridge back as a plain Object, so loadingEnd is invoked by
        // reflection.
        bridge.getClass().getMethod("loadingEnd").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("layout_splash visible: " + (activity.findViewById(R.id.layout_splash).getVisibility() == View.VISIBLE));
        System.out.println("layout_error visible: " + (activity.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE));
        System.out.println("webview visible: " + (activity.webView.getVisibility() == View.VISIBLE));
        System.out.println("loaded url: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("uuid: " + prefs.getString("uuid"));
        System.out.println("country_code: " + prefs.getString("country_code"));
        System.out.println("reg_uuid_yn: " + prefs.getString("reg_uuid_yn"));
        System.out.println("push device index: " + GCMConstants.getDeviceIDX(activity));
    }
}
