package com.selbelix.engine.helpers;

import android.view.GestureDetector;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.selbelix.engine.modules.root.SideMenuTabBarController;

/**
 * Vertical drags over a registered view of the root screen move its toolbar; on release the
 * toolbar settles fully shown or hidden. The views' own touch handling is left as it is.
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
        // The window's touches reach it before any view takes them; they go on as they were.
        final Window window = root.getWindow();
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                detector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    root.animateToolbar();
                }
                return super.dispatchTouchEvent(event);
            }
        });
    }
}
