package com.selbelix.engine.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.selbelix.engine.general.AppDelegate;

/**
 * Reports errors that the app carries on after, and shows errors to the user.
 */
public class ErrorLogger {

    public static void report(Throwable error, Object details) {
        Log.e("ErrorLogger", details == null ? String.valueOf(error) : error + " (" + details + ")", error);
    }

    /** An alert on the current activity with the title and message; none without an activity. */
    public static void showError(String message, String title) {
        Activity activity = AppDelegate.getInstance().getCurrentActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
