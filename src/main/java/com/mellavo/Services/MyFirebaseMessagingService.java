package com.mellavo.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mellavo.R;

import messaging.RemoteMessage;

import compat.NotificationManagerCompat;

/**
 * Shows each notification message as one system notification; data-only messages are only logged.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Firebase", "From: " + remoteMessage.bundle.getString("from"));


        if (remoteMessage.getData().size() > 0) {
            Log.d("Firebase", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("Firebase", "Message Notification Body: " + remoteMessage.getNotification().body);
        }

        // Data-only messages have nothing to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // PRIORITY_MAX sets heads-up behaviour before Android O; from O on, the channel's
        // IMPORTANCE_HIGH does.
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                .setContentTitle(remoteMessage.getNotification().title)
                .setContentText(remoteMessage.getNotification().body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX);

// Set the notification channel for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes nothing, so repeating this per
            // message leaves one channel.
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "com.mellavo.channel", "Default Notification Channel",
                    NotificationManager.IMPORTANCE_HIGH));

            notificationBuilder.setChannelId("com.mellavo.channel");
        }

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        NotificationManagerCompat notificationManagerCompat = new NotificationManagerCompat(context);

// Build the notification from the builder.
        Notification notification = notificationBuilder.build();

// Send the notification; side-channel notifications are queued to the side channel manager instead of posted.
        Bundle extras = notification.extras;
        // A missing extras bundle counts as no side channel.
        boolean useSideChannel = extras != null && extras.getBoolean("android.support.useSideChannel");

        if (useSideChannel) {
            NotificationManagerCompat.NotifyTask notifyTask    = new NotificationManagerCompat.NotifyTask  (packageName, 10000, null, notification);
            // The manager is created lazily under the shared lock, so concurrent senders get one
            // instance.
            synchronized (NotificationManagerCompat.lock) {
                if (NotificationManagerCompat.sideChannelManager == null) {
                    NotificationManagerCompat.sideChannelManager = new NotificationManagerCompat.SideChannelManager(context.getApplicationContext());
                }
                NotificationManagerCompat.sideChannelManager.handler.obtainMessage(0, notifyTask).sendToTarget();
            }

            // Withdraws any copy already posted under id 10000, since this one goes through the
            // side channel.
            notificationManagerCompat.notificationManager.cancel(null, 10000);
        }
        else {
            // The fixed id 10000 makes each new message replace the previous one.
            notificationManagerCompat.notificationManager.notify(null, 10000, notification);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("Firebase", "Refreshed token received");
    }


}
