/*
 * Callbacks for an ad's lifecycle, plus errors reported with an ErrorType category and an
 * identifier string.
 */
package com.dorderio.adchoice;

public interface AdListener {
    enum ErrorType {
        INTEGRATION,
        INTERNAL,
        NO_FILL,
        NETWORK,
        PERMISSION_DENIED
    }

    void onAdLoading();

    void onAdLoaded();

    void onAdCached(AdConfig.AdType adType);

    void onError(ErrorType errorType, String errorId);

    void onAdClicked();

    void onAdExpanded();

    void onAdClosed();
}
