package com.dorderio.adchoice;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The app's settings for full-screen ads (test mode, caching, placement id), and one ad answer
 * read by load(): its markup, whether it needs the MRAID script, its window mode and the refresh
 * times after a click or a close.
 */
public final class AdConfig {
    public enum AdType {
        video, interstitial, smartwall, overlay, appwall
    }

    /**
     * Static, so each setting applies to every later request.
     */
    private static boolean testMode;
    private static boolean cachingEnabled;
    private static String placementId;

    private final JSONObject json;
    private int errorCode;
    private String errorMessage = "";
    private String adMarkup;
    private boolean mraid;
    private int fullScreenMode;
    private int clickRefreshTime;
    private int closeRefreshTime;

    public static void setTestMode(boolean testMode) {
        AdConfig.testMode = testMode;
    }

    public static void setCachingEnabled(boolean cachingEnabled) {
        AdConfig.cachingEnabled = cachingEnabled;
    }

    public static void setPlacementId(String placementId) {
        AdConfig.placementId = placementId;
    }

    static boolean isTestMode() {
        return testMode;
    }

    static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    static String getPlacementId() {
        return placementId;
    }

    AdConfig(Context context, JSONObject json) {
        this.json = json;
        // Read at construction, so the refresh times are available even when load throws.
        clickRefreshTime = json.optInt("click_refresh", 0);
        closeRefreshTime = json.optInt("close_refresh", 0);
    }

    /**
     * Reads the answer. An answer whose status is not 200, or that holds no ad, is an error
     * answer: its code and message are kept and IOException is thrown.
     */
    final void load() throws IOException {
        // A missing status becomes 0, which makes it an error. BannerParser defaults to 200
        // instead.
        errorCode = json.optInt("status", 0);
        errorMessage = json.optString("message", "");
        adMarkup = json.optString("ad", "");
        // A 200 status whose ad is missing or empty is also an error, and its message may be "".
        if (errorCode != 200 || adMarkup.isEmpty()) {
            throw new IOException("Ad answer " + errorCode + ": " + errorMessage);
        }
        // Only the value 1 means MRAID. When load throws, mraid and fullScreenMode keep their
        // earlier values.
        mraid = json.optInt("mraid", 0) == 1;
        fullScreenMode = json.optInt("fullscreen", 0);
    }

    final String getAdMarkup() {
        return adMarkup;
    }

    final boolean usesMraid() {
        return mraid;
    }

    final int getErrorCode() {
        return errorCode;
    }

    final String getErrorMessage() {
        return errorMessage;
    }

    final int getFullScreenMode() {
        return fullScreenMode;
    }

    final int getClickRefreshTime() {
        return clickRefreshTime;
    }

    final int getCloseRefreshTime() {
        return closeRefreshTime;
    }
}
