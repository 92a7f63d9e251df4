package com.dorderio.adchoice;

final class VpaidLayout$2 implements Runnable
{
	 final VpaidLayout layout;

	 VpaidLayout$2(final VpaidLayout layout) {
		super();
		this.layout = layout;
	}
	
	@Override
	public final void run() {
        // Any failure while removing the close control is logged, not rethrown.
        try {
            // When keepCloseButton is set, the close control stays in place.
            if (!this.layout.keepCloseButton) {
                this.layout.closeManager.removeClose();
            }
        }
        catch (Exception e) {
        	Log.logError("RemoveClose error", e);
        }
    }
}
