package com.selbelix.engine;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.modules.root.SideMenuTabBarController;

/**
 * A screen that a NavigationController stacks: a tab's root, a pushed screen or the popup.
 */
public abstract class ModuleController {

    /** How the controller shows as a tab and in the side menu. */
    public static class TabInfo {
        private String title;
        private String affinity;
        private BitmapDrawable icon;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAffinity() {
            return affinity;
        }

        public void setAffinity(String affinity) {
            this.affinity = affinity;
        }

        public BitmapDrawable getIcon() {
            return icon;
        }

        public void setIcon(BitmapDrawable icon) {
            this.icon = icon;
        }

        public boolean hasAffinity(String affinity) {
            return this.affinity != null && this.affinity.equals(affinity);
        }
    }

    /** Whether the controller is shown as the popup. */
    public static class PopupState {
        private boolean active;

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }

    /** The navigation controller whose stack holds this controller; null outside any. */
    public NavigationController navigationController;
    public final PopupState popupState = new PopupState();
    private TabInfo tabInfo;
    private View view;
    private boolean active;

    /** Builds the controller's view, once. */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    public View getView(LayoutInflater inflater, ViewGroup container) {
        if (view == null) {
            view = createView(inflater, container);
        }
        return view;
    }

    public TabInfo getTabInfo() {
        return tabInfo;
    }

    public void setTabInfo(TabInfo tabInfo) {
        this.tabInfo = tabInfo;
    }

    /** The controller is the one shown again. */
    public void resume() {
        active = true;
    }

    /** The controller is no longer the one shown. */
    public void deactivate() {
        active = false;
        if (view != null) {
            hideKeyboard(view);
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Adds the controller's items to the options menu; none by default. */
    public void populateOptionsMenu(Menu menu) {
    }

    /**
     * What is shown has changed: the soft keyboard goes away, and the root screen's toolbar shows
     * the title, drawer indicator and options menu of the controller now in front.
     */
    public static void notifyNavigationChange(View view) {
        hideKeyboard(view);
        if (view.getContext() instanceof SideMenuTabBarController) {
            SideMenuTabBarController root = (SideMenuTabBarController) view.getContext();
            NavigationController active = (NavigationController) root.getActiveController();
            if (active != null) {
                TabInfo info = active.getTopViewController().getTabInfo();
                if (info != null) {
                    root.animateTitle(info.getTitle());
                }
                root.updateDrawerIndicator();
            }
            root.invalidateOptionsMenu();
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view, boolean forced) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, forced ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
