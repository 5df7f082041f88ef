/*
 * Receives connectivity broadcasts and passes the result to the listeners added through
 * addListener. A listener may be registered for every broadcast, even when the state has not
 * changed since the last one.
 */
package com.my.ebuyroo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells every listener, on each connectivity broadcast, whether the network is now available.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    /**
     * The set ignores a listener added twice, so no listener is told twice per broadcast.
     * Listeners are notified in the order they were added.
     */
    private final Set<NetworkStateReceiverListener> listeners = new LinkedHashSet<>();

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as unavailable.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean available = activeNetwork != null && activeNetwork.isConnected();

        for (NetworkStateReceiverListener listener : listeners) {
            if (available) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }
}
