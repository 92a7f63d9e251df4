package com.dorderio.adchoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Plays a VAST video: in a VideoView, or a VPAID creative in VPaidWebView. It shows the VAST icon
 * for its offset and duration, fires each tracking event once, shows the companion as an end card,
 * and has a close control. After a click or a close it asks its AdView for the next ad, or, in
 * AdActivity, sends the activity's handler -3.
 */
final class VpaidLayout extends FrameLayout {
    /**
     * Static, so it is shared by every layout. It is set when a VPAID creative starts and cleared
     * by finishPlayback and scheduleRefresh.
     */
    static boolean isVpaidPlaying;

    final Activity context;
    final Handler handler;
    final AdConfig config;
    final ProgressDialog dialog;
    final AdView closeManager;
    final View loadingView;
    final View errorView;
    /**
     * An event's presence marks it as fired. The value is always 1.
     */
    final HashMap<String, Integer> trackingCounts = new HashMap<>();
    /**
     * True when the Linear has a skip offset. CloseRemoval then leaves the close control in place.
     */
    boolean keepCloseButton;
    ImageView iconView;
    /**
     * Set before the image loads, cleared if no bitmap comes back, and set again once the bitmap
     * is in the view.
     */
    boolean iconReady;
    /**
     * Whole seconds, compared against a position in ms, hence the * 1000 in progress.
     */
    long offsetSeconds;
    /**
     * Milliseconds, used directly as the hide delay.
     */
    long iconDuration;
    VideoView videoView;
    /**
     * Set by VPAID AdPaused and cleared by AdPlaying.
     */
    boolean dialogOpen;
    /**
     * Once true, finishPlayback does nothing, progress stops reposting and startPlayback won't
     * restart the video.
     */
    boolean videoCompleted;

    private final XmlParser parser;
    private final XmlParser.Creative linear;
    private final Uri video;
    private final AdListenerWrapper listener;
    private VPaidWebView vpaidView;
    private boolean iconShown;

    VpaidLayout(Activity activity, XmlParser parser, Handler handler, Uri video, AdView adView, ProgressDialog dialog, AdListenerWrapper listener) {
        super(activity);
        this.context = activity;
        this.parser = parser;
        this.handler = handler;
        this.video = video;
        this.closeManager = adView;
        this.dialog = dialog;
        this.listener = listener;
        linear = parser.getCompanions().get("Linear");
        // The creative's AdParameters JSON supplies the close and click refresh times.
        config = new AdConfig(activity, linear.getAdParams().json);
        keepCloseButton = linear.skipOffset != null;
        setBackgroundColor(Color.BLACK);
        loadingView = new ProgressBar(activity);
        TextView error = new TextView(activity);
        error.setText("Video unavailable");
        error.setTextColor(Color.WHITE);
        error.setVisibility(GONE);
        errorView = error;
    }

