package com.dorderio.adchoice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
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
    /**
     * This starts true, so loadAd reports an INTEGRATION error until a check passes, except while
     * a check is running.
     */
    static boolean isIntegrationIssue = true;
    static IntegrationCheckTask validationTask;
    /**
     * Set to the current time on every video request.
     */
    static long nextVideoAdCallTime;

    private final EnumMap<AdConfig.AdType, String> savedJson = new EnumMap<>(AdConfig.AdType.class);
    /**
     * Requests made during the integration check. The list is emptied only by startMain, which
     * runs after a passing check.
     */
    private final List<AdConfig.AdType> waiting = new ArrayList<>();
    private boolean smartwallAd;

    /**
     * Each construction replaces the static main and messageHandler, so the newest instance
     * receives later static callbacks.
     */
    public Main(Activity activity, AdListener listener) {
        main = this;
        enableSDK(activity);
        // The wrapper is built with a main-looper Handler.
        messageHandler = new AdListenerWrapper(new Handler(Looper.getMainLooper()), listener);
        // start sets isValidationInProgress before the task runs, so a loadAd right after
        // construction is queued rather than sent.
        new IntegrationCheck(this, activity).start();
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
            new AdRequest(this, adType, messageHandler).start();
        }
    }

    public void showCachedAd(AdConfig.AdType adType) {
        // The saved answer is not removed here. The same ad can be shown again until deleteJson is
        // called for its type.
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
            new AdRequest(this, adType, messageHandler).start();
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
            // This is a substring test made before any JSON parsing. Any answer containing "<VAST"
            // goes to VastAdLoader.
            if (json.contains("<VAST")) {
                new VastAdLoader(context, this, listener).parseVast(json, false);
                return;
            }
            JSONObject answer = new JSONObject(json);
            // A missing type gives "", which falls through to AdLoader.
            String type = answer.optString("type");
            if (type.equals(AdConfig.AdType.appwall.name())) {
                AppWallDialog.handleResponse(context, answer, listener);
            } else if (type.equals(AdConfig.AdType.overlay.name())) {
                Overlay.show(context, answer, listener);
            } else {
                // The AdLoader is only constructed here and is not kept.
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

    static final class IntegrationCheck implements LoadCallback {
        final Activity activity;
        final Main main;

        IntegrationCheck(Main main, Activity activity) {
            this.main = main;
            this.activity = activity;
        }

        @Override
        public final void onResult(boolean error, Object data) {
            Boolean validationResponse = (Boolean) data;
            // Cleared before the result is read, so start can begin a new check whether or not
            // this one passed.
            Main.isValidationInProgress = false;
            // Data must be a Boolean; null throws here, after the flag is already cleared.
            boolean valid = validationResponse;
            if (valid) {
                Main.isIntegrationIssue = false;
                AdManagerBase.enableSDK(this.activity);
                Settings.refreshHashedTimestamp();
                // The SDK is enabled and the timestamp refreshed before startMain runs.
                this.main.startMain();
                return;
            }
            Main.isIntegrationIssue = true;
        }

        @Override
        public final void start() {
            Main.isValidationInProgress = true;
            // The task receives messageHandler, so a failed check also reaches the app's listener.
            Main.validationTask = new IntegrationCheckTask(this.activity, this, Main.messageHandler);
            Main.validationTask.execute();
        }
    }

    /**
     * Requests one ad of one type. start builds and sends the request, and onResult routes the
     * server's answer.
     */
    static final class AdRequest implements LoadCallback {
        /**
         * Mixed into decode indices (12 | 81 = 93, 12 | 210 = 222), so changing it changes the field
         * names read in onResult.
         */
        private static int keyBase = 12;

        AdRequest(Main main, AdConfig.AdType type, AdListenerWrapper listener) {
            this.main = main;
            this.adType = type;
            this.listener = listener;
        }

        @Override
        public final void start() {
            int key;
            String url;
            try {
                Url.getInstance(AdManagerBase.context);
                AdManagerBase.setNextAdCallTime(AdManagerBase.context);
                // Video ads are loaded through VastAdLoader and return early; every other type goes
                // out as one network request below.
                switch (this.adType) {
                    case video:
                        this.main.setNextVideoAdCall();
                        VastAdLoader vastLoader = new VastAdLoader(AdManagerBase.context, this.main, this.listener);
                        vastLoader.requestAd();
                        return;
                    case interstitial:
                        Url.UrlKey urlKey = Url.UrlKey.rmi;
                        key = -stringTable[39];
                        url = Url.getValue(urlKey, decode(39, key, key | 32));
                        break;
                    case smartwall:
                        url = Url.getValue(Url.UrlKey.smartwall, decode(98, -stringTable[39], stringTable[23]));
                        break;
                    case overlay:
                        url = Url.getValue(Url.UrlKey.ol, decode(166, -stringTable[39], stringTable[35]));
                        break;
                    case appwall:
                        url = Url.getValue(Url.UrlKey.appwall, decode(stringTable[19], -stringTable[39], 39));
                        break;
                    // Unknown types are reported to the listener, then requested as smartwall, so a
                    // request is still sent.
                    default:
                        this.listener.onError(AdListener.ErrorType.INTEGRATION, new StringBuilder("Invalid AdType, setting to default: ").append(AdConfig.AdType.smartwall).toString());
                        url = Url.getValue(Url.UrlKey.smartwall, decode(98, -stringTable[39], stringTable[23]));
                        break;
                }
                HashMap<String, Object> targeting = new HashMap<>();
                targeting.put(decode(83, -stringTable[9], stringTable[12]), decode(228, stringTable[30], stringTable[0]));
                targeting.put("supports", Settings.getCapabilities(AdManagerBase.context));
                targeting.put("placement_type", "fullpage");
                // cache mirrors AdConfig.isCachingEnabled(). sdk_test is only sent in test mode
                // and is absent otherwise.
                if (AdConfig.isCachingEnabled()) {
                    targeting.put("cache", 1);
                } else {
                    targeting.put("cache", 0);
                }
                if (AdConfig.isTestMode()) {
                    targeting.put("sdk_test", 1);
                }
                // The result of this request comes back to onResult on this same object, on the thread
                // started here.
                NetworkUtils adServer = new NetworkUtils(AdManagerBase.context, this, targeting, url, 0L, true);
                // Every non-video type uses this same thread name.
                new Thread(adServer, "SmartWall").start();
            } catch (Exception e) {
                // An exception here is only logged, so the listener gets no callback for this
                // request.
                Log.logError(new StringBuilder("Error while calling ").append(this.adType).toString(), e);
            }
        }

        @Override
        public final void onResult(boolean hasError, Object data) {
            String type;
            String message;
            int status;
            String adResponse = (String) data;
            Log.logInfo(this.adType + " json: " + adResponse);
            try {
                if (hasError) {
                    this.listener.onError(AdListener.ErrorType.NETWORK, adResponse);
                } else if (adResponse.contains("<VAST")) {
                    // With caching, a VAST answer goes to parseVast with true. Without caching, it
                    // goes through parseAdJson, which calls parseVast with false.
                    if (AdConfig.isCachingEnabled()) {
                        VastAdLoader vastLoader = new VastAdLoader(AdManagerBase.context, this.main, this.listener);
                        vastLoader.parseVast(adResponse, true);
                        return;
                    }
                    this.main.parseAdJson(adResponse, this.listener);
                } else {
                    JSONObject jobj = new JSONObject(adResponse);
                    // Missing or null fields fall back to status 0 and empty strings, so the success
                    // test below fails and handleError receives them.
                    if (jobj.isNull(decode(keyBase | 81, stringTable[134], stringTable[151]))) {
                        status = 0;
                    } else {
                        status = jobj.getInt(decode(keyBase | 81, stringTable[134], stringTable[151]));
                    }
                    if (jobj.isNull(decode(keyBase | 210, stringTable[4], stringTable[32]))) {
                        message = "";
                    } else {
                        message = jobj.getString(decode(keyBase | 210, stringTable[4], stringTable[32]));
                    }
                    if (jobj.isNull(decode(217, stringTable[200], stringTable[151]))) {
                        type = "";
                    } else {
                        type = jobj.getString(decode(217, stringTable[200], stringTable[151]));
                    }
                    // Success needs status 200, a "Success" message in any case, and a non-empty type.
                    if (status == 200 && message.equalsIgnoreCase("Success") && !type.equals("")) {
                        // Without caching the ad is parsed at once; with caching it is stored and
                        // reported as cached instead.
                        if (!AdConfig.isCachingEnabled()) {
                            this.main.parseAdJson(adResponse, this.listener);
                        } else if (type.equalsIgnoreCase(decode(146, stringTable[15], stringTable[134]))) {
                            Log.logWarn("Landing page ad not supported in this version");
                            this.listener.onError(AdListener.ErrorType.INTERNAL, decode(147, 42, stringTable[200]));
                        } else {
                            // Stored per type, replacing any earlier cached answer of the same
                            // type.
                            this.main.saveJson(this.adType, adResponse);
                            this.listener.onAdCached(this.adType);
                            // Only smartwall ads set the smartwall flag.
                            if (this.adType == AdConfig.AdType.smartwall) {
                                this.main.setSmartWallAd(true);
                            }
                        }
                    } else {
                        this.listener.handleError(status, message);
                    }
                }
            } catch (Exception e1) {
                Log.logError("Error: ", e1);
                this.listener.onError(AdListener.ErrorType.INTERNAL, "Error occurred while loading ad.");
            }
        }

        /**
         * All decode calls share this table. Editing one entry can change several decoded field
         * names and URL keys at once.
         */
        private static final byte[] stringTable = {8, 23, -106, -7, 6, -6, -10, -3, -63, -17, -6, 44, 9, -13, -65, 45, 2, 3, -8, -1,
                -8, -17, -64, 47, 6, -8, -68, 44, 9, -6, 1, -28, 5, -6, -67, 50, -8, 9, -17, -11, -60, 60, -14, 2, 6, -6,
                -10, -3, -63, -17, -6, 44, 9, -13, -65, 45, 2, 3, -8, -1, -8, -17, -64, 47, 6, -8, -68, 56, -1, -23, 2, -11,
                -59, 56, -1, -23, 2, -11, -9, -3, -7, -8, 5, -6, -68, 60, -14, 2, -7, 7, -6, -15, 7, -25, 15, -1, -15, -17,
                -5, -25, 13, -5, -8, 6, -6, -10, -3, -63, -17, -6, 44, 9, -13, -65, 45, 2, 3, -8, -1, -8, -17, -64, 47, 6,
                -8, -68, 55, -2, -71, 50, -8, 9, -17, -1, 0, -21, 7, -5, -5, -17, 5, -17, -14, 5, -17, -3, 9, -75, 60, -14,
                2, 4, 31, 2, -27, 5, -9, -11, -74, 59, -3, -74, 76, -19, -8, -4, -2, 7, -23, -7, -60, 6, -6, -10, -3, -63,
                -17, -6, 44, 9, -13, -65, 45, 2, 3, -8, -1, -8, -17, -64, 47, 6, -8, -68, 58, 1, -23, 7, -12, -17, 18, -30,
                -3, 9, -74, 58, 1, -23, 7, -12, -17, 18, -30, -3, -7, -8, 5, -6, -68, 60, -14, 2, -3, 10, -1, -15, -17, -14,
                8, -6, -24, 0, -8, -15, -12, -1, -15, 8, -14, -7, -1, -14};
        final AdConfig.AdType adType;
        final AdListenerWrapper listener;
        final Main main;

        // Rebuilds a string from the byte table: each character is the previous one plus a stored delta plus 6.
        private static String decode(int index, int offset, int length) {
            byte[] table = stringTable;
            // The first output byte is always 115 minus offset.
            int value = 115 - offset;
            // The result has length + 2 bytes; deltas are read from the table starting at index + 5.
            length += 2;
            index += 4;
            int pos = 0;
            byte[] out = new byte[length];
            // For example, length 3 gives a 5-byte result whose last slot is 4.
            length--;
            int previous = 0;
            int delta = 0;
            boolean store;
            if (table == null) {
                previous = length;
                delta = value;
                store = false;
            } else {
                store = true;
            }
            while (true) {
                if (store) {
                    index++;
                    out[pos] = (byte) value;
                    if (pos == length) {
                        // The zero high byte maps each byte to a char from 0 to 255; intern returns
                        // one shared instance per distinct string.
                        return new String(out, 0).intern();
                    }
                    previous = value;
                    delta = table[index];
                    pos++;
                    store = false;
                    continue;
                }
                // For example, previous 100 and delta -3 give 103.
                value = previous + delta + 6;
                store = true;
            }
        }
    }
}
