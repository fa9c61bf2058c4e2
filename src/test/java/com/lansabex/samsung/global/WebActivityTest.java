/*
 * Drives WebActivity under Robolectric through its WebViewClient and its JavaScript bridge named
 * android, calling the client callbacks by hand instead of loading real pages. The first test
 * takes one activity through several stages: link loading, bridge calls while a portal page and
 * then another site is current, the keypad report on layout, and the error-screen cycle. Bridge
 * answers change with the URL last passed to onPageStarted. The second test checks which URL
 * schemes the client hands to other apps and which it leaves to the WebView.
 */
package com.lansabex.samsung.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Puts the link in the LINK extra and stops after resume instead of calling setup(), so the
     * activity is never made visible.
     */
    private WebActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("LINK", link);
        return Robolectric.buildActivity(WebActivity.class, intent).create().start().resume().get();
    }

    @Test
    public void loadsLinkOffersBridgeTellsKeypadAndRetriesAfterError() throws Exception {
        // Stored before the activity opens so that getUUID has a value to hand to a portal page.
        PrefStore.getInstance(RuntimeEnvironment.getApplication()).putValue("uuid", "web-uuid");
        // Read before opening so the test can check that the activity leaves the application flags
        // unchanged.
        int appFlags = RuntimeEnvironment.getApplication().getApplicationInfo().flags;
        WebActivity activity = open("https://portal.example/board");
        assertEquals(appFlags, activity.getApplicationInfo().flags);
        assertEquals("https://portal.example/board", shadowOf(activity.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Marks a portal page as current; only then does the bridge return the stored uuid and act
        // on sendInLink.
        client.onPageStarted(activity.webView, "https://portal.example/board", null);
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("android");
        assertEquals("web-uuid", bridge.getClass().getMethod("getUUID").invoke(bridge));
        bridge.getClass().getMethod("sendInLink", String.class).invoke(bridge, "https://portal.example/notice");
        // The looper is drained first so that a start posted to the main thread is recorded before
        // it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent in = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("https://portal.example/notice", in.getStringExtra("LINK"));

        // a page of another site gets nothing and opens nothing
        client.onPageStarted(activity.webView, "https://elsewhere.example/", null);
        assertEquals("", bridge.getClass().getMethod("getUUID").invoke(bridge));
        bridge.getClass().getMethod("sendOutLink", String.class).invoke(bridge, "https://elsewhere.example/other");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A global layout pass makes the activity report the keypad state to the page; here it
        // reports N.
        activity.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:fnKeyPad(\"N\");", shadowOf(activity.webView).getLastLoadedUrl());

        Await.failImage(client, activity.webView, "https://portal.example/");
        // A finish with no error recorded keeps the error layout hidden.
        client.onPageFinished(activity.webView, "https://portal.example/board");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
        // After a connection error, the next finish shows the error layout instead.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "refused", "https://portal.example/board");
        client.onPageFinished(activity.webView, "https://portal.example/board");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        // Retry reloads the WebView exactly once, and the following finish hides the error layout
        // again, so the retry leaves no error for that finish to show.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        client.onPageFinished(activity.webView, "https://portal.example/board");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void specialLinksOpenTheirApps() {
        WebActivity activity = open("https://portal.example/board");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each handled scheme returns true and starts an activity: tel opens the dialer and mailto
        // sends a send-to intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@portal.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // The custom scheme is checked by the data URI of the started intent, not by its action.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "samsungds-configurator://open"));
        assertEquals(Uri.parse("samsungds-configurator://open"), shadowOf(activity).getNextStartedActivity().getData());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/other"));
    }
}
