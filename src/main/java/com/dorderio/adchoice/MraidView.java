package com.dorderio.adchoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A rich-media ad run with the stored MRAID script: in a banner (its HTML page, shown in the
 * AdView) or in AdActivity (the ad's markup, full screen). Once the page has finished it sends its
 * handler 0; the ad's mraid.close() sends -3, a failed load -4. A tap opens the ad's link in
 * BrowserActivity.
 */
final class MraidView extends WebView {
    private final Handler handler;
    private final AdListenerWrapper listener;
    private final boolean inBanner;
    private final String clickUrl;
    /**
     * Set on the first finished page only, so the handler gets 0 and a banner calls onAdLoaded
     * once per view. The script is still injected after every finished page.
     */
    private boolean loaded;

    MraidView(Context context, AdView adView, BannerParser parser, AdListenerWrapper listener) {
        super(context);
        this.handler = adView.handler;
        this.listener = listener;
        this.inBanner = true;
        this.clickUrl = parser.getClickUrl();
        setUp();
        // With no HTML URL, the first image URL is loaded. If both lists are empty, get(0) throws.
        loadUrl(parser.getHtmlUrls().isEmpty() ? parser.getImageUrls().get(0) : parser.getHtmlUrls().get(0));
    }

    MraidView(Activity activity, AdConfig config, Handler handler, AdListenerWrapper listener) {
        super(activity);
        this.handler = handler;
        this.listener = listener;
        this.inBanner = false;
        this.clickUrl = null;
        setUp();
        loadDataWithBaseURL(null, config.getAdMarkup(), "text/html", "UTF-8", null);
    }

    private void setUp() {
        getSettings().setJavaScriptEnabled(true);
        // The bridge is added only from API 17, where only methods marked @JavascriptInterface are
        // exposed. Below that level, the page cannot reach close or open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addJavascriptInterface(this, "mraidBridge");
        }
        setOnClickListener(new ClickListener(this));
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String script = Settings.getMraidScript();
                if (script != null && !script.isEmpty()) {
                    evaluateJavascript(script, null);
                }
                if (!loaded) {
                    loaded = true;
                    handler.sendEmptyMessage(View.VISIBLE);
                    // Only the banner tells the listener here. The full-screen form only messages
                    // its handler.
                    if (inBanner) {
                        listener.onAdLoaded();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String failingUrl) {
                Log.logWarn("Rich media ad failed: " + description);
                // Sent on every error callback, so one page can produce several -4 messages.
                handler.sendEmptyMessage(-4);
            }
        });
    }

    @JavascriptInterface
    public final void close() {
        handler.sendEmptyMessage(-3);
    }

    @JavascriptInterface
    public final void open(String url) {
        Intent intent = new Intent(getContext(), BrowserActivity.class).setData(Uri.parse(url));
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * The tap of a banner with a click link opens it in the in-app browser.
     */
    final void handleClick() {
        if (clickUrl != null && !clickUrl.isEmpty()) {
            open(clickUrl);
        }
    }

    final boolean isLoaded() {
        return loaded;
    }

    static final class ClickListener implements View.OnClickListener {
        final MraidView mraidView;

        ClickListener(MraidView mraidView) {
            this.mraidView = mraidView;
        }

        /**
         * Every click on this view calls handleClick on the owning MraidView.
         */
        public final void onClick(View v) {
            mraidView.handleClick();
        }
    }
}
