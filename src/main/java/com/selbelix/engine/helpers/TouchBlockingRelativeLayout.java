package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children get no touches while it is moved off its place (slid away to
 * show what is behind it).
 */
public class TouchBlockingRelativeLayout extends RelativeLayout {

    public TouchBlockingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return getTranslationY() != 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getTranslationY() != 0 || super.onTouchEvent(event);
    }
}
