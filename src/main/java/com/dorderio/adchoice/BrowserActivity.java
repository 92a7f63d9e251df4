package com.dorderio.adchoice;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser that shows an ad's link; a download that the page starts goes to
 * DownloadHandler.
 */
public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        page.setWebViewClient(new WebViewClient());
        page.setDownloadListener(new DownloadHandler(this));
        setContentView(page);
        // With no data URI nothing is loaded and the WebView stays blank. The intent's URI is
        // loaded as its string form.
        if (getIntent().getData() != null) {
            page.loadUrl(getIntent().getData().toString());
        }
    }
}
