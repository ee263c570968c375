/*
 * Checks that NetworkTypeUtils.getNetworkType returns 0 with no active network, 1 for a connected
 * mobile network and 2 for connected Wi-Fi. Each state is set through the ConnectivityManager
 * shadow.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeUtilsTest {

    @Test
    public void tellsNoNetworkMobileAndWifiApart() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        // With no active network the result is 0, even though a connected mobile network is
        // registered.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, NetworkTypeUtils.getNetworkType(app));

        shadowOf(manager).setActiveNetworkInfo(mobile);
        assertEquals(1, NetworkTypeUtils.getNetworkType(app));

        // Wi-Fi is registered again as connected before being made active, so the 2 comes from a
        // connected Wi-Fi entry.
        wifi = network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        assertEquals(2, NetworkTypeUtils.getNetworkType(app));
    }

    /**
     * Builds a NetworkInfo whose detailed state matches the given state: CONNECTED maps to
     * CONNECTED and every other state to DISCONNECTED, with subtype 0 and available set to true.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }
}
