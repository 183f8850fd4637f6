/*
 * Reacts to Firebase instance-ID token refreshes by reading the new token and logging it.
 */
package com.mirivik.contractor.service;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mirivik.contractor.sync.PrefsUtils;

public class FirebaseTokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Firebase", "Refreshed token: " + refreshedToken);

        // An empty or null token skips the login check; a non-empty one reads the login flag,
        // which defaults to false.
        if (!TextUtils.isEmpty(refreshedToken)) {
            Boolean isLogin = (Boolean) (PrefsUtils.getPref("user_has_logined", false));
            if (!isLogin) {
                return;
            }
        }
    }
}
