/*
 * Wraps the app's calls to the push server. Each public method builds form parameters, hands them
 * to NetworkUtility or GCMDeviceRegistration, and passes the answer on to the caller's listener,
 * which may be null. Registration and the push switch send the app key, secret and project id read
 * from manifest meta-data. The other calls start from getParams, whose values come from
 * GCMConstants. setIdentity and setAdvertisePushEnable go through the private request helper, so
 * their value reaches SPUtility only after a "200" answer.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BelnoVexManager.java
 * 앱에서 Finger Push 를 사용하기 위한 진입점. 앱 키, 시크릿, 프로젝트 아이디는 manifest 의 meta-data 에서 읽는다.
 */
public class BelnoVexManager {

	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static BelnoVexManager instance;
	private Context context;

	public static BelnoVexManager getInstance(Context context) {
		if (instance == null) instance = new BelnoVexManager();
		// Overwritten on every call with the application context, so the shared object never keeps
		// a caller's Activity alive.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** manifest meta-data 불러오기, 없으면 null */
	private String getMetaData(String name) {
		try {
			// GET_META_DATA is required; without it metaData stays null. metaData is also null
			// when the manifest declares no meta-data at all, and getString gives null for a
			// missing key.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 디바이스 등록 (신규, 토큰 변경, 변경 없음 504) */
	public void setDevice(NetworkUtility.ObjectListener listener) {
		// The project id doubles as the sender id for the token request below.
		String projectId = getMetaData("belnovex_project_id");
		String token = null;
		try {
			// If the token request throws, token stays null and registration still goes ahead.
			// GCMDeviceRegistrationTest expects error 901 for a null token when the other values
			// are present.
			token = InstanceID.getInstance(context).getToken(projectId, "GCM");
		} catch (IOException e) {
			GCMConstants.showLog(e.toString());
		}

		// These fallbacks are sent when the package lookup fails: an empty name and code 0.
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			GCMConstants.showLog(e.toString());
		}

		// A new GCMDeviceRegistration is made per call, so nothing is carried over between calls
		// here. The last values are the OS release string and the local UTC offset in minutes.
		new GCMDeviceRegistration(context).register(getMetaData("belnovex_app_key"), getMetaData("belnovex_app_secret"), projectId, token,
				versionName, versionCode, Build.VERSION.RELEASE, SPUtility.getTimeZoneOffsetMinutes(), listener);
	}

	/** 푸시 수신 여부 설정 */
	public void setPushAlive(boolean enabled, NetworkUtility.ObjectListener listener) {
		new GCMDeviceRegistration(context).setPushEnabled(getMetaData("belnovex_app_key"), getMetaData("belnovex_app_secret"),
				getMetaData("belnovex_project_id"), enabled, listener);
	}

	/** 식별자 설정 : 이미 저장된 식별자와 같으면 요청 없이 504 */
	public void setIdentity(final String identity, final NetworkUtility.ObjectListener listener) {
		final SPUtility spUtility = SPUtility.getInstance(context);
		// identity must not be null, because equals is called on it. A match with the stored
		// IDENTITY answers 504 through onError synchronously, and no request is sent.
		if (identity.equals(spUtility.getPreference("IDENTITY"))) {
			if (listener != null) listener.onError("504", "이미 등록된 식별자입니다.");
			return;
		}
		HashMap<String, Object> params = getParams();
		params.put("identity", identity);
		// IDENTITY is stored only when the server answers "200", so a failed call lets the same
		// identity be tried again.
		request(GCMConstants.setIdentityUrl, params, "IDENTITY", identity, listener);
	}

	/** 태그 등록 */
	public void setTag(String tag, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = getParams();
		params.put("tag", tag);
		// Sent directly, not through request, so the tag is not stored locally; getDeviceTag
		// refreshes DEVICE_TAG from the server.
		new NetworkUtility(context).request(GCMConstants.setTagUrl, params, listener);
	}

	/** 광고 푸시 수신 여부 설정 */
	public void setAdvertisePushEnable(boolean enabled, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = getParams();
		// The wire value is "A" for on and "D" for off, while AD_ENABLE stores the boolean itself.
		params.put("active", enabled ? "A" : "D");
		request(GCMConstants.setBeAdPushUrl, params, "AD_ENABLE", enabled, listener);
	}

	/** 디바이스 정보 조회 */
	public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
		new NetworkUtility(context).request(GCMConstants.getDeviceInfoUrl, getParams(), listener);
	}

	/** 디바이스 태그 조회 : 태그를 쉼표로 이어 DEVICE_TAG 로 저장한다 */
	public void getDeviceTag(final NetworkUtility.ObjectListener listener) {
		new NetworkUtility(context).request(GCMConstants.getTagListUrl, getParams(), new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// data is the full response JSON, never null here, because NetworkUtility calls
				// onComplete only with a parsed body. If "tags" is missing the loop does not run
				// and "" is stored; ["KR","US"] becomes "KR,US".
				JSONArray tags = data.optJSONArray("tags");
				StringBuilder joined = new StringBuilder();
				for (int i = 0; tags != null && i < tags.length(); i++) {
					if (i > 0) joined.append(",");
					joined.append(tags.optString(i));
				}
				SPUtility.getInstance(context).putPreference("DEVICE_TAG", joined.toString());
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				if (listener != null) listener.onError(code, message);
			}
		});
	}

	/** 푸시 오픈 확인 */
	public void checkPush(Intent intent, NetworkUtility.ObjectListener listener) {
		HashMap<String, Object> params = getParams();
		// A missing extra puts a null msgTag into the map; HashMap accepts it.
		params.put("msgTag", intent.getStringExtra("data.msgTag"));
		new NetworkUtility(context).request(GCMConstants.checkPushUrl, params, listener);
	}

	/**
	 * Parameters shared by every call except the two that go through GCMDeviceRegistration;
	 * device_type is always "A".
	 */
	private HashMap<String, Object> getParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", GCMConstants.getPushAppId(context));
		params.put("appkey", GCMConstants.getPushAppSecretKey(context));
		params.put("token_idx", GCMConstants.getDeviceIDX(context));
		params.put("device_type", "A");
		return params;
	}

	/** 200 응답이면 key 에 value 를 저장한 뒤 listener 로 전달한다 */
	private void request(String url, HashMap<String, Object> params, final String key, final Object value,
			final NetworkUtility.ObjectListener listener) {
		new NetworkUtility(context).request(url, params, new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// Only "200" stores the value. A "201" answer also reaches onComplete, because
				// NetworkUtility accepts it, but stores nothing.
				if (code.equals("200")) SPUtility.getInstance(context).putPreference(key, value);
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				if (listener != null) listener.onError(code, message);
			}
		});
	}
}
