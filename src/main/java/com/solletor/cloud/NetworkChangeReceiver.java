/*
 * Reports network changes to native code. Each connectivity broadcast compares the active
 * network's type and subtype with the last values seen, and calls nativeNetworkChange only when
 * either differs. With no active network both fields go back to -1 and native code is not told.
 * The fields are static and so shared by every instance; setting them first to the current values
 * keeps an unchanged network from being reported.
 */
package com.solletor.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static int networkType = -1;
	private static int networkSubtype = -1;
	
	public static void setNetworkType(int networkType){
		NetworkChangeReceiver.networkType = networkType;
	}
	
	public static void setNetworkSubtype(int networkSubtype){
		NetworkChangeReceiver.networkSubtype = networkSubtype;
	}
	
	private native void nativeNetworkChange(int networkType, int networkSubType);
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = conManager.getActiveNetworkInfo();
		
		if(activeNetInfo != null){
			if(networkType != activeNetInfo.getType() || networkSubtype != activeNetInfo.getSubtype()){
				networkType = activeNetInfo.getType();
				networkSubtype = activeNetInfo.getSubtype();
				nativeNetworkChange(networkType, networkSubtype);
			}
		}
		else{
			networkType = -1;
			networkSubtype = -1;
		}
	}
}
