// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google Play services are not on this host):
// a push's data map and its optional notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Firebase has no constructor taking a map and a notification; its messages come from a Bundle
     * or RemoteMessage.Builder, and the builder cannot set a notification part.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? Collections.<String, String>emptyMap() : data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body, sound;
        private final Integer notificationCount;

        /** Each value is null when the push carries none. */
        public Notification(String title, String body, String sound, Integer notificationCount) {
            this.title = title;
            this.body = body;
            this.sound = sound;
            this.notificationCount = notificationCount;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSound() {
            return sound;
        }

        public Integer getNotificationCount() {
            return notificationCount;
        }
    }
}
