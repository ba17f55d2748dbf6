package com.selbelix.engine.graphics;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * A drawable of one colour, and the colour helpers of the configuration ("#RRGGBBAA" strings).
 */
public class ColorUtils extends ColorDrawable {

    public ColorUtils(int color) {
        super(color);
    }

    /** "#RRGGBBAA" or "#RRGGBB" as a drawable of that colour; null for anything else. */
    public static Drawable parseDrawable(String value) {
        if (value == null) return null;
        String hex = value.trim();
        if (!hex.startsWith("#") || (hex.length() != 9 && hex.length() != 7)) return null;
        try {
            long v = Long.parseLong(hex.substring(1), 16);
            int color = hex.length() == 9 ? (int) ((v >>> 8) | ((v & 0xFF) << 24)) : (int) (0xFF000000L | v);
            return new ColorUtils(color);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The colour of a colour drawable; 0 for any other. */
    public static int toColor(Drawable d) {
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    /** The colour with red, green and blue multiplied by the factor (0.75 darkens), alpha kept. */
    public static int scaleColor(int color, float factor) {
        return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)), Math.min(255, (int) (Color.blue(color) * factor)));
    }

    /** A filter that paints a drawable's shape in the colour. */
    public static ColorFilter toColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
