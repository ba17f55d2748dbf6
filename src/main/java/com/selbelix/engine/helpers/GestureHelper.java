package com.selbelix.engine.helpers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selbelix.engine.modules.root.SideMenuTabBarController;

/**
 * Vertical drags on a registered view of the root screen move its toolbar; on release the toolbar
 * settles fully shown or hidden. The view's own touch handling is left as it is.
 */
public class GestureHelper {

    private static GestureHelper instance = null;

    public static synchronized GestureHelper getInstance() {
        if (instance == null) {
            instance = new GestureHelper();
        }
        return instance;
    }

    public void register(View view) {
        if (!(view.getContext() instanceof SideMenuTabBarController)) return;
        final SideMenuTabBarController root = (SideMenuTabBarController) view.getContext();
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return Math.abs(distanceY) > Math.abs(distanceX) && root.moveToolbar(-distanceY);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    root.animateToolbar();
                }
                // the view's own touch handling (the drawer's) goes on
                return false;
            }
        });
    }
}
