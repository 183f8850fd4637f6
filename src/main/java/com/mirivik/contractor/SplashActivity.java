/*
 * Shows a splash layout, then after a fixed delay opens either the main screen or the login
 * screen, depending on a stored login flag. When the user is logged in and the stored expiry value
 * is below the elapsed seconds that DateUtil reports, it first logs in again with the stored email
 * and decoded password, and writes the returned token fields back to preferences. The delayed
 * navigation is queued whether or not that request has answered. A static handler holds only a
 * weak reference to the activity and performs the switch.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.sync.DateUtil;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Milliseconds the splash stays before navigating, since sendEmptyMessageDelayed takes
     * milliseconds: 2500 means 2.5 seconds.
     */
    private final int splashDelay = 2500;
    private final SplashHandler splashHandler = new SplashHandler(this);
    /**
     * Set only when a token refresh is sent: a random UUID with its hyphens removed, so 32 hex
     * characters, passed to ApiClient.login with the request.
     */
    private String requestTag;

    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            super();
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been garbage collected, get returns null and the message is
            // dropped without starting anything.
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent();
                // Code 0 leads to MainActivity and code 1 to LoginActivity; checkLoginState sends
                // only these two.
                switch (msg.what) {
                    case 0:
                        intent.setClass(activity, MainActivity.class);
                        break;
                    case 1:
                        intent.setClass(activity, LoginActivity.class);
                        break;
                }
                activity.startActivity(intent);
                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here.
                activity.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        checkLoginState();
    }

    @Override
    protected void onDestroy() {
        // A splash left by back, or replaced by a rotation, opens no next screen.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void checkLoginState() {
        // A missing flag reads as false and sends the user to login; the cast needs the stored
        // value to be a Boolean.
        if ((boolean) PrefsUtils.getPref("user_has_logined", false)) {
            long expiresIn = (long) PrefsUtils.getPref("expires_in", 0L);
            // A missing expiry defaults to 0, so any positive elapsed value triggers a refresh;
            // with expires_in 3600 and 4000 elapsed seconds, the token is requested again.
            if (DateUtil.getElapsedSeconds() > expiresIn) {
                requestAccessToken();
            }
            // Queued right after the refresh is sent, so the main screen opens after the delay
            // even if the login response has not arrived.
            splashHandler.sendEmptyMessageDelayed(0, splashDelay);
        } else {
            splashHandler.sendEmptyMessageDelayed(1, splashDelay);
        }
    }

    private void requestAccessToken() {
        final ApiClient client = new ApiClient();
        requestTag = UUID.randomUUID().toString().replace("-", "");
        // The password is kept Base64-encoded in preferences; it is decoded to bytes, then to a
        // string in the platform default charset.
        client.login(PrefsUtils.getPref("user_email", "").toString(),
                new String(Base64.decode(PrefsUtils.getPref("user_password", "").toString(), Base64.DEFAULT)),
                requestTag,
                new ApiClient.ResponseCallback<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        client.handleError(error, SplashActivity.this);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String accessToken = responseObj.optString("access_token");
                            String tokenType = responseObj.optString("token_type");
                            // optString and optLong give an empty string and 0 for absent keys, so
                            // only unparsable text reaches the catch below.
                            long expiresIn = responseObj.optLong("expires_in");

                            Map<String, Object> prefs = new HashMap<String, Object>();
                            // Stored as type, one space, then token, for example "Bearer abc123".
                            prefs.put("user_access_token", String.format("%s %s", tokenType, accessToken));
                            prefs.put("expires_in", expiresIn);
                            // Records the time of this refresh in epoch milliseconds under this
                            // key.
                            prefs.put("interval_days", System.currentTimeMillis());
                            prefs.put("user_has_logined", true);
                            PrefsUtils.putPrefs(prefs);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            ToastUtils.showShortToast(SplashActivity.this, R.string.service_wrong);
                        }
                    }
                });
    }
}
