package com.selbelix.engine.helpers;

/**
 * Told when its owner is done with it.
 */
public interface ActionCallback {

    void onDone();
}
