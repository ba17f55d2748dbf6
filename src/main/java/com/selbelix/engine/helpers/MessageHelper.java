package com.selbelix.engine.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.selbelix.engine.general.AppDelegate;

/**
 * Tells the user something: a dialog over the activity in front, or a toast when there is none.
 */
public class MessageHelper {

    public static void showMessage(String message, String title) {
        Activity activity = AppDelegate.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(AppDelegate.getInstance().getContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
