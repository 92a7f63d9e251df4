package com.dorderio.adchoice;

import android.graphics.Bitmap;

final class VpaidLayout$8 implements LoadCallback
{
	final String clickUrl;
	final XmlParser.IconParser iconParser;
	final String offset;
	final String duration;
	final String url;
	final VpaidLayout layout;
	
	 VpaidLayout$8(final VpaidLayout layout, final String clickUrl, final XmlParser.IconParser iconParser, final String offset, final String duration, final String url) {
		super();
		this.layout = layout;
		this.clickUrl = clickUrl;
		this.iconParser = iconParser;
		this.offset = offset;
		this.duration = duration;
		this.url = url;
	}
	
	/**
	 * Marks the icon ready before loading starts. This object is the callback, so the result comes
	 * back through onLoadResult.
	 */
	@Override
	public final void start() {
        this.layout.iconReady = true;
        final ImageLoadTask imageLoadTask = new ImageLoadTask(this.url, this);
        imageLoadTask.execute(new Void[0]);
    }
    
	@Override
    public final void onResult(final boolean error, final Object data) {
        final Bitmap bitmap = (Bitmap)data;
        try {
            // A null bitmap resets iconReady to false, undoing the flag set in start.
            if (bitmap == null) 
            {
            	this.layout.iconReady = false;
            	
                return;
            }
            // View updates are posted to the layout's handler instead of running on the loader's
            // callback thread.
            this.layout.handler.post(new VpaidLayout$8$1(this, bitmap));
        }
        catch (Exception e) {
            Log.logError("FormatIcon issue", e);
        }
    }
}
