// Stand-in for Firebase's RemoteMessage (not served by any registry): a plain holder of one push
// message, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private String from;
    private Map<String, String> data;
    private Notification notification;

    /**
     * data null is taken as no data; notificationBody null means the message has no notification.
     */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    // never null, maybe empty
    public Map<String, String> getData() {
        return data;
    }

    // null when the message carries no notification
    public Notification getNotification() {
        return notification;
    }

    /**
     * Keeps only the body, whereas Firebase's Notification also exposes the title, tag, icon and
     * other fields.
     */
    public static class Notification {
        private String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
