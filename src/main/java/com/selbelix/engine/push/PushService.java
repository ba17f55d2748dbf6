package com.selbelix.engine.push;

import com.selbelix.engine.general.NetworkConnectionReceiver;

import java.util.Map;

/**
 * The push module that the engine start configures and tells of connection changes.
 */
public interface PushService {

    void configure(Map<String, Object> configInfo);

    void onConnectionChanged(NetworkConnectionReceiver.ConnectionState connection);

    void onOfflineChanged(boolean isOffline);
}
