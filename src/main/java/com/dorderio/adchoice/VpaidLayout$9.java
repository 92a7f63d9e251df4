package com.dorderio.adchoice;

import android.view.View;

final class VpaidLayout$9 implements Runnable
{
	final  VpaidLayout layout;

	 VpaidLayout$9(final VpaidLayout layout) {
		super();
		this.layout = layout;
	}
	
	@Override
	public final void run() {
        // Exceptions are swallowed, so a missing loading or error view doesn't stop the task.
        try {
            this.layout.loadingView.setVisibility(View.GONE);
            this.layout.errorView.setVisibility(View.GONE);
        }
        catch (Exception ex) {}
    }
}
