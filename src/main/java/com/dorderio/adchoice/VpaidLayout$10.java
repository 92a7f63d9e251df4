package com.dorderio.adchoice;

import android.view.View;

final class VpaidLayout$10 implements Runnable
{
	 final VpaidLayout layout;

	 /**
	  * Posted as a task; hides the icon only if it was ever created.
	  */
	 VpaidLayout$10(final VpaidLayout layout) {
		super();
		this.layout = layout;
	}
	
	@Override
	public final void run() {
        if (this.layout.iconView != null) {
            this.layout.iconView.setVisibility(View.GONE);
        }
    }
}
