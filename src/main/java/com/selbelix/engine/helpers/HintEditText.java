/*
 * Builds a vertical layout with a small grey label above an EditText. The view is its own focus
 * listener and text watcher, so every focus change and every edit calls update, which sets the
 * label's visibility, the field's own hint and the underline tint. setHint and
 * setEditTextFocusColor also call update, so their change shows at once.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text field whose hint sits in the empty field and moves up, small, above it once the field
 * has focus or text. The field's underline takes the focus colour while it has focus.
 */
public class HintEditText extends LinearLayout implements View.OnFocusChangeListener, TextWatcher {

    private final TextView hintView;
    private final EditText editText;
    /**
     * Kept so that update can put the hint back into the field when it is empty and unfocused.
     */
    private CharSequence hint;
    /**
     * 0 means no tint, so the underline keeps its default colour even while focused.
     */
    private int focusColor = 0;

    public HintEditText(Context context) {
        super(context);
        setOrientation(VERTICAL);
        hintView = new TextView(context);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintView.setTextColor(Color.GRAY);
        addView(hintView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText = new EditText(context);
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        // Sets the starting state: no focus and no text, so the hint sits in the field.
        update();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        hintView.setText(hint);
        update();
    }

    public void setMinimizedHintColor(int color) {
        // Takes effect at once, because only the label's colour changes.
        hintView.setTextColor(color);
    }

    public void setEditTextFocusColor(int color) {
        focusColor = color;
        update();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(String text) {
        // Triggers afterTextChanged, so the label moves up when the text is not empty.
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    /** The hint is minimized above the field while it has focus or text. */
    private void update() {
        boolean minimized = editText.hasFocus() || editText.length() > 0;
        // INVISIBLE keeps the label's space, so the field does not shift when the hint moves.
        hintView.setVisibility(minimized ? VISIBLE : INVISIBLE);
        // The field shows its own hint only while the label is hidden, so the hint never appears
        // twice.
        editText.setHint(minimized ? null : hint);
        // The field may have no background, and then there is no underline to tint.
        if (editText.getBackground() != null) {
            if (editText.hasFocus() && focusColor != 0) {
                // SRC_ATOP paints the focus colour over the background's visible pixels.
                editText.getBackground().setColorFilter(focusColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                editText.getBackground().clearColorFilter();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        update();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }
}
