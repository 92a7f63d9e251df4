/*
 * Shows a banner ad inside this FrameLayout-based view. It fetches ad responses on a repeating
 * Timer and turns each one into a web, rich-media or VAST/VPAID child view, which replaces the
 * previous ad with optional fade animations. The constructors run init, whose response sets
 * placementType and clears isAnyIssue. After that, loadAd, window attach and window focus start
 * the Timer, whose task calls getAd; getAd checks its gates and then starts a BannerRequest. JSON
 * responses go through parseAd and XML responses through parseVastAd, which route to loadBannerAd,
 * loadRichMediaAd or loadVastAd. UI changes go through handler messages keyed by visibility
 * constants and by 2 for removing old children, while detaching or stopAd cancels the Timer and
 * tears the children down.
 */
package com.dorderio.adchoice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdView extends AdViewBase {

    /**
     * Shared by every instance. The XML constructor always wraps it, and the Activity constructor
     * wraps it when no listener is passed. The wrapper captures it when the view is built, so
     * setAdListener only affects views constructed afterwards.
     */
    private static AdListener adListener;
    boolean debug = false;
    boolean isAnyIssue = true;
    /**
     * Default refresh period in seconds. It is multiplied by 1000 for Timer periods and is the
     * fallback whenever a refresh time of zero or less is given.
     */
    static final int REFRESH_AD = 45;
    int adRefreshTime = REFRESH_AD;
    boolean isAdRequestInProgress = false;
    /**
     * Wall-clock milliseconds of the last fetch stamp. With 0, getAd's age check passes at once,
     * because the difference to the current time is huge; stopAd resets it to 0 and stopAbstractAd
     * stamps the current time.
     */
    long lastAdFetchedTime = 0;
    /**
     * Gate checked first by getAd. It is cleared while a video is being prepared or played and by
     * stopAd/removeAd; loadAd and the video failure paths set it again.
     */
    boolean canFetchAd = true;
    Thread adThread;
    Drawable bannerBgDrawable;
    /**
     * Pixel size used by onMeasure and for layout params. The dp pair below is what
     * AbstractWebView receives. resizeBanner rewrites all four, and the initial 320x50 values
     * apply only until it runs.
     */
    private int width = 320;
    private int height = 50;
    private int widthDp = 320;
    private int heightDp = 50;
    private Timer timer;
    private String placementType;
    private final Activity activity;
    /**
     * Children that were present before a new ad was added. The handler's message 2 removes them,
     * so the old ad stays on screen until the new one is ready.
     */
    private List<View> oldViews = new ArrayList<>();
    private BannerParser banner360Parser;
    /**
     * Starts with the same decoded value that createAnimation compares against, so fade animations
     * are active unless this field is changed.
     */
    protected String bannerAnimation = decode(-ENCODED[36], 1094, ENCODED[454]);
    private boolean isVastAd;
    private MraidView mraidView;
    private AbstractWebView abstractWebView;
    final boolean isInlineAd;
    final AdListenerWrapper messageHandler;
    final String banner_type;
    /**
     * Static, so one flag covers all instances. While it is true, loadAd does not create a Timer.
     */
    static boolean isValidationInProgress = false;
    boolean isStartAdCalled = false;
    /**
     * Static flag. The non-inline constructor and attach set it, detach of a non-inline view
     * clears it, and inline views never change it.
     */
    private static boolean adShowing;
    private XmlParser xmlParser;
    private Url url;

    private String videoUrl;
    /**
     * Shared registry: each attached view adds its own videoAdListener and removes it again on
     * detach.
     */
    private static ArrayList<IVast.VideoAdListener> videoAdListeners = new ArrayList<IVast.VideoAdListener>();
    private boolean wasAdInfoAdded = false;
    private VpaidLayout vpaidLayout;
    private boolean isIconReady = false;
    AdChoiceIcon adChoicesHelper;

    /**
     * Takes effect only for views created later, since each constructor wraps the listener at that
     * moment.
     */
    public static void setAdListener(AdListener adListener) {
        AdView.adListener = adListener;
    }

    /**
     * Fetches the mobile utility response.
     * isAnyIssue starts true and is cleared as soon as the JSON parses, even when placementType
     * then turns out empty. While it stays true, loadAd and actionOnViewChanges schedule nothing.
     */
    @Override
    protected final synchronized void init() throws Exception {
        // start builds the request, and NetworkTask receives this same callback to deliver the
        // response to onResult.
        LoadCallback callback = new LoadCallback<String>() {
            @Override
            public final void onResult(boolean error, String value) {
                if (!error) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        isAnyIssue = false;
                        placementType = jsonObject.optString(decode(ENCODED[67], ENCODED[53], ENCODED[67]));

                        // optString never returns null, so only the empty case can match;
                        // placementType is then stored as null.
                        if (placementType == null || placementType.isEmpty()) {
                            messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[5], ENCODED[5] | 0x6c8, -ENCODED[67]));
                            placementType = null;
                        }
                    } catch (Exception e) {
                        // an unreadable response leaves the view without a placement
                        messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[5], ENCODED[5] | 0x6c8, -ENCODED[67]));
                    }
                } else {
                    // A failed request leaves isAnyIssue true, so no Timer is ever scheduled for
                    // this view.
                    isAnyIssue = true;
                    messageHandler.onError(AdListener.ErrorType.NETWORK, decode(ENCODED[1054], 265, ENCODED[1054]));
                }
            }

            @Override
            public final void start() {
                String mobileUtilityUrl = url.getMobileUtilityUrl();
                String parameters = Settings.getAllParameters(getContext(), false, isInlineAd);
                // The URL and the parameters are joined with no separator, and both must be
                // non-empty; otherwise it is reported as an integration error and nothing is sent.
                if (mobileUtilityUrl != null && !mobileUtilityUrl.isEmpty() && parameters != null && !parameters.isEmpty()) {
                    new NetworkTask(this, mobileUtilityUrl+parameters).execute();
                } else {
                    isAnyIssue = true;
                    messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[5], ENCODED[5] | 0x6c8, -ENCODED[67]));
                }
            }
        };
        // Until onResult runs, isAnyIssue keeps its initial true value, so a loadAd call made
        // before the response arrives schedules nothing.
        callback.start();
    }

    /**
     * Constructor used when the view is instantiated programmatically.
     * To load an ad the method loadAd() has to be called explicitly.
     */
    public AdView(Activity activity, AdListener listener) {
        // Builds an inline view; when listener is null, the static adListener is wrapped instead.
        super(activity);

        Log.logInfo(decode(ENCODED[1545], 1716, ENCODED[1054])+ Settings.buildSeed());
        this.activity = activity;
        isInlineAd = true;
        banner_type = decode(ENCODED[114], 1050, -ENCODED[105]);
        // Must run before any fetch, because getAd refuses to request ads unless the SDK is
        // enabled for this context.
        AdManagerBase.enableSDK(getContext());
        if (listener != null) {messageHandler = new AdListenerWrapper(handler, listener);}
        else {messageHandler = new AdListenerWrapper(handler, adListener);}

        // Any exception from the URL lookup, init or the integration check marks the view as
        // unusable through isAnyIssue.
        try {
            url = Url.getInstance(getContext());
            init();
            new BannerIntegrationCheck(this).start();
        } catch (Exception e) {
            isAnyIssue = true;
            messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[5], ENCODED[5] | 0x6c8, -ENCODED[67]));
            Log.logWarn(decode(ENCODED[263] - 1, 1126, -ENCODED[233]), e);
        }
    }

    /**
     * Constructor used when the view is instantiated from XML.
     */
    public AdView(Context context, AttributeSet attrs) {
        // Inline view created from layout XML. The context must be an Activity, because the cast
        // below happens before the try block and would fail first.
        super(context, attrs);
        Log.logInfo(decode(ENCODED[1054], ENCODED[1054] | 0x5c0, ENCODED[1054])+ Settings.buildSeed());
        this.activity = (Activity) context;
        AdManagerBase.enableSDK(getContext());
        messageHandler = new AdListenerWrapper(handler, adListener);
        isInlineAd = true;
        banner_type = decode(ENCODED[114], 1050, -ENCODED[105]);

        try {
            url = Url.getInstance(getContext());
            init();
            new BannerIntegrationCheck(this).start();
        } catch (Exception e) {
            isAnyIssue = true;
            messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[5], ENCODED[5] | 0x6c8, -ENCODED[67]));
            Log.logWarn(decode(ENCODED[263] - 1, 1126, -ENCODED[233]) , e);
        }
    }

    /**
     * Non-inline view. It sends no init request and clears isAnyIssue directly so that timers can
     * start. It begins hidden and keeps the current background so that setBackGround can restore
     * it on each new ad.
     */
    AdView(Activity activity, String banner_type, AdListenerWrapper messageHandler) {
        super(activity);
        adShowing = true;
        this.activity = activity;
        isTestMode = AdConfig.isTestMode();
        this.banner_type = banner_type;
        isInlineAd = false;
        isAnyIssue = false;
        this.messageHandler = messageHandler;
        adRefreshTime = REFRESH_AD;

        setVisibility(GONE);
        // Only this constructor captures a background, so in inline views setBackGround applies a
        // null drawable.
        bannerBgDrawable = getBackground();

        setClickable(true);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        // Only non-inline views get adChoicesHelper; in inline views it stays null, and
        // adChoiceListener then falls back to AdChoiceIcon.getInstance.
        adChoicesHelper = AdChoiceIcon.getInstance(activity, adChoiceListener);
        isIconReady = adChoicesHelper.isLoaded();
    }

    /**
     * Enables the banner to fetch and show ads.
     */
    @Override
    public final void loadAd() {
        try {
            // Set before the checks, so later attach and focus events still start the Timer even
            // if this call returns early.
            isStartAdCalled = true;

            if (isWindowDetached) {
                messageHandler.onError(AdListener.ErrorType.INTEGRATION,
                        decode(ENCODED[1914], 1293, -ENCODED[233]));
                return;
            }

            // A Timer is created only if none exists, and loadAd does not reschedule an existing
            // one. Example: with the default 45, the first getAd runs after 1000 ms and then every
            // 45000 ms; getAd itself still skips if the last fetch was too recent.
            if (!isAnyIssue && !isValidationInProgress) {
                canFetchAd = true;
                if (timer == null) {
                    timer = new Timer();
                    TimerTask refreshTask = new TimerTask() {
                        @Override
                        public final void run() {
                            getAd();
                        }
                    };
                    //schedule the timer, after one second the TimerTask will run every adRefreshTime seconds
                    timer.scheduleAtFixedRate(refreshTask, 1000, adRefreshTime * 1000L);
                }
            }

        } catch (Exception e) {
            Log.logWarn(decode(ENCODED[168], 836, ENCODED[321]), e);
            messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[22], ENCODED[20], -ENCODED[67]));
        }
    }

    /**
     * Cancels the {@link Timer} for refreshing the ad.
     * Then, tell Android UI thread to remove the content of this view from it.
     */
    @Override
    public final void stopAd() {
        try {
            isStartAdCalled = false;
            // removeAd cancels the Timer and removes the ad children before the view is hidden and
            // the listener is told the ad closed.
            removeAd();

            handler.sendEmptyMessage(GONE);
            messageHandler.onAdClosed();
            // Resetting to 0 lets the next loadAd fetch on the first tick instead of waiting out
            // the period; canFetchAd stays false until loadAd sets it again.
            lastAdFetchedTime = 0;
            canFetchAd = false;
        } catch (Exception e) {
            Log.logWarn(decode(ENCODED[168], ENCODED[168] << 2, ENCODED[188]), e);
            messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[6], 841, -ENCODED[67]));
        }
    }

    @Override
    protected final void loadBannerAd() {
        // With no parser there is nothing to show, so the view is emptied and hidden. With neither
        // HTML nor image URLs, an error is reported and the current ad stays.
        try {
            if (isWindowDetached) {
                Log.logWarn(decode(ENCODED[1914], 1424, ENCODED[769]));
                return;
            }
            setBackGround();
            if (banner360Parser != null) {
                if (banner360Parser.getHtmlUrls().isEmpty() && banner360Parser.getImageUrls().isEmpty()) {
                    Log.logWarn(decode(ENCODED[545], 173, ENCODED[595]));
                    messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
                } else {
                    destroyOldAd();
                    // Sized in dp from resizeBanner; the context must be an Activity for this
                    // cast.
                    abstractWebView = new AbstractWebView((Activity) getContext(), widthDp, heightDp, handler, banner360Parser, this);

                    // Runs before addView so that only the previous children are recorded in
                    // oldViews; otherwise the new ad would also be removed by message 2.
                    animateOldViews();
                    Animation animation = createAnimation(false);
                    if (animation != null) {
                        abstractWebView.startAnimation(animation);
                    }

                    Log.logInfo(decode(-ENCODED[461], 497, ENCODED[62]));
                    messageHandler.onAdLoading();
                    addView(abstractWebView);
                }
            } else {
                removeAllViews();
                Log.logInfo(decode(-ENCODED[771], 938, -ENCODED[233]));
                setVisibility(GONE);
            }
        } catch (Exception e) {
            Log.logInfo(decode(-ENCODED[233], 1542, -ENCODED[67]), e);
        }
    }

    @Override
    protected final void loadRichMediaAd() {
        // Same flow as loadBannerAd, but the listener hears onAdLoading before the MraidView is
        // built, and the view is added without resizing its params.
        try {
            if (isWindowDetached) {
                Log.logWarn(decode(ENCODED[1914], 1424, ENCODED[769]));
                return;
            }
            setBackGround();

            if (banner360Parser != null) {
                if (banner360Parser.getHtmlUrls().isEmpty() && banner360Parser.getImageUrls().isEmpty()) {
                    Log.logWarn(decode(ENCODED[545], 173, ENCODED[595]));
                    messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
                } else {
                    destroyOldAd();

                    Log.logInfo(decode(ENCODED[620], 188, ENCODED[1103]));

                    messageHandler.onAdLoading();
                    mraidView = new MraidView(getContext(), this, banner360Parser, messageHandler);
                    animateOldViews();
                    Animation animation = createAnimation(false);
                    if (animation != null) {
                        mraidView.startAnimation(animation);
                    }

                    addView(mraidView);
                }
            } else {
                removeAllViews();
                Log.logInfo(decode(-ENCODED[771], 938, -ENCODED[233]));
                setVisibility(GONE);
            }

        } catch (Exception e) {
            Log.logInfo(decode(-ENCODED[233], 1542, -ENCODED[67]), e);
        }
    }

    /**
     * Clears the previous ad before a new one is added. Web and MRAID views are removed and
     * destroyed only when they report being loaded, while the VPAID layout and info icon are
     * removed whenever present. Removal uses detach plus removeDetachedView with no animation.
     */
    private void destroyOldAd() {
        try {
            removeClose();

            // Reset so that the next VISIBLE message adds a fresh info icon for the new ad.
            wasAdInfoAdded = false;
            //  remove vpaid view if exist
            if (vpaidLayout != null) {
                detachViewFromParent(vpaidLayout);
                removeDetachedView(vpaidLayout, false);
            }
            //  remove abstract web view if exist
            if (abstractWebView != null && abstractWebView.isLoaded()) {
                detachViewFromParent(abstractWebView);
                removeDetachedView(abstractWebView, false);

                abstractWebView.destroy();
            }
            //  remove mraid view if exist
            if (mraidView != null && mraidView.isLoaded()) {
                detachViewFromParent(mraidView);
                removeDetachedView(mraidView, false);
                mraidView.destroy();
            }

            if (adChoice != null) {
                detachViewFromParent(adChoice);
                removeDetachedView(adChoice, false);
            }

        } catch (Exception e) {
            Log.logError(decode(32, 1806, -ENCODED[67]), e);
        }
    }

    /**
     * Shows a VPAID/VAST video from a local path or a remote URL. It returns after starting
     * playback and otherwise falls through to getAd to request another ad.
     */
    private void loadVastAd(String videoUrl) {
        try {
            if (isWindowDetached) {
                Log.logWarn(decode(ENCODED[1914], 1424, ENCODED[769]));
                return;
            }
            // While another video plays, the URL is stored, and videoAdListener loads it once that
            // video reports completion.
            if (VpaidLayout.isVpaidPlaying || AdActivity.isAdShowing()) {
                this.videoUrl = videoUrl;
                return;
            }

            setBackGround();

            if (xmlParser != null) {
                canFetchAd = false;

                // Height comes from the companion's player height plus the content-bar height when
                // a content bar is present. Example: player height 250 with content bar height 30
                // gives 280 dp, before resizeBanner fits it to the display.
                int defaultWidth = BannerParser.getDefaultWidth(getContext());
                XmlParser.AdParamsParser adParams = ((XmlParser.Creative) xmlParser.getCompanions().get(decode(ENCODED[1037], 1009, -ENCODED[1256]))).getAdParams();
                int defaultHeight = adParams.getPlayerHeight();

                if (adParams.getContentBar() > 0) {
                    defaultHeight += adParams.getContentBarHeight();
                }

                resizeBanner(defaultWidth, defaultHeight);

                destroyOldAd();

                Log.logInfo(decode(ENCODED[545], 1139, ENCODED[769]));
                vpaidLayout = new VpaidLayout((Activity) getContext(), xmlParser, handler, Uri.parse(videoUrl), this, null, messageHandler);

                // When this runs on the handler's thread, both messages are handled only after
                // this method returns, so the children recorded by animateOldViews below are still
                // removed by message 2.
                handler.sendEmptyMessage(VISIBLE);
                handler.sendEmptyMessage(2);

                // Full width at the computed pixel height, anchored to the bottom centre of this
                // view.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.setMargins(0, 0, 0, 0);
                vpaidLayout.setPadding(0, 0, 0, 0);
                vpaidLayout.setLayoutParams(params);

                animateOldViews();
                addView(vpaidLayout);

                Log.logInfo(decode(ENCODED[76], 1660, -ENCODED[461]));
                messageHandler.onAdLoading();
                vpaidLayout.start();
                return;
            } else {
                // No parsed VAST data: the view is emptied and fetching is allowed again, then
                // getAd runs below.
                removeAllViews();
                Log.logInfo(decode(ENCODED[823], 572, -ENCODED[233]));
                setVisibility(GONE);
                canFetchAd = true;
            }
        } catch (Exception e) {
            isVastAd = false;
            Log.logError(decode(ENCODED[545], 120, ENCODED[321]), e);
            canFetchAd = true;
        }

        getAd();
    }

    @Override
    protected final synchronized void getAd() {
        // The gates run in order: fetching allowed, no video or full-screen ad showing, SDK
        // enabled, no request in flight, window attached, and the refresh period elapsed.
        if (!canFetchAd || debug) {
            return;
        }
        if (VpaidLayout.isVpaidPlaying || AdActivity.isAdShowing()) {
            return;
        }
        if (!AdManagerBase.isSDKEnabled(getContext())) {
            messageHandler.onError(AdListener.ErrorType.INTEGRATION, decode(ENCODED[1914], 718, ENCODED[123]));
            return;
        }
        if (isAdRequestInProgress) {
            return;
        }
        if (isWindowDetached) {
            Log.logWarn(decode(-ENCODED[771], 1231, -ENCODED[233]));
            return;
        }
        // Whole seconds since the last stamp. Example: a fetch 30 s ago with adRefreshTime 45
        // gives 30 < 45, so the tick is skipped.
        long secondsSinceFetch = (System.currentTimeMillis() - lastAdFetchedTime) / 1000;
        if (secondsSinceFetch < adRefreshTime) {
            return;
        }
        synchronized (this) {
            // When online, BannerRequest makes the banner request and handles its answer.
            if (NetworkUtils.isOnline(getContext())) {
                new BannerRequest(this).start();
            } else {
                messageHandler.onError(AdListener.ErrorType.NETWORK, decode(ENCODED[1054], 265, ENCODED[1054]));
            }
        }
    }

    /**
     * Parses a VAST XML response and routes its chosen media file. isVastAd is set before parsing,
     * so measuring and touch handling treat the view as a video ad even if parsing then fails.
     */
    final void parseVastAd(String xmlResponse) {
        try {
            if (isWindowDetached) {
                Log.logWarn(decode(ENCODED[1914], 1424, ENCODED[769]));
                return;
            }

            isVastAd = true;
            StringReader stringReader = new StringReader(xmlResponse);
            xmlParser = new XmlParser(stringReader);

            XmlParser.Creative creative = (XmlParser.Creative) xmlParser.getCompanions().get(decode(ENCODED[1037], 1009, -ENCODED[1256]));
            HashMap mediaFileMap;
            // A VPAID media-file map is preferred when present; the creative is flagged so that
            // downloadVideo can skip the download.
            if (creative.getMediaFiles().containsKey(decode(ENCODED[687], 1154, ENCODED[168]))) {
                mediaFileMap = (HashMap) creative.getMediaFiles().get(decode(ENCODED[687], 1154, ENCODED[168]));
                Log.logInfo(decode(ENCODED[34], 527, ENCODED[298]));
                creative.setVpaidCreative(true);
            } else {
                mediaFileMap = (HashMap) creative.getMediaFiles().get(decode(ENCODED[608], 908, -ENCODED[1256]));
                creative.setVpaidCreative(false);
            }

            // If a key is missing, get returns null and toString throws, which lands in the
            // generic Exception branch below.
            String videoUrl = mediaFileMap.get(decode(ENCODED[608], 1338, ENCODED[1103])).toString();
            String mimeType = mediaFileMap.get(decode(ENCODED[1169], 1346, ENCODED[17])).toString();

            if (videoUrl != null && !videoUrl.equals("")) {
                // Media of the matched MIME type goes through downloadVideo; anything else is
                // posted to loadVastAd with the URL as given.
                if (mimeType != null && mimeType.equals(decode(ENCODED[920], 1895, ENCODED[1]))) {
                    canFetchAd = false;
                    downloadVideo(videoUrl, creative.isVpaidCreative());
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            canFetchAd = false;
                            // The method's local videoUrl is used here, not the field of the same
                            // name.
                            loadVastAd(videoUrl);
                        }
                    });
                }
            } else {
                Log.logError(decode(ENCODED[595], ENCODED[595] | 0x103, -ENCODED[233]) + videoUrl);
            }
        } catch (XmlParser.VastException ve) {
            messageHandler.handleError(ve.getCode(), ve.getMessage());
            Log.logError(ve.getMessage());
        } catch(XmlParser.InvalidVastXML xml) {
            messageHandler.onError(AdListener.ErrorType.INTERNAL, xml.getMessage());
            Log.logInfo(decode(ENCODED[920], 110, ENCODED[1]), xml);
        } catch(Exception e) {
            messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
            Log.logInfo(decode(ENCODED[920], 110, ENCODED[1]), e);
        } catch(Throwable e) {
            messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
            Log.logError(decode(ENCODED[123], 374, ENCODED[1]), e);
        }
    }

    @Override
    protected final void parseAd(JSONObject jsonResponse, String stringResponse) {
        try {
            isVastAd = false;
            // Cleared first so that a failing constructor does not leave the previous ad's parser
            // in place.
            banner360Parser = null;
            banner360Parser = new BannerParser(getContext(), jsonResponse);
            banner360Parser.parse();
            resizeBanner(banner360Parser.getWidth(), banner360Parser.getHeight());                  // make this device compatible
            handler.post(new Runnable() {
                private final byte[] localBytes = {87, 77, -85, 4, -11, -2, -11, 4, 30, 1, -28, 4, -10, -12, -75, 58, -4,
                        -75, 75, -20, -9, -5, -3, 6, -24, -8, -61, -16, -13, -2, -16, 7, -15, -8, -2, -15};
                private int localSeed = 36;

                @Override
                public final void run() {
                    // One ad type goes through the rich-media check of two allowed media types,
                    // with other media types reported as errors; every other ad type goes to
                    // loadBannerAd.
                    if (banner360Parser.getAdType().equals(decodeLocal(localBytes[31], localSeed + 5, 23).intern())) {
                        if (banner360Parser.getMediaType().equals(decodeLocal(localBytes[9]-1, localBytes[3], localBytes[3]-4).intern()) ||
                                banner360Parser.getMediaType().equals(decodeLocal(localBytes[9]-1, localBytes[3], -localBytes[5]).intern())) {

                            // When the ad needs JS and no MRAID script is stored, fetchJS runs
                            // first. It loads the rich media ad either way.
                            if (banner360Parser.requiresJs() && (Settings.getMraidScript() == null || Settings.getMraidScript().isEmpty())){
                                fetchJS();
                            } else {
                                loadRichMediaAd();
                            }
                        } else {
                            messageHandler.onError(AdListener.ErrorType.INTERNAL, decodeLocal(17, localBytes[9] - 1, localBytes[3]).intern());
                        }
                    } else {
                        loadBannerAd();
                    }
                }

                // Builds length + 3 bytes: the first is value + 73, and each next one adds
                // localBytes[index] + 7 to the previous one, with index starting at the given
                // value + 4.
                private String decodeLocal(int length, int value, int index) {
                    byte[] source = localBytes;
                    length += 3;
                    value += 73;
                    index += 4;
                    int count = 0;
                    byte[] out = new byte[length];
                    while (true) {
                        out[count++] = (byte) value;
                        if (count == length) {
                            return new String(out, 0);
                        }
                        value = value + source[index] + 7;
                        index++;
                    }
                }
            });
            // A refresh time of zero or less keeps the previous adRefreshTime inside updateTimer.
            updateTimer(banner360Parser.getRefreshTime());
            return;
        } catch (IOException e) {
            Log.logWarn(decode(-ENCODED[1170], ENCODED[608], ENCODED[1054]) + e.getMessage());
            messageHandler.handleError(banner360Parser.getErrorCode(), banner360Parser.getErrorMessage());
        } catch (JSONException e) {
            Log.logWarn(decode(ENCODED[732], 1955, ENCODED[76]), e);
            messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
        } catch (Exception e) {
            messageHandler.onError(AdListener.ErrorType.INTERNAL, decode(ENCODED[123], 1056, ENCODED[1054]));
        }
        updateTimer(adRefreshTime);
    }

    @Override
    protected final void updateTimer(int refreshTime) {
        if (isWindowDetached) {
            return;
        }
        // modify the adRefreshTime if the refreshTime > 0
        if (refreshTime > 0) {
            adRefreshTime = refreshTime;
        }

        if (timer != null) {
            timer.cancel(); // Terminates this timer, discarding any currently scheduled tasks.
            timer = null;
        }
        timer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public final void run() {
                getAd();
            }
        };
        //schedule the timer, after the first adRefreshTime seconds the TimerTask will run every adRefreshTime seconds
        timer.scheduleAtFixedRate(refreshTask, adRefreshTime * 1000L, adRefreshTime * 1000L);
        Log.logInfo(decode(ENCODED[692], 352, ENCODED[1545]) + adRefreshTime);
    }

    @Override
    public final void setVisibility(final int visibility) {
        int oldVisibility = super.getVisibility();
        if (oldVisibility == visibility) {
            return;
        }
        synchronized (this) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.setVisibility(visibility);
            }
            super.setVisibility(visibility);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Inline views react only after loadAd, while non-inline views always follow focus:
        // gaining it starts the Timer and losing it cancels the Timer.
        if (!isInlineAd || isStartAdCalled)
            actionOnViewChanges(hasWindowFocus);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers this view for video callbacks; detach removes it again.
        videoAdListeners.add(videoAdListener);
        isWindowDetached = false;
        if (isInlineAd) {
            if (isStartAdCalled){
                actionOnViewChanges(true);
            }
        } else {
            adShowing = true;
            actionOnViewChanges(true);
        }
    }

    /**
     * Set on detach and checked by each load path and by getAd and updateTimer, so no fetch or
     * view work is done for a detached view.
     */
    private boolean isWindowDetached = false;

    @Override
    protected final void onDetachedFromWindow() {
        // Raised before teardown so that a Timer tick that races with detach returns early in
        // getAd.
        isWindowDetached = true;
        removeVideoListener(videoAdListener);
        if (!isInlineAd) {
            adShowing = false;
        }
        removeAd();
        super.onDetachedFromWindow();
    }

    /**
     * Stops fetching, cancels the Timer, hides the view and removes each ad child. Web and MRAID
     * views are also destroyed, while the VPAID layout and icon are only emptied. The fields keep
     * their references after removal.
     */
    private void removeAd() {
        try {
            wasAdInfoAdded = false;
            canFetchAd = false;
            actionOnViewChanges(false);
            handler.sendEmptyMessage(GONE);
            if (abstractWebView != null) {
                removeView(abstractWebView);
                abstractWebView.removeAllViews();
                abstractWebView.destroy();
                Log.logInfo(decode(ENCODED[545], 1940, -ENCODED[233]));
            }
            if (mraidView != null) {
                removeView(mraidView);
                mraidView.removeAllViews();
                mraidView.destroy();
                Log.logInfo(decode(ENCODED[545], 1940, -ENCODED[233]));
            }
            if (vpaidLayout != null) {
                removeView(vpaidLayout);
                vpaidLayout.removeAllViews();

                Log.logInfo(decode(ENCODED[298]-1, 1579, ENCODED[298]));
            }
            if (adChoice != null) {
                removeView(adChoice);
                adChoice.removeAllViews();
            }
        } catch (Exception e) {
            Log.logError(decode(ENCODED[769], encodedSeed | 0x81, -ENCODED[233]), e);
        }
    }

    /**
     * Starts the Timer when visible and cancels it when hidden. While isAnyIssue is true it does
     * neither, including the cancel.
     */
    private void actionOnViewChanges(boolean viewsAreVisible) {
        synchronized (this) {
            try {
                if (isAnyIssue) return;
                if (viewsAreVisible) {
                    if (timer == null) {
                        timer = new Timer();
                        TimerTask refreshTask = new TimerTask() {
                            @Override
                            public final void run() {
                                getAd();
                            }
                        };
                        // For any past fetch this difference is negative and is clamped to 0.
                        // Example: a fetch 10 s ago gives -10000, so the first tick is immediate,
                        // and getAd's own age check then decides.
                        long elapsedTime = lastAdFetchedTime - System.currentTimeMillis();
                        if (elapsedTime < 0) elapsedTime = 0;
                        //schedule the timer, after elapsedTime milliseconds the TimerTask will run every adRefreshTime seconds
                        timer.scheduleAtFixedRate(refreshTask, elapsedTime, adRefreshTime * 1000L);
                    }
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        Log.logInfo(decode(-ENCODED[506], 782, -ENCODED[233]));
                        // Also interrupts a still-running ad thread so that it does not finish
                        // work after the view is hidden.
                        if (adThread != null && adThread.isAlive()) {
                            adThread.interrupt();
                        }
                    }
                    destroyDrawingCache();
                }
            } catch (Exception e) {
                Log.logWarn(decode(ENCODED[687], 2007, -ENCODED[67]), e);
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Video ads and two special ad types size by the parent's spec in inline views and defer
        // to the parent otherwise. Every other ad is forced to the computed pixel size.
        if (isVastAd || (banner360Parser != null &&
                (banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x3b1, -ENCODED[233])) ||
                        banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x400, -ENCODED[233]))))) {
            if (isInlineAd()) {
                int widthPx = width;
                int heightPx = height;
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int width;
                int height;
                // EXACTLY takes the parent's size, AT_MOST caps the computed size, and UNSPECIFIED
                // uses it as is. Example: AT_MOST 300 with a computed width of 960 gives 300.
                if (widthMode == MeasureSpec.EXACTLY)
                    width = widthSize;
                else if (widthMode == MeasureSpec.AT_MOST)
                    width = Math.min(widthPx, widthSize);
                else width = widthPx;
                if (heightMode == MeasureSpec.EXACTLY)
                    height = heightSize;
                else if (heightMode == MeasureSpec.AT_MOST)
                    height = Math.min(heightPx, heightSize);
                else height = heightPx;
                super.onMeasure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected final void resizeBanner(int width, int height) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float scale = displayMetrics.density;

        // When cWidth is at least 300 and cHeight at least 50, the request is first capped by
        // them.
        if (cWidth >= 300 && cHeight >= 50) {
            if (width > cWidth) {
                width = cWidth;
            }
            if (height > cHeight) {
                height = cHeight;
            }
        }
        // Minimums: a width below 300 becomes 320 (so 300 to 319 is kept), and a height below 50
        // becomes 50.
        if (width < 300) {
            width = 320;
        }
        if (height < 50) {
            height = 50;
        }

        // Pixels are rounded to nearest. Example: 50 dp at density 2.625 gives 131.75, which
        // becomes 131.
        this.height = (int) (height * scale + 0.5f);
        heightDp = height;
        this.width = (int) (width * scale+ 0.5f);
        widthDp = width;

        int defaultWidth = this.width;
        int defaultHeight = this.height;

        if (cWidth >= 300 && cHeight >= 50) {
            if (displayMetrics.widthPixels < this.width) {
                defaultWidth = displayMetrics.widthPixels;
            }
        } else {
            // For video ads and the two special types, the width is not capped by the display
            // here, so widthRatio stays 1 and only height can shrink the ad.
            if (!isVastAd && (banner360Parser == null ||
                    (!banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x3b1, -ENCODED[233])) &&
                            !banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x400, -ENCODED[233]))))) {
                if (displayMetrics.widthPixels < this.width) {
                    defaultWidth = displayMetrics.widthPixels;
                }
            }
        }
        if (displayMetrics.heightPixels < this.height) {
            defaultHeight = displayMetrics.heightPixels;
        }

        // The larger ratio decides which side is clamped. Example: 320x50 dp at density 2 gives
        // 640x100 px; on a 1080x1920 display both ratios are 1, so the size is unchanged.
        float heightRatio = (float) this.height / (float) defaultHeight;
        float widthRatio = (float) this.width / (float) defaultWidth;

        // Example: 320x250 dp at density 3 on a 1920x720 display gives 960x750 px; heightRatio is
        // 1.042, so the width becomes 921 and the height 720, that is 307x240 dp.
        if (heightRatio > widthRatio) {
            this.width = (int) (this.width / heightRatio);
            this.height = defaultHeight;

            this.widthDp = (int) (this.width / scale);
            this.heightDp = (int) (defaultHeight / scale);
        } else {
            // Example: 960x150 px on a 720 px wide display. widthRatio is 1.333 and heightRatio is
            // 1.0, so height becomes 112 and width becomes 720. At density 3 that is 240x37 dp, so
            // heightDp can end up below the 50 minimum.
            this.height = (int) (this.height / widthRatio);
            this.width = defaultWidth;

            this.widthDp = (int) (defaultWidth / scale);
            this.heightDp = (int) (this.height / scale);
        }
    }

    /**
     * Handles message 2: it removes the children recorded by animateOldViews and empties the list.
     */
    private void removeOldViews() {
        for (View view : oldViews) {
            removeView(view);
        }
        oldViews.clear();
    }

    /**
     * Restores the background captured by the non-inline constructor before each new ad; errors
     * are ignored.
     */
    private void setBackGround() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(bannerBgDrawable);
            } else {
                setBackgroundDrawable(bannerBgDrawable);
            }
        } catch (Exception e) { }
    }

    final String getBanner_type() {
        return banner_type;
    }

    final boolean isTestMode() {
        return isTestMode;
    }

    final int getAdRefreshTime() {
        return adRefreshTime;
    }

    final String getPlacementType() {
        return placementType;
    }

    @Override
    protected final int getAdWidth() {
        return width;
    }

    @Override
    protected final int getAdHeight() {
        return height;
    }

    /**
     * Uses system display metrics and truncates rather than rounds. Example: 50 dp at density
     * 2.625 gives 131.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (isInlineAd) {
                    return super.dispatchTouchEvent(ev);
                } else if (isVastAd || (banner360Parser != null &&
                        (banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x3b1, -ENCODED[233])) ||
                                banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x400, -ENCODED[233]))))) {
                    int height = getResources().getDisplayMetrics().heightPixels;
                    int rawY = (int) ev.getRawY();
                    int adMargin = this.height;
                    if (height - rawY > adMargin) {
                        return false;
                    }
                    return super.dispatchTouchEvent(ev);
                }
            }
        } catch (Exception e) {
            Log.logError(decode(ENCODED[298]-1, 1075, ENCODED[17]), e);
        }
        return super.dispatchTouchEvent(ev);
    }

    protected static boolean isAdShowing() {
        return adShowing;
    }

    public final AdListenerWrapper getMessageHandler() {
        return messageHandler;
    }

    /**
     * Only records the current children in oldViews; no animation is started here. When
     * createAnimation(true) returns null nothing is recorded, so message 2 then removes nothing.
     */
    private void animateOldViews() {
        int childCount = getChildCount();
        if (childCount > 0) {
            Animation animation = createAnimation(true);
            for (int i = 0; i < childCount; i++) {
                if (animation != null && getChildAt(i) != null) {
                    oldViews.add(getChildAt(i));
                }
            }
        }
    }

    @Override
    protected final Animation createAnimation(boolean isOut) {
        Animation animation = null;
        if (isOut) {
            if (bannerAnimation != null && bannerAnimation.equals(decode(-ENCODED[36], 1094, ENCODED[454]))) {
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700); // Duration in ms
            }
        } else {
            if (bannerAnimation != null && bannerAnimation.equals(decode(-ENCODED[36], 1094, ENCODED[454]))) {
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1200); // Duration in ms
            }
        }
        return animation;
    }

    /**
     * Abstract View's listener method to stop ad and its refresh time.
     */
    protected final void stopAbstractAd(View webView, int refreshTime) {
        try {
            adRefreshTime = refreshTime;
            if (adRefreshTime <= 0) {
                adRefreshTime = REFRESH_AD;
            }
            lastAdFetchedTime = System.currentTimeMillis();
            removeClose();
            wasAdInfoAdded = false;
            if (webView != null) {
                ViewGroup parent;
                if ((parent = (ViewGroup) webView.getParent()) != null){
                    parent.removeView(webView);
                    handler.sendEmptyMessage(GONE);
                    if (abstractWebView != null) {
                        abstractWebView.removeAllViews();
                        abstractWebView.destroy();
                    }
                    if (mraidView != null) {
                        mraidView.removeAllViews();
                        mraidView.destroy();
                    }
                    if (vpaidLayout != null) {
                        vpaidLayout.removeAllViews();
                    }
                    if (adChoice != null) {
                        adChoice.removeAllViews();
                    }
                }
            }
        } catch (Exception e) {
            Log.logWarn(decode(ENCODED[76], 617, -ENCODED[67]), e);
        }
    }

    /**
     * VPAID creatives skip the download and go straight to loadVastAd with the remote URL.
     * Offline, a network error is reported and fetching is re-enabled. Otherwise the file is
     * downloaded on a worker thread and loadVastAd is posted with the local path.
     */
    private void downloadVideo(String video_url, final boolean isVpaidCreativeFile) {
        try {
            LoadCallback<String> callback = new LoadCallback<String>() {
                String filePath = "";
                @Override
                public final void onResult(boolean error, final String path) {
                    if (!error) {
                        try {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    loadVastAd(path);
                                }
                            });
                        } catch (Exception e) {
                            Log.logWarn("Error occurred while download video", e);
                            canFetchAd = true;
                        }
                    } else {
                        Log.logError("Not able to download video");
                        canFetchAd = true;
                        // The failure path runs on the download thread and asks for a new ad
                        // immediately.
                        getAd();
                    }
                }
                @Override
                public final void start() {
                    try {
                        File file;
                        File rootDir = getContext().getFilesDir();
                        // Inline views keep one directory and use a new timestamped file name per
                        // download.
                        if (isInlineAd) {
                            file = new File(rootDir, "apinline_video");
                            if (file.exists() && file.isDirectory()) {
                                filePath = file.getAbsolutePath();
                            } else {
                                if (file.mkdirs()) {
                                    filePath = file.getAbsolutePath();
                                }
                            }
                        }
                        else {
                            file = new File(rootDir, "ap_video");
                            if (file.exists() && file.isDirectory()) {
                                // The old directory is renamed to a sibling with the current
                                // milliseconds appended, so a fresh empty directory can be created
                                // at once while the old contents are deleted.
                                File newDir = new File(file.getAbsolutePath() + System.currentTimeMillis());
                                file.renameTo(newDir);
                                Settings.deleteRecursively(newDir);
                                file.mkdirs();
                                filePath = file.getAbsolutePath();
                            } else {
                                if (file.mkdirs()) {
                                    filePath = file.getAbsolutePath();
                                }
                            }
                        }
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    URL url = new URL(video_url);
                                    URLConnection conexion = url.openConnection();
                                    conexion.setConnectTimeout(7000);
                                    conexion.setReadTimeout(7000);
                                    conexion.connect();
                                    Log.logInfo("Content-length: " + conexion.getContentLength());
                                    InputStream input = conexion.getInputStream();
                                    // Non-inline views reuse one fixed file name; any existing
                                    // file is deleted before writing.
                                    File currentlyDownloadedFile = new File(filePath, "ad_video.mp4");
                                    if (isInlineAd()) {
                                        currentlyDownloadedFile = new File(filePath, "ad" + System.currentTimeMillis() + "video.mp4");
                                    }
                                    try {
                                        if (currentlyDownloadedFile.exists()) {
                                            currentlyDownloadedFile.delete();
                                        }
                                    } catch (Exception e) {
                                    }
                                    FileOutputStream outStream = new FileOutputStream(currentlyDownloadedFile);
                                    byte[] buffer = new byte[1024];
                                    int bufferLength = 0;
                                    try {
                                        // Copies in 1024-byte chunks until read returns -1 at end
                                        // of stream; both streams are closed even if a write
                                        // fails.
                                        while ( (bufferLength = input.read(buffer)) > 0 ) {
                                            outStream.write(buffer, 0, bufferLength);
                                        }
                                    } finally {
                                        outStream.close();
                                        input.close();
                                    }
                                    // Runs on the download thread; onResult posts loadVastAd to
                                    // the handler so that the view work happens on the handler's
                                    // thread.
                                    onResult(false, currentlyDownloadedFile.getAbsolutePath());
                                    return;
                                } catch (SocketTimeoutException se) {
                                    Log.logWarn("SocketTimeoutException Thrown: "+se.getMessage());
                                } catch (MalformedURLException me) {
                                    Log.logWarn("MalformedURLException Thrown: "+me.getMessage());
                                } catch (IOException ioe) {
                                    Log.logWarn("IOException Thrown: "+ioe.getMessage());
                                }
                                catch (Exception e) {
                                    Log.logWarn("Exception Thrown: "+e.getMessage());
                                }
                                // Every caught failure ends here and reports an error result,
                                // which re-enables fetching.
                                onResult(true, null);
                            }
                        }, "abs_dwn_video").start();
                        return;
                    } catch (Exception e) {
                        Log.logWarn("Exception Thrown: "+e.getMessage());
                    } catch (Throwable e) {
                        Log.logWarn("Throwable: "+e.getMessage());
                    }
                    onResult(true, null);
                }
            };
            if (isVpaidCreativeFile) {
                callback.onResult(false, video_url);
            } else if (NetworkUtils.isOnline(getContext())) {
                callback.start();
            } else {
                messageHandler.onError(AdListener.ErrorType.NETWORK, decode(ENCODED[1054], 265, ENCODED[1054]));
                canFetchAd = true;
            }
        } catch (Exception e) {
            Log.logWarn(decode(ENCODED[263], 706, ENCODED[17]), e);
        }
    }

    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Video ads keep their layout; a loaded web or MRAID ad is resized for the new screen.
            if (isVastAd) {
                return;
            }
            if (abstractWebView != null && abstractWebView.isLoaded() && banner360Parser != null) {
                resizeBanner(banner360Parser.getWidth(), banner360Parser.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                // The two special ad types fill this view, while other web ads use the computed
                // pixel size.
                if (banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x3b1, -ENCODED[233])) ||
                        banner360Parser.getAdType().equals(decode(ENCODED[17], ENCODED[17] | 0x400, -ENCODED[233]))) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                updateViewLayout(abstractWebView, params);
            } else if (mraidView != null && mraidView.isLoaded() && banner360Parser != null) {
                resizeBanner(banner360Parser.getWidth(), banner360Parser.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                updateViewLayout(mraidView, params);
            }
        } catch (Exception e) {
            Log.logInfo(decode(-ENCODED[461], 645, -ENCODED[67]), e);
        }
    }

    /**
     * MraidScriptFetch fetches the MRAID script, then loads the rich media ad whether or not the fetch
     * worked.
     */
    private void fetchJS() {
        new MraidScriptFetch(this).start();
    }

    protected final boolean isInlineAd() {
        return isInlineAd;
    }

    protected final void removeClose() {
        // The close button is searched for in this view for inline ads and in the activity's
        // content view otherwise, using the mode's own id.
        try {
            FrameLayout contentView = null;
            if (isInlineAd) {
                contentView = this;
            } else {
                contentView = (FrameLayout) activity.findViewById(android.R.id.content);
            }
            if (contentView != null) {
                ImageView close = (ImageView)(contentView.findViewById(getCloseButtonId()));
                if (close != null) {
                    contentView.removeView(close);
                }
            }
        } catch(Exception e) {
            Log.logError(decode(ENCODED[687], 393, ENCODED[1545]) , e);
        }
    }

    /**
     * removeClose finds the button only if it was created with this id; inline and non-inline ids
     * differ.
     */
    protected final Integer getCloseButtonId() {
        if (isInlineAd) {
            return 4397597;
        }
        return 439759797;
    }

    /**
     * Returns the shared static list itself, so changes made by callers affect every view.
     */
    static ArrayList<IVast.VideoAdListener> getVideoAdListeners() {
        return videoAdListeners;
    }

    private boolean removeVideoListener(IVast.VideoAdListener listener) {
        try {
            return videoAdListeners.remove(listener);
        } catch (Exception e) {
            Log.logError(decode(-ENCODED[67], 464, -ENCODED[67]), e);
        }
        return false;
    }

    private IVast.VideoAdListener videoAdListener = new IVast.VideoAdListener() {
        @Override
        final void onVideoOnScreen(int videoCount) {
            // Counts 1 and 3 start playback of this view's VPAID layout when a VAST ad is showing;
            // count 2 does nothing.
            switch (videoCount) {
                case 1:
                    if (isVastAd && vpaidLayout != null) {
                        vpaidLayout.startPlayback();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (isVastAd && vpaidLayout != null) {
                        vpaidLayout.startPlayback();
                    }
                    break;
            }
        }

        @Override
        final void onVideoCompleted(int videoCount) {
            // On completion, an unfinished VPAID layout is finished. With no layout, a URL
            // deferred by loadVastAd is loaded now and then cleared. Count 2 acts only for
            // non-inline views.
            switch (videoCount) {
                case 1:
                    if (isVastAd) {
                        if (vpaidLayout != null) {
                            if (!vpaidLayout.isCompleted()) {
                                vpaidLayout.finishPlayback();
                            }
                        } else if (videoUrl != null && !videoUrl.isEmpty()) {
                                loadVastAd(videoUrl);
                                videoUrl = null;
                        }
                    }
                    break;
                case 2:
                    if (isVastAd && !isInlineAd) {
                        if (vpaidLayout != null) {
                            if (!vpaidLayout.isCompleted()) {
                                vpaidLayout.finishPlayback();
                            }
                        } else if (videoUrl != null && !videoUrl.isEmpty()) {
                                loadVastAd(videoUrl);
                                videoUrl = null;
                        }
                    }
                    break;
                case 3:
                    if (isVastAd) {
                        if (vpaidLayout != null) {
                            if (!vpaidLayout.isCompleted()) {
                                vpaidLayout.finishPlayback();
                            }
                        } else if (videoUrl != null && !videoUrl.isEmpty()) {
                            loadVastAd(videoUrl);
                            videoUrl = null;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Adds the info icon for non-video ads at the bottom left. The flag is set before building, so
     * repeated VISIBLE messages add one icon, and it is reset on failure so the next VISIBLE
     * retries.
     */
    private final synchronized void addInfoIcon() {
        if (isVastAd) {
            return;
        }
        wasAdInfoAdded = true;
        try {
          adChoice = new AdChoice(getContext(), adChoiceListener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (isVastAd) {
                params.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            }
            adChoice.setLayoutParams(params);
            addView(adChoice);
            Log.logInfo(decode(ENCODED[34], 1265, ENCODED[1054]));
        } catch (Exception e) {
            wasAdInfoAdded = false;
            Log.logWarn(decode(-ENCODED[233], -ENCODED[105], -ENCODED[67]));
        }
    }

    private AdChoice adChoice;
    /**
     * requested limits start() to one call per listener instance, however often the icon reports
     * not ready.
     */
    AdChoice.Listener adChoiceListener = new AdChoice.Listener() {
        int requested = 0;
        // isIconReady is read by the handler's VISIBLE case before adding the icon.
        @Override
        public final void onStateChanged(boolean isReady) {
            if(isReady){
                isIconReady = true;
            }else{
                isIconReady = false;
                if(requested>0) return;

                requested=1;
                if(adChoicesHelper != null){
                    adChoicesHelper.start();
                }else{
                    AdChoiceIcon.getInstance(getContext(),this).start();
                }
            }
        }

        @Override
        public final void onClicked() {
            Log.logInfo("AdView info icon clicked");
        }
    };
    /**
     * Sends message 2, which removes the children recorded before the new ad was added.
     */
    AdViewBase.Action animationDrawListener = new AdViewBase.Action() {
        @Override
        public final void execute() {
            handler.sendEmptyMessage(2);
        }
    };
    /**
     * Bound to the looper of the thread that builds the view. VISIBLE, INVISIBLE and GONE are View
     * constants used as codes, 2 removes old children, and -4 also hides the view.
     */
    Handler handler = new Handler(){
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case -4:
                    AdView.this.setVisibility(GONE);
                    break;
                // Showing the view also adds the info icon once per ad, but only when the icon
                // reports ready.
                case VISIBLE:
                    AdView.this.setVisibility(VISIBLE);
                    if (!wasAdInfoAdded) {
                        if (isIconReady) {
                            addInfoIcon();
                        }
                    }
                    break;
                case 2:
                    removeOldViews();
                    break;
                case INVISIBLE:
                    AdView.this.setVisibility(INVISIBLE);
                    break;
                case GONE:
                    AdView.this.setVisibility(GONE);
                    break;
            }
        }
    };

    /**
     * Builds 71 - n bytes. The first is y + 32, and each next one is the previous minus the next
     * ENCODED entry, starting at ENCODED[x + 5]. Example: n = 68 gives 3 characters. The result is
     * interned.
     */
    private static String decode(int n, int x, int y) {
        y += 32;
        x += 4;
        byte[] b = new byte[71 - n];
        int k = b.length - 1;
        int i = 0;
        while (true) {
            b[i] = (byte) y;
            if (i++ == k) {
                return new String(b, 0).intern();
            }
            y -= ENCODED[++x];
        }
    }

    /**
     * Byte table read by decode. Entries are also used as decode's arguments, selected by index.
     */
    private static final byte[] ENCODED = {20, 80, -56, 126, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1,
            -3, 7, 69, -76, -3, 14, -3, -5, -5, 7, 71, -65, -3, 56, 12, -67, -5, 3, 2, -8, 75, -84, 12, 3, 69, -76, -3,
            8, 71, -70, -9, -3, 82, -77, -2, -3, 13, 69, -68, -1, -15, 19, -8, -3, -7, 69, -37, -8, 21, -11, 3, 5, 68,
            -65, -3, 42, 26, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1, -3, 7, 69, -65, -3, 0,
            -5, -5, 7, 71, -73, -5, 8, -9, 79, -73, 6, -12, 1, 64, 15, -17, -1, 14, 15, -11, -18, -1, 51, -35, -3, 14,
            -3, 14, -11, -18, -1, 51, -35, 68, -69, -13, 0, 3, -3, -29, -10, -1, 15, -9, 9, -13, 82, -65, -3, 0, -1, 1,
            42, 26, -29, 8, 68, -82, 9, 6, -5, 72, -77, 8, 1, -5, 8, 65, -68, -1, -14, -1, 2, 3, -10, 20, 1, -13, -6,
            71, -68, 3, -19, 19, 65, -73, -10, 83, -78, -7, 9, 0, -37, 17, -8, 5, 68, -54, -19, 4, -18, 87, 0, -65, -3,
            68, -76, -3, 14, -3, -5, -5, 7, 71, -73, -5, 5, -11, 11, 8, -19, 15, 1, -35, 14, -19, 4, -18, 87, -79, 1,
            42, -33, -15, 19, -2, -5, 3, 1, 30, -44, 3, 2, 22, -18, -5, 10, -11, -8, -5, -10, 3, 4, 11, -24, 89, -72, 3,
            -4, 2, -1, -12, 58, 26, -1, 5, -1, 47, -35, -37, -6, 15, -13, 4, 9, -15, 84, -67, -12, 1, 0, 9, 2, -17, 11,
            -6, 1, 78, -78, -1, -5, 84, -70, -9, -6, 7, 10, 54, -33, 5, -1, 0, 7, -5, 7, 71, -33, -35, 42, 26, 12, -67,
            -9, 64, 12, -35, 68, -85, 3, 6, 76, -73, -10, 83, -73, -5, -8, 21, -11, 3, 5, 42, 26, -33, -7, 3, -13, 17,
            -13, -7, 89, -84, -5, 9, 11, 69, -83, -1, 2, 13, 4, -12, 4, -5, 7, 71, -19, -1, -12, 13, -14, 11, 72, -84,
            11, -4, 8, 69, -67, -5, 7, -13, 7, 2, 1, 54, -16, 30, 15, -17, -1, 14, 15, -11, -18, -1, 51, -35, 16, -20,
            -10, 3, -8, 22, -1, -10, 7, -19, -8, -2, -7, 17, 69, -67, -9, -3, -4, 14, 69, -69, -19, 21, -2, -11, -4, 11,
            -6, 1, -7, -7, 14, 43, 26, -50, 2, -1, 5, 2, 77, -87, 14, 5, -16, 12, 72, -65, -13, 10, 68, -72, 3, -4, 2,
            -1, -12, 84, -65, -17, 13, 69, -83, 14, -15, 70, -16, -15, 13, 0, -9, 78, -40, -29, -4, 2, -1, -12, 58, 26,
            -51, 21, -2, -11, -4, 11, -6, 1, 78, -73, -5, 78, -68, -1, -7, 7, -15, 15, 15, -19, 5, -1, -10, 35, -29,
            -10, -1, 15, -9, 9, -13, 56, 26, -3, 6, 16, -34, -31, -13, 0, 9, -13, 82, -65, -3, 68, -76, -3, 14, -3, -5,
            -5, 7, 71, -73, -5, 5, -11, 11, 8, -19, 15, 1, -26, 15, -8, 5, 68, -35, -47, 13, 4, -19, 11, -13, 17, 55, 1,
            42, -33, -15, 19, -2, -5, 3, 1, 30, -44, 3, 2, 22, -18, -5, 10, -11, -8, 61, 26, -73, -5, 2, 3, -5, 9, 69,
            -65, -3, 68, -35, 68, -78, -1, -5, 84, -76, -3, 14, -3, -1, 1, 54, 14, -54, 21, -18, -1, 52, -68, 3, -19,
            19, 65, -73, -10, 83, -78, -7, 9, 0, 62, -41, 3, 6, -8, 6, 1, 68, -65, -17, 13, 4, 39, 26, -45, 0, 3, -3,
            82, -73, -5, 78, -83, -1, 5, -1, 0, 7, -5, 7, 71, -33, -33, -17, -1, 2, 17, -2, -17, 84, -33, -35, -45, 0,
            3, -3, 82, -73, -5, 78, -79, 1, 43, -44, 1, 8, -3, 2, -14, 3, 17, -19, 11, -6, 1, 43, -37, 7, -13, 7, 2, 1,
            1, 23, -18, -5, 10, -11, -8, 49, -41, 12, -18, 2, 48, -37, 7, -13, 7, 2, 1, 42, 12, -73, -5, 2, 3, -5, 9,
            69, -65, -3, 68, -11, -8, 9, 2, -3, 14, -3, 14, -19, 5, -1, -10, 15, -7, 43, -73, -10, 83, -68, -5, -10, 18,
            -1, -10, 7, 1, 56, 12, -80, 4, 7, 4, -18, 14, 69, -69, -9, 13, -1, -10, 7, 69, -84, 5, 79, -82, 13, 2, -2,
            -4, -13, 17, 69, -65, -3, -15, 69, 3, 44, 26, -36, 12, -6, 2, 15, -19, 4, -18, 87, -73, -10, 83, -78, -7, 9,
            0, -33, -17, -1, 2, 17, -2, -17, 84, -76, -3, -4, -1, 84, -70, -9, -6, 18, -18, 2, 69, 14, -50, -19, -8, -2,
            -7, 13, -5, 7, 71, -84, 12, -10, 13, 4, -3, 38, 0, 0, 12, -80, 1, 6, -5, -6, 84, -72, 3, -4, 2, -1, -12, 58,
            26, -3, 14, -3, 35, -35, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1, -3, 7, 69, -82,
            13, -8, -2, -7, 13, -5, 7, 71, -33, -35, 14, -19, 4, -18, 75, 12, -67, -5, 3, 2, -8, 75, -84, 12, 3, 69,
            -76, -3, 8, 71, -70, -9, -3, 82, -77, -2, -3, 13, 69, -68, -1, -15, 19, -8, -3, -7, 13, 5, -1, -10, 64, -62,
            -3, 60, -35, 68, -82, 13, -12, -4, 16, -14, -1, 84, -73, -10, 83, -68, -5, -10, 18, -1, -10, 7, 1, 54, -35,
            68, -78, -1, -5, 84, -76, -3, 14, -3, -1, 1, 54, 14, -34, -31, -13, 0, 9, -13, 82, -68, 3, -19, 19, 65, -73,
            -10, 83, -78, -7, 9, 0, 62, -29, 8, 68, -54, -19, 5, -1, -10, 79, -33, -35, 68, -68, -1, -14, -1, 2, 3, -10,
            20, 1, -29, 8, 68, -33, -1, -17, 51, -68, -1, -14, -1, 2, 3, -10, 20, 1, 13, 5, -1, -10, -1, -10, -19, 5,
            -1, -10, 79, -73, -10, 83, -79, 1, 78, -83, 16, -15, 13, 0, -9, 66, 12, -80, 4, 11, -24, 16, -5, 7, 71, -68,
            -1, -7, 11, -24, 20, 1, 41, -5, 13, -15, 0, 15, -3, -37, -8, 21, -11, 3, 5, 68, -65, -3, 68, -82, 13, 2, -2,
            -4, -13, 17, 1, 54, -5, -10, 3, 15, -19, 17, -5, 20, -27, -6, 18, -5, 35, -49, 17, -9, -6, -1, -17, 5, -3,
            -1, 1, 45, -51, 0, 19, -2, -5, 3, 1, 16, -27, 24, -18, -5, 10, -11, -8, 61, 26, -73, -5, 2, 3, -5, 9, 69,
            -65, -3, 68, -35, 14, -19, 4, -18, 87, -69, -13, 0, 3, -3, 56, 26, -35, 14, -3, -5, -5, 7, 71, -40, 4, 23,
            -41, -19, 5, -1, -10, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 63, -59, 9, -21, 21, -18, 16, -15, 9, -7, -4, -45,
            -1, -5, 12, 3, -13, 82, -65, -3, 68, -82, 13, -12, -4, 16, -14, -1, 84, -73, -10, 83, -65, -11, -6, 13, 4,
            -3, -21, 89, -73, -5, 78, -80, -2, 3, 8, -11, 13, -14, 0, 69, 14, -48, -28, 7, 4, -18, 14, 69, -87, 22, -8,
            -11, 70, 0, 0, -35, 68, -82, 13, -12, -4, 16, -14, -1, 84, -68, -5, -10, 18, -1, -10, 7, 1, 56, 12, -86, 13,
            4, -18, 87, -68, -1, -15, 19, -2, -5, 3, 1, 41, -37, 8, -9, 79, -73, 6, -12, 1, 78, -65, -3, 0, -1, 1, 12,
            -80, 1, 6, -5, -6, 84, -87, 14, 5, -16, 12, 46, 26, -35, 14, -19, 4, -18, 87, -68, -1, -15, 19, -2, -5, 3,
            1, 68, -70, -12, 3, 2, 77, -87, 14, -5, 10, -11, -8, 75, 12, -65, -1, -13, -3, -2, 11, -5, 7, 71, -82, 13,
            -12, -4, 16, -14, -1, 70, -24, 1, -5, 8, 27, -35, -3, 7, -1, -7, 3, -13, 17, -13, -7, -35, 68, -67, -5, -7,
            6, 6, -2, 69, -68, -1, -14, -1, 2, 3, -10, 20, 1, -35, 68, -82, 13, -12, -4, 16, -14, -1, 15, 1, 68, -66,
            -3, -1, -9, -3, 13, 69, -82, 13, -1, -12, 13, -14, 11, 72, -84, 11, -4, 8, 55, 14, -33, -33, -13, -3, -2,
            11, -5, 7, 71, -82, 13, -12, -4, 16, -14, -1, 70, 0, 0, 14, -35, 14, -3, -5, -5, 7, 71, -65, -3, 68, -67, 2,
            -13, 11, -2, -7, 0, 7, 1, 56, 12, -86, 13, 4, -18, 87, -72, 7, -18, 83, -66, -3, 0, -9, 78, -68, -5, -10,
            16, 2, -17, 14, -1, 1, 54, -41, 3, 6, -8, 6, 1, 68, -89, 63, 26, -1, -17, 51, -33, -35, 68, -68, -1, -14,
            -1, 2, 3, -10, 20, 1, 12, -67, -9, 3, 6, -8, 10, -1, -10, 7, 69, -72, 3, -4, 2, -1, -12, 58, 26, -37, 5,
            -11, 11, 8, -11, 3, -10, 10, -5, 7, 71, -33, -35, 14, -19, 4, -18, 87, -70, -12, 3, 2, 77, -56, 11, -31, 50,
            26, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1, -3, 7, 69, -76, -3, 14, -3, -5, -5, 7,
            71, -66, 1, -13, 0, 9, -13, 82, -65, -3, -19, 5, -1, -10, 79, -33, -35, 68, -68, -1, -14, -1, 2, 3, -10, 20,
            1, 17, -22, 87, -86, 13, 5, -1, -10, 79, -72, 3, -4, 2, -1, -12, 58, 26, -45, -1, -5, 12, 3, -13, 82, -65,
            -3, 68, -73, -10, 83, -79, 1, 78, -83, 16, -15, 13, 0, -9, 66, 12, -65, -3, 68, -82, 13, -12, -4, 16, -14,
            -1, 84, -73, -10, 83, -68, -5, -10, 18, -1, -10, 7, 1, 54, 4, 23, -41, -19, 5, -1, -10, 79, -65, -3, 68,
            -76, -3, 14, -3, -5, -5, 7, 71, -73, -5, 5, -11, 11, 8, -19, 15, 1, -35, -41, 3, 6, -8, 6, 1, 68, -89, 63,
            26, -37, 17, -8, 5, 68, -33, -35, 68, -68, -1, -14, -1, 2, 3, -10, 20, 1, -37, 5, -11, 11, 8, -11, 3, -10,
            10, -5, 7, 71, -33, -35, 14, -19, 4, -18, 61, 26, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87,
            15, -1, -3, 7, 69, -73, -5, 5, -11, 11, 8, -11, 3, -17, 17, -5, 7, 71, -65, -3, 56, 12, -80, 4, 7, 4, -18,
            14, 69, -67, -5, 3, 2, -8, 75, -84, 12, 3, 69, -76, -3, 8, 71, -70, -9, -3, 82, -68, -1, -15, 19, -8, -3,
            -7, 69, -45, 0, 3, -3, 82, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1, -3, 7, 69, -68, -1, -14, -1, 2, 3,
            -10, 16, -5, 7, 71, -79, 3, 8, 68, -65, -3, -15, -5, -10, 3, 4, 11, -24, 89, -87, 14, 5, -16, 12, 46, 26,
            -18, -5, 10, -11, -8, 87, -68, -1, -15, 19, -2, -5, 3, 1, 54, 14, -33, -33, -13, -3, -2, 11, -5, 7, 71, -84,
            11, -4, 8, -13, 82, -85, 5, 12, 3, -19, 15, -2, 3, 8, -11, 13, -14, 0, 10, -13, 17, -44, 17, -12, 8, 25,
            -21, -24, 10, -6, 1, 84, -73, -10, 83, -78, -7, 9, 0, -29, -10, -1, 15, -9, 9, -13, 82, -82, 13, -8, -2, -7,
            17, 1, 42, 26, -35, 14, -19, 4, -18, 87, -68, -1, -14, -1, 2, 3, -10, 20, 1, -9, 4, 1, 9, -51, 21, -2, -11,
            -4, 11, -6, 1, 78, -79, 12, 0, -18, 3, 0, 13, 1, 68, -87, 15, -1, -3, 7, 69, -80, 15, -17, -1, 10, -5, 7,
            71, -34, -31, -13, 0, 9, -13, 82, -65, -3, 68, -74, -9, 4, 1, 52, 26, -45, 0, 3, -3, 82, -73, -5, 78, -82,
            13, -1, -12, 13, -14, 11, 72, -84, 11, -4, 8, -13};
    /**
     * Used only as part of one decode argument in removeAd.
     */
    private static int encodedSeed = 90;

}
