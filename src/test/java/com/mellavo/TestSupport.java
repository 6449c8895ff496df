/*
 * Provides the shared helpers the Robolectric tests build on: network redirection to loopback,
 * waiting on the main looper, following started activities and reading or tapping dialogs and
 * views. Most helpers idle the main looper, so work the app posts there runs before the next
 * check. waitFor is the polling core that nextActivity, follow and newDialog use to wait for
 * asynchronous network results.
 */
package com.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers the tests share: waiting on the main looper, activities started, dialogs shown. */
public final class TestSupport {
    /**
     * Only static helpers; no instances.
     */
    private TestSupport() {
    }

    /** Points the DNS servers and the API URLs at this machine; the API at an unused port until a test sets it. */
    public static void loopbackOnly() {
        // Both DNS servers point at loopback, so name lookups made through HttpService stay on
        // this machine.
        HttpService.DNS_SERVER = HttpService.DNS_SERVER_BACKUP = "127.0.0.1";
        HttpService.API_URL = "http://127.0.0.1:9/api/android?username=%s&password=%s&device_id=%s&version=%d";
        HttpService.API_URL_BACKUP = "http://localhost:9/api/android?username=%s&password=%s&device_id=%s&version=%d";
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each round idles the main looper and then tests the condition, sleeping 20 ms between
        // rounds so background network threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        // A timeout is reported as false rather than thrown; callers such as nextActivity and
        // follow turn that into null or an assertion.
        return false;
    }

    /** The next activity intent the app started, waiting for it; null when none comes. */
    public static Intent nextActivity() {
        // The one-element array lets the lambda hand out the intent it took, because
        // getNextStartedActivity removes each intent once it is read.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next started activity, asserts its class and creates it from that intent. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextActivity();
        // A timeout gives a null intent, and the error message then reads started null.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
        // The activity is built from the captured intent, so any extras the app passed reach the
        // new screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for a dialog other than the one given. */
    public static AlertDialog newDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also rejects a new dialog that is not an AlertDialog, for example a loading dialog.
        if (dialog == previous || !(dialog instanceof AlertDialog))
            throw new AssertionError("no new dialog, latest " + dialog);
        return (AlertDialog) dialog;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        // A which of 0 stands for the positive button; any other value is used as the button
        // constant itself.
        dialog.getButton(which == 0 ? DialogInterface.BUTTON_POSITIVE : which).performClick();
        // Runs whatever the click listener posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap as a finger gives it: down and up sent through the activity at the view's centre. */
    public static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre; the same point is used for down and up so the
        // tap does not read as a drag.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event, too short for a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen toolbar's navigation (back) button, where it has one. */
    public static void pressNavigation(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is tapped, which is where the toolbar places its
        // navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) touch(activity, toolbar.getChildAt(i));
    }

    /** The first visible TextView under the view whose text contains the given text. */
    public static TextView findText(View view, String text) {
        // Searches depth-first, checking the view itself before its children and its children in
        // order, so the first match in that order is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
