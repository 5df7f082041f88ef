/*
 * Checks the connectivity flow through Methods and NetworkStateReceiver using Robolectric's shadow
 * connectivity manager. broadcast sets the active network and sends a connectivity broadcast,
 * which the registered receiver turns into networkAvailable or networkUnavailable calls. The
 * static receiver in Methods is cleared before each test so that registrations start from nothing.
 * isConnected is checked across wifi and mobile states and for a null context.
 */
package com.my.ebuyroo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.my.ebuyroo.MainActivity;
import com.my.ebuyroo.R;
import com.my.ebuyroo.controller.Methods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void setUp() {
        Methods.networkStateReceiver = null;
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are the detailed state, network type, subtype 0, available, and connected,
        // where the state and the connected flag follow the connected argument.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    private void broadcast(boolean connected) {
        // onReceive reads only the active network, so this alone decides which listener call is
        // made.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumedActivityIsToldOnceWhenNetworkReturnsOrGoes() {
        // The pause and resume cycle unregisters the receiver and registers it again.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup()
                .pause().resume().get();
        WebView webView = activity.findViewById(R.id.webView);

        broadcast(false);
        assertEquals("Page could not load", ShadowToast.getTextOfLatestToast());
        broadcast(true);
        // One reload shows that a single registration delivered the broadcast after the cycle. The
        // web view already has a URL from start-up, so a reload is chosen over a fresh load.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void onlyListenersAreRegisteredAndStrayUnregisterIsLogged() {
        // The application is not a NetworkStateReceiverListener, so starting the receiver with it
        // registers nothing.
        Methods.startNetworkBroadcastReceiver(app);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        Methods.unregisterNetworkBroadcastReceiver(app);
        // Unregistering when nothing is registered is expected to log an IllegalArgumentException
        // under the tag Methods, not to throw.
        assertTrue(ShadowLog.getLogsForTag("Methods").get(0).throwable
                instanceof IllegalArgumentException);
    }

    @Test
    public void isConnectedPrefersWifiThenNeedsConnectedMobile() {
        // The activity is built but never created and is used only as a context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(Methods.isConnected(activity));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        // Connected wifi is enough on its own. With wifi down and no mobile info the answer is
        // false, and mobile must also be connected to count.
        assertFalse(Methods.isConnected(activity));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(Methods.isConnected(activity));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(Methods.isConnected(activity));
        // A null context gives false.
        assertFalse(Methods.isConnected(null));
    }
}
