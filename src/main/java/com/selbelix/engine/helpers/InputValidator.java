package com.selbelix.engine.helpers;

import android.util.Patterns;

/**
 * Checks what a user typed; a failed check leaves its message in the holder.
 */
public class InputValidator {

    public static final String INVALID_EMAIL = "Please enter a valid email address";

    public static boolean validateEmail(String value, ValueHolder<String> error) {
        if (value != null && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) return true;
        if (error != null) error.value = INVALID_EMAIL;
        return false;
    }
}
