/*
 * Works out which kind of network the device is using and returns it as a small code. A missing or
 * unavailable active network gives 0 before any per-type lookup; otherwise Wi-Fi is checked before
 * mobile data.
 */
package com.rd.recsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型判断
 */
public class NetworkTypeUtils {

    /**
     * 获取当前连接网络类型
     *
     * @param context 上下文
     * @return 0:无网络，1:移动数据，2:wifi，3:其他
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // If both Wi-Fi and mobile report CONNECTED, the result is 2, because Wi-Fi is tested
        // first.
        if (info == null || !info.isAvailable()) {
            return 0;
        }
        NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
        NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
        /**
         * 移动网络
         */
        NetworkInfo netInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfoMobile != null) {
            mobileState = netInfoMobile.getState();
        }
        /**
         * Wifi
         */
        NetworkInfo netInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfoWifi != null) {
            wifiState = netInfoWifi.getState();
        }
        if (wifiState.equals(NetworkInfo.State.CONNECTED)) {
            return 2;

        } else if (mobileState.equals(NetworkInfo.State.CONNECTED)) {
            return 1;
        } else {
            // Reached when a network is active but neither the Wi-Fi nor the mobile entry is
            // CONNECTED, or when the system returns no entry for either type.
            return 3;
        }
    }
}
