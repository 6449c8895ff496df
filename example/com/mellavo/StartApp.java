/*
 * Walks the app through its first screens under Robolectric and prints what each one shows.
 * HttpService's DNS and API fields are pointed at this machine and at a Backend started here. The
 * launcher intent is then resolved and each activity is built in turn. For each activity, the main
 * looper is pumped until it starts another activity or a new dialog appears, and that screen is
 * printed. The `shown` dialog carries over between screens, so a dialog is printed only once. The
 * Backend is stopped once no further screen is reached.
 */
package com.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellavo.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric creates the app from the manifest, launches the activity the manifest names as
 * launcher, follows the activities it starts and prints each screen it reaches with its visible text and
 * dialogs, against the backend stand-in (stubs/backend). Run it with the README's start command; `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Everything on this machine: the DNS servers, and the API at the backend stand-in.
        HttpService.DNS_SERVER = HttpService.DNS_SERVER_BACKUP = "127.0.0.1";
        Backend backend = new Backend();
        backend.start();
        HttpService.API_URL = backend.apiUrl();
        HttpService.API_URL_BACKUP = backend.backupApiUrl();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The last dialog already printed. A dialog counts as new only when ShadowDialog's latest
        // dialog differs from this one.
        Dialog shown = null;
        // At most five screens are followed, so an app that keeps starting activities cannot loop
        // forever. The loop also ends when a screen starts nothing.
        for (int screen = 0; intent != null && screen < 5; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Cleared so the inner wait can tell whether this activity started another one.
            intent = null;
            // Waits up to 100 rounds of about 50 ms, roughly five seconds, until the activity
            // starts another activity or a new dialog appears. Work posted from other threads gets
            // time to reach the main looper.
            for (int i = 0; i < 100 && intent == null && ShadowDialog.getLatestDialog() == shown; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) Thread.sleep(50);
            }
            System.out.println("== " + cls.getSimpleName());
            print(activity.getWindow().getDecorView());
            if (ShadowDialog.getLatestDialog() != shown) {
                shown = ShadowDialog.getLatestDialog();
                System.out.println("-- dialog");
                print(shown.getWindow().getDecorView());
            }
        }
        backend.stop();
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        // Depth-first in child order, so text prints in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
