/*
 * Connectivity queries through ConnectivityManager and WifiManager: whether Wi-Fi is connected,
 * whether any network is, and the current SSID.
 */
package com.example.tophome_android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtil {

	public static boolean IsWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks only about the Wi-Fi network, so a phone on mobile data alone gets false.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/** 当前Wi-Fi的SSID(可能带引号)，没有时为"" */
	public static String getWifiSsid(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// An unknown SSID, which Android reports when the app may not read it, is returned as ""
		// just like no connection.
		if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		return info.getSSID();
	}

	public static boolean netConnetced(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network of any kind, Wi-Fi or mobile, counts.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
