/*
 * Wraps a delivered message's extras Bundle, which is never null after construction, and reads it
 * two ways. getData copies every non-null value as a string, minus the delivery keys.
 * getNotification builds a title and body only when a notification-prefixed key exists. Both walk
 * the same bundle, and the gcm.-prefixed notification keys are always excluded from the data map.
 */
package messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A pushed message as delivered in an intent's extras: its data fields and, when it has one, its
 * notification part.
 */
public class RemoteMessage {
    public Bundle bundle;

    public static class Notification {
        public String title;
        public String body;
    }

    public RemoteMessage(Bundle bundle) {
        // A missing bundle becomes an empty one, so both getters can iterate without null checks.
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /**
     * The fields the sender put in the message, without the delivery's own keys.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Example: keys from, gcm.n.title and score with value 7 yield the map {score=7}.
            if (key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                    || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            Object value = bundle.get(key);
            if (value != null) data.put(key, value.toString());
        }
        return data;
    }

    /**
     * The notification part, or null for a data-only message.
     */
    public Notification getNotification() {
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            // Either prefix is enough, even with no title or body key, in which case both fields
            // come back null.
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                hasNotification = true;
                break;
            }
        }
        if (!hasNotification) return null;
        Notification notification = new Notification();
        notification.title = getNotificationValue("title");
        notification.body = getNotificationValue("body");
        return notification;
    }

    private String getNotificationValue(String name) {
        Object value = bundle.get("gcm.notification." + name);
        // The long prefix wins when both forms carry the same field.
        if (value == null) value = bundle.get("gcm.n." + name);
        return value == null ? null : value.toString();
    }
}
