/*
 * Turns each connectivity broadcast into a Connected or Disconnected event from the current
 * network state and passes it to the application's onNetworkChange.
 */
package com.selbelix.engine.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hears connectivity changes and hands them to the engine.
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {

    public static enum ConnectionEvent {
        Connected,
        Disconnected
    }

    public static enum ConnectionState {
        Connected,
        Disconnected
    }

    /** The kind of network that the device is on. */
    public static enum NetworkState {
        None,
        Mobile,
        Wifi
    }

    public static NetworkState currentState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not connected all count
        // as None.
        if (info == null || !info.isConnected()) return NetworkState.None;
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as Mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.Wifi : NetworkState.Mobile;
    }

    public static ConnectionEvent currentEvent(Context context) {
        // Connected for both Wifi and Mobile.
        return currentState(context) != NetworkState.None ? ConnectionEvent.Connected : ConnectionEvent.Disconnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast's own contents are not read; the state is queried again at this point.
        AppDelegate.getInstance().onNetworkChange(currentEvent(context));
    }
}
