/*
 * Checks that a push message handled by FirebaseMessageService becomes system notifications only
 * for a signed-in user. deliver() builds the service through Robolectric, passes it one
 * RemoteMessage carrying a data message and a second text, and returns the shadow
 * NotificationManager to inspect. Each test signs in or not before calling it.
 */
package com.mirivik.contractor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.contractor.service.FirebaseMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    private ShadowNotificationManager deliver() {
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        // Each of the two texts is expected to yield its own notification.
        service.onMessageReceived(new RemoteMessage("portal", Collections.singletonMap("message", "P1002 is due soon"),
                "New comment on P1001"));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageShowsNotificationsOpeningMain() throws Exception {
        signIn();
        List<Notification> shown = deliver().getAllNotifications();

        assertEquals(2, shown.size());
        String texts = "";
        for (Notification n : shown) {
            texts += shadowOf(n).getContentText() + ";";
            // The saved intent of the pending intent must target MainActivity with CLEAR_TOP, so a
            // tap returns to an existing MainActivity by clearing the activities above it.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        // Texts are joined with semicolons so each is matched whole, in either order.
        assertTrue(texts, texts.contains("P1002 is due soon;") && texts.contains("New comment on P1001;"));
    }

    @Test
    public void messageIsDroppedWhenSignedOut() {
        assertEquals(0, deliver().size());
    }
}
