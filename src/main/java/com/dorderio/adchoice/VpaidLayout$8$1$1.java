package com.dorderio.adchoice;

import android.view.View;

import java.util.Set;

final class VpaidLayout$8$1$1 implements View.OnClickListener
{
	 final VpaidLayout$8$1 owner;

	 VpaidLayout$8$1$1(final VpaidLayout$8$1 owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Opens the link first, then fires the icon click tracking URLs. Playback handling and the
	 * refresh below run even if either step throws.
	 */
	public final void onClick(final View v) {
        try {
            IntentLauncher.openLink(this.owner.parent.layout.context, this.owner.parent.clickUrl);
            final Set<String> clickTracks = this.owner.parent.iconParser.getIconClickTracking();
            // Tracking fires only for a non-empty set. The iconClick count is set to 1 before the
            // URLs are sent.
            if (clickTracks != null && !clickTracks.isEmpty()) {
                final String[] trackingUrls = new String[clickTracks.size()];
                clickTracks.toArray(trackingUrls);
                Log.logInfo("Sending icon click tracking: ");
                this.owner.parent.layout.trackingCounts.put("iconClick", 1);
                VpaidLayout.fireUrls(this.owner.parent.layout, trackingUrls);
            }
        }
        catch (Exception e) {
            Log.logError("Icon clicked failed:" + e.getMessage());
        }
        // Playback stops only when a dialog is open or the video has already completed.
        if (this.owner.parent.layout.videoView != null && (this.owner.parent.layout.dialogOpen || this.owner.parent.layout.videoCompleted)) {
            this.owner.parent.layout.videoView.stopPlayback();
        }
        // Schedules a refresh after every click, whether or not tracking succeeded.
        this.owner.parent.layout.scheduleRefresh(this.owner.parent.layout.config.getClickRefreshTime());
    }
}
