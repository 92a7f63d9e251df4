/*
 * Starts the script download on a maximum-priority thread named mraid. If starting that thread
 * fails, or onResult is called, RichMediaLoad is posted directly so the rich media ad still loads.
 */
package com.dorderio.adchoice;

final class MraidScriptFetch implements LoadCallback
{
	final AdView adView;
	
	MraidScriptFetch(AdView adView)
	{
		this.adView = adView;
	}
	
	@Override
	public final void start()
	{
		try {
			Thread thread = new Thread(new MraidScriptDownload(this), "mraid");
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} catch (Exception exception) {
			Log.logError("Error while getting mraid: ", exception);
			adView.handler.post(new RichMediaLoad(this));
		}
	}
	
	@Override
	public final void onResult(boolean error, Object result)
	{
		adView.handler.post(new RichMediaLoad(this));
	}
}
