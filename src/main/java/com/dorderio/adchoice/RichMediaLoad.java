/*
 * Runnable posted to the AdView's handler that calls loadRichMediaAd.
 */
package com.dorderio.adchoice;

final class RichMediaLoad implements Runnable
{
	final MraidScriptFetch fetch;
	
	RichMediaLoad(MraidScriptFetch fetch)
	{
		this.fetch = fetch;
	}
	
	@Override
	public final void run()
	{
		fetch.adView.loadRichMediaAd();
	}
}
