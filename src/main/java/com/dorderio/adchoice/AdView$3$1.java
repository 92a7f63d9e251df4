package com.dorderio.adchoice;

/**
 * Posted to the view's handler so loadRichMediaAd runs on that handler's thread.
 */
final class AdView$3$1 implements java.lang.Runnable
{
	final AdView$3 this$1;
	
	AdView$3$1(AdView$3 adview3)
	{
		this$1 = adview3;
	}
	
	@Override
	public final void run()
	{
		this$1.adView.loadRichMediaAd();
	}
}
