package com.dorderio.adchoice;

final class MraidScriptFetch implements LoadCallback
{
	final AdView adView;
	
	MraidScriptFetch(AdView adview)
	{
		adView = adview;
	}
	
	@Override
	public final void start()
	{
		try {
			java.lang.Thread thread;
			thread = new Thread(new MraidScriptDownload(this), "mraid");
			thread.setPriority(java.lang.Thread.MAX_PRIORITY);
			thread.start();
		} catch (Exception exception) {
			Log.logError("Error while getting mraid: ", exception);
			// If the thread cannot start, the load is queued directly so the ad still loads
			// without the fetched script.
			adView.handler.post(new RichMediaLoad(this));
		}
	}
	
	@Override
	public final void onResult(boolean error, Object obj)
	{
		// Both arguments are ignored, and completion always queues the load.
		adView.handler.post(new RichMediaLoad(this));
	}
}
