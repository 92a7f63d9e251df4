package com.dorderio.adchoice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start for full-screen ads. Creating it runs the integration check; loadAd asks the ad
 * server for an ad of a type, and with caching on, showCachedAd shows the one that was stored.
 */
public final class Main extends AdManagerBase {
    static Main main;
    static AdListenerWrapper messageHandler;
    static boolean isValidationInProgress;
    static boolean isIntegrationIssue = true;
    static IntegrationCheckTask validationTask;
    static long nextVideoAdCallTime;

    private final EnumMap<AdConfig.AdType, String> savedJson = new EnumMap<>(AdConfig.AdType.class);
    private final List<AdConfig.AdType> waiting = new ArrayList<>();
    private boolean smartwallAd;

    public Main(Activity activity, AdListener listener) {
        main = this;
        enableSDK(activity);
        messageHandler = new AdListenerWrapper(new Handler(Looper.getMainLooper()), listener);
        new Main$1(this, activity).start();
    }

    /**
     * A request made while the integration check runs waits for it; after a failed check it
     * reaches onError.
     */
    public void loadAd(AdConfig.AdType adType) {
        if (isValidationInProgress) {
            waiting.add(adType);
        } else if (isIntegrationIssue) {
            messageHandler.onError(AdListener.ErrorType.INTEGRATION, "Integration check failed");
        } else {
            new Main$2(this, adType, messageHandler).start();
        }
    }

    public void showCachedAd(AdConfig.AdType adType) {
        String json = savedJson.get(adType);
        if (json == null) {
            messageHandler.onError(AdListener.ErrorType.NO_FILL, "No cached ad: " + adType);
        } else {
            parseAdJson(json, messageHandler);
        }
    }

    /**
     * Runs once the integration check has passed: asks for the permissions the ads use, then
     * sends the requests that waited for the check.
     */
    final void startMain() {
        AdActivity.requestPermissions(context, messageHandler);
        for (AdConfig.AdType adType : waiting) {
            new Main$2(this, adType, messageHandler).start();
        }
        waiting.clear();
    }

    final void setNextVideoAdCall() {
        nextVideoAdCallTime = System.currentTimeMillis();
    }

    /**
     * Hands an ad answer on by its type: a VAST document to VastAdLoader, an app wall to
     * AppWallDialog, an overlay to AdActivity's overlay, anything else (interstitial, smartwall)
     * to AdLoader.
     */
    final void parseAdJson(String json, AdListenerWrapper listener) {
        try {
            if (json.contains("<VAST")) {
                new VastAdLoader(context, this, listener).parseVast(json, false);
                return;
            }
            JSONObject answer = new JSONObject(json);
            String type = answer.optString("type");
            if (type.equals(AdConfig.AdType.appwall.name())) {
                AppWallDialog.handleResponse(context, answer, listener);
            } else if (type.equals(AdConfig.AdType.overlay.name())) {
                Overlay.show(context, answer, listener);
            } else {
                new AdLoader(context, answer, listener);
            }
        } catch (JSONException e) {
            Log.logWarn("Invalid ad answer", e);
            listener.onError(AdListener.ErrorType.INTERNAL, "Invalid ad answer");
        }
    }

    final void saveJson(AdConfig.AdType adType, String json) {
        savedJson.put(adType, json);
    }

    final void deleteJson(AdConfig.AdType adType) {
        savedJson.remove(adType);
    }

    final void setSmartWallAd(boolean smartwallAd) {
        this.smartwallAd = smartwallAd;
    }

    final boolean isSmartwallAd() {
        return smartwallAd;
    }
}
