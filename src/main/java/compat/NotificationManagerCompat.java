/*
 * Wraps the system notification service for posting notifications. Each instance looks that
 * service up from its own context. A static SideChannelManager can take NotifyTask messages on a
 * main-looper handler and post them there. The static lock and sideChannelManager are shared by
 * every instance, but the code here never assigns the manager or uses the lock.
 */
package compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Posts notifications through the system NotificationManager, directly or queued on the side
 * channel's handler.
 */
public class NotificationManagerCompat {
    public static final Object lock = new Object();
    /**
     * Stays null until something assigns it; nothing in this class does.
     */
    public static SideChannelManager sideChannelManager;

    public NotificationManager notificationManager;

    public NotificationManagerCompat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static class NotifyTask {
        final String packageName;
        final int id;
        final String tag;
        /**
         * handleMessage posts with tag, id and notif only; packageName is carried but not read
         * here.
         */
        final Notification notif;

        public NotifyTask(String packageName, int id, String tag, Notification notif) {
            this.packageName = packageName;
            this.id = id;
            this.tag = tag;
            this.notif = notif;
        }
    }

    /**
     * Its handler takes message 0 with a NotifyTask and posts that notification.
     */
    public static class SideChannelManager implements Handler.Callback {
        private final NotificationManager mNotificationManager;
        public final Handler handler;

        public SideChannelManager(Context context) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // sends the message.
            handler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for any other what or payload lets the Handler fall through to its
            // own handleMessage.
            if (msg.what != 0 || !(msg.obj instanceof NotifyTask)) return false;
            NotifyTask task = (NotifyTask) msg.obj;
            // A null tag is accepted and addresses the same slot as notify(id, notif), so a later
            // task with the same tag and id replaces the notification.
            mNotificationManager.notify(task.tag, task.id, task.notif);
            return true;
        }
    }
}
