/*
 * Static helpers that build and show dialogs: an indeterminate progress dialog, one- and
 * two-button alerts, and the two delete-message dialogs. The delete dialogs report the choice to a
 * DialogResponse along with a type string. A button with a null listener only dismisses its
 * dialog. The helpers must be called on the main thread with a Context that can show a window,
 * such as an Activity.
 */
package com.brinovik.app.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinovik.app.android.R;

/**
 * Dialog helpers. Every helper shows its dialog; callers never call show().
 */
public class UIUtils {

    /**
     * Returned so the caller can dismiss it later; cancelable decides whether back dismisses it.
     */
    public static ProgressDialog createProgressDialog(Context ctx, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * The button text comes from R.string.ok_text, and the listener, if not null, runs when the
     * button is tapped.
     */
    public static void displayAlertMessage(Context ctx, String title, String message,
                                           DialogInterface.OnClickListener listener, boolean cancelable) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_text, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Same as displayAlertMessage, except the button text is supplied by the caller.
     */
    public static void displayAlertMessageOne(Context ctx, String title, String message, String buttonText,
                                              DialogInterface.OnClickListener listener, boolean cancelable) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Yes/no confirmation: the listener is the positive ("yes") action, the negative button only
     * closes the dialog.
     */
    public static void displayAlertMessageTwo(Context ctx, String title, String message, String positiveText,
                                              String negativeText, DialogInterface.OnClickListener positiveListener,
                                              boolean cancelable) {
        // Passing null as the negative listener still dismisses the dialog when that button is
        // tapped.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, null)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Own messages: delete for me ("1") or for everyone ("2").
     */
    public static void openDeleteDialogEveryone(Context ctx, String title, String message, final DialogResponse response) {
        // Cancelable is left at the builder's default, so back or the neutral Cancel button closes
        // the dialog without calling response.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Delete for everyone", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        response.onDeleteEveryOne("2");
                    }
                })
                .setNegativeButton("Delete for me", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative slot always reports "1", whatever the message.
                        response.onDeleteSingle("1");
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Other users' messages: one delete choice.
     */
    public static void openDeleteDialogSingle(Context ctx, String title, String message, final String type,
                                              final DialogResponse response) {
        // Unlike openDeleteDialogEveryone, the type reported is the one the caller passed in.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Delete for me", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // type and response are final so that this anonymous listener can capture
                        // them.
                        response.onDeleteSingle(type);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
