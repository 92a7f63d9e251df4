package com.dorderio.adchoice;

/**
 * Posted to the view's handler so loadRichMediaAd runs on that handler's thread.
 */
final class RichMediaLoad implements java.lang.Runnable
{
	final MraidScriptFetch this$1;
	
	RichMediaLoad(MraidScriptFetch adview3)
	{
		this$1 = adview3;
	}
	
	@Override
	public final void run()
	{
		this$1.adView.loadRichMediaAd();
	}
}
