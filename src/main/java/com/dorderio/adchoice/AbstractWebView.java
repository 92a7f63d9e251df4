package com.dorderio.adchoice;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a banner's HTML page, or its image linked to its click URL, at the size AdView gives it.
 * Once the page has finished it shows the AdView, reports onAdLoaded, fires the impression
 * trackers and adds the close control.
 */
final class AbstractWebView extends WebView {
    final AdView closeHandler;
    private final Handler handler;
    private final BannerParser parser;
    private boolean loaded;

    AbstractWebView(Activity activity, int widthDp, int heightDp, Handler handler, BannerParser parser, AdView adView) {
        super(activity);
        this.handler = handler;
        this.parser = parser;
        this.closeHandler = adView;
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding. For example, 320 dp at density 1.5 gives 480, and 50 dp
        // at 2.625 gives 131.
        setLayoutParams(new FrameLayout.LayoutParams((int) (widthDp * density + 0.5f), (int) (heightDp * density + 0.5f), Gravity.CENTER));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // onPageFinished may come more than once. onLoaded ignores every call after the first.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView on the ad. The link goes to IntentLauncher, and
                // a failure is only logged.
                try {
                    IntentLauncher.openLink(getContext(), url);
                } catch (Exception e) {
                    Log.logWarn("Banner link not opened: " + url, e);
                }
                return true;
            }
        });
        // HTML wins. Otherwise the first image is used, so one of the two lists must be non-empty
        // or get(0) throws.
        if (!parser.getHtmlUrls().isEmpty()) {
            loadUrl(parser.getHtmlUrls().get(0));
        } else {
            String image = "<img src=\"" + parser.getImageUrls().get(0) + "\" style=\"width:100%;height:100%\"/>";
            // The image is wrapped in a link only when there is a click URL, so that a tap reaches
            // shouldOverrideUrlLoading.
            if (parser.getClickUrl() != null) {
                image = "<a href=\"" + parser.getClickUrl() + "\">" + image + "</a>";
            }
            loadDataWithBaseURL(null, "<html><body style=\"margin:0\">" + image + "</body></html>", "text/html", "UTF-8", null);
        }
    }

    /**
     * The loaded flag is set before any work, so a repeated page-finished call does nothing.
     */
    private void onLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        // Sends View.VISIBLE as the message code.
        handler.sendEmptyMessage(View.VISIBLE);
        closeHandler.getMessageHandler().onAdLoaded();
        // Each impression tracker is fetched on its own thread. slot is the tracker's index and is
        // used only in the log.
        for (int slot = 0; slot < parser.getImpressionUrls().size(); slot++) {
            new ImpressionFetch(this, slot, parser.getImpressionUrls().get(slot)).start();
        }
        addClose();
    }

    /**
     * Placed where AdView.removeClose looks for it: in the AdView for an inline ad, else in the
     * activity's content frame. A tap removes the ad until the next refresh.
     */
    private void addClose() {
        ViewGroup parent = closeHandler.isInlineAd() ? closeHandler : (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
        addCloseControl(parent, closeHandler.getCloseButtonId(), v -> {
            // The removal is posted, so stopAbstractAd below runs before the close control is
            // removed.
            handler.post(new CloseRemoval(this));
            closeHandler.stopAbstractAd(this, parser.getRefreshTime());
        });
    }

    /**
     * The close control, a placeholder image 24 dp square at the top right of parent.
     */
    static void addCloseControl(ViewGroup parent, int id, View.OnClickListener onClose) {
        ImageView close = new ImageView(parent.getContext());
        close.setId(id);
        close.setImageResource(R.drawable.close_button);
        close.setContentDescription("Close");
        close.setOnClickListener(onClose);
        // Truncated, so 24 dp at density 2.625 gives 63 px.
        int size = (int) (24 * parent.getResources().getDisplayMetrics().density);
        parent.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
    }

    final void notifyLoaded(int slot) {
        Log.logInfo("Impression tracker " + slot + " sent");
    }

    final boolean isLoaded() {
        return loaded;
    }

    static final class ImpressionFetch implements LoadCallback {
        final AbstractWebView controller;
        final int slot;
        final String url;

        ImpressionFetch(AbstractWebView controller, int slot, String url) {
            this.controller = controller;
            this.slot = slot;
            this.url = url;
        }

        @Override
        public final void start() {
            HttpFetchTask fetchTask = new HttpFetchTask(Settings.getDeviceId(), this.url, this);
            new Thread(fetchTask, "absimp").start();
        }

        @Override
        public final void onResult(boolean error, Object result) {
            // notifyLoaded runs whatever the error flag says.
            String data = (String)result;
            Log.logInfo("Banner Data: " + data);
            this.controller.notifyLoaded(this.slot);
        }
    }

    static final class CloseRemoval implements Runnable {
        final AbstractWebView owner;

        CloseRemoval(AbstractWebView owner) {
            this.owner = owner;
        }

        /**
         * Runs on whatever thread posts it and only asks the owner's close handler to remove its close
         * control.
         */
        @Override
        public final void run() {
            this.owner.closeHandler.removeClose();
        }
    }
}
