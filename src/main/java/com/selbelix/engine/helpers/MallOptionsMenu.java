package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The mall flavour's back menu: it shows the mall search and answers it.
 */
public class MallOptionsMenu extends BackMenuView implements MallSearchView.CompletionListener {

    final MallSearchView searchView;

    public MallOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchView = new MallSearchView(context);
        searchView.setCompletionHandler(this);
        addView(searchView);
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

    /** An app picked that is already installed: the menu closes on it. */
    @Override
    public void onLoadError(String appId) {
        if (optionsHandler != null) {
            optionsHandler.hideBackMenu();
        }
    }

    @Override
    public void onAppOpening() {
    }

    @Override
    public void onAppShown() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void release() {
        searchView.unregisterUpdateReceiver();
        super.release();
    }
}
