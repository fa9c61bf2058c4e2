/*
 * Hosts a single WebView that loads the URL passed in the LINK extra and lets page scripts read
 * and write app preferences through a bridge named android. The WebViewClient sets portalPage from
 * each page's URL as the page starts loading. Most bridge methods then do nothing or return an
 * empty string unless that flag is set. Bridge setters post their work to a main-thread handler.
 * Load errors are flagged and then shown as a retry layout when the page finishes, and tel, mailto
 * and configurator links go to other apps.
 */
package com.lansabex.samsung.global;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;

public class WebActivity extends Activity {

    WebView webView;
    ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private PrefStore prefs;
    /**
     * Created with the activity on the main thread, so posted runnables run there, while bridge
     * calls arrive on a WebView thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by onReceivedError during a load and consumed by the next onPageFinished.
     */
    private boolean loadError = false;
    /**
     * Written on the main thread in onPageStarted and read on the bridge thread, hence volatile.
     */
    private volatile boolean portalPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        prefs = PrefStore.getInstance(getApplicationContext());

        webView = (WebView) findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        String userAgent = settings.getUserAgentString();
        // Appends the stored uuid; with none stored the suffix ends at the dash.
        userAgent += " SamsungDSApp-A-" + prefs.getString("uuid");

        settings.setUserAgentString(userAgent);
        // Always fetches pages from the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text scale at 100% so the system font size setting does not resize page text.
            settings.setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection is turned on only for debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true);
        }

        // Pages reach the bridge as window.android; only methods annotated with
        // JavascriptInterface can be called.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setWebViewClient(new WebClient());

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // New-window requests are answered with this same WebView, so the target URL
                // replaces the current page instead of opening a second view.
                WebView.WebViewTransport mWebViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                mWebViewTransport.setWebView(webView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Runs on every layout pass, so the page's fnKeyPad function is told Y or N over and over,
        // not only when the keyboard changes.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                webView.getWindowVisibleDisplayFrame(r);
                int screenHeight = webView.getRootView().getHeight();

                // Height hidden below the visible frame; for example, a root of 2000 px with a
                // visible bottom at 1200 gives 800, which is above 300, so Y is sent.
                int keypadHeight = screenHeight - r.bottom;

                // A hidden area above 15% of the root height is taken as the soft keyboard being open
                if (keypadHeight > screenHeight * 0.15) {
                    webView.loadUrl("javascript:fnKeyPad(\"Y\");");
                } else {
                    webView.loadUrl("javascript:fnKeyPad(\"N\");");
                }
            }
        });

        // Looked up before the first load below, because the progress and error callbacks use
        // these views.
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorLayout = (RelativeLayout) findViewById(R.id.layout_error);
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        String url = getIntent().getStringExtra("LINK");

        // With no LINK extra nothing loads and the view stays blank.
        if (!TextUtils.isEmpty(url)) webView.loadUrl(url);
    }

    /**
     * Methods exposed to page JavaScript; they run on a WebView background thread, not the main
     * thread. When the current page is not a portal page, the gated getters return "" and the
     * gated setters do nothing.
     */
    final class JsBridge {

        @JavascriptInterface
        public final String getCountryCode() {
            if (!portalPage) return "";
            return prefs.getString("country_code");
        }

        @JavascriptInterface
        public final String getUUID() {
            if (!portalPage) return "";
            return prefs.getString("uuid");
        }

        @JavascriptInterface
        public final void setCountryCode(final String value) {
            if (!portalPage) return;
            // The write is posted to the main thread, so a getter called right after may still
            // return the old value.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("country_code", value);
                }
            });
        }

        @JavascriptInterface
        public final void setUUID(final String value) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("uuid", value);
                }
            });
        }

        @JavascriptInterface
        public final String getToken() {
            if (!portalPage) return "";
            return prefs.getString("token");
        }

        @JavascriptInterface
        public final String getTokenDate() {
            if (!portalPage) return "";
            return prefs.getString("token_date");
        }

        @JavascriptInterface
        public final String getLoginYN() {
            if (!portalPage) return "";
            String value = prefs.getString("login_yn");
            // Anything other than exactly "Y", including an unset value, is reported as "N".
            return "Y".equals(value) ? "Y" : "N";
        }

        @JavascriptInterface
        public final String getAutoLoginYN() {
            if (!portalPage) return "";
            return prefs.getString("auto_login_yn");
        }

        @JavascriptInterface
        public final String getPushYN() {
            if (!portalPage) return "";
            return prefs.getString("push_yn");
        }

        @JavascriptInterface
        public final String getAppVersion() {
            // Answers on any page, without the portal check.
            return AppUtil.getAppVersion(getApplicationContext());
        }

        @JavascriptInterface
        public final void setToken(final String value) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("token", value);
                }
            });
        }

        @JavascriptInterface
        public final void setTokenDate(final String value) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("token_date", value);
                }
            });
        }

        @JavascriptInterface
        public final void setLoginYN(final String value) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("login_yn", value);
                }
            });
        }

        @JavascriptInterface
        public final void setAutoLoginYN(final String value) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.putValue("auto_login_yn", value);
                }
            });
        }

        @JavascriptInterface
        public final void setPushYN(final String value) {
            if (!portalPage) return;

            // Any value other than a case-insensitive "Y" turns push off; for example, "y" turns
            // it on, while "no" or null turns it off.
            final boolean pushYN = "Y".equalsIgnoreCase(value);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    BelnoVexManager.getInstance(WebActivity.this).setPushAlive(pushYN, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(final String returnCode, final String message, final JSONObject data) {
                            // push_yn is stored only after the server call succeeds, and it keeps
                            // the raw value passed in, such as "y".
                            prefs.putValue("push_yn", value);
                        }

                        @Override
                        public void onError(final String returnCode, final String message) {
                            // On failure the stored value stays as it was and the server's message
                            // is shown.
                            AppUtil.ToastShort(WebActivity.this, message);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public final void sendOutLink(final String url) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the link in whatever app handles it; if no app does, a toast shows
                        // the URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppUtil.ToastShort(WebActivity.this, "Failed to open the link.\n:" + url);
                    }
                }
            });
        }

        @JavascriptInterface
        public final void sendInLink(final String url) {
            if (!portalPage) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the link in a new instance of this activity, where the portal
                        // check applies again to that instance's pages.
                        Intent intent = new Intent(WebActivity.this, WebActivity.class).putExtra("LINK", url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppUtil.ToastShort(WebActivity.this, "Failed to open the link.\n:" + url);
                    }
                }
            });
        }

        @JavascriptInterface
        public final void clearHistory() {
            // Posted because WebView methods must be called on the main thread; it runs on any
            // page, without the portal check.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });

        }

        @JavascriptInterface
        public final String getCookie(String key) {
            if (!portalPage) return "";
            // Reads any preference key, including those behind the named getters; for example,
            // getCookie("token") returns the same value as getToken().
            return prefs.getString(key);
        }

        @JavascriptInterface
        public final void setCookie(String key, String value) {
            if (!portalPage) return;
            // Written directly on the bridge thread rather than posted; for example,
            // setCookie("uuid", v) changes what getUUID returns.
            prefs.putValue(key, value);
        }
    }

    /**
     * Drives the progress bar, error layout and portalPage flag from load events, and sends
     * non-web schemes to other apps.
     */
    final class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Set before the page's scripts run, so bridge calls use the current page's URL; a
            // redirect away from the prefix clears the flag.
            portalPage = url.startsWith("https://portal.example/");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);

            // The flag is reset here so the next load, such as a retry reload, starts clean.
            if (loadError) {
                errorLayout.setVisibility(View.VISIBLE);
                loadError = false;
            }
            else {
                errorLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        }

        /**
         * Returns true when the URI goes to another app and the WebView must not load it, and
         * false to let the WebView load it. The configurator scheme tries the app first and falls
         * back to its store page.
         */
        private boolean handleUri(final Uri uri) {

            Intent intent = null;

            if (uri.toString().startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            } else if (uri.toString().startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else if (uri.toString().startsWith("samsungds-configurator")) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samsung.configurator"));
                    startActivity(intent);
                }
                return true;
            } else {
                return false;
            }

            // Only the tel and mailto branches reach this point with an intent set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Overload for older platforms; both overloads route to handleUri, so behaviour is the
            // same on both.
            return handleUri(Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            // Only the listed codes set loadError; any other code just hides the progress bar.
            switch (errorCode){
                case ERROR_AUTHENTICATION :
                case ERROR_BAD_URL :
                case ERROR_CONNECT :
                case ERROR_FAILED_SSL_HANDSHAKE :
                case ERROR_FILE :
                case ERROR_FILE_NOT_FOUND :
                case ERROR_HOST_LOOKUP :
                case ERROR_IO :
                case ERROR_PROXY_AUTHENTICATION :
                case ERROR_REDIRECT_LOOP :
                case ERROR_TIMEOUT :
                case ERROR_TOO_MANY_REQUESTS :
                case ERROR_UNKNOWN :
                case ERROR_UNSUPPORTED_AUTH_SCHEME :
                case ERROR_UNSUPPORTED_SCHEME :
                    loadError = true;
                    break;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are forwarded, so a failing image or script does not show
            // the error layout; forwarding to the older overload reuses its switch.
            if (request.isForMainFrame()) onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }
}
