package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The mall flavour's back menu.
 */
public class MallOptionsMenu extends BackMenuView {

    public MallOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Refreshes after the delay (milliseconds). */
    public void refresh(long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, delay);
    }
}
