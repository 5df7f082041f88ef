/*
 * Reports whether Wi-Fi or mobile data is connected and manages one static NetworkStateReceiver
 * for connectivity broadcasts. startNetworkBroadcastReceiver creates that receiver on first use,
 * adds the calling context as a listener when it implements the listener interface, and then
 * registers the receiver on that context. unregisterNetworkBroadcastReceiver detaches it again.
 * All callers share the same receiver instance.
 */
package com.my.ebuyroo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.my.ebuyroo.network.NetworkStateReceiver;

public class Methods {
     /**
      * Stays null until startNetworkBroadcastReceiver runs, and register and unregister do nothing
      * while it is null.
      */
     public static NetworkStateReceiver networkStateReceiver;

    /**
     * Wi-Fi wins first, and otherwise the mobile state decides; for example, Wi-Fi down with
     * mobile up returns true. A null activity, a missing service or any exception returns false.
     */
    public static boolean isConnected(Activity activity) {
        if (activity == null) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return false;
            }

            // Only these two network types are consulted, so any other transport counts as not
            // connected.
            NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netInfoMob = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (netInfoWifi != null && netInfoWifi.isConnected()) {
                return true;
            } else if (netInfoMob == null) {
                return false;
            } else if (!netInfoMob.isConnected()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }

    public static void startNetworkBroadcastReceiver(Context currentContext) {
        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateReceiver();
        }
        // The receiver is created even for a context that is not a listener, but such a context is
        // neither added nor registered.
        if (currentContext instanceof NetworkStateReceiver.NetworkStateReceiverListener) {
            networkStateReceiver.addListener((NetworkStateReceiver.NetworkStateReceiverListener) currentContext);
            Methods.registerNetworkBroadcastReceiver(currentContext);
        }
    }

    public static void registerNetworkBroadcastReceiver(Context currentContext) {
        try {
            if (networkStateReceiver != null) {
                currentContext.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            Log.e("Methods", "Error registering network receiver", e);
        }
    }

    public static void unregisterNetworkBroadcastReceiver(Context currentContext) {
        try {
            if (networkStateReceiver != null) {
                // Android throws if the receiver was never registered on this context, and that
                // error is only logged here.
                currentContext.unregisterReceiver(networkStateReceiver);
            }
        } catch (Exception e) {
            Log.e("Methods", "Error unregistering network receiver", e);
        }
    }
}
