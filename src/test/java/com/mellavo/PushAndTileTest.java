/*
 * Checks that push messages from the messaging service turn into notifications and that the quick
 * tile opens the app. Each push test builds the messaging service with a hand-made messaging-event
 * intent and then reads what the shadow notification manager has recorded. The tile test calls the
 * tile's click handler directly and inspects the activity intent Robolectric captured. Every test
 * starts from loopback-only network settings.
 */
package com.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mellavo.Activities.SplashScreen;
import com.mellavo.Services.MyFirebaseMessagingService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndTileTest {
    @Before
    public void setUp() {
        // Points every network address at this machine, so nothing these tests trigger can reach a
        // real server.
        TestSupport.loopbackOnly();
    }

    private static void deliver(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "/topics/all");
        // Extras come as key/value pairs, so an odd number of arguments throws when the last key
        // has no value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // The intent is handed to onStartCommand, which is the path a real push delivery takes
        // into the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void notificationMessageIsShownAndTheNextReplacesIt() {
        deliver("gcm.notification.title", "سلام", "gcm.notification.body", "سرور جدید");
        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        assertEquals("سلام", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سرور جدید", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.mellavo.channel", shown.getChannelId());

        // The second message uses the shorter key prefix. The count staying at one shows that the
        // new notification replaced the first one rather than being added beside it.
        deliver("gcm.n.title", "دوم", "gcm.n.body", "پیام دوم");
        assertEquals(1, posted().size());
        assertEquals("دوم", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        // There are no notification keys here, only data and a message id, so the service is
        // expected to post nothing.
        deliver("promo", "1", "google.message_id", "42");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void tileOpensTheSplashScreenInANewTask() {
        Robolectric.buildService(QuickTileService.class).create().get().onClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
        // The tile starts the activity from a service context rather than an activity, so the
        // new-task flag must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
