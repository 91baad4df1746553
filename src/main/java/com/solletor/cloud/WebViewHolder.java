/*
 * Holds one WebView; destroy frees it and nulls the reference, so later calls do nothing.
 */
package com.solletor.cloud;

import android.webkit.WebView;

public final class WebViewHolder {
	private WebView webView = null;
	
	public final void destroy() {
		if( webView != null ) {
			webView.destroy();
			webView = null;
		}
	}
}
