/*
 * Reports connectivity by reading the Wi-Fi and mobile NetworkInfo states from the
 * ConnectivityManager of the application instance. Each method returns true only when the checked
 * network is CONNECTED. Any exception is printed and gives false, including the one thrown when
 * getNetworkInfo returns null for a network type the device lacks.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.mirivik.contractor.application.ContractorApplication;

public class NetworkUtils {
	
	
	public static boolean isNetworkConnected(){
		boolean value = false;
		try {
			Object connectivity = ContractorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wi-Fi is checked first. Mobile is queried only when Wi-Fi is not CONNECTED, so
			// either network being connected gives true.
			NetworkInfo.State wifi = ((ConnectivityManager) connectivity).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (State.CONNECTED == wifi) {
				value = true;
			} else {

				State m3G = ((ConnectivityManager) connectivity).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (State.CONNECTED == m3G) {
					value = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
	
	
	public static boolean isMobileConnected(){
		boolean value = false;
		try {
			Object connectivity = ContractorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			

				// Checks only the mobile network, so an active Wi-Fi link alone gives false.
				State m3G = ((ConnectivityManager) connectivity).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (State.CONNECTED == m3G) {
					value = true;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
	
	
	
	public static boolean isWifiConnected(){
		boolean value = false;
		try {
			Object connectivity = ContractorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = ((ConnectivityManager) connectivity).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (State.CONNECTED == wifi) {
				value = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

}
