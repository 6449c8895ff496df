/*
 * Static helpers that build AppCompat alert dialogs with one or two buttons. Error dialogs get a
 * fixed title, and message dialogs get a title from the caller. Each dialog is tied to the
 * activity's lifecycle before it is shown, and it is shown only if the activity is not finishing.
 * setLifecycleObserver dismisses a showing dialog when the activity is destroyed, and removes its
 * observer once the dialog is dismissed.
 */
package com.mellavo.Utils;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class DialogTools {

    /**
     * In this form the one button has a fixed label and only dismisses the dialog.
     */
    public static void showError(final AppCompatActivity activity, String message, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(message)
                .setPositiveButton("بستن", (dialog1, which) -> dialog1.dismiss())
                .create();
        setLifecycleObserver(dialog, activity);

        // No window is shown for an activity that is already going away.
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * The caller supplies both labels and both listeners. An AlertDialog button dismisses the
     * dialog after its listener runs, which triggers the dismiss listener that
     * setLifecycleObserver installs.
     */
    public static void showError(final AppCompatActivity activity, String message, String positiveKey, DialogInterface.OnClickListener positive, String negativeKey, DialogInterface.OnClickListener negative, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(message)
                .setPositiveButton(positiveKey, positive)
                .setNegativeButton(negativeKey, negative)
                .create();
        setLifecycleObserver(dialog, activity);

        if (!activity.isFinishing())
            dialog.show();
    }

    public static void showError(final AppCompatActivity activity, String message, String positiveKey, DialogInterface.OnClickListener positive, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle("خطا")
                .setMessage(message)
                .setPositiveButton(positiveKey, positive)
                .create();
        setLifecycleObserver(dialog, activity);

        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * Same as the error helpers, except the title comes from the caller.
     */
    public static void showMessage(final AppCompatActivity activity, String message, String title, String positiveKey, DialogInterface.OnClickListener positive, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveKey, positive)
                .create();
        setLifecycleObserver(dialog, activity);

        if (!activity.isFinishing())
            dialog.show();
    }

    public static void showMessage(final AppCompatActivity activity, String message, String title, String positiveKey, DialogInterface.OnClickListener positive, String negativeKey, DialogInterface.OnClickListener negative, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveKey, positive)
                .setNegativeButton(negativeKey, negative)
                .create();
        setLifecycleObserver(dialog, activity);

        if (!activity.isFinishing())
            dialog.show();
    }

    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner lifecycleOwner) {
        // GenericLifecycleObserver receives every lifecycle event. Only ON_DESTROY acts, and the
        // isShowing check skips dialogs that are already gone.
        LifecycleObserver observer = (GenericLifecycleObserver) (source, event) -> {
            // Dismiss the dialog when the owner is destroyed
            if (event == Lifecycle.Event.ON_DESTROY && dialog.isShowing()) {
                dialog.dismiss();
            }
        };

        lifecycleOwner.getLifecycle().addObserver(observer);
        // Remove the observer once the dialog is dismissed
        dialog.setOnDismissListener(dialogInterface -> lifecycleOwner.getLifecycle().removeObserver(observer));
    }
}
