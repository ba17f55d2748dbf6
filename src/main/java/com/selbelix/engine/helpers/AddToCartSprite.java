package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The sprite that flies from an added item's place to the cart at the screen's top right corner.
 */
public class AddToCartSprite extends ImageView {

    public AddToCartSprite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageDrawable(new PlaceholderDrawable());
        setVisibility(INVISIBLE);
    }

    /** Flies from the place holder's position; the action runs when the sprite arrives. */
    public void play(View placeHolder, final Runnable action) {
        int[] from = new int[2];
        int[] self = new int[2];
        placeHolder.getLocationInWindow(from);
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1);
        setScaleY(1);
        getLocationInWindow(self);
        setTranslationX(from[0] - self[0]);
        setTranslationY(from[1] - self[1]);
        setVisibility(VISIBLE);
        View parent = (View) getParent();
        animate().translationX(parent.getWidth() - getWidth() - getLeft()).translationY(-getTop())
                .scaleX(0.5f).scaleY(0.5f).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(INVISIBLE);
                        if (action != null) {
                            action.run();
                        }
                    }
                });
    }
}
