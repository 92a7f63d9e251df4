package com.dorderio.adchoice;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The end card's client: once its page has finished, or has failed and given way to the
 * fallback, the close control is added.
 */
final class VpaidLayout$EndcardWebView$9 extends WebViewClient
{
	final VpaidLayout.EndcardWebView view;

	VpaidLayout$EndcardWebView$9(final VpaidLayout.EndcardWebView view) {
		super();
		this.view = view;
	}

	@Override
	public final void onPageFinished(final WebView webView, final String url) {
		this.view.post(new VpaidLayout$EndcardWebView$9$1(this));
	}

	@Override
	public final void onReceivedError(final WebView webView, final int code, final String description, final String failingUrl) {
		this.view.showFallback();
		this.view.post(new VpaidLayout$EndcardWebView$9$2(this));
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
		try {
			IntentLauncher.openLink(this.view.getContext(), url);
		}
		catch (Exception e) {
			Log.logWarn("End card link not opened: " + url, e);
		}
		return true;
	}
}
