/*
 * Hosts the app's web portal in a WebView behind a splash screen, and keeps the device registered
 * with the portal server and a push service. On create it runs the registration chain: fetch an
 * identity, register it, then register the push device at most once a day. It then configures the
 * WebView and loads either the portal index or a push landing page. The splash hides only after
 * both a two-second timer and a page-loaded signal. The timer, the JavaScript bridge and the page
 * client share the pageLoaded and delayPassed flags to coordinate this. Bridge data methods work
 * only while portalPage is set, which onPageStarted derives from each loading URL, and load errors
 * show a retry layout and are logged to a local database trimmed to seven days.
 */
package com.lansabex.samsung.global;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.lansabex.samsung.global.log.HiddenActivity;
import com.lansabex.samsung.global.log.LogDbHelper;
import com.lansabex.samsung.global.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Created in onCreate and used for every portal and notify-service request; its callbacks
	 * drive the registration chain.
	 */
	private AQuery apiClient;
	/**
	 * Singleton store holding uuid, country_code, the registration and push flags, and the values
	 * pages write through the bridge.
	 */
	private PrefStore preferences;
	private RelativeLayout errorLayout;
	WebView webView;
	ProgressBar progressBar;
	/**
	 * Used only to schedule the splash timeout. mainHandler below moves bridge work and alerts
	 * onto the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Fires two seconds after onCreate. It hides the splash only if the page has already reported
	 * loading; otherwise loadingEnd or onPageFinished does it later. The same block exists in all
	 * three places, so whichever event comes last does the hide, and the GONE check keeps it from
	 * running twice.
	 */
	private final Runnable splashTimeoutTask = new Runnable() {
		@Override
		public final void run() {
			delayPassed = true;
			if (pageLoaded && delayPassed) {
				if (findViewById(R.id.layout_splash).getVisibility() != View.GONE) {
					setStatusBarColor(Color.parseColor("#FFFFFF"));
					findViewById(R.id.layout_splash).setVisibility(View.GONE);
					// The permission screen opens only on KR-locale devices and only while
					// permission_yn is not stored as false; a missing key counts as true.
					if ("KR".equals(getApplicationContext().getResources().getConfiguration().locale.getCountry())
							&& PrefStore.getInstance(getApplicationContext()).sharedPreferences.getBoolean("permission_yn", true))
						startActivity(new Intent(MainActivity.this, PermissionActivity.class));
				}
			}
		}
	};
	
	private Handler mainHandler = new Handler();
	
	/**
	 * Set by loadingEnd, or by onPageFinished when pushPending is set.
	 */
	private boolean pageLoaded = false;
	private boolean delayPassed = false;
	/**
	 * Set by onReceivedError and consumed by the next onPageFinished, which shows the error layout
	 * and clears it.
	 */
	private boolean showErrorOnFinish = false;
	/**
	 * When set, the next onPageFinished counts as the page-loaded signal. It is set when a push
	 * landing page replaces the index, or after a load error, so the splash can still hide.
	 */
	private boolean pushPending = false;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
	 * the WebView's JavaScript thread.
	 */
	private volatile boolean portalPage = false;

	/**
	 * Does nothing while offline. With no stored uuid it requests one, and that callback continues
	 * into registration. With a uuid that is not registered it registers it. Once registered it
	 * repeats push-device setup only when checked_date, a yyyyMMdd string, differs from today's,
	 * so at most once per calendar day.
	 */
	private void checkRegistration() {
		if (isNetworkConnected()) {
			if (TextUtils.isEmpty(preferences.getString("uuid"))) {
				requestIdentity();
			} else {
				if ("Y".equals(preferences.getString("reg_uuid_yn"))) { // 디바이스가 등록되어 있는 상태 일 때
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String currentDate = sdf.format(System.currentTimeMillis());
					if (!currentDate.equals(preferences.getString("checked_date"))) {
						// 오늘 확인하지 않았다면 푸시 디바이스 등록 처리
						registerPushDevice();
					}
				} else {
					registerIdentity(); // 디바이스 등록이 되어있지 않은 상태 일 때
				}
			}
		}
	}

	/**
	 * On API 23 and above it switches to dark status-bar icons and applies the given color. On API
	 * 21–22 light-bar icons are unavailable, so the bar is forced to black whatever color is
	 * passed. Below API 21 nothing changes.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				window.setStatusBarColor(color);
			} else {
				window.setStatusBarColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Returns true when the caller should load the normal index page, and false when a push
	 * landing page was loaded instead. Null extras, a missing or empty data.pushSeq, or any
	 * exception all lead to true.
	 */
	private boolean handlePushIntent(Bundle extras) {
		if (extras == null) return true;
		
		try {
			String pushSeq = extras.getString("data.pushSeq");
			if (!TextUtils.isEmpty(pushSeq)) {
				String webLink = extras.getString("data.weblink");
				String linkType = extras.getString("data.linkType");
				// Only the web link is URL-encoded, because it is a whole URL carried inside a
				// query parameter. The link type and uuid are appended as they are.
				webView.loadUrl("https://portal.example/api/push/landing?pushSeq=" + pushSeq
						+ "&linkType=" + linkType
						+ "&pushLink=" + Uri.encode(webLink)
						+ "&identity="+ this.preferences.getString("uuid")
				);
				// Reads getIntent(), so onNewIntent must call setIntent before this runs; the
				// listener ignores both outcomes.
				BelnoVexManager.getInstance(this).checkPush(getIntent(), new NetworkUtility.ObjectListener() {
					@Override public final void onComplete(String returnCode, String message, JSONObject data) { }
					@Override public final void onError(String returnCode, String message) { }
				});
				return false;
			}
		} catch (Exception e) { }
		return true;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null active network means no connection, so false.
		final NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * GET request with no parameters. On HTTP 200 with a JSON body it stores identity and country,
	 * then continues to registration unless the device is already registered. A missing key throws
	 * JSONException and shows an alert.
	 */
	private void requestIdentity() {
		String url = "https://portal.example/api/identity/get";

		apiClient.ajax(url, JSONObject.class, new AjaxCallback() {

			@Override
			public final void callback(String tag, Object obj, AjaxStatus r) {
				JSONObject json = (JSONObject) obj;
				// Calls the base callback first so AQuery's own handling runs before the result is
				// inspected.
				super.callback(tag, json, r);

				if (r.getCode() == 200) {
					if (json != null) {
						try {
							String identity = json.getString("identity");
							String country_code = json.getString("country");
							preferences.putValue("uuid", identity);
							preferences.putValue("country_code", country_code);
							// onCreate built the user agent as the marker plus the stored uuid,
							// which is empty on first launch. If the text from the marker onward
							// is exactly the bare marker, the new identity is appended so later
							// page requests carry it.
							String sub = webView.getSettings().getUserAgentString().substring(webView.getSettings().getUserAgentString().indexOf(" PortalApp-A-"));
							if (" PortalApp-A-".equals(sub)) webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + identity);

							if (!"Y".equals(preferences.getString("reg_uuid_yn"))) registerIdentity();
						} catch (JSONException e) {
							AppUtil.Alert(MainActivity.this, "Alert",
									"JSONException - requestGetIdentity");
						}
					} else {
						AppUtil.Alert(MainActivity.this, "Alert",
								"Sorry, no results were found.");
					}
				} else {
					AppUtil.NetworkAlert(MainActivity.this);
				}
			}
		});
	}

	/**
	 * Sends uuid, country_code and the fixed os value "A". The JSON returnCode is a string and
	 * separate from the HTTP status: "200" marks auto-login, push and registration as "Y" and
	 * chains into push-device setup. Any other code only shows an alert.
	 */
	private void registerIdentity() {
		String url = "https://portal.example/api/identity/register";

		HashMap<String, String> params = new HashMap<>();
		params.put("identity", preferences.getString("uuid"));
		params.put("country", preferences.getString("country_code"));
		params.put("os", "A");

		apiClient.ajax(url, params, JSONObject.class, new AjaxCallback() {
			@Override
			public final void callback(String tag, Object obj, AjaxStatus r) {
				JSONObject json = (JSONObject) obj;
				super.callback(tag, json, r);

				if (r.getCode() == 200) {
					if (json != null) {
						try {
							String returnCode = json.getString("returnCode");
							if ("200".equals(returnCode)) {
								preferences.putValue("auto_login_yn", "Y");
								preferences.putValue("push_yn", "Y");
								preferences.putValue("reg_uuid_yn", "Y");
								registerPushDevice();
							} else if ("404".equals(returnCode)) {
								// Korean message text: required field missing, with the code
								// appended.
								AppUtil.Alert(MainActivity.this, "Alert", "필수 항목 누락(" + returnCode + ")");
							} else if ("405".equals(returnCode)) {
								// Korean message text: already registered, with the code appended.
								AppUtil.Alert(MainActivity.this, "Alert", "이미 등록된 정보(" + returnCode + ")");
							} else {
								AppUtil.Alert(MainActivity.this, "Alert", "에러(" + returnCode + ")");
							}
						} catch (JSONException e) {
							AppUtil.Alert(MainActivity.this, "Alert",
									"JSONException - requestRegIdentity");
						}
					} else {
						AppUtil.Alert(MainActivity.this, "Alert",
								"Sorry, no results were found.");
					}
				} else {
					AppUtil.NetworkAlert(MainActivity.this);
				}
			}
		});
	}

	private void registerPushDevice() {
		// Registers the device with the push manager. On return code 200 or 201 it binds the uuid
		// as the push identity, tags the device with country_code and syncs the advertising-push
		// flag. A 504 error runs the same three steps, and any other error is alerted.
		BelnoVexManager.getInstance(this).setDevice(new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String returnCode, String message, JSONObject data) {
				if (returnCode.equals("200") || returnCode.equals("201")) {
					BelnoVexManager.getInstance(MainActivity.this).setIdentity(preferences.getString("uuid"), new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String returnCode, String message, JSONObject data) {

						}

						@Override
						public void onError(String returnCode, String message) {
							// Each call asks the notify service whether the identity exists. Any
							// other setIdentity error is ignored.
							if (returnCode.equals("504")) {
								String url = "http://notify.example/service/apps/get_identify.jsp?appId=YOUR_APP_ID&identify=" + preferences.getString("uuid");

								apiClient.ajax(url, String.class, new AjaxCallback() {
									@Override
									public final void callback(String tag, Object obj, AjaxStatus r) {
										String result = (String) obj;
										super.callback(tag, result, r);

										if (r.getCode() == 200) {
											if (result != null) {
												// The response is reduced to its digits before
												// comparing. A body whose only digit is 0 clears the
												// local identity and restarts from
												// checkRegistration, which now finds no uuid and
												// fetches a new one. A body whose digits are "1"
												// instead stamps today's checked_date, so the daily
												// check skips until tomorrow.
												if ("0".equals(result.replaceAll("[^0-9]", ""))) {
													preferences.putValue("uuid", "");
													preferences.putValue("country_code", "");
													preferences.putValue("reg_uuid_yn", "N");
													preferences.putValue("checked_date", "");

													checkRegistration();
													return;
												}

												// 정상 아이디 업데이트
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
												String currentDate = sdf.format(System.currentTimeMillis());
												preferences.putValue("checked_date", currentDate);
											} else {
												AppUtil.Alert(MainActivity.this, "Alert", "Sorry, no results were found.");
											}
										} else {
											AppUtil.NetworkAlert(MainActivity.this);
										}
									}
								});
							}
						}
					});

					BelnoVexManager.getInstance(MainActivity.this).setTag(preferences.getString("country_code"), new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String returnCode, String message, JSONObject data) {

						}

						@Override
						public void onError(String returnCode, String message) {

						}
					});

					// 광고 푸시는 스테이징 서버일 때만 허용
					boolean pushAdv = preferences.getBoolean("push_ad_yn");
					boolean isStagingUrl = "https://portal.example".equals("http://staging.example");
					// The flag is written, and the push manager called, only when the computed
					// value differs from the stored one, so repeated runs make no extra call.
					if (isStagingUrl != pushAdv) {
						BelnoVexManager.getInstance(MainActivity.this).setAdvertisePushEnable(isStagingUrl, null);
						preferences.putValue("push_ad_yn", isStagingUrl);
					}
				}
			}

			@Override
			public void onError(String returnCode, String message) {
				// Same steps as the 200/201 path in onComplete.
				if (returnCode.equals("504")) {
					BelnoVexManager.getInstance(MainActivity.this).setIdentity(preferences.getString("uuid"), new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String returnCode, String message, JSONObject data) {

						}

						@Override
						public void onError(String returnCode, String message) {
							if (returnCode.equals("504")) {
								String url = "http://notify.example/service/apps/get_identify.jsp?appId=YOUR_APP_ID&identify=" + preferences.getString("uuid");

								apiClient.ajax(url, String.class, new AjaxCallback() {
									@Override
									public final void callback(String tag, Object obj, AjaxStatus r) {
										String result = (String) obj;
										super.callback(tag, result, r);

										if (r.getCode() == 200) {
											if (result != null) {
												if ("0".equals(result.replaceAll("[^0-9]", ""))) {
													preferences.putValue("uuid", "");
													preferences.putValue("country_code", "");
													preferences.putValue("reg_uuid_yn", "N");
													preferences.putValue("checked_date", "");

													checkRegistration();
													return;
												}

												// 정상 아이디 업데이트
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
												String currentDate = sdf.format(System.currentTimeMillis());
												preferences.putValue("checked_date", currentDate);
											} else {
												AppUtil.Alert(MainActivity.this, "Alert", "Sorry, no results were found.");
											}
										} else {
											AppUtil.NetworkAlert(MainActivity.this);
										}
									}
								});
							}
						}
					});

					BelnoVexManager.getInstance(MainActivity.this).setTag(preferences.getString("country_code"), new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String returnCode, String message, JSONObject data) {

						}

						@Override
						public void onError(String returnCode, String message) {

						}
					});

					boolean pushAdv = preferences.getBoolean("push_ad_yn");
					boolean isStagingUrl = "https://portal.example".equals("http://staging.example");
					if (isStagingUrl != pushAdv) {
						BelnoVexManager.getInstance(MainActivity.this).setAdvertisePushEnable(isStagingUrl, null);
						preferences.putValue("push_ad_yn", isStagingUrl);
					}
				} else {
					// Posted through mainHandler so the alert is shown from the UI thread.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							AppUtil.Alert(MainActivity.this, "error", "[" + returnCode + "] " + message);
						}
					});
				}
			}
		});
	}

	private int getVersionCode() {
		try {
			// Own package lookup; NameNotFoundException is rethrown unchecked instead of returning
			// a fallback value.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Order: hide any error layout, then step back in web history. At the history root with
		// the splash still up, finishAffinity closes the whole task. Otherwise
		// AppUtil.onBackPressed decides.
		if (errorLayout.getVisibility() == View.VISIBLE)
			errorLayout.setVisibility(View.GONE);
		
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}

		if (findViewById(R.id.layout_splash).getVisibility() == View.VISIBLE) {
			finishAffinity();
			return;
		}
		
		AppUtil.onBackPressed(MainActivity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Set here and cleared in onDestroy, so it is true while this activity exists.
		App.exiting = true;

		setStatusBarColor(Color.parseColor("#FFFFFF"));

		apiClient = new AQuery(getApplicationContext());

		if ("https://portal.example".equals("http://staging.example"))
			findViewById(R.id.tv_test).setVisibility(View.VISIBLE);

		// Get Preference data
		preferences = PrefStore.getInstance(getApplicationContext());

		// Needs preferences assigned first. It runs before webView is looked up, so only its
		// asynchronous callbacks, not this call, may touch the WebView.
		checkRegistration();

		// Get Components
		webView = (WebView) findViewById(R.id.webview);

		// Global WebView settings
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// Adds the marker and the stored uuid, which is empty on first launch; requestIdentity
		// fills it in later.
		settings.setUserAgentString(settings.getUserAgentString() + " PortalApp-A-" + this.preferences.getString("uuid"));
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Fixing text zoom at 100% keeps the system font-size setting from rescaling page text.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) settings.setTextZoom(100);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is enabled only when the installed build has the debuggable
			// flag.
			boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			if (isDebuggable) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Every page loaded here sees the bridge under the name "android", but its data methods
		// return nothing unless portalPage is set.
		webView.addJavascriptInterface(new JsBridge(), "android");
		webView.setWebViewClient(new AppWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView newWebView = new WebView(MainActivity.this);
				WebSettings webSettings = newWebView.getSettings();
				
				webSettings.setSupportZoom(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setSupportMultipleWindows(false);
				view.addView(newWebView);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				newWebView.setWebViewClient(new WebViewClient() {
					@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// A fresh AppWebViewClient is enough because handleUrl uses only the outer
						// activity.
						return new AppWebViewClient().handleUrl(Uri.parse(url));
					}
					@TargetApi(Build.VERSION_CODES.N)
					@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						return new AppWebViewClient().handleUrl(request.getUrl());
					}
				});
				return true;
			}
		});
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				webView.getWindowVisibleDisplayFrame(new Rect());
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		// Two-second minimum splash; see splashTimeoutTask.
		handler.postDelayed(splashTimeoutTask, 2000);

		// Error layout
		errorLayout = (RelativeLayout) findViewById(R.id.layout_error);
		findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkRegistration();
				webView.reload();
			}
		});

		// Final setup
		if (handlePushIntent(getIntent().getExtras())) {
			webView.loadUrl("https://portal.example/app/index");
		} else {
			pushPending = true;
		}

		// Deep links carry a url query parameter that opens in WebActivity on top. The main page
		// still loads underneath.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			if (null != uri) {
				String params = uri.getQueryParameter("url");
				if (!TextUtils.isEmpty(params)) {
					Intent linkIntent = new Intent(MainActivity.this, WebActivity.class);
					linkIntent.putExtra("LINK", params);
					startActivity(linkIntent);
				}
			}
		}

		int lastAppVersion = PrefStore.getInstance(this).sharedPreferences.getInt("app_version", 0);
		// A stored version below 32, including the 0 default on a fresh install, deletes the old
		// .WebCache directory. The current version is then stored, so this runs once after an
		// upgrade.
		if (lastAppVersion < 32) {
			// 캐시 디렉토리 삭제
			File cacheDirPath = new File(this.getCacheDir() + "/.WebCache/");
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(cacheDirPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PrefStore.getInstance(this).putValue("app_version", getVersionCode());
		
		// Delete log data older than 7 days
		LogManager logManager = LogManager.getInstance(this);
		// Dates are stored as yyyyMMdd strings, so the text comparison "<" orders them like dates.
		// With the limit set to today minus 7 days, a row dated 8 days ago is deleted and one
		// dated exactly 7 days ago is kept.
		LogDbHelper logDbHelper = new LogDbHelper(logManager.context, "log.db");
		SQLiteDatabase db = logDbHelper.getWritableDatabase();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -7);
		String limitDate = dateFormat.format(calendar.getTime());
		db.delete(logDbHelper.tableName, LogDbHelper.COLUMN_DATE + "<?", new String[]{limitDate});
		logDbHelper.close();
	}
	
	@Override
	protected void onDestroy() {
		App.exiting = false;
		super.onDestroy();
	}

	// volume key sequence opens the hidden activity
	String keySequence = "";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unmatched keys reset the sequence, so it cannot grow past eight characters; this guard
		// then just passes the key on.
		if (keySequence.length() > 8) return super.onKeyDown(keyCode, event);
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:	keySequence += "U";		break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:	keySequence += "D";		break;

			default: break;
		}
		// Keys other than the volume keys add nothing and leave the sequence as it is. A volume
		// key that breaks the prefix resets to empty, so U, D, U, U must start over. The event
		// always reaches super, so the volume still changes.
		if (!"UDUDUUDD".startsWith(keySequence)) keySequence = "";
		
		if ("UDUDUUDD".equals(keySequence)) {
			startActivity(new Intent(MainActivity.this, HiddenActivity.class));
			keySequence = "";
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent first so handlePushIntent's checkPush reads this new intent.
		// The return value is ignored, so a non-push intent leaves the current page as it is.
		setIntent(intent);
		handlePushIntent(intent.getExtras());
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (null != uri) {
				String params = uri.getQueryParameter("url");
				if (!TextUtils.isEmpty(params)) {
					Intent linkIntent = new Intent(MainActivity.this, WebActivity.class);
					linkIntent.putExtra("LINK", params);
					startActivity(linkIntent);
				}
			}
		}
	}

	/**
	 * Methods called from page JavaScript, which run on a WebView background thread. WebView and
	 * preference work is posted to mainHandler. The getters return an empty string whenever
	 * portalPage is false.
	 */
	final class JsBridge {
		@JavascriptInterface
		public final void clearHistory() {
			mainHandler.post(new Runnable() {
				@Override public final void run() {
					webView.clearHistory();
				}
			});
		}

		@JavascriptInterface
		public final String getAppVersion() {
			return AppUtil.getAppVersion(getApplicationContext());
		}

		@JavascriptInterface
		public final String getAutoLoginYN() {
			if (!portalPage) return "";
			return preferences.getString("auto_login_yn");
		}

		@JavascriptInterface
		public final String getCookie(String name) {
			// Reads whatever preference key the page names. Together with setCookie, pages can
			// keep their own keys in the same store as the app's.
			if (!portalPage) return "";
			return preferences.getString(name);
		}

		@JavascriptInterface
		public final String getCountryCode() {
			if (!portalPage) return "";
			return preferences.getString("country_code");
		}

		@JavascriptInterface
	    public final String getLoginYN() {
			if (!portalPage) return "";
			// Any stored value other than "Y", including none, is reported as "N".
			return "Y".equals(preferences.getString("login_yn")) ? "Y" : "N";
		}

		@JavascriptInterface
		public final String getPushYN() {
			if (!portalPage) return "";
			return preferences.getString("push_yn");
		}

		@JavascriptInterface
		public final String getToken() {
			if (!portalPage) return "";
			return preferences.getString("token");
		}

		@JavascriptInterface
		public final String getTokenDate() {
			if (!portalPage) return "";
			return preferences.getString("token_date");
		}
		
		@JavascriptInterface
		public final String getUUID() {
			if (!portalPage) return "";
			return preferences.getString("uuid");
		}

		@JavascriptInterface
		public final void loadingEnd() {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					pageLoaded = true;
					if (pageLoaded && delayPassed) {
						if (findViewById(R.id.layout_splash).getVisibility() != View.GONE) {
							setStatusBarColor(Color.parseColor("#FFFFFF"));
							findViewById(R.id.layout_splash).setVisibility(View.GONE);
							if ("KR".equals(getApplicationContext().getResources().getConfiguration().locale.getCountry())
									&& PrefStore.getInstance(getApplicationContext()).sharedPreferences.getBoolean("permission_yn", true))
								startActivity(new Intent(MainActivity.this, PermissionActivity.class));
						}
					}
				}
			});
		}
		
		@JavascriptInterface
		public final void sendInLink(final String link) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					Intent linkIntent = new Intent(MainActivity.this, WebActivity.class);
					linkIntent.putExtra("LINK", link);
					startActivity(linkIntent);
				}
			});
		}
		
		@JavascriptInterface
		public final void sendOutLink(final String link) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(linkIntent);
					} catch (ActivityNotFoundException e) {
						AppUtil.ToastShort(MainActivity.this, "Failed to open the link.\n:" + link);
					}
				}
			});
		}
		
		@JavascriptInterface
		public final void setAutoLoginYN(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("auto_login_yn", value);
				}
			});
		}

		@JavascriptInterface
		public final void setCookie(String name, String value) {
			if (!portalPage) return;
			// Unlike the other setters this writes directly on the calling bridge thread.
			preferences.putValue(name, value);
		}

		@JavascriptInterface
		public final void setCountryCode(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("country_code", value);
				}
			});
		}

		@JavascriptInterface
		public final void setLoginYN(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("login_yn", value);
				}
			});
		}

		@JavascriptInterface
		public final void setPushYN(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// "Y" in any letter case enables push; anything else disables it. push_yn
					// stores the raw value, and only after the push manager reports success.
					boolean enable = "Y".equalsIgnoreCase(value);

					BelnoVexManager.getInstance(MainActivity.this).setPushAlive(enable, new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String returnCode, String message, JSONObject data) {
							preferences.putValue("push_yn", value);
						}

						@Override
						public void onError(String returnCode, String message) {
							AppUtil.ToastShort(MainActivity.this, message);
						}
					});
				}
			});
		}

		@JavascriptInterface
		public final void setToken(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("token", value);
				}
			});
		}

		@JavascriptInterface
		public final void setTokenDate(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("token_date", value);
				}
			});
		}

		@JavascriptInterface
		public final void setUUID(final String value) {
			if (!portalPage) return;
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					preferences.putValue("uuid", value);
				}
			});
		}
	}

	final class AppWebViewClient extends WebViewClient {
		/**
		 * Returns true when the URL is handled here and the WebView must not load it. tel: opens
		 * the dialer without placing a call, mailto: opens a compose screen, and the setuptool
		 * scheme launches that app or falls back to its store page. Everything else returns false
		 * and loads in place.
		 */
		private boolean handleUrl(Uri uri) {
			if (uri.toString().startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
			
			if (uri.toString().startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}

			if (uri.toString().startsWith("example-setuptool")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 앱이 설치되어 있지 않으면 마켓으로 이동
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.setuptool"));
					startActivity(intent);
				}
				return true;
			}
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the progress bar first. Then, if a push page or a failed load is pending, it
			// counts as the page-loaded signal so the splash can still hide and the error layout
			// becomes visible.
			progressBar.setVisibility(View.GONE);
			
			if (pushPending) {
				pageLoaded = true;
				pushPending = false;
				if (pageLoaded && delayPassed) {
					if (findViewById(R.id.layout_splash).getVisibility() != View.GONE) {
						setStatusBarColor(Color.parseColor("#FFFFFF"));
						findViewById(R.id.layout_splash).setVisibility(View.GONE);
						if ("KR".equals(getApplicationContext().getResources().getConfiguration().locale.getCountry())
								&& PrefStore.getInstance(getApplicationContext()).sharedPreferences.getBoolean("permission_yn", true))
							startActivity(new Intent(MainActivity.this, PermissionActivity.class));
					}
				}
			}
			
			if (showErrorOnFinish) {
				// 필수 컨텐츠 로드 실패
				errorLayout.setVisibility(View.VISIBLE);
				showErrorOnFinish = false;
			} else {
				errorLayout.setVisibility(View.GONE);
				// 필수 컨텐츠 로드 성공
				super.onPageFinished(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The trailing slash in the prefix keeps a host that merely starts with the same name
			// from matching, so bridge access follows each navigation.
			portalPage = url.startsWith("https://portal.example/");
			progressBar.setVisibility(View.VISIBLE);
		}

		// All API support
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			
			// 웹 페이지 로드 중 에러 발생
			switch (errorCode) {
				case WebViewClient.ERROR_AUTHENTICATION:
				case WebViewClient.ERROR_BAD_URL:
				case WebViewClient.ERROR_CONNECT:
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				case WebViewClient.ERROR_FILE:
				case WebViewClient.ERROR_FILE_NOT_FOUND:
				case WebViewClient.ERROR_HOST_LOOKUP:
				case WebViewClient.ERROR_IO:
				case WebViewClient.ERROR_PROXY_AUTHENTICATION:
				case WebViewClient.ERROR_REDIRECT_LOOP:
				case WebViewClient.ERROR_TIMEOUT:
				case WebViewClient.ERROR_TOO_MANY_REQUESTS:
				case WebViewClient.ERROR_UNKNOWN:
				case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
					pushPending = true;
					showErrorOnFinish = true;
					break;
			}
			
			// ERROR_HOST_LOOKUP 관련 로그 보류
			if (errorCode != WebViewClient.ERROR_HOST_LOOKUP) {
				// error log
				LogManager logManager = LogManager.getInstance(MainActivity.this);
				String errorCodeStr = "";
				String errorCodeText = "";

				// Maps the code to a constant name and a short English text for the log row.
				// Unlisted codes keep empty strings.
				switch (errorCode) {
					case WebViewClient.ERROR_AUTHENTICATION:
						errorCodeStr = "ERROR_AUTHENTICATION";
						errorCodeText = "Failed to connect to the server";
						break;
					case WebViewClient.ERROR_TIMEOUT:
						errorCodeStr = "ERROR_TIMEOUT";
						errorCodeText = "Connection timed out";
						break;
					case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
						errorCodeStr = "ERROR_UNSUPPORTED_AUTH_SCHEME";
						errorCodeText = "Unsupported authentication scheme (not basic or digest)";
						break;
					case WebViewClient.ERROR_PROXY_AUTHENTICATION:
						errorCodeStr = "ERROR_PROXY_AUTHENTICATION";
						errorCodeText = "Failed to connect to the server";
						break;
					case WebViewClient.ERROR_BAD_URL:
						errorCodeStr = "ERROR_BAD_URL";
						errorCodeText = "Malformed URL";
						break;
					case WebViewClient.ERROR_HOST_LOOKUP:
						errorCodeStr = "ERROR_HOST_LOOKUP";
						errorCodeText = "Server or proxy hostname lookup failed";
						break;
					case WebViewClient.ERROR_IO:
						errorCodeStr = "ERROR_IO";
						errorCodeText = "Failed to read or write to the server";
						break;
					case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
						errorCodeStr = "ERROR_UNSUPPORTED_SCHEME";
						errorCodeText = "Unsupported URI scheme";
						break;
					case WebViewClient.ERROR_TOO_MANY_REQUESTS:
						errorCodeStr = "ERROR_TOO_MANY_REQUESTS";
						errorCodeText = "Too many requests during this load";
						break;
					case WebViewClient.ERROR_FILE_NOT_FOUND:
						errorCodeStr = "ERROR_FILE_NOT_FOUND";
						errorCodeText = "File not found";
						break;
					case WebViewClient.ERROR_REDIRECT_LOOP:
						errorCodeStr = "ERROR_REDIRECT_LOOP";
						errorCodeText = "Too many redirects";
						break;
					case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
						errorCodeStr = "ERROR_FAILED_SSL_HANDSHAKE";
						errorCodeText = "Failed to perform SSL handshake";
						break;
					case WebViewClient.ERROR_FILE:
						errorCodeStr = "ERROR_FILE";
						errorCodeText = "Generic file error";
						break;
					case WebViewClient.ERROR_CONNECT:
						errorCodeStr = "ERROR_CONNECT";
						errorCodeText = "Failed to connect to the server";
						break;
					case WebViewClient.ERROR_UNKNOWN:
						errorCodeStr = "ERROR_UNKNOWN";
						errorCodeText = "Generic error";
						break;
					default: break;
				}
				LogDbHelper logDbHelper = new LogDbHelper(logManager.context, "log.db");
				SQLiteDatabase db = logDbHelper.getWritableDatabase();
				String curDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault()).format(new Date());
				// Removing the hyphens and keeping the first 8 characters turns the timestamp into
				// yyyyMMdd, matching the format onCreate uses to delete old rows.
				String curDate = curDateTime.replaceAll("-", "").substring(0, 8);
				ContentValues values = new ContentValues();
				values.put(LogDbHelper.COLUMN_DATE, curDate);
				values.put(LogDbHelper.COLUMN_DATE_TIME, curDateTime);
				values.put(LogDbHelper.COLUMN_ERROR_CODE, errorCode);
				values.put(LogDbHelper.COLUMN_ERROR_NAME, errorCodeStr);
				values.put(LogDbHelper.COLUMN_ERROR_TEXT, errorCodeText);
				values.put(LogDbHelper.COLUMN_DESCRIPTION, description);
				values.put(LogDbHelper.COLUMN_FAILING_URL, failingUrl);
				db.insert(logDbHelper.tableName, null, values);
				logDbHelper.close();
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// Over Android 6.0
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame failures are forwarded, so a failed image or script does not show
			// the error layout.
			if (request.isForMainFrame()) onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		}

		// Over Android 7.0
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and above; uses the same scheme rules as the string overload.
			return handleUrl(request.getUrl());
		}
		
		// Android API Level 7.0 이하
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Older-API path; the URL string is parsed so both overloads share handleUrl.
			return handleUrl(Uri.parse(url));
		}
	}
}
