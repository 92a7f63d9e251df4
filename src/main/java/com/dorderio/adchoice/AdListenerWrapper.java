package com.dorderio.adchoice;

import android.os.Handler;

import java.util.UUID;

/**
 * Hands each callback to the app's listener on the handler's thread. A null listener is allowed
 * and hears nothing.
 */
final class AdListenerWrapper {
    private final Handler handler;
    private final AdListener listener;
    /**
     * Random per wrapper and fixed for its life.
     */
    private final String requestId = UUID.randomUUID().toString();

    AdListenerWrapper(Handler handler, AdListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * A call is always queued on the handler, even from the handler's own thread, so it never runs
     * inline.
     */
    private void post(Runnable call) {
        if (listener != null) {
            handler.post(call);
        }
    }

    final void onAdLoading() {
        post(() -> listener.onAdLoading());
    }

    final void onAdLoaded() {
        post(() -> listener.onAdLoaded());
    }

    final void onAdClosed() {
        post(() -> listener.onAdClosed());
    }

    final void onAdCached(AdConfig.AdType adType) {
        post(() -> listener.onAdCached(adType));
    }

    final void onError(AdListener.ErrorType errorType, String errorId) {
        post(() -> listener.onError(errorType, errorId));
    }

    /**
     * An error code from the ad server: 204 means no ad to show, anything else is internal.
     */
    final void handleError(int code, String message) {
        // For example, 204 becomes NO_FILL. 0, which BannerRequest uses for a missing code,
        // becomes INTERNAL.
        onError(code == 204 ? AdListener.ErrorType.NO_FILL : AdListener.ErrorType.INTERNAL, message);
    }

    final String getRequestId() {
        return requestId;
    }
}
