package com.lansabex.samsung.global;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** Test helpers: the server replacement answers on other threads, and its answers reach the main looper. */
public final class Await {

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clears what outlives one test's application: the SDK's preference holder and the back-key window. */
    public static void reset() throws Exception {
        Class<?> spUtility = Class.forName("com.belnovex.android.SPUtility");
        field(spUtility, "instance").set(null, null);
        field(AppUtil.class, "backKeyPressedTime").set(null, 0L);
    }

    /** Tells the client that an image of the page at url failed to load, as WebView does from Android 6 on. */
    public static void failImage(WebViewClient client, WebView view, String url) {
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(Await.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url + "logo.png") : false);
        client.onReceivedError(view, image, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "no image"; }
        });
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
