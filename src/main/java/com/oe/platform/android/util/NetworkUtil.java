/*
 * Reads network and system facts: active-network availability, the device's Wi-Fi IPv4 address, a
 * local interface's broadcast address, and a dimension from the platform's internal resources. The
 * Wi-Fi helpers get their context from UiUtils.getContext() and share the packed-int format that
 * intToIp converts. The other methods are independent, and the class holds no state.
 */
package com.oe.platform.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Provides some network info for easy using.
 */
public class NetworkUtil {

    /**
     * Scans com.android.internal.R's nested classes for one whose simple name is dimen, then reads
     * the static int resource id named by name and resolves it through the context's resources as
     * pixels. A missing class gives ClassNotFoundException and a missing field gives
     * NoSuchFieldException.
     */
    public static float getSystemDimension(Context context, String name) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class rClass = Class.forName("com.android.internal.R");
        Class[] declaredClasses = rClass.getDeclaredClasses();
        int length = declaredClasses.length;

        Class dimenClass = null;
        for(int index = 0; index < length; ++index) {
            Class candidate = declaredClasses[index];
            if (candidate.getSimpleName().equals("dimen")) {
                dimenClass = candidate;
                break;
            }
        }

        if (dimenClass == null) {
            throw new ClassNotFoundException("did not find class dimen");
        } else {
            Field field = dimenClass.getDeclaredField(name);
            field.setAccessible(true);
            int resId = field.getInt(dimenClass);
            return context.getResources().getDimension(resId);
        }
    }

    /**
     * <p>CS: 获取广播IP地址。</p>
     * <p>EN: Get the broadcast address of the first non-loopback interface.</p>
     *
     * @return The broadcast address on success, else null.
     */
    public static String getBroadcastAddress() throws SocketException {
        // Setting this property affects the whole process, not only this lookup.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while (niEnum.hasMoreElements()) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        String toString = interfaceAddress.getBroadcast().toString();
                        String trimAddress = toString.substring(1);
                        return trimAddress;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Provides the dotted IP string from an int format.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }

    /**
     * Check if the active network is available
     *
     * @param context Android context
     * @return true if the active network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (cm == null) return false;
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo == null) return false;
            return netWorkInfo.isAvailable();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return false;
    }

    /**
     * Returns 0 both when no WifiManager is available and when WifiInfo reports no address.
     */
    public static int getWifiIpInt(){
        // Get raw IP int.
        int wifiIp = 0;
        WifiManager mWifiManager = (WifiManager)UiUtils.getContext().getSystemService(Context.WIFI_SERVICE);
        if(null == mWifiManager) return 0;
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        wifiIp = mWifiInfo.getIpAddress();
        return wifiIp;
    }

    public static String getWifiIpAddress() {
        // Get raw IP int.
        int wifiIp = 0;
        WifiManager mWifiManager = (WifiManager)UiUtils.getContext().getSystemService(Context.WIFI_SERVICE);
        if(null == mWifiManager) return null;
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        // A zero address is returned as null, the same as a missing WifiManager, so callers cannot
        // tell the two cases apart.
        wifiIp = mWifiInfo.getIpAddress();

        // Return IP string.
        if(0 == wifiIp) return null;
        else return intToIp(wifiIp);
    }
}
