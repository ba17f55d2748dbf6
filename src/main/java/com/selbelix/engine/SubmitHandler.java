package com.selbelix.engine;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * What the app does once a form is submitted: the form gives up its focus and the keyboard closes.
 */
public class SubmitHandler {

    public static void onFormSubmitted(View form) {
        View focused = form.findFocus();
        if (focused != null) focused.clearFocus();
        InputMethodManager imm = (InputMethodManager) form.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(form.getWindowToken(), 0);
    }
}
