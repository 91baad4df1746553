/*
 * Singleton registry of WebViewHolder entries keyed by int. release destroys each held WebView,
 * empties the registry and removes the container's child views if a container is set.
 */
package com.solletor.cloud;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.LinearLayout;

public final class WebViewCache {
	private static WebViewCache instance     = new WebViewCache();
	private SparseArray<WebViewHolder> holders  = new SparseArray<WebViewHolder>();
	private Activity activity   = null;
	private LinearLayout container = null;
	
	public static WebViewCache getInstance() {
		return instance;
	}
	
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public final void release() {
		for( int i=0; i<holders.size(); i++ ) {
			WebViewHolder viewHolder = holders.valueAt(i);
			viewHolder.destroy();
		}
		holders.clear();
		
		if( container != null ) {
			container.removeAllViews();
		}
	}
}
