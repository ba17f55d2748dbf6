/*
 * Stand-in for Google Play services' availability check, which no package registry serves: it lets
 * the push registration run. The services answer available unless a test's own call says otherwise.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private static final int SERVICE_MISSING = 1;

    private static boolean available = true;

    /** For tests only: whether the services are there. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** 0 when the services are there, else why not. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return available ? 0 : SERVICE_MISSING;
    }

    /** A missing service is one that the user can install. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services are missing (" + errorCode + ")").create();
    }
}
