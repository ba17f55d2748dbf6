package com.selbelix.engine;

import android.view.View;

/**
 * What the app does once a form is submitted: the form gives up its focus and the keyboard closes.
 */
public class SubmitHandler {

    public static void onFormSubmitted(View form) {
        View focused = form.findFocus();
        if (focused != null) focused.clearFocus();
        ModuleController.hideKeyboard(form);
    }
}
