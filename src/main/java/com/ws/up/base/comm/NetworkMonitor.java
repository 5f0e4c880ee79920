/*
 * Tracks Wi-Fi and overall network connectivity through Android system broadcasts registered on
 * CoreData.appContext. Registered listeners are notified only when a tracked flag actually
 * changes. The Wi-Fi receiver also holds a multicast lock while Wi-Fi is connected. The
 * constructor registers both receivers at once; the flags stay false until the first broadcasts
 * arrive.
 */
package com.ws.up.base.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ws.up.frame.CoreData;
import com.ws.utils.ListenerList;

/**
 * 监听 Wi-Fi / 网络的连接 (Internet 连通) 状态 
 */
public class NetworkMonitor {
	private final static String TAG = "a4";
	/**
	 * Written only from the receivers' onReceive, which runs on the main thread when no handler is
	 * given; getters return the last reported state.
	 */
	private boolean wifiConnected = false, networkConnected = false, nonMobileConnected = false;
	private BroadcastReceiver wifiReceiver = null, connectivityReceiver = null;

	final public ListenerList<Listener> listeners = new ListenerList<>();
	
	public boolean isNetworkConnected() {
		return networkConnected;
	}
	public boolean isNonMobileConnected() {
		return nonMobileConnected;
	}
	public boolean isWifiConnected() {
		return wifiConnected;
	}
	
	public NetworkMonitor() {
		registerReceivers();
	}
	
	/**
	 * Unregisters any earlier receivers first, so a repeat call replaces them instead of adding
	 * duplicates.
	 */
	public synchronized void registerReceivers() {
		if (wifiReceiver != null)
			CoreData.appContext.unregisterReceiver(wifiReceiver);
		if (connectivityReceiver != null)
			CoreData.appContext.unregisterReceiver(connectivityReceiver);
	
		wifiReceiver = new BroadcastReceiver() {
			WifiManager.MulticastLock multicastLock = null;
	
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					@SuppressWarnings("unused")
					WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
					@SuppressWarnings("unused")
					String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
	
					boolean connected = NetworkInfo.State.CONNECTED == networkInfo.getState();
					WifiManager wifiManager = (WifiManager)CoreData.appContext.getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null) {
						// Forgets a lock that is no longer held, so a new one is created on the
						// next connect.
						if (multicastLock != null  &&  !multicastLock.isHeld())
							multicastLock = null;
						// Keeps at most one lock: acquired on connect and released on disconnect,
						// so repeated CONNECTED broadcasts change nothing.
						if (connected  &&  multicastLock == null) {
							multicastLock = wifiManager.createMulticastLock(TAG);
							multicastLock.acquire();
						} else if (!connected  &&  multicastLock != null) {
							multicastLock.release();
							multicastLock = null;
						}
					}
					if (wifiConnected != connected) {
						wifiConnected = connected;
						listeners.forEach(x->x.onWifiChanged(wifiConnected));
					}
				}
			}
		};
		CoreData.appContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// A missing EXTRA_NO_CONNECTIVITY counts as connected; the active network is
					// then checked to confirm it.
					boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					// While disconnected, the previous non-mobile value is carried over rather
					// than reset.
					boolean nonMobileCon = nonMobileConnected;
					if (connected) {
						ConnectivityManager connectivityManager = (ConnectivityManager)CoreData.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						if (networkInfo != null  &&  networkInfo.isConnected())
							nonMobileCon = !isNotWifiType(networkInfo.getType());
						else
							connected = false;
					}
					// Sends one notification carrying both flags when either one changes.
					if (connected != networkConnected  ||  nonMobileCon != nonMobileConnected) {
						networkConnected = connected;
						nonMobileConnected = nonMobileCon;
						listeners.forEach(x->x.onNetworkChanged(networkConnected, nonMobileConnected));
					}
				}
			}
		};
		CoreData.appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private static boolean isNotWifiType(int type) {
		// 移动网络 TYPE
		return type == ConnectivityManager.TYPE_MOBILE
			|| type == ConnectivityManager.TYPE_MOBILE_MMS
			|| type == ConnectivityManager.TYPE_MOBILE_SUPL
			|| type == ConnectivityManager.TYPE_MOBILE_DUN
			|| type == ConnectivityManager.TYPE_MOBILE_HIPRI
			;
	}

	/**
	 * Both callbacks throw unless overridden, so a subclass must override each one the monitor
	 * will call.
	 */
	public static class Listener {
		public void onWifiChanged(boolean wifiIsOn) {
			throw null;
		}
		public void onNetworkChanged(boolean connected, boolean nonMobileConnected) { 
			throw null;
		}
	}
}
