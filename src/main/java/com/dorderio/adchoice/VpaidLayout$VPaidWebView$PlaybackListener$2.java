package com.dorderio.adchoice;

final class VpaidLayout$VPaidWebView$PlaybackListener$2 implements Runnable
{
	final VpaidLayout.VPaidWebView.PlaybackListener owner;
	
	 VpaidLayout$VPaidWebView$PlaybackListener$2(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        // The flag is cleared before playback resumes, so icon clicks no longer stop playback.
        this.owner.view.layout.dialogOpen = false;
        this.owner.view.layout.resumePlayback();
    }
}
