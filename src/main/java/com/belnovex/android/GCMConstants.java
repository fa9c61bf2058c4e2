/*
 * Holds the push server endpoint URLs and the preference keys, and wraps SPUtility so the project
 * token, project ID, app key and app secret can be saved and read back by key. Every URL is built
 * from apiUrl when the class is initialized. Each save and get pair uses the same private key
 * constant, so a value written by a save method is returned by its matching getter. Registration
 * code saves the four values first and then reads them back through these getters when it builds
 * request parameters.
 */
package com.belnovex.android;

import android.content.Context;

/**
* GCMConstants.java
* Finger Push 서버와 통신할 때 필요한 자원들을 사용 선언한 상수 클래스
*/
public class GCMConstants {

	/**
	 * baseUrl is not final, but apiUrl and every endpoint URL below are computed from it once,
	 * during class initialization, so assigning a new baseUrl later leaves all of them unchanged.
	 */
	protected static String baseUrl = "https://api.example";

	/**
	 * Each endpoint constant appends a page name to this prefix; for example, setDeviceUrl is
	 * apiUrl followed by setDevice.jsp.
	 */
	protected static final String apiUrl = baseUrl + "/rest/v3/";
	
	protected static final String setDeviceUrl = apiUrl + "setDevice.jsp";
	protected static final String chgDeviceTokenUrl = apiUrl + "chgDeviceToken.jsp";
	@Deprecated
	protected static final String getPushListUrl = apiUrl + "getPushList.jsp";
	@Deprecated
	protected static final String getPushListPageUrl = apiUrl + "getPushListPage.jsp";
	protected static final String getPushContentUrl = apiUrl + "getPushContent.jsp";
	protected static final String checkPushUrl = apiUrl + "checkPush.jsp";
	protected static final String setBePushUrl  = apiUrl + "setBePush.jsp";
	protected static final String setBeAdPushUrl  = apiUrl + "setBeAdPush.jsp";
	protected static final String getDeviceInfoUrl = apiUrl + "getDeviceInfo.jsp";
	@Deprecated
	protected static final String getPushImgUrl = apiUrl + "getPushImg.jsp";
	protected static final String setTagUrl = apiUrl + "setTag.jsp";
	protected static final String removeTagUrl = apiUrl + "removeTag.jsp";
	protected static final String removeAllTagUrl = apiUrl + "removeAllTag.jsp";
	protected static final String getTagListUrl = apiUrl + "getTagList.jsp";
	protected static final String setIdentityUrl = apiUrl + "setIdentity.jsp";
	protected static final String setIdentity4UniqUrl = apiUrl + "setIdentity4Uniq.jsp";
	protected static final String removeIdentityUrl = apiUrl + "removeIdentity.jsp";
	@Deprecated
	protected static final String getAppInfoUrl = apiUrl + "getAppInfo.jsp";
	protected static final String getAppReportUrl = apiUrl + "getAppReport.jsp";
	protected static final String setInstallAppUrl = apiUrl + "setInstallApp.jsp";
	protected static final String beConnectedUrl  = apiUrl + "beConnected.jsp";

	/**
	 * These keys name where the four credentials are stored, and each save method and its getter
	 * must use the same constant, or the getter would not find what was saved.
	 */
	private static final String projectIdKey = "belnovex_project_id";
	private static final String projectTokenKey = "belnovex_project_token";
	private static final String appKeyStr = "belnovex_app_key";
	private static final String appSecretStr = "belnovex_app_secret";
	/**
	 * Sent to the server as sdkver and compared by register with the stored FINGER_SDK_INT value,
	 * so changing it can make the next register call send a device update.
	 */
	private static final String SDK_VERSION  = "3105";

	private static boolean logEnabled = false;
	private static String logTag = "Finger Push Log TAB";

	public static void showLog(String msg) {

	}

	protected static String getSdkVersion() {
		return SDK_VERSION;
	}

	/** SharedPreferences 저장 [ Project ID ] */
	protected static void saveProjectId(Context context, String id) {
		SPUtility spu = SPUtility.getInstance(context);
		spu.putPreference(projectIdKey, id);
	}
	/** SharedPreferences 저장 [ Project Token ] */
	protected static void saveProjectToken(Context context, String number) {
		SPUtility spu = SPUtility.getInstance(context);
		spu.putPreference(projectTokenKey, number);
	}
	/** SharedPreferences 저장 [ Push App Key ] */
	protected static void saveAppKey(Context context, String key) {
		SPUtility spu = SPUtility.getInstance(context);
		spu.putPreference(appKeyStr, key);
	}
	/** SharedPreferences 저장 [ Push App Secret Key ] */
	protected static void saveAppSecret(Context context, String key) {
		SPUtility spu = SPUtility.getInstance(context);
		spu.putPreference(appSecretStr, key);
	}

	/** SharedPreferences 불러오기 [ Device IDX ] */
	public static String getDeviceIDX(Context context) {
		SPUtility spu = SPUtility.getInstance(context);
		return spu.getPreference("IDX");
	}
	/** SharedPreferences 불러오기 [ Project ID ] */
	public static String getProjectID(Context context) {
		SPUtility spu = SPUtility.getInstance(context);
		return spu.getPreference(projectIdKey);
	}
	/** SharedPreferences 불러오기 [ Project Token ] */
	public static String getProjectToken(Context context) {
		SPUtility spu = SPUtility.getInstance(context);
		return spu.getPreference(projectTokenKey);
	}
	/** SharedPreferences 불러오기 [ Push App Key ] */
	public static String getPushAppId(Context context) {
		SPUtility spu = SPUtility.getInstance(context);
		return spu.getPreference(appKeyStr);
	}
	/** SharedPreferences 불러오기 [ Push App Secret Key ] */
	public static String getPushAppSecretKey(Context context) {
		SPUtility spu = SPUtility.getInstance(context);
		return spu.getPreference(appSecretStr);
	}

}
