package com.dorderio.adchoice;

import android.content.Context;
import android.net.Uri;

import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The full-screen video ad: asks the ad server for a VAST document, reads it, and either stores it
 * (caching on) or starts AdActivity's video with its media file, a VPAID creative first.
 */
final class VastAdLoader implements LoadCallback<String> {
    private static XmlParser xmlParser;
    private final Context context;
    private final Main main;
    private final AdListenerWrapper listener;

    VastAdLoader(Context context, Main main, AdListenerWrapper listener) {
        this.context = context;
        this.main = main;
        this.listener = listener;
    }

    static XmlParser getXmlParser() {
        return xmlParser;
    }

    final void requestAd() {
        start();
    }

    @Override
    public final void start() {
        HashMap<String, Object> targeting = new HashMap<>();
        targeting.put("supports", Settings.getCapabilities(context));
        targeting.put("placement_id", AdConfig.getPlacementId());
        if (AdConfig.isTestMode()) {
            // sdk_test is sent only in test mode. Otherwise the key is absent, not 0.
            targeting.put("sdk_test", 1);
        }
        // With no server address set, the video URL passed here is null.
        new Thread(new NetworkUtils(context, this, targeting, Url.getValue(Url.UrlKey.video, null), 0L, false), "vast").start();
    }

    /**
     * A JSON answer instead of VAST is the server's error answer.
     */
    @Override
    public final void onResult(boolean error, String answer) {
        if (error) {
            listener.onError(AdListener.ErrorType.NETWORK, answer);
        } else if (answer.contains("<VAST")) {
            parseVast(answer, AdConfig.isCachingEnabled());
        } else {
            JSONObject json = Settings.parseJSONObject(answer);
            // An answer that isn't JSON is reported with status 0 and the raw text as its message.
            listener.handleError(json == null ? 0 : json.optInt("status"), json == null ? answer : json.optString("message"));
        }
    }

    final void parseVast(String vast, boolean cache) {
        try {
            XmlParser parser = new XmlParser(new StringReader(vast));
            // With caching on, the raw document is stored and no media file is chosen.
            if (cache) {
                main.saveJson(AdConfig.AdType.video, vast);
                listener.onAdCached(AdConfig.AdType.video);
                return;
            }
            XmlParser.Creative video = parser.getCompanions().get("Linear");
            HashMap<String, String> mediaFile = video.getMediaFiles().get("VPAID");
            video.setVpaidCreative(mediaFile != null);
            if (mediaFile == null) {
                // Without a VPAID file, whichever entry the map yields first is played.
                mediaFile = video.getMediaFiles().values().iterator().next();
            }
            // Set before startVideo, so getXmlParser returns this document once the video starts.
            xmlParser = parser;
            AdActivity.startVideo(context, Uri.parse(mediaFile.get("url")), listener);
        } catch (XmlParser.VastException e) {
            listener.handleError(e.getCode(), e.getMessage());
        } catch (XmlParser.InvalidVastXML e) {
            listener.onError(AdListener.ErrorType.INTERNAL, e.getMessage());
        }
    }
}
