/*
 * Robolectric tests of GCMDeviceRegistration.register and the BelnoVexManager calls that depend on
 * it. Results are checked through default SharedPreferences, the registration XML and
 * getDeviceInfo answers. Each helper clears the shared answer or data field, starts a call, then
 * runs the main looper with Await.until until a listener has fired.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import com.lansabex.samsung.global.Await;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMDeviceRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The SDK's values (IDX, TOKEN, ENABLE, DEVICE_TAG) are read back from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** The last answer a listener heard: "complete 200" or "error 504". */
    private String answer;
    /**
     * Set by onComplete only; deviceInfo waits on it.
     */
    private JSONObject data;

    private final NetworkUtility.ObjectListener listener = new NetworkUtility.ObjectListener() {
        @Override public void onComplete(String code, String message, JSONObject json) { answer = "complete " + code; data = json; }
        @Override public void onError(String code, String message) { answer = "error " + code; }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the SPUtility singleton, so no test sees another test's preference holder.
        Await.reset();
    }

    private String register(String appKey, String secret, String projectId, String token) {
        // Cleared first so that the wait below ends on this call's answer, not the previous one.
        answer = null;
        // Fixed values: version "3.2", version code 32, OS "15" and offset 540 minutes (UTC+9).
        new GCMDeviceRegistration(context).register(appKey, secret, projectId, token, "3.2", 32, "15", 540, listener);
        Await.until(() -> answer != null);
        return answer;
    }

    private String register(String token) {
        return register("YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_SENDER_ID", token);
    }

    private JSONObject deviceInfo() {
        data = null;
        BelnoVexManager.getInstance(context).getDeviceInfo(listener);
        Await.until(() -> data != null);
        return data;
    }

    @Test
    public void missingValuesAnswerTheirCodesInOrder() {
        // Each line fills in one more value, so the codes show the check order: app key 904,
        // secret 903 (a blank " " counts as missing), project id 902 (an empty string), token 901.
        assertEquals("error 904", register(null, null, null, null));
        assertEquals("error 903", register("YOUR_APP_ID", " ", null, null));
        assertEquals("error 902", register("YOUR_APP_ID", "YOUR_APP_SECRET", "", null));
        assertEquals("error 901", register("YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_SENDER_ID", null));
    }

    @Test
    public void newDeviceIsRegisteredAndRecordedInXml() {
        assertEquals("complete 200", register(UUID.randomUUID().toString()));
        String idx = prefs.getString("IDX", "");
        assertFalse(idx.isEmpty());
        // Index 4 of the app's XML entry holds IDX, and it must equal the preference.
        assertEquals(idx, SPUtility.getInstance(context).getAppValue(context, "YOUR_APP_ID", "IDX", 4));
    }

    @Test
    public void newTokenIsSentAsTokenChangeAndTagsAreRefreshed() {
        // Registers, then waits for setTag to succeed, so the device has tag KR before its token
        // changes.
        register(UUID.randomUUID().toString());
        String idx = prefs.getString("IDX", "");
        answer = null;
        BelnoVexManager.getInstance(context).setTag("KR", listener);
        Await.until(() -> "complete 200".equals(answer));

        String token = UUID.randomUUID().toString();
        // A new token on a registered device keeps IDX, stores TOKEN and updates the server's
        // device field. DEVICE_TAG is refreshed afterwards, hence the later wait.
        assertEquals("complete 200", register(token));
        assertEquals(idx, prefs.getString("IDX", ""));
        assertEquals(token, prefs.getString("TOKEN", ""));
        assertEquals(token, deviceInfo().optString("device"));
        Await.until(() -> "KR".equals(prefs.getString("DEVICE_TAG", "")));
    }

    @Test
    public void tokenChangeForAnUnknownDeviceRegistersAnew() {
        register(UUID.randomUUID().toString());
        // An IDX the server does not know; registering a new token then still answers 200 and
        // stores a different, non-empty IDX.
        prefs.edit().putString("IDX", "999999").commit();
        assertEquals("complete 200", register(UUID.randomUUID().toString()));
        assertNotEquals("999999", prefs.getString("IDX", ""));
        assertFalse(prefs.getString("IDX", "").isEmpty());
    }

    @Test
    public void nothingChangedAnswers504AndReportsTheConnection() {
        String token = UUID.randomUUID().toString();
        register(token);
        // The same token twice answers 504 through onError, and the server's "connected" field is
        // eventually filled.
        assertEquals("error 504", register(token));
        Await.until(() -> !deviceInfo().optString("connected").isEmpty());
    }

    @Test
    public void pushSwitchIsSentOnceForTheSameValue() {
        register(UUID.randomUUID().toString());
        answer = null;
        BelnoVexManager.getInstance(context).setPushAlive(false, listener);
        Await.until(() -> answer != null);
        assertEquals("complete 200", answer);
        // After a successful switch-off, ENABLE is false and the server reports push "N".
        assertFalse(prefs.getBoolean("ENABLE", true));
        assertEquals("N", deviceInfo().optString("push"));

        answer = null;
        // No wait follows, so the repeated value must be answered before setPushAlive returns.
        BelnoVexManager.getInstance(context).setPushAlive(false, listener);
        assertEquals("error 201", answer);
    }
}