    final void start() {
        // A VPAID creative has no videoView, so progress reads position and duration as 0. Its
        // start, quartiles and completion come through PlaybackListener instead.
        if (linear.isVpaidCreative()) {
            isVpaidPlaying = true;
            vpaidView = new VPaidWebView(this);
            addView(vpaidView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            videoView = new VideoView(context);
            // Runs once the media is prepared. Only then does the ad count as started, and
            // playback begins.
            videoView.setOnPreparedListener(player -> {
                handler.post(new HideLoading(this));
                onStarted();
                startPlayback();
            });
            videoView.setOnCompletionListener(player -> finishPlayback());
            videoView.setOnErrorListener((player, what, extra) -> {
                onError("Video playback failed: " + what);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener isn't called. finishPlayback doesn't run.
                return true;
            });
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // The listeners are set first so the prepare and error callbacks can't be missed.
            videoView.setVideoURI(video);
        }
        // Added after the video so that, in this FrameLayout, they draw above it.
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        XmlParser.IconParser icon = linear.icon;
        if (icon != null && icon.imageUrl != null) {
            iconView = new ImageView(context);
            // Hidden until IconSetup or the progress check shows it.
            iconView.setVisibility(GONE);
            addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            new IconLoad(this, icon.clickUrl, icon, icon.offset, icon.duration, icon.imageUrl).start();
        }
        // With this layout as owner, closing fires "skip", or "close" after completion, and ends
        // the ad.
        addClose(this);
        handler.post(progress);
    }

    /**
     * The ad is on screen: AdActivity hears it as handler message 0, a banner's listener as
     * onAdLoaded. The impressions and "start" fire once.
     */
    private void onStarted() {
        handler.sendEmptyMessage(0);
        if (closeManager != null) {
            listener.onAdLoaded();
        }
        // Impressions share the "impression" key, so they fire once however often onStarted runs.
        fire("impression", parser.impressions);
        fire("start");
    }

    private void onError(String message) {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
        fire("error");
        // No AdView means AdActivity, which hears the failure as -4.
        if (closeManager == null) {
            handler.sendEmptyMessage(-4);
        } else {
            listener.onError(AdListener.ErrorType.INTERNAL, message);
        }
    }

    /**
     * Checks the playback every 250 ms: fires the quartiles, shows the icon at its offset and
     * hides it after its duration.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop.
            if (videoCompleted) {
                return;
            }
            int position = videoView == null ? 0 : videoView.getCurrentPosition();
            int duration = videoView == null ? 0 : videoView.getDuration();
            // Duration is 0 when there is no videoView, so for VPAID no quartile fires from here.
            if (duration > 0) {
                // Integer thresholds: duration 10001 gives 2500, 5000 and 30003 / 4 = 7500 ms.
                // Each fire is once-only, so rechecking on every tick sends nothing twice.
                if (position >= duration / 4) fire("firstQuartile");
                if (position >= duration / 2) fire("midpoint");
                if (position >= duration * 3 / 4) fire("thirdQuartile");
            }
            // offsetSeconds 0 means no timed offset. An offset of 5 shows the icon once the
            // position reaches 5000 ms.
            if (iconView != null && iconReady && offsetSeconds > 0 && position >= offsetSeconds * 1000) {
                iconView.setVisibility(VISIBLE);
            }
            // iconShown makes the hide timer start once, at the first tick the icon is visible,
            // whatever made it visible.
            if (iconView != null && !iconShown && iconView.getVisibility() == VISIBLE) {
                iconShown = true;
                if (iconDuration > 0) {
                    handler.postDelayed(new HideIcon(VpaidLayout.this), iconDuration);
                }
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Fires a VAST tracking event's URLs, once per event.
     */
    final void fire(String event) {
        // Events without tracking URLs are still marked as fired.
        fire(event, linear.trackingEvents.get(event));
    }

    private void fire(String event, List<String> urls) {
        if (trackingCounts.containsKey(event)) {
            return;
        }
        // Marked before sending, and even when there are no URLs, so a later call for the same
        // event sends nothing.
        trackingCounts.put(event, 1);
        if (urls != null) {
            fireUrls(this, urls.toArray(new String[0]));
        }
    }

    static void fireUrls(VpaidLayout layout, String[] urls) {
        // When offline nothing is sent, and fire has already marked the event.
        if (urls.length > 0 && NetworkUtils.isOnline(layout.context)) {
            new Thread(new HttpFetchTask(Settings.getDeviceId(), urls), "vast_tracking").start();
        }
    }

    final void startPlayback() {
        // After completion, a late prepare or resume never restarts the video.
        if (videoView != null && !videoCompleted) {
            videoView.start();
            // Without a skip offset, a banner's close control goes once playback starts.
            // AdActivity keeps it.
            if (!keepCloseButton && closeManager != null) {
                handler.post(new CloseRemoval(this));
            }
        }
    }

    final void resumePlayback() {
        if (vpaidView != null) {
            // VPAID playback is resumed inside the creative's script.
            vpaidView.runScript("vpaidAd.resumeAd()");
        } else {
            startPlayback();
        }
    }

    /**
     * Ends the video: the quartiles it passed and "complete" fire, and the companion shows as the
     * end card, else the close control.
     */
    final void finishPlayback() {
        // Both VideoView completion and VPAID AdVideoComplete end here. Only the first call
        // counts.
        if (videoCompleted) {
            return;
        }
        videoCompleted = true;
        isVpaidPlaying = false;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Quartiles missed between 250 ms ticks, or skipped by a short video, fire now. Ones
        // already fired are skipped.
        fire("firstQuartile");
        fire("midpoint");
        fire("thirdQuartile");
        fire("complete");
        XmlParser.Creative companion = parser.getCompanions().get("Companion");
        // An end card needs an HTML or static resource. Its close control is added when its page
        // finishes or fails.
        if (companion != null && (companion.htmlResource != null || companion.staticResource != null)) {
            addView(new EndcardWebView(this, companion), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            // Replaces the video's close control, so the handler now fires "close".
            addClose(this);
        }
    }

    final boolean isCompleted() {
        return videoCompleted;
    }

    final void scheduleRefresh(int refreshTime) {
        scheduleRefresh(this, refreshTime);
    }

    /**
     * The ad is done: a banner's AdView takes the view away and fetches the next ad after
     * refreshTime seconds; AdActivity is sent -3.
     */
    final void scheduleRefresh(View view, int refreshTime) {
        isVpaidPlaying = false;
        // Stops progress and finishPlayback, and the pending progress tick is removed as well.
        videoCompleted = true;
        handler.removeCallbacks(progress);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (closeManager != null) {
            // CloseRemoval does nothing when keepCloseButton is set.
            handler.post(new CloseRemoval(this));
            closeManager.canFetchAd = true;
            closeManager.stopAbstractAd(view, refreshTime);
        } else {
            handler.sendEmptyMessage(-3);
        }
    }

    /**
     * Placed where AdView.removeClose looks for it; in AdActivity, on this layout. Closing the end
     * card runs its close, closing the video skips it.
     */
    final void addClose(View owner) {
        // In AdActivity the parent is this layout. For an inline banner it is the AdView itself,
        // and for other banners the activity's content view.
        ViewGroup parent = closeManager == null ? this : closeManager.isInlineAd() ? closeManager : (ViewGroup) context.findViewById(android.R.id.content);
        // A banner uses the AdView's id so that removeClose finds the control. AdActivity uses a
        // fixed id.
        int id = closeManager == null ? 439759797 : closeManager.getCloseButtonId();
        // One control per parent: a new one replaces the old, so repeated calls don't stack.
        View old = parent.findViewById(id);
        if (old != null) {
            parent.removeView(old);
        }
        AbstractWebView.addCloseControl(parent, id, v -> {
            if (owner instanceof EndcardWebView) {
                fire("close");
                handler.post(new EndcardClose((EndcardWebView) owner));
            } else {
                // "close" and "skip" each still fire only once.
                fire(videoCompleted ? "close" : "skip");
                scheduleRefresh(config.getCloseRefreshTime());
            }
        });
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in ms.
     */
    static long parseTime(String time) {
        // Each part multiplies the running total by 60. "01:02:03.5" gives (1*60+2)*60+3.5 =
        // 3723.5 s, so 3723500 ms, and "1:30" gives 90000.
        String[] parts = time.trim().split(":");
        double seconds = 0;
        for (String part : parts) {
            // A non-numeric part throws NumberFormatException, which IconSetup catches.
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    static final class CloseRemoval implements Runnable {
        final VpaidLayout layout;

        CloseRemoval(final VpaidLayout layout) {
            super();
            this.layout = layout;
        }

        @Override
        public final void run() {
            // Any failure while removing the close control is logged, not rethrown.
            try {
                // When keepCloseButton is set, the close control stays in place.
                if (!this.layout.keepCloseButton) {
                    // Posted only when closeManager is non-null.
                    this.layout.closeManager.removeClose();
                }
            }
            catch (Exception e) {
                Log.logError("RemoveClose error", e);
            }
        }
    }

    static final class IconLoad implements LoadCallback {
        final String clickUrl;
        final XmlParser.IconParser iconParser;
        /**
         * Raw VAST strings. Only ones containing ':' are parsed as times.
         */
        final String offset;
        final String duration;
        final String url;
        final VpaidLayout layout;

        IconLoad(final VpaidLayout layout, final String clickUrl, final XmlParser.IconParser iconParser, final String offset, final String duration, final String url) {
            super();
            this.layout = layout;
            this.clickUrl = clickUrl;
            this.iconParser = iconParser;
            this.offset = offset;
            this.duration = duration;
            this.url = url;
        }

        /**
         * Marks the icon ready before loading starts. This object is the callback, so the result comes
         * back through onResult.
         */
        @Override
        public final void start() {
            this.layout.iconReady = true;
            final ImageLoadTask imageLoadTask = new ImageLoadTask(this.url, this);
            imageLoadTask.execute();
        }

        @Override
        public final void onResult(final boolean error, final Object data) {
            final Bitmap bitmap = (Bitmap)data;
            try {
                // A null bitmap resets iconReady to false, undoing the flag set in start.
                if (bitmap == null)
                {
                    this.layout.iconReady = false;

                    return;
                }
                // View updates are posted to the layout's handler instead of running on the loader's
                // callback thread.
                this.layout.handler.post(new IconSetup(this, bitmap));
            }
            catch (Exception e) {
                Log.logError("FormatIcon issue", e);
            }
        }
    }

    /**
     * Runs on layout.handler's thread, so all icon view changes below happen there.
     */
    static final class IconSetup implements Runnable {
        final IconLoad parent;
        final Bitmap bitmap;

        IconSetup(final IconLoad parent, final Bitmap bitmap) {
            super();
            this.parent = parent;
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            try {
                // A click listener is attached only for a non-null, non-empty clickUrl.
                if (this.parent.clickUrl != null && !this.parent.clickUrl.isEmpty()) {
                    // iconView is non-null here, because IconLoad is only created after it.
                    this.parent.layout.iconView.setOnClickListener(new IconClick(this));
                }
                this.parent.layout.iconView.setImageBitmap(this.bitmap);
                this.parent.layout.iconReady = true;
                // With a time-style offset, the icon is not made visible here. parseTime's result is
                // divided by 1000 for offsetSeconds, so 5000 gives 5. iconDuration keeps the undivided
                // value.
                if (this.parent.offset != null && this.parent.offset.contains(":")) {
                    // The division truncates: "00:00:05.9" gives 5900 ms, so 5, and the icon shows
                    // from 5000 ms.
                    this.parent.layout.offsetSeconds = VpaidLayout.parseTime(this.parent.offset) / 1000L;
                    // The hide timer then starts when progress first finds the icon visible.
                    if (this.parent.duration != null && this.parent.duration.contains(":")) {
                        this.parent.layout.iconDuration = VpaidLayout.parseTime(this.parent.duration);
                    }
                }
                else if (this.parent.duration != null && this.parent.duration.contains(":")) {
                    // An offset without ':' is ignored, so the icon shows at once and hides
                    // iconDuration ms later.
                    try {
                        this.parent.layout.iconView.setVisibility(View.VISIBLE);
                        this.parent.layout.iconDuration = VpaidLayout.parseTime(this.parent.duration);
                    }
                    catch (Exception e) {
                        Log.logError("Exception in icon time delay: duration", e);
                    }
                }
                else {
                    // With neither an offset nor a duration, the icon is shown at once with no limit.
                    this.parent.layout.iconView.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                Log.logError("Exception in icon time delay", e);
            }
        }
    }

    static final class IconClick implements View.OnClickListener {
        final IconSetup owner;

        IconClick(final IconSetup owner) {
            super();
            this.owner = owner;
        }

        /**
         * Opens the link first, then fires the icon click tracking URLs. Playback handling and the
         * refresh below run even if either step throws.
         */
        public final void onClick(final View v) {
            try {
                IntentLauncher.openLink(this.owner.parent.layout.context, this.owner.parent.clickUrl);
                final Set<String> clickTracks = this.owner.parent.iconParser.getIconClickTracking();
                // Tracking fires only for a non-empty set. The iconClick count is set to 1 before the
                // URLs are sent.
                if (clickTracks != null && !clickTracks.isEmpty()) {
                    final String[] trackingUrls = new String[clickTracks.size()];
                    clickTracks.toArray(trackingUrls);
                    Log.logInfo("Sending icon click tracking: ");
                    this.owner.parent.layout.trackingCounts.put("iconClick", 1);
                    VpaidLayout.fireUrls(this.owner.parent.layout, trackingUrls);
                }
            }
            catch (Exception e) {
                Log.logError("Icon clicked failed:" + e.getMessage());
            }
            // Playback stops only when a dialog is open or the video has already completed.
            if (this.owner.parent.layout.videoView != null && (this.owner.parent.layout.dialogOpen || this.owner.parent.layout.videoCompleted)) {
                this.owner.parent.layout.videoView.stopPlayback();
            }
            // Schedules a refresh after every click, whether or not tracking succeeded.
            this.owner.parent.layout.scheduleRefresh(this.owner.parent.layout.config.getClickRefreshTime());
        }
    }

    static final class HideLoading implements Runnable {
        final VpaidLayout layout;

        HideLoading(final VpaidLayout layout) {
            super();
            this.layout = layout;
        }

        @Override
        public final void run() {
            // Exceptions are swallowed, so a missing loading or error view doesn't stop the task.
            try {
                this.layout.loadingView.setVisibility(View.GONE);
                this.layout.errorView.setVisibility(View.GONE);
            }
            catch (Exception ex) {}
        }
    }

    static final class HideIcon implements Runnable {
        final VpaidLayout layout;

        /**
          * Posted as a task; hides the icon only if it was ever created.
          */
        HideIcon(final VpaidLayout layout) {
            super();
            this.layout = layout;
        }

        @Override
        public final void run() {
            if (this.layout.iconView != null) {
                this.layout.iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The companion shown when the video has ended: its HTML, or its image linked to the click
     * link. The page may call endcard.share, endcard.openScheme and endcard.close.
     */
    static final class EndcardWebView extends WebView {
        final VpaidLayout layout;

        EndcardWebView(VpaidLayout layout, XmlParser.Creative companion) {
            super(layout.context);
            this.layout = layout;
            // JavaScript is on so the page can call the endcard bridge.
            getSettings().setJavaScriptEnabled(true);
            // Below API 17 the bridge isn't added, so endcard calls from the page have no
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                addJavascriptInterface(this, "endcard");
            }
            setWebViewClient(new Client(this));
            String page = companion.htmlResource;
            if (page == null) {
                // Without HTML, the static image is shown at full width, wrapped in the
                // click-through link.
                page = "<a href=\"" + companion.clickThrough + "\"><img src=\"" + companion.staticResource + "\" style=\"width:100%\"/></a>";
            }
            loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        }

        @JavascriptInterface
        public final void share(String subject, String body) {
            // Bridge methods run off the UI thread, so each one is posted to the view.
            post(() -> new EndcardShare(this, subject, body).onReceiveValue(true));
        }

        @JavascriptInterface
        public final void openScheme(String scheme) {
            post(() -> new EndcardOpenScheme(this, scheme).onReceiveValue(true));
        }

        @JavascriptInterface
        public final void close() {
            post(new EndcardClose(this));
        }

        final void addClose() {
            layout.addClose(this);
        }

        /**
         * An end card that can't load gives way to the black layout and its close control.
         */
        final void showFallback() {
            setVisibility(GONE);
        }

        static void loadScript(EndcardWebView view, String script) {
            view.evaluateJavascript(script, null);
        }

        /**
         * The end card's client: once its page has finished, or has failed and given way to the
         * fallback, the close control is added.
         */
        static final class Client extends WebViewClient {
            final VpaidLayout.EndcardWebView view;

            Client(final VpaidLayout.EndcardWebView view) {
                super();
                this.view = view;
            }

            @Override
            public final void onPageFinished(final WebView webView, final String url) {
                // The page can finish more than once. addClose replaces the control each time.
                this.view.post(new AddClose(this));
            }

            @Override
            public final void onReceivedError(final WebView webView, final int code, final String description, final String failingUrl) {
                this.view.showFallback();
                this.view.post(new AddClose(this));
            }

            @Override
            public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                try {
                    IntentLauncher.openLink(this.view.getContext(), url);
                }
                catch (Exception e) {
                    Log.logWarn("End card link not opened: " + url, e);
                }
                // Returning true keeps every navigation out of the end card. Links go to
                // IntentLauncher, and a failure is only logged.
                return true;
            }
        }

        /**
         * Adds the close control to the owning endcard view when run.
         */
        static final class AddClose implements Runnable {
            final Client owner;

            AddClose(final Client owner) {
                super();
                this.owner = owner;
            }

            @Override
            public final void run() {
                this.owner.view.addClose();
            }
        }
    }

    /**
     * Runs a VPAID creative: a page that loads its script, starts it, and tells PlaybackListener
     * each VPAID event.
     */
    static final class VPaidWebView extends WebView {
        final VpaidLayout layout;

        VPaidWebView(VpaidLayout layout) {
            super(layout.context);
            this.layout = layout;
            getSettings().setJavaScriptEnabled(true);
            // startAd is called from script, not from a tap, so playback must not wait for a
            // gesture.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // This name must match vpaidListener in the page script.
                addJavascriptInterface(new PlaybackListener(this), "vpaidListener");
            }
            String params = layout.linear.getAdParams().json.toString();
            // The creative's URL is the base, so relative references in the page resolve against
            // it. AdParameters sits in a single-quoted string, hence the escaped quotes. 500 is
            // initAd's desired bitrate.
            loadDataWithBaseURL(layout.video.toString(), "<html><body style=\"margin:0;background:#000\">"
                    + "<div id=\"slot\"></div><video id=\"video\" style=\"width:100%;height:100%\"></video>"
                    + "<script src=\"" + layout.video + "\"></script><script>"
                    + "var vpaidAd = getVPAIDAd();"
                    + "['AdLoaded','AdStarted','AdVideoStart','AdVideoFirstQuartile','AdVideoMidpoint','AdVideoThirdQuartile',"
                    + "'AdVideoComplete','AdPaused','AdPlaying','AdClickThru','AdStopped','AdSkipped','AdUserClose','AdError']"
                    + ".forEach(function(e){vpaidAd.subscribe(function(){vpaidListener.onEvent(e);},e);});"
                    + "vpaidAd.initAd(window.innerWidth,window.innerHeight,'normal',500,{AdParameters:'" + params.replace("'", "\\'")
                    + "'},{slot:document.getElementById('slot'),videoSlot:document.getElementById('video')});"
                    + "</script></body></html>", "text/html", "UTF-8", null);
        }

        final void runScript(String script) {
            // Posted, so the bridge thread can call it.
            post(new RunScript(this, script));
        }

        static final class PlaybackListener {
            final VPaidWebView view;

            PlaybackListener(VPaidWebView view) {
                this.view = view;
            }

            /**
             * VPAID events: AdPaused and AdPlaying mark the creative's own dialog open and shut,
             * AdStopped, AdSkipped and AdUserClose end the ad, AdClickThru fires the click
             * trackers and ends it, the video events fire their VAST tracking.
             */
            @JavascriptInterface
            public final void onEvent(String event) {
                // Runs on the bridge thread, so all layout work is posted to the layout's handler.
                VpaidLayout layout = view.layout;
                switch (event) {
                    case "AdLoaded":
                        // The ad is started only after the creative reports AdLoaded.
                        view.runScript("vpaidAd.startAd()");
                        break;
                    case "AdStarted":
                        layout.handler.post(new HideLoading(layout));
                        layout.handler.post(layout::onStarted);
                        break;
                    case "AdVideoFirstQuartile":
                        layout.handler.post(() -> layout.fire("firstQuartile"));
                        break;
                    case "AdVideoMidpoint":
                        layout.handler.post(() -> layout.fire("midpoint"));
                        break;
                    case "AdVideoThirdQuartile":
                        layout.handler.post(() -> layout.fire("thirdQuartile"));
                        break;
                    case "AdVideoComplete":
                        layout.handler.post(layout::finishPlayback);
                        break;
                    case "AdPaused":
                        layout.handler.post(new DialogOpened(this));
                        break;
                    case "AdPlaying":
                        layout.handler.post(new DialogClosed(this));
                        break;
                    case "AdClickThru":
                        layout.handler.post(() -> {
                            // Click trackers are sent directly, not through fire, and no link is
                            // opened here.
                            fireUrls(layout, layout.linear.clickTracking.toArray(new String[0]));
                            layout.scheduleRefresh(layout.config.getClickRefreshTime());
                        });
                        break;
                    case "AdStopped":
                    case "AdSkipped":
                    case "AdUserClose":
                        // These end the ad with the close refresh time. No "skip" or "close" event
                        // fires.
                        layout.handler.post(new Close(this));
                        break;
                    case "AdError":
                        layout.handler.post(() -> layout.onError("VPAID creative failed"));
                        break;
                    // AdVideoStart and unlisted events land here. "start" fires from onStarted on
                    // AdStarted.
                    default:
                        break;
                }
            }

            static final class DialogOpened implements Runnable {
                final VpaidLayout.VPaidWebView.PlaybackListener owner;

                DialogOpened(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
                    super();
                    this.owner = owner;
                }

                @Override
                public final void run() {
                    // The flag is set before dismissing. Icon clicks read dialogOpen to decide whether to stop
                    // playback.
                    this.owner.view.layout.dialogOpen = true;
                    if (this.owner.view.layout.dialog != null) {
                        this.owner.view.layout.dialog.dismiss();
                    }
                }
            }

            static final class DialogClosed implements Runnable {
                final VpaidLayout.VPaidWebView.PlaybackListener owner;

                DialogClosed(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
                    super();
                    this.owner = owner;
                }

                @Override
                public final void run() {
                    // The flag is cleared before playback resumes, so icon clicks no longer stop playback.
                    this.owner.view.layout.dialogOpen = false;
                    // For VPAID this runs resumeAd in the creative.
                    this.owner.view.layout.resumePlayback();
                }
            }

            static final class Close implements Runnable {
                final VpaidLayout.VPaidWebView.PlaybackListener owner;

                Close(final VpaidLayout.VPaidWebView.PlaybackListener owner) {
                    super();
                    this.owner = owner;
                }

                @Override
                public final void run() {
                    // Schedules the refresh using the configured close refresh time.
                    this.owner.view.layout.scheduleRefresh(this.owner.view.layout.config.getCloseRefreshTime());
                }
            }
        }

        static final class RunScript implements Runnable {
            final String script;
            final VpaidLayout.VPaidWebView view;

            RunScript(final VpaidLayout.VPaidWebView view, final String script) {
                super();
                this.view = view;
                this.script = script;
            }

            @Override
            public final void run() {
                // evaluateJavascript exists only from API 19. Older versions post a javascript: URL load
                // to the view's queue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.view.evaluateJavascript(this.script, new ScriptResult(this));
                }
                else {
                    this.view.post(new ScriptUrlLoad(this));
                }
            }
        }

        /**
         * Only logs the value returned by the evaluated script.
         */
        static final class ScriptResult implements ValueCallback<String> {
            final RunScript owner;

            ScriptResult(final RunScript owner) {
                super();
                this.owner = owner;
            }

            @Override
            public final void onReceiveValue(final String s) {
                Log.logInfo("Callback>>" + s);
            }
        }

        /**
         * Used below API 19. The script runs as a javascript: URL.
         */
        static final class ScriptUrlLoad implements Runnable {
            final RunScript owner;

            ScriptUrlLoad(final RunScript owner) {
                super();
                this.owner = owner;
            }

            @Override
            public final void run() {
                this.owner.view.loadUrl("javascript:" + this.owner.script);
            }
        }
    }
}
