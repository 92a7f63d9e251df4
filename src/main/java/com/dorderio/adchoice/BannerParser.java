package com.dorderio.adchoice;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a banner answer: its type and media type, the HTML or image creatives' URLs, the size in
 * dp, the refresh time in seconds, whether it needs the MRAID script, its click link and its
 * impression trackers.
 */
final class BannerParser {
    private final Context context;
    private final JSONObject json;
    private String adType;
    private String mediaType;
    private List<String> htmlUrls = new ArrayList<>();
    private List<String> imageUrls = new ArrayList<>();
    private List<String> impressionUrls = new ArrayList<>();
    private String clickUrl;
    private int width;
    private int height;
    private int refreshTime;
    private boolean requiresJs;
    private int errorCode;
    private String errorMessage;

    BannerParser(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
    }

    /**
     * An answer whose status is not 200 is an error answer: its code and message are kept and
     * IOException is thrown. An answer without a type throws JSONException.
     */
    final void parse() throws IOException, JSONException {
        // A missing status becomes 200, so only an explicit non-200 value fails.
        errorCode = json.optInt("status", 200);
        errorMessage = json.optString("message", "");
        if (errorCode != 200) {
            throw new IOException("Banner answer " + errorCode + ": " + errorMessage);
        }
        // The status is checked before the type. A missing banner_type throws JSONException, and
        // the fields after it keep their earlier values.
        adType = json.getString("banner_type");
        mediaType = json.optString("media_type", AdViewBase.BANNER_TYPE_IMAGE);
        // A missing key, or a null array from Settings, gives an empty list.
        htmlUrls = list("html");
        imageUrls = list("images");
        impressionUrls = list("impressions");
        clickUrl = json.optString("click_url", null);
        // The default width depends on whether the device is a tablet. The default height is the
        // mobile height on every device.
        width = json.optInt("width", getDefaultWidth(context));
        height = json.optInt("height", AdViewBase.BANNER_HEIGHT_MOBILE);
        // 0 when absent. Only a js value of exactly 1 sets requiresJs.
        refreshTime = json.optInt("refresh", 0);
        requiresJs = json.optInt("js", 0) == 1;
    }

    private List<String> list(String name) {
        String[] values = json.has(name) ? Settings.getJsonStringArray(name, json) : null;
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    static int getDefaultWidth(Context context) {
        return Settings.isTablet(context) ? AdViewBase.BANNER_WIDTH_TABLET : AdViewBase.BANNER_WIDTH_MOBILE;
    }

    final String getAdType() {
        return adType;
    }

    final String getMediaType() {
        return mediaType;
    }

    /**
     * Returns the parser's own lists, not copies.
     */
    final List<String> getHtmlUrls() {
        return htmlUrls;
    }

    final List<String> getImageUrls() {
        return imageUrls;
    }

    final List<String> getImpressionUrls() {
        return impressionUrls;
    }

    final String getClickUrl() {
        return clickUrl;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final int getRefreshTime() {
        return refreshTime;
    }

    final boolean requiresJs() {
        return requiresJs;
    }

    final int getErrorCode() {
        return errorCode;
    }

    final String getErrorMessage() {
        return errorMessage;
    }
}
