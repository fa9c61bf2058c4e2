/*
 * Robolectric tests of MainActivity covering start-up, registration, the page bridge, link
 * handling, error logging, push opening, deep links, the back key and cache clearing. Tests that
 * need servers use startRegistered and Await.until. The others use startOffline so that no request
 * is answered. App values are read through PrefStore; values the push SDK stores are read from
 * default SharedPreferences.
 */
package com.lansabex.samsung.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;


import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.lansabex.samsung.global.log.HiddenActivity;
import com.lansabex.samsung.global.log.LogDbHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = PrefStore.getInstance(context);
    private final SharedPreferences sdk = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        // Clears state that outlives one test's application: the SPUtility singleton and the
        // back-key time.
        Await.reset();
    }

    /** Starts MainActivity and waits until the device and its identity are registered with the push server. */
    private MainActivity startRegistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(this::registered);
        return activity;
    }

    private boolean registered() {
        // True once setIdentity has stored IDENTITY, which BelnoVexManager does only after a 200
        // answer, and it matches the app's uuid.
        return !prefs.getString("uuid").isEmpty() && prefs.getString("uuid").equals(sdk.getString("IDENTITY", ""));
    }

    /** Starts MainActivity with no network, so that it asks no server. */
    private ActivityController<MainActivity> startOffline(Intent intent) {
        // Cleared before setup, so every request onCreate starts already sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity startOffline() {
        return startOffline(new Intent(context, MainActivity.class)).get();
    }

    private MainActivity.JsBridge bridge(MainActivity activity) {
        // "android" is the name under which the activity registers its bridge on the WebView.
        return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    private String latestAlert() {
        // null until some alert has been shown.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private JSONObject deviceInfo() {
        // One-element array so that the anonymous listener can write the result.
        JSONObject[] info = new JSONObject[1];
        BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
            @Override public void onComplete(String code, String message, JSONObject data) { info[0] = data; }
            @Override public void onError(String code, String message) { }
        });
        Await.until(() -> info[0] != null);
        return info[0];
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void startShowsSplashLoadsPortalAndOpensPermissionNotice() throws Exception {
        // The qualifier gives the device a ko-KR locale.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("https://portal.example/app/index", shadowOf(activity.webView).getLastLoadedUrl());
        Await.until(this::registered);
        // The user agent gains " PortalApp-A-" plus the uuid only after registration has stored
        // it.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" PortalApp-A-" + prefs.getString("uuid")));

        bridge(activity).loadingEnd();
        // loadingEnd hides the splash after 2 s: still visible at 1900 ms, gone at 2000 ms, and
        // then PermissionActivity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceIdentityIsFetchedStoredAndRegistered() {
        startRegistered();
        // Values stored by a successful registration, with country KR and auto-login and push both
        // "Y".
        assertEquals("Y", prefs.getString("reg_uuid_yn"));
        assertFalse(prefs.getString("uuid").isEmpty());
        assertEquals("KR", prefs.getString("country_code"));
        assertEquals("Y", prefs.getString("auto_login_yn"));
        assertEquals("Y", prefs.getString("push_yn"));
    }

    @Test
    public void registrationAnswersOtherThan200ShowTheirAlerts() {
        // a blank country: the portal answers 404
        prefs.putValue("uuid", "some-identity");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The alert text ends with the portal's code in parentheses.
        Await.until(() -> "필수 항목 누락(404)".equals(latestAlert()));

        // an identity the portal did not issue: any other code
        prefs.putValue("country_code", "KR");
        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> "에러(403)".equals(latestAlert()));

        // an identity registered already: 405
        prefs.putValue("uuid", "");
        // Clearing uuid first makes startRegistered fetch and register a fresh identity. Then "N"
        // in reg_uuid_yn makes the next start register that identity again, which answers 405.
        startRegistered();
        prefs.putValue("reg_uuid_yn", "N");
        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> "이미 등록된 정보(405)".equals(latestAlert()));
    }

    @Test
    public void pushRegistrationIsCheckedOnceADay() {
        startRegistered();
        assertFalse(sdk.getString("IDX", "").isEmpty());
        // Same yyyyMMdd form as checked_date.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // the next start: nothing changed (504), the identity is known (504), the notify server counts it
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start records today's check without changing the identity, and the server marks
        // the device connected.
        Await.until(() -> today.equals(prefs.getString("checked_date")));
        assertEquals(prefs.getString("uuid"), deviceInfo().optString("identity"));
        assertFalse(deviceInfo().optString("connected").isEmpty());
    }

    @Test
    public void anIdentityThePushServerDoesNotKnowIsResetAndRegisteredAnew() {
        startRegistered();
        prefs.putValue("uuid", "stale-identity");
        // Both stores agree on a stale identity. The next start replaces it, registers the new
        // one, and empties checked_date.
        sdk.edit().putString("IDENTITY", "stale-identity").commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> "Y".equals(prefs.getString("reg_uuid_yn")) && registered());
        assertNotEquals("stale-identity", prefs.getString("uuid"));
        assertEquals("", prefs.getString("checked_date"));
    }

    @Test
    public void pageBridgeReadsAndWritesTheAppsValues() {
        MainActivity activity = startRegistered();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A page start on the portal URL is what lets the bridge read and write values.
        client.onPageStarted(activity.webView, "https://portal.example/app/index", null);
        MainActivity.JsBridge bridge = bridge(activity);
        bridge.setUUID("u-1");
        bridge.setCountryCode("US");
        bridge.setToken("t-1");
        bridge.setTokenDate("20261217");
        bridge.setLoginYN("Y");
        bridge.setAutoLoginYN("N");
        bridge.setCookie("session", "abc");
        // Some setters take effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("u-1", bridge.getUUID());
        assertEquals("US", bridge.getCountryCode());
        assertEquals("t-1", bridge.getToken());
        assertEquals("20261217", bridge.getTokenDate());
        assertEquals("Y", bridge.getLoginYN());
        assertEquals("N", bridge.getAutoLoginYN());
        assertEquals("abc", bridge.getCookie("session"));
        assertEquals("3.2", bridge.getAppVersion());

        bridge.clearHistory();
        bridge.sendInLink("https://portal.example/notice");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        Intent in = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("https://portal.example/notice", in.getStringExtra("LINK"));

        // checkActivities(true) makes starting an unresolvable intent fail, so sendOutLink shows
        // its toast with the URL after ":".
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.sendOutLink("https://elsewhere.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to open the link.\n:https://elsewhere.example/", ShadowToast.getTextOfLatestToast());

        bridge.setPushYN("N");
        // setPushYN reaches the push server: the server shows push "N" and ENABLE becomes false.
        Await.until(() -> "N".equals(prefs.getString("push_yn")));
        assertEquals("N", deviceInfo().optString("push"));
        assertFalse(sdk.getBoolean("ENABLE", true));

        // a page of another site gets nothing and changes nothing
        client.onPageStarted(activity.webView, "https://elsewhere.example/", null);
        // After a page start on another site, getters return "", setters change nothing, and
        // sendInLink starts no activity.
        assertEquals("", bridge.getToken());
        assertEquals("", bridge.getCookie("uuid"));
        bridge.setCookie("token", "stolen");
        bridge.setUUID("u-2");
        bridge.sendInLink("https://elsewhere.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t-1", prefs.getString("token"));
        assertEquals("u-1", prefs.getString("uuid"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void specialLinksOpenTheirApps() {
        MainActivity activity = startOffline();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // tel: opens the dialer and mailto: a send intent; the set-up scheme is viewed as is. true
        // means the WebView does not load the link itself, while the portal URL returns false.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@portal.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "example-setuptool://open"));
        assertEquals("example-setuptool://open", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/app/other"));

        // the set-up tool is not installed: its store page opens
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.setuptool"));
        // Only the store intent resolves, so the set-up link falls back to the store page.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, new android.content.pm.ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "example-setuptool://open"));
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    private Cursor logRows() {
        // Opens the same log.db file the activity writes.
        LogDbHelper helper = new LogDbHelper(context, "log.db");
        return helper.getReadableDatabase().query(helper.tableName, null, null, null, null, null, null);
    }

    private int logCount() {
        // try-with-resources closes the cursor; the helper stays open.
        try (Cursor rows = logRows()) {
            return rows.getCount();
        }
    }

    @Test
    public void loadErrorShowsErrorLayoutIsLoggedAndRetried() {
        MainActivity activity = startOffline();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A failed image on the page neither shows the error layout nor adds a log row.
        Await.failImage(client, activity.webView, "https://portal.example/app/");
        client.onPageFinished(activity.webView, "https://portal.example/app/index");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
        assertEquals(0, logCount());

        // A main-page error shows the error layout once the page finishes, and adds one row.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "refused", "https://portal.example/app/index");
        client.onPageFinished(activity.webView, "https://portal.example/app/index");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());

        Cursor rows = logRows();
        assertTrue(rows.moveToFirst());
        assertEquals(WebViewClient.ERROR_CONNECT, rows.getInt(rows.getColumnIndex(LogDbHelper.COLUMN_ERROR_CODE)));
        assertEquals("ERROR_CONNECT", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_ERROR_NAME)));
        // The error text is a readable phrase for the code, separate from the WebView's
        // description.
        assertEquals("Failed to connect to the server", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_ERROR_TEXT)));
        assertEquals("refused", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_DESCRIPTION)));
        assertEquals("https://portal.example/app/index", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_FAILING_URL)));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_DATE)));
        rows.close();

        // Retry reloads once, and the next finished load hides the error layout.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        client.onPageFinished(activity.webView, "https://portal.example/app/index");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void errorLogNamesEachErrorLeavesOutHostLookupAndDropsOldRows() {
        MainActivity activity = startOffline();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A host-lookup error shows the error layout but is not logged.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://portal.example/");
        client.onPageFinished(activity.webView, "https://portal.example/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        assertEquals(0, logCount());

        client.onReceivedError(activity.webView, WebViewClient.ERROR_AUTHENTICATION, "auth", "https://portal.example/");
        client.onReceivedError(activity.webView, WebViewClient.ERROR_REDIRECT_LOOP, "loop", "https://portal.example/");
        // Rows come back in insertion order: AUTHENTICATION first, then REDIRECT_LOOP.
        Cursor rows = logRows();
        rows.moveToFirst();
        assertEquals("ERROR_AUTHENTICATION", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_ERROR_NAME)));
        rows.moveToNext();
        assertEquals("Too many redirects", rows.getString(rows.getColumnIndex(LogDbHelper.COLUMN_ERROR_TEXT)));
        rows.close();

        LogDbHelper helper = new LogDbHelper(context, "log.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        Calendar old = Calendar.getInstance();
        // A row dated eight days ago raises the count to 3; the next start removes it, leaving 2.
        old.add(Calendar.DATE, -8);
        ContentValues values = new ContentValues();
        values.put(LogDbHelper.COLUMN_DATE, new SimpleDateFormat("yyyyMMdd").format(old.getTime()));
        db.insert(helper.tableName, null, values);
        assertEquals(3, logCount());
        startOffline();
        assertEquals(2, logCount());
    }

    @Test
    public void volumeKeySequenceOpensHiddenLogScreen() {
        MainActivity activity = startOffline();
        // One logged timeout row for the hidden screen to show.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "slow", "https://portal.example/x");
        int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // Volume up, down, up, down, up, up, down, down opens HiddenActivity.
        for (int key : new int[] {up, down, up, down, up, up, down, down}) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Intent hidden = shadowOf(activity).getNextStartedActivity();
        assertEquals(HiddenActivity.class.getName(), hidden.getComponent().getClassName());

        HiddenActivity log = Robolectric.buildActivity(HiddenActivity.class, hidden).setup().get();
        ListView list = log.findViewById(R.id.list_log);
        assertEquals(1, list.getAdapter().getCount());
        String row = (String) list.getAdapter().getItem(0);
        // The row shows "[code] NAME" and the failing URL.
        assertTrue(row, row.contains("[" + WebViewClient.ERROR_TIMEOUT + "] ERROR_TIMEOUT") && row.contains("https://portal.example/x"));
    }

    @Test
    public void openingAPushLoadsItsLandingPageAndReportsTheOpen() {
        startRegistered();
        Intent push = new Intent(context, MainActivity.class)
                .putExtra("data.pushSeq", "77").putExtra("data.linkType", "W")
                .putExtra("data.weblink", "notice").putExtra("data.msgTag", "tag-77");
        MainActivity started = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // Built from pushSeq, linkType, weblink as pushLink, and the stored uuid as identity.
        String landing = "https://portal.example/api/push/landing?pushSeq=77&linkType=W&pushLink=notice&identity=" + prefs.getString("uuid");
        assertEquals(landing, shadowOf(started.webView).getLastLoadedUrl());
        // Opening reports the message's msgTag; the server joins opened tags with commas.
        Await.until(() -> deviceInfo().optString("opened").equals("tag-77"));
        Await.until(() -> !prefs.getString("checked_date").isEmpty());

        // the app is already running
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent on a running activity loads the new landing page. The weblink
        // "board?id=7&page=2" is URL-encoded as board%3Fid%3D7%26page%3D2.
        running.newIntent(new Intent(push).putExtra("data.pushSeq", "78").putExtra("data.msgTag", "tag-78")
                .putExtra("data.weblink", "board?id=7&page=2"));
        assertEquals("https://portal.example/api/push/landing?pushSeq=78&linkType=W&pushLink=board%3Fid%3D7%26page%3D2&identity="
                + prefs.getString("uuid"), shadowOf(running.get().webView).getLastLoadedUrl());
        Await.until(() -> deviceInfo().optString("opened").equals("tag-77,tag-78"));
    }

    @Test
    public void deepLinkOpensItsUrlInWebActivity() {
        // The url parameter may be percent-encoded or plain; either way WebActivity receives the
        // decoded URL as LINK.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/open?url=https%3A%2F%2Fportal.example%2Fboard"));
        ActivityController<MainActivity> controller = startOffline(view);
        assertEquals("https://portal.example/board", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("LINK"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/open?url=https://portal.example/faq")));
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://portal.example/faq", web.getStringExtra("LINK"));
    }

    @Test
    public void backKeyClosesErrorGoesBackLeavesSplashAndAsksTwiceBeforeExit() {
        MainActivity activity = startOffline();
        View error = activity.findViewById(R.id.layout_error);
        // With the error layout shown and history present, back hides the error and goes back
        // without finishing.
        error.setVisibility(View.VISIBLE);
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        // With no history and the splash still visible, back finishes at once, without the confirm
        // toast.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity main = startOffline();
        // Once the splash is gone, the first back only shows the toast and the second finishes;
        // App.exiting stays false.
        main.findViewById(R.id.layout_splash).setVisibility(View.GONE);
        main.onBackPressed();
        assertEquals("Press 'back' button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(App.exiting);
    }

    @Test
    public void upgradeBelowVersion32DeletesWebViewCache() throws Exception {
        File cache = new File(context.getCacheDir(), ".WebCache");
        assertTrue(new File(cache, "page").mkdirs());
        // A stored version of 32 keeps .WebCache; 31 deletes it and stores 32.
        prefs.putValue("app_version", 32);
        startOffline();
        assertTrue(cache.exists());

        prefs.putValue("app_version", 31);
        startOffline();
        assertFalse(cache.exists());
        assertEquals(32, prefs.sharedPreferences.getInt("app_version", 0));
    }
}
