// Stand-in for Firebase's FirebaseMessagingService (not served by any registry; push is a service
// that is not rebuilt): a plain Service whose onMessageReceived is called with each message delivered.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Nothing in this stub ever calls this, unlike Firebase's service, which calls it for received
     * messages.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
