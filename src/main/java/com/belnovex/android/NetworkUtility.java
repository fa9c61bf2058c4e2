/*
 * Sends requests to the push server through AQuery and turns each JSON answer into a listener
 * callback. Every public path ends in post. post first checks connectivity, then reads "code" and
 * "message" and picks onComplete or onError. The ObjectListener paths accept 200 and 201 and skip
 * a null listener. The device paths also accept 504 and hand over only the "idx" field.
 */
package com.belnovex.android;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * NetworkUtility.java
 * Finger Push 서버에 form 으로 요청을 보내고, 응답 JSON {"code", "message", ...} 을 메인 스레드에서 listener 로 전달한다.
 */
public class NetworkUtility {

	/**
	 * data is the whole response object, including code and message.
	 */
	public interface ObjectListener {
		void onComplete(String code, String message, JSONObject data);
		void onError(String code, String message);
	}

	public interface NetworkDeviceListener {
		void onComplete(String code, String message, String idx);
		void onError(String code, String message);
	}

	private Context context;

	public NetworkUtility(Context context) {
		this.context = context;
	}

	/** 디바이스 등록 : 200, 201, 504(이미 등록된 디바이스) 는 onComplete 로 idx 를 전달한다. */
	public void setDevice(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
		// setDevice and chgDeviceToken take the same path; only the URL the caller passes differs.
		postDevice(url, params, listener);
	}

	/** 디바이스 토큰 변경 */
	public void chgDeviceToken(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
		postDevice(url, params, listener);
	}

	public void setInstallApp(String url, HashMap<String, Object> params, ObjectListener listener) {
		request(url, params, listener);
	}

	public void beConnected(String url, HashMap<String, Object> params, ObjectListener listener) {
		request(url, params, listener);
	}

	public void setBePush(String url, HashMap<String, Object> params, ObjectListener listener) {
		request(url, params, listener);
	}

	/** 200, 201 은 onComplete 로 응답 전체를, 그 밖의 코드는 onError 로 전달한다. null listener 는 응답을 버린다. */
	protected void request(String url, HashMap<String, Object> params, final ObjectListener listener) {
		// post calls its listener without a null check, so this wrapper is what makes a null
		// listener legal for request.
		post(url, params, false, new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				if (listener != null) listener.onError(code, message);
			}
		});
	}

	/**
	 * Unlike request, this path calls listener directly, so it must not be null.
	 */
	private void postDevice(String url, HashMap<String, Object> params, final NetworkDeviceListener listener) {
		post(url, params, true, new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// optString gives "" when the answer has no idx, for example a 504 without that
				// field.
				listener.onComplete(code, message, data.optString("idx"));
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		});
	}

	private void post(String url, HashMap<String, Object> params, final boolean device, final ObjectListener listener) {
		// When offline, no request goes out and onError runs at once on the calling thread, with
		// AjaxStatus.NETWORK_ERROR as a string.
		if (!new NetworkInfo(context).isNetworkConnected()) {
			listener.onError(String.valueOf(AjaxStatus.NETWORK_ERROR), "네트워크에 연결되어 있지 않습니다.");
			return;
		}
		GCMConstants.showLog("request : " + url + " " + params);

		new AQuery(context).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// json is null when the HTTP call fails or the body is not JSON; the HTTP status
				// code and message are passed on instead.
				if (json == null) {
					listener.onError(String.valueOf(status.getCode()), status.getMessage());
					return;
				}
				// A body without "code" yields "", which matches none of the accepted codes and
				// goes to onError.
				String code = json.optString("code");
				String message = json.optString("message");
				// For "504", a device call (device true) goes to onComplete, while request (device
				// false) goes to onError.
				if (code.equals("200") || code.equals("201") || (device && code.equals("504"))) {
					listener.onComplete(code, message, json);
				} else {
					listener.onError(code, message);
				}
			}
		});
	}
}
