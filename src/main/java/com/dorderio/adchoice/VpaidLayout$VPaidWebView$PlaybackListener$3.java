package com.dorderio.adchoice;

final class VpaidLayout$VPaidWebView$PlaybackListener$3 implements Runnable
{
	final VpaidLayout.VPaidWebView.PlaybackListener owner;
	
	 VpaidLayout$VPaidWebView$PlaybackListener$3(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        // Schedules the refresh using the configured close refresh time.
        this.owner.view.layout.scheduleRefresh(this.owner.view.layout.config.getCloseRefreshTime());
    }
}
