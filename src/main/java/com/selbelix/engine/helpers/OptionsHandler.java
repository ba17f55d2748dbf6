package com.selbelix.engine.helpers;

/**
 * The screen that shows a BackMenuView: it closes the menu.
 */
public interface OptionsHandler {

    void hideBackMenu();
}
