package com.dorderio.adchoice;

/**
 * Adds the close control to the owning endcard view when run.
 */
final class VpaidLayout$EndcardWebView$9$1 implements Runnable
{	
	final VpaidLayout$EndcardWebView$9 owner;
	
	 VpaidLayout$EndcardWebView$9$1(final VpaidLayout$EndcardWebView$9 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        this.owner.view.addClose();
    }
}
