package com.selbelix.engine.core.providers;

import com.android.volley.Request;

/**
 * Sends requests through the engine's shared request queue.
 */
public interface NetworkRequestProvider {

    void addToQueue(Request<?> request);
}
