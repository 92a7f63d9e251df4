package com.dorderio.adchoice;

import android.os.Build;

final class VpaidLayout$VPaidWebView$1 implements Runnable
{
	final String script;
	final VpaidLayout.VPaidWebView view;
	
	 VpaidLayout$VPaidWebView$1(final VpaidLayout.VPaidWebView view, final String script) {
		super();
		this.view = view;
		this.script = script;
	}
	
	@Override
	public final void run() {
        // evaluateJavascript exists only from API 19. Older versions post a javascript: URL load
        // to the view's queue.
        if (Build.VERSION.SDK_INT >= 19) {
            this.view.evaluateJavascript(this.script, new VpaidLayout$VPaidWebView$1$1(this));
        }
        else {
            this.view.post(new VpaidLayout$VPaidWebView$1$2(this));
        }
    }
}
