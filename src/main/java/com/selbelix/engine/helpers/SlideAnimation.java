/*
 * The constructor captures the start margins once. On each frame both margins are set to the start
 * plus the interpolated share of the distance, and the params are set again so the view is laid
 * out anew. The view's layout params must be MarginLayoutParams, or the casts throw.
 */
package com.selbelix.engine.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by animating its top and left margins from where they are to the given ones.
 */
public class SlideAnimation extends Animation {

    private final View view;
    private final int fromTop;
    private final int fromLeft;
    private final int toTop;
    private final int toLeft;

    public SlideAnimation(View view, int toTopMargin, int toLeftMargin) {
        this.view = view;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        fromTop = params.topMargin;
        fromLeft = params.leftMargin;
        toTop = toTopMargin;
        toLeft = toLeftMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // For example, going from 0 to 100 at interpolatedTime 0.25 gives 25; the int cast
        // truncates toward zero.
        params.topMargin = fromTop + (int) ((toTop - fromTop) * interpolatedTime);
        params.leftMargin = fromLeft + (int) ((toLeft - fromLeft) * interpolatedTime);
        view.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
