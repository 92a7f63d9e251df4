package com.dorderio.adchoice;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Runs on layout.handler's thread, so all icon view changes below happen there.
 */
final class VpaidLayout$8$1 implements Runnable
{
	final VpaidLayout$8 parent;
	final Bitmap bitmap;
	
	 VpaidLayout$8$1(final VpaidLayout$8 parent, final Bitmap bitmap) {
		super();
		this.parent = parent;
		this.bitmap = bitmap;
	}
	
	@Override
	public final void run() {
        try {
            // A click listener is attached only for a non-null, non-empty clickUrl.
            if (this.parent.clickUrl != null && !this.parent.clickUrl.isEmpty()) {
                this.parent.layout.iconView.setOnClickListener(new VpaidLayout$8$1$1(this));
            }
            this.parent.layout.iconView.setImageBitmap(this.bitmap);
            this.parent.layout.iconReady = true;
            // With a time-style offset, the icon is not made visible here. parseTime's result is
            // divided by 1000 for offsetSeconds, so 5000 gives 5. iconDuration keeps the undivided
            // value.
            if (this.parent.offset != null && this.parent.offset.contains(":")) {
                this.parent.layout.offsetSeconds = VpaidLayout.parseTime(this.parent.offset) / 1000L;
                if (this.parent.duration != null && this.parent.duration.contains(":")) {
                    this.parent.layout.iconDuration = VpaidLayout.parseTime(this.parent.duration);
                }
            }
            else if (this.parent.duration != null && this.parent.duration.contains(":")) {
                try {
                    this.parent.layout.iconView.setVisibility(View.VISIBLE);
                    this.parent.layout.iconDuration = VpaidLayout.parseTime(this.parent.duration);
                }
                catch (Exception e) {
                	Log.logError("Exception in icon time delay: duration", e);
                }
            }
            else {
                // With neither an offset nor a duration, the icon is shown at once with no limit.
                this.parent.layout.iconView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
        	Log.logError("Exception in icon time delay", e);
        }
    }
}
