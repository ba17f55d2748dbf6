package com.selbelix.engine.helpers;

import android.util.Log;

/**
 * Reports errors that the app carries on after, and shows errors to the user.
 */
public class ErrorLogger {

    public static void report(Throwable error, Object details) {
        Log.e("ErrorLogger", details == null ? String.valueOf(error) : error + " (" + details + ")", error);
    }

    public static void showError(String message, String title) {
        MessageHelper.showMessage(message, title);
    }
}
