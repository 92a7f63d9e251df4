package com.dorderio.adchoice;

final class VpaidLayout$VPaidWebView$PlaybackListener$1 implements Runnable
{
	final VpaidLayout.VPaidWebView.PlaybackListener owner;
	
	 VpaidLayout$VPaidWebView$PlaybackListener$1(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        // The flag is set before dismissing. Icon clicks read dialogOpen to decide whether to stop
        // playback.
        this.owner.view.layout.dialogOpen = true;
        if (this.owner.view.layout.dialog != null) {
            this.owner.view.layout.dialog.dismiss();
        }
    }
}
