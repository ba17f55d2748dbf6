package com.selbelix.engine.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.general.AppDelegate;

import java.util.HashMap;

/**
 * The menu behind the screen's content, shown when the content slides away. Refreshing it takes
 * up an updated configuration: the configuration is read again and, when it has changed, the
 * engine is configured and the screen is made anew from it.
 */
public class BackMenuView extends FrameLayout {

    protected OptionsHandler optionsHandler;
    protected View content;

    public BackMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOptionsHandler(OptionsHandler handler) {
        optionsHandler = handler;
    }

    /** The content that slides away to show the menu. */
    public void setContent(View content) {
        this.content = content;
    }

    public void release() {
        optionsHandler = null;
        content = null;
    }

    public void refresh() {
        HashMap<String, Object> before = AppConfig.getInstance().getConfiguration();
        AppConfig.getInstance().load(getContext());
        if (!AppConfig.getInstance().getConfiguration().equals(before) && getContext() instanceof Activity) {
            AppDelegate.getInstance().configureEngine();
            ((Activity) getContext()).recreate();
        }
    }

    /** Refreshes while the menu is shown: the menu closes first. */
    public void refreshExpanded() {
        if (optionsHandler != null) {
            optionsHandler.hideBackMenu();
        }
        refresh();
    }

    /** The update notice is shown above the menu; a subclass may show more. */
    public void onNotificationShown() {
    }
}
