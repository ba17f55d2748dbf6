package com.selbelix.engine.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.selbelix.engine.ModuleController;

import java.util.ArrayList;

/**
 * A view that holds a stack of module controllers and shows the top one's view.
 */
public class NavigationController extends FrameLayout {

    private final ArrayList<ModuleController> stack = new ArrayList<ModuleController>();
    private ModuleController linkedController;

    public NavigationController(Context context) {
        super(context);
    }

    public void setRootController(ModuleController controller, LayoutInflater inflater) {
        destroy();
        stack.add(controller);
        controller.navigationController = this;
        addView(controller.getView(inflater, this));
    }

    public ModuleController getRootViewController() {
        return stack.isEmpty() ? null : stack.get(0);
    }

    public ModuleController getTopViewController() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The controller that this one took over from (see linkController). */
    public ModuleController getLinkedController() {
        return linkedController;
    }

    /** Pushes the controller above the given one; whatever stood above that one is popped first. */
    public void pushController(ModuleController controller, ModuleController from, boolean animated) {
        if (from != null && stack.contains(from)) {
            while (getTopViewController() != from) {
                pop(false);
            }
        }
        ModuleController top = getTopViewController();
        if (top != null) {
            top.deactivate();
            top.getView(LayoutInflater.from(getContext()), this).setVisibility(View.GONE);
        }
        stack.add(controller);
        controller.navigationController = this;
        View view = controller.getView(LayoutInflater.from(getContext()), this);
        view.setVisibility(View.VISIBLE);
        addView(view);
        controller.resume();
        ModuleController.notifyNavigationChange(this);
    }

    /** Pops the top controller; false when only the root is left. */
    public boolean pop(boolean animated) {
        if (stack.size() < 2) {
            return false;
        }
        ModuleController top = stack.remove(stack.size() - 1);
        top.deactivate();
        removeView(top.getView(LayoutInflater.from(getContext()), this));
        top.navigationController = null;
        ModuleController next = getTopViewController();
        next.getView(LayoutInflater.from(getContext()), this).setVisibility(View.VISIBLE);
        next.resume();
        ModuleController.notifyNavigationChange(this);
        return true;
    }

    public void popToRoot(boolean animated) {
        while (pop(animated)) {
        }
    }

    /** Pops back to the controller when it is on the stack, otherwise pushes it. */
    public void navigateTo(ModuleController controller, boolean animated) {
        if (stack.contains(controller)) {
            while (getTopViewController() != controller) {
                pop(animated);
            }
        } else {
            pushController(controller, getTopViewController(), animated);
        }
    }

    /**
     * This navigation controller takes over what is shown from the given controller: that one is
     * deactivated and this one's top controller resumes.
     */
    public void linkController(ModuleController controller) {
        linkedController = controller;
        if (controller != null && controller != getTopViewController()) {
            controller.deactivate();
        }
        if (getTopViewController() != null) {
            getTopViewController().resume();
        }
    }

    public void deactivate() {
        if (getTopViewController() != null) {
            getTopViewController().deactivate();
        }
    }

    /** Empties the stack: every controller leaves this navigation controller. */
    public void destroy() {
        for (ModuleController controller : stack) {
            controller.deactivate();
            controller.navigationController = null;
        }
        stack.clear();
        linkedController = null;
        removeAllViews();
    }

    public void populateOptionsMenu(Menu menu) {
        if (getTopViewController() != null) {
            getTopViewController().populateOptionsMenu(menu);
        }
    }
}
