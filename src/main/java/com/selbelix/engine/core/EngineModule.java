package com.selbelix.engine.core;

import com.selbelix.engine.general.NetworkConnectionReceiver;

import java.util.Map;

/**
 * A part of the engine that the start configures with the map of its ConfigSource.
 */
public interface EngineModule {

    void configure(Map<String, Object> properties);

    void clearCaches(boolean expensiveData);

    void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event);
}
