/*
 * A button with a centred, mixed-case label. Its background is a 4 dp rounded shape that
 * setTintColor rebuilds, so each new tint replaces the grey default.
 */
package com.selbelix.engine.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;

import com.selbelix.engine.helpers.DisplayUtils;

/**
 * A button drawn as a rounded shape in its tint colour, darker while pressed.
 */
public class CrystalButton extends Button {

    public CrystalButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        setTintColor(0xff666666);
    }

    public void setTintColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Pressed colour keeps the hue, saturation and alpha but scales the value, e.g. 1.0 to
        // 0.7.
        hsv[2] *= 0.7f;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(DisplayUtils.dpToPx(4));
        // Pressed comes first because the first matching state wins. The empty set covers every
        // other state.
        shape.setColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
                new int[] { Color.HSVToColor(Color.alpha(color), hsv), color }));
        setBackground(shape);
    }
}
