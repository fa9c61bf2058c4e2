/*
 * Registers this device with the push server and keeps a local record of that registration in the
 * default SharedPreferences. register validates the credentials and saves them through
 * GCMConstants. It then compares the token, app key and environment values against the stored IDX,
 * TOKEN, APPKEY and related keys, and chooses one of three outcomes: report the device as already
 * registered, send an update with updateDeviceToken, or make a fresh registration with
 * postDeviceInfo. Both request paths write the stored keys only on a success code, and a 404 from
 * the update path clears the record and falls back to a fresh registration. setPushEnabled toggles
 * push reception for the stored device index.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class GCMDeviceRegistration {

	Context context;
	private SPUtility spUtility;
	/**
	 * prefs is the default SharedPreferences; IDX, TOKEN, APPKEY and every key that register
	 * compares live here, while spUtility handles the credentials and the saveRegistration and
	 * getAppValue record.
	 */
	private SharedPreferences prefs;

	// Constructor
	protected GCMDeviceRegistration(Context context) {
		this.context = context;
		spUtility = SPUtility.getInstance(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Sends a full device registration. The timezone parameter sent is SPUtility's offset, while
	 * the caller's timezone argument is what gets stored under TIMEZONE for the comparison in
	 * register.
	 */
	private void postDeviceInfo(final String app_ver, final int int_app_ver, final String osVer, final int timezone, final int country,
			final String sdkVersion, final NetworkUtility.ObjectListener listener) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("device", GCMConstants.getProjectToken(context));
		params.put("device_type", "A");
		params.put("appver", app_ver);
		params.put("appintver", int_app_ver);
		params.put("osver", osVer);
		params.put("sdkver", sdkVersion);
		params.put("timezone", SPUtility.getTimeZoneOffsetMinutes());
		params.put("country", country);

		new NetworkUtility(context).setDevice(
				GCMConstants.setDeviceUrl,
				params,
				new NetworkUtility.NetworkDeviceListener() {

					@Override
					public void onError(String errorCode, String msg) {
						if (listener != null) listener.onError(errorCode, msg);
					}

					@Override
					public void onComplete(String resultCode, String msg, String idx) {
						// Codes 200, 201 and 504 all count as a registered device, so the returned
						// idx and every value that register compares are stored. Any other code
						// stores nothing but still reaches the listener's onComplete below.
						if (resultCode.equals("200") || resultCode.equals("201") || resultCode.equals("504")) {

							putPref("IDX", idx);


							putPref("TOKEN", GCMConstants.getProjectToken(context));
							putPref("APPKEY", GCMConstants.getPushAppId(context));
							putPref("TIMEZONE", timezone);
							putPref("COUNTRY_CD", country);
							putPref("FINGER_SDK_INT", sdkVersion);
							putPref("VERSION_CODE", int_app_ver);
							putPref("VERSION_NAME", app_ver);
							putPref("SDK", osVer);

							// Clearing ENABLE makes the next setPushEnabled call send its request
							// even if the same value was set before this registration; AD_ENABLE
							// and IDENTITY are cleared alongside it.
							removePref("ENABLE");
							removePref("AD_ENABLE");
							removePref("IDENTITY");

							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("appid", GCMConstants.getPushAppId(context));
							params.put("appkey", GCMConstants.getPushAppSecretKey(context));
							params.put("device_type", "A");
							params.put("country", country);

							// The install report's result only goes to showLog and is never passed
							// to the caller's listener.
							new NetworkUtility(context).setInstallApp(
									GCMConstants.setInstallAppUrl,
									params,
									new NetworkUtility.ObjectListener() {
										@Override
										public void onComplete(String resultCode, String msg, JSONObject obj) {
											GCMConstants.showLog("setInstallApp onComplete code ::: " + resultCode + "\nmsg ::: " + msg);
										}

										@Override
										public void onError(String errorCode, String msg) {
											GCMConstants.showLog("setInstallApp onError code ::: " + errorCode + "\nmsg ::: " + msg);
										}
									}
							);

							spUtility.saveRegistration(context, GCMConstants.getPushAppId(context), idx, GCMConstants.getProjectToken(context));
						}

						// The listener gets onComplete with a null object for every server result
						// code, success or not, so callers must check resultCode.
						if (listener != null) listener.onComplete(resultCode, msg, null);
					}

				});
	}

	/**
	 * Updates an existing registration identified by the device index. isXmlChg is true only when
	 * register matched spUtility's package record instead of preferences, and it adds active=A and
	 * a follow-up install report.
	 */
	private void updateDeviceToken(final String app_ver, final int int_app_ver, final String osVer, final int timezone,
			final int country, final String sdkVersion, final boolean isXmlChg, final NetworkUtility.ObjectListener listener) {
		final String appKey = GCMConstants.getPushAppId(context);
		final String appSecretKey = GCMConstants.getPushAppSecretKey(context);
		final String projectToken = GCMConstants.getProjectToken(context);

		// Prefers IDX from preferences and falls back to the index in spUtility's record for this
		// app key, so an index is still sent when preferences hold none.
		final String idx = prefs.getString("IDX", spUtility.getAppValue(context, appKey, "IDX", 4));

		GCMConstants.showLog(appKey);
		GCMConstants.showLog(appSecretKey);
		GCMConstants.showLog(projectToken);
		GCMConstants.showLog(idx);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", appKey);
		params.put("appkey", appSecretKey);
		params.put("device", projectToken);
		params.put("token_idx", idx);
		params.put("appver", app_ver);
		params.put("appintver", int_app_ver);
		params.put("osver", osVer);
		params.put("sdkver", sdkVersion);
		params.put("device_type", "A");
		params.put("timezone", timezone);
		params.put("country", country);

		if (isXmlChg) {
			params.put("active", "A");
		}

		new NetworkUtility(context).chgDeviceToken(
				GCMConstants.chgDeviceTokenUrl,
				params,
				new NetworkUtility.NetworkDeviceListener() {

					@Override
					public void onError(String errorCode, String msg) {
						// A 404 clears the spUtility record and IDX, TOKEN and APPKEY, then runs a
						// fresh postDeviceInfo with the same listener, so the caller sees that
						// registration's outcome instead of the 404.
						if (errorCode.equals("404")) {
							spUtility.removeApp(context, appKey);
							removePref("IDX");
							removePref("TOKEN");
							removePref("APPKEY");

							postDeviceInfo(app_ver, int_app_ver, osVer, timezone, country, sdkVersion, listener);

							return;
						}
						if (listener != null) listener.onError(errorCode, msg);
					}

					@Override
					public void onComplete(String resultCode, String msg, String s) {

						if (resultCode.equals("200") || resultCode.equals("201")) {
							// The same idx that was sent is stored again; the third callback
							// argument is not used.
							putPref("IDX", idx);
							putPref("TOKEN", projectToken);
							putPref("APPKEY", appKey);
							putPref("TIMEZONE", timezone);
							putPref("COUNTRY_CD", country);
							putPref("FINGER_SDK_INT", sdkVersion);
							putPref("VERSION_CODE", int_app_ver);
							putPref("VERSION_NAME", app_ver);
							putPref("SDK", osVer);

							spUtility.saveRegistration(context, appKey, idx, projectToken);

							if (isXmlChg) {
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("appid", GCMConstants.getPushAppId(context));
								params.put("appkey", GCMConstants.getPushAppSecretKey(context));
								params.put("device_type", "A");
								params.put("country", country);

								new NetworkUtility(context).setInstallApp(
										GCMConstants.setInstallAppUrl,
										params,
										new NetworkUtility.ObjectListener() {
											@Override
											public void onComplete(String resultCode, String msg, JSONObject obj) {
												GCMConstants.showLog("setInstallApp onComplete code ::: " + resultCode + "\nmsg ::: " + msg);
											}

											@Override
											public void onError(String errorCode, String msg) {
												GCMConstants.showLog("setInstallApp onError code ::: " + errorCode + "\nmsg ::: " + msg);
											}
										}
								);
							}
						}

						// Device info is fetched after every update response, successful or not,
						// and tags are requested only when that fetch returns 200.
						BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
							@Override
							public void onComplete(String resultCode, String msg, JSONObject json) {
								if (resultCode.equals("200")) {
									BelnoVexManager.getInstance(context).getDeviceTag(null);
								}
							}

							@Override
							public void onError(String errorCode, String msg) {
							}
						});

						if (listener != null) listener.onComplete(resultCode, msg, null);
					}

				});
	}

	/**
	 * Returns false for null or whitespace-only input; for example, "  " trims to "" and fails.
	 * errorCode is reported only when obj is an ObjectListener, so a null listener just gets a
	 * silent false.
	 */
	private static boolean isValidParam(String param, String errorCode, String msg, Object obj) {
		if (param == null || param.trim().equals("")) {
			if (obj != null && (obj instanceof NetworkUtility.ObjectListener)) {
				((NetworkUtility.ObjectListener)obj).onError(errorCode, msg);
			}
			return false;
		}

		return true;
	}

	private String getStringPref(String key) {
		return prefs.getString(key, "");
	}

	/**
	 * A missing key gives -1, which is why register checks contains() before each int comparison;
	 * otherwise a device with nothing stored would always look changed.
	 */
	private int getIntPref(String key) {
		return prefs.getInt(key, -1);
	}

	protected final void removePref(String key) {
		// commit writes synchronously, so the removal is persisted before this method returns.
		prefs.edit().remove(key).commit();
		GCMConstants.showLog("saving pref " + prefs.contains(key));
	}

	/**
	 * An empty or whitespace key and a null value are ignored. Integer and Boolean keep their
	 * types, and anything else is cast to String, so passing another type such as Long throws
	 * ClassCastException.
	 */
	protected final void putPref(String key, Object value) {
		if(key.trim().equals("")) return;
		if( value == null) return;
		SharedPreferences.Editor editor;

		if(value instanceof Integer) {
			editor = prefs.edit().putInt(key, (Integer) value);

		} else if(value instanceof Boolean) {
			editor = prefs.edit().putBoolean(key, (Boolean) value);

		} else {
			editor = prefs.edit().putString(key, (String) value);
		}
		editor.commit();
	}

	protected final void register(final String app_key, final String app_secret, final String projectId, final String push_token,
								  final String app_version, final int app_int_version, final String os_version, final int timezone,
								  final NetworkUtility.ObjectListener listener) {

		// Checks run in the order 904, 903, 902, 901 and stop at the first failure, so only one
		// error is reported and nothing is saved.
		if (!isValidParam(app_key, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) return;
		if (!isValidParam(app_secret, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) return;
		if (!isValidParam(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) return;
		if (!isValidParam(push_token, "901", "Push 토큰 정보가 없거나 잘못되었습니다.", listener)) return;

		// 디렉토리 경로 생성
		File dir = new File(SPUtility.storageDirPath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		// Points spUtility's xmlFile at the fixed path before the getAppValue lookups below.
		spUtility.xmlFile = new File(SPUtility.xmlFilePath);

		// The credentials must be saved before any branch, because postDeviceInfo and
		// updateDeviceToken read them back through GCMConstants instead of taking them as
		// arguments.
		GCMConstants.saveProjectToken(context, push_token);
		GCMConstants.saveProjectId(context, projectId);
		GCMConstants.saveAppKey(context, app_key);
		GCMConstants.saveAppSecret(context, app_secret);

		GCMConstants.showLog("register contains idx : " + prefs.contains("IDX"));
		GCMConstants.showLog("register idx : " + getStringPref("IDX"));
		GCMConstants.showLog("register appkey : " + getStringPref("APPKEY"));
		GCMConstants.showLog("register token : " + getStringPref("TOKEN"));
		GCMConstants.showLog("register package name : " + SPUtility.getPackageName(context));
		GCMConstants.showLog("register xml package name : " + spUtility.getAppValue(context, app_key, "PACKAGE", 2));
		GCMConstants.showLog("register xml appkey : " + spUtility.getAppValue(context, app_key, "APP", 3));
		GCMConstants.showLog("register xml idx : " + spUtility.getAppValue(context, spUtility.getAppValue(context, app_key, "APP", 3), "IDX", 4));

		final int const_country_cd = SPUtility.getCountryCode();
		final String const_sdk_version = GCMConstants.getSdkVersion();

		// Same token and app key: the first stored value that differs from the current one
		// triggers a single update. Keys never stored are skipped, so a record without TIMEZONE is
		// not updated for the timezone alone.
		if (push_token.equals(getStringPref("TOKEN")) && app_key.equals(getStringPref("APPKEY"))) {

			if (prefs.contains("TIMEZONE") && timezone != getIntPref("TIMEZONE")) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else if (prefs.contains("COUNTRY_CD") && const_country_cd != getIntPref("COUNTRY_CD")) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else if (prefs.contains("FINGER_SDK_INT") && !const_sdk_version.equals(getStringPref("FINGER_SDK_INT"))) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else if (prefs.contains("VERSION_NAME") && !app_version.equals(getStringPref("VERSION_NAME"))) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else if (prefs.contains("VERSION_CODE") && app_int_version != getIntPref("VERSION_CODE")) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else if (prefs.contains("SDK") && !os_version.equals(getStringPref("SDK"))) {
				updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			} else {
				// Nothing changed: the record is refreshed, the caller gets onError 504, and a
				// beConnected request is sent whose result is ignored.
				spUtility.saveRegistration(context, app_key, spUtility.getPreference("IDX"), push_token);
				if (listener != null) listener.onError("504", "이미 등록된 토큰입니다.");

				String idx = getStringPref("IDX");

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appid", GCMConstants.getPushAppId(context));
				params.put("appkey", GCMConstants.getPushAppSecretKey(context));
				params.put("token_idx", idx);
				params.put("device_type", "A");
				params.put("country", const_country_cd);

				new NetworkUtility(context).beConnected(
						GCMConstants.beConnectedUrl,
						params,
						new NetworkUtility.ObjectListener() {
							@Override
							public void onComplete(String s, String s1, JSONObject jsonObject) {
							}

							@Override
							public void onError(String s, String s1) {
							}
						});
				return;

			}

			return;
		}

		// A stored index with the same app key but a different token sends an update of the
		// existing index with the new token, instead of a new registration.
		if (prefs.contains("IDX") && app_key.equals(getStringPref("APPKEY")) && !push_token.equals(getStringPref("TOKEN"))) {
			GCMConstants.showLog("change token");
			GCMConstants.showLog(prefs.contains("IDX") + "");
			GCMConstants.showLog(getStringPref("IDX"));
			GCMConstants.showLog(getStringPref("APPKEY"));

			updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, false, listener);
			return;
		} else if (SPUtility.getPackageName(context).equals(spUtility.getAppValue(context, app_key, "PACKAGE", 2))
				&& app_key.equals(spUtility.getAppValue(context, app_key, "APP", 3))) {
			// No matching preferences, but spUtility's record matches this package and app key, so
			// the update runs with isXmlChg true, which also sends active=A.
			GCMConstants.showLog("xml chg");
			updateDeviceToken(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, true, listener);
			return;
		} else {
			// Otherwise the device is registered from scratch.
			GCMConstants.showLog("set device");
			postDeviceInfo(app_version, app_int_version, os_version, timezone, const_country_cd, const_sdk_version, listener);
		}

	}

	protected final void setPushEnabled(final String appid, final String appkey, final String projectId, final boolean enabled,
			final NetworkUtility.ObjectListener listener) {

		if (!isValidParam(appid, "904", "AppKey 정보가 없거나 잘못되었습니다.", listener)) return;
		if (!isValidParam(appkey, "903", "AppSecretKey 정보가 없거나 잘못되었습니다.", listener)) return;
		if (!isValidParam(projectId, "902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.", listener)) return;

		GCMConstants.saveProjectId(context, projectId);
		GCMConstants.saveAppKey(context, appid);
		GCMConstants.saveAppSecret(context, appkey);

		// If the stored ENABLE already equals the request, onError 201 is returned and no request
		// is sent. A successful postDeviceInfo clears ENABLE, so the first call after a new
		// registration always sends.
		if (prefs.contains("ENABLE") && enabled == prefs.getBoolean("ENABLE", false)) {
			if (listener != null) listener.onError("201", "이미 등록되어 있습니다.");
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("token_idx", GCMConstants.getDeviceIDX(context));
		params.put("device_type", "A");
		// A enables and D disables reception for the stored device index.
		params.put("active", enabled ? "A" : "D");

		new NetworkUtility(context).setBePush(
				GCMConstants.setBePushUrl,
				params,
				new NetworkUtility.ObjectListener() {

					@Override
					public void onError(String errorCode, String msg) {
						if (listener != null) listener.onError(errorCode, msg);
					}

					@Override
					public void onComplete(String resultCode, String msg, JSONObject obj) {
						// ENABLE is stored only on 200, so after a failed request the next call is
						// sent again instead of stopping at the check above.
						if (resultCode.equals("200")) {
							GCMConstants.showLog("푸시 수신 여부 : " + enabled);
							putPref("ENABLE", enabled);
						}

						if (listener != null) listener.onComplete(resultCode, msg, obj);
					}

				});
	}
}
