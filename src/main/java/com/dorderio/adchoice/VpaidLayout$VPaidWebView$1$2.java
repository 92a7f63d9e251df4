package com.dorderio.adchoice;

/**
 * Used below API 19. The script runs as a javascript: URL.
 */
final class VpaidLayout$VPaidWebView$1$2 implements Runnable
{
	final VpaidLayout$VPaidWebView$1 owner;
	
	 VpaidLayout$VPaidWebView$1$2(final VpaidLayout$VPaidWebView$1 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        this.owner.view.loadUrl("javascript:" + this.owner.script);
    }
}
