/*
 * Keeps the last seen network type and subtype in static fields and calls nativeNetworkChange only
 * when the active network's type or subtype differs from them. Losing the network resets both to
 * -1 without a native call, so a later reconnect always differs and is reported.
 */
package com.solletor.cloud.xianyuan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	private static int networkType = -1;
	private static int    networkSubtype = -1;
	
	private native void nativeNetworkChange(int type,int subtype);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo curNetInfo = connectManager.getActiveNetworkInfo();

		if (curNetInfo != null) {
			if (networkType != curNetInfo.getType() || networkSubtype != curNetInfo.getSubtype()) {
				networkType = curNetInfo.getType();
				networkSubtype = curNetInfo.getSubtype();
				
				nativeNetworkChange(networkType, networkSubtype);
			}
		} else {
			networkType = -1;
			networkSubtype = -1;
		}
	}
}
