// Stand-in for Firebase's FirebaseInstanceIdService (not served by any registry; push is a service
// that is not rebuilt): a plain Service whose onTokenRefresh is called when the token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Nothing in this stub ever calls this, unlike Firebase's service, which calls it on token
     * refresh.
     */
    public void onTokenRefresh() {
    }
}
