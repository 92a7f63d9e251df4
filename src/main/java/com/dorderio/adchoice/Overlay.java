package com.dorderio.adchoice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The overlay ad: a dialog over AdActivity showing the answer's markup with a close control. Once
 * the page has finished it sends AdActivity's handler 5777, which shows it; closing it ends the
 * activity.
 */
final class Overlay extends Dialog {
    /**
     * Static, so only the last loaded overlay is kept. The constructor reads it, so show must
     * succeed before AdActivity builds an Overlay.
     */
    private static AdConfig config;

    /**
     * Reads the overlay answer and starts AdActivity's overlay; an error answer reaches the
     * listener.
     */
    static void show(Context context, JSONObject answer, AdListenerWrapper listener) {
        AdConfig overlayConfig = new AdConfig(context, answer);
        try {
            overlayConfig.load();
        } catch (IOException e) {
            listener.handleError(overlayConfig.getErrorCode(), overlayConfig.getErrorMessage());
            return;
        }
        // Set only after load succeeds, so a failed answer leaves the previous config in place.
        config = overlayConfig;
        AdActivity.startOverlay(context, listener);
    }

    /**
     * 1 is full screen; anything else a dialog.
     */
    static int getDisplayMode() {
        // 0 until an overlay has loaded.
        return config == null ? 0 : config.getFullScreenMode();
    }

    Overlay(Activity activity, int theme, AdListenerWrapper listener, Handler handler) {
        super(activity, theme);
        FrameLayout root = new FrameLayout(activity);
        WebView page = new WebView(activity);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Sent on every finished page, so the listener can hear onAdLoaded more than once.
                handler.sendEmptyMessage(5777);
                listener.onAdLoaded();
            }
        });
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dismiss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
        // Any dismissal, by the button or by back, ends the activity.
        setOnDismissListener(dialog -> activity.finish());
        // Throws NullPointerException if no overlay config has been loaded.
        page.loadDataWithBaseURL(null, config.getAdMarkup(), "text/html", "UTF-8", null);
    }
}
