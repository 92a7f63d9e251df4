package com.dorderio.adchoice;

import android.webkit.ValueCallback;

/**
 * Only logs the value returned by the evaluated script.
 */
final class VpaidLayout$VPaidWebView$1$1 implements ValueCallback<String>
{
	final VpaidLayout$VPaidWebView$1 owner;
	
	 VpaidLayout$VPaidWebView$1$1(final VpaidLayout$VPaidWebView$1 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void onReceiveValue(final String s) {
        Log.logInfo("Callback>>" + s);
    }
}
