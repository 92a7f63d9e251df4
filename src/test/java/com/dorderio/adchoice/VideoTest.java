package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VideoTest extends HostedTest {
    /**
     * In a played-through ad each of these must be hit exactly once, the close tracker included.
     */
    private static final List<String> TRACKERS = List.of("/track/vast-impression", "/track/vast-start", "/track/vast-firstQuartile",
            "/track/vast-midpoint", "/track/vast-thirdQuartile", "/track/vast-complete", "/track/vast-close");

    private void assertEachTrackerOnce() {
        // Each tracker is awaited first; half a second more then lets any repeat arrive before
        // exactly one is asserted.
        for (String tracker : TRACKERS) {
            Host.waitFor(tracker, () -> server.count(tracker) >= 1);
        }
        Host.settle();
        for (String tracker : TRACKERS) {
            assertEquals(tracker, 1, server.count(tracker));
        }
    }

    /**
     * Plays the video through as a device would: prepared, then completed.
     */
    private static void play(VideoView video) {
        // Robolectric's VideoView neither prepares nor completes, so its listeners are called by
        // hand, with no MediaPlayer.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /**
     * Ends the ad from its end card's close control, once the end card's page has finished.
     */
    private static void closeEndCard(View root, int closeId) {
        WebView endCard = Host.find(root, VpaidLayout.EndcardWebView.class);
        assertNotNull(endCard);
        Host.finishPage(endCard);
        root.findViewById(closeId).performClick();
        // Closing ends without a sign the test could wait on.
        Host.settle();
    }

    private ActivityController<AdActivity> fullScreenVideo(String vast) throws Exception {
        Main main = startMain();
        // Queued before loadAd, so the /video request is answered with this file.
        server.answer("video", vast);
        main.loadAd(AdConfig.AdType.video);
        return Robolectric.buildActivity(AdActivity.class, MainTest.nextStarted(MainTest.VIDEO)).setup();
    }

    @Test
    public void mainsVideoAdPlaysFullScreenAndEndsWithOnAdClosed() throws Exception {
        ActivityController<AdActivity> shown = fullScreenVideo("vast.xml");
        View root = shown.get().getWindow().getDecorView();
        VideoView video = Host.find(root, VideoView.class);
        assertEquals(server.base() + "/creative/video.mp4", shadowOf(video).getVideoURIString());
        play(video);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        // Both the video and the VPAID test close their end card through a control with this same
        // id.
        closeEndCard(root, 439759797);
        Host.waitFor("the activity finishing", () -> shown.get().isFinishing());
        shown.destroy();
        Host.waitFor("onAdClosed", () -> listener.heard("onAdClosed"));
        assertEachTrackerOnce();
    }

    @Test
    public void aVpaidCreativeRunsInVPaidWebViewFromItsEvents() throws Exception {
        ActivityController<AdActivity> shown = fullScreenVideo("vast-vpaid.xml");
        View root = shown.get().getWindow().getDecorView();
        VpaidLayout.VPaidWebView page = Host.find(root, VpaidLayout.VPaidWebView.class);
        assertNotNull(page);
        // A VPAID creative plays in the page, with no VideoView.
        assertNull(Host.find(root, VideoView.class));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(server.base() + "/creative/vpaid.js"));
        // Events are sent by calling the page's "vpaidListener" interface directly, as the
        // creative's script would.
        VpaidLayout.VPaidWebView.PlaybackListener events = (VpaidLayout.VPaidWebView.PlaybackListener) shadowOf(page).getJavascriptInterface("vpaidListener");
        // AdLoaded must be answered by starting the ad in the page.
        events.onEvent("AdLoaded");
        Host.settle();
        assertEquals("vpaidAd.startAd()", shadowOf(page).getLastEvaluatedJavascript());
        events.onEvent("AdStarted");
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        // A pause opens the layout's dialog. AdPlaying closes it and resumes the ad.
        events.onEvent("AdPaused");
        Host.settle();
        assertTrue(page.layout.dialogOpen);
        events.onEvent("AdPlaying");
        Host.settle();
        assertFalse(page.layout.dialogOpen);
        assertEquals("vpaidAd.resumeAd()", shadowOf(page).getLastEvaluatedJavascript());
        // The end card comes only after the video completes.
        events.onEvent("AdVideoComplete");
        Host.settle();
        closeEndCard(root, 439759797);
        Host.waitFor("the activity finishing", () -> shown.get().isFinishing());
        assertEachTrackerOnce();
    }

    @Test
    public void aVastErrorAndABrokenDocumentReachOnError() throws Exception {
        Main main = new Main(activity, listener);
        new VastAdLoader(activity, main, Main.messageHandler).parseVast(server.text("vast-no-ad.xml"), false);
        // Each document gives one INTERNAL error; the counts 1 then 2 show that the first is not
        // reported twice.
        Host.waitFor("the VAST error", () -> listener.count("onError INTERNAL") == 1);
        new VastAdLoader(activity, main, Main.messageHandler).parseVast(server.text("vast-broken.xml"), false);
        Host.waitFor("the broken document", () -> listener.count("onError INTERNAL") == 2);
    }

    /**
     * AdView finds the video creative under a name the code hides, which the stand-in's VAST
     * can't give; the banner's VpaidLayout is made here as AdView.loadVastAd makes it.
     */
    @Test
    public void bannerPlaysAVideoWithItsIconAndAnIconClickAsksForTheNextAd() throws Exception {
        AdView adView = new AdView(activity, listener);
        activity.setContentView(adView);
        // A banner waits on AdView's own flag, not on Main's.
        Host.waitFor("the integration check", () -> !AdView.isValidationInProgress);
        XmlParser parser = new XmlParser(new StringReader(server.text("vast.xml")));
        VpaidLayout layout = new VpaidLayout(activity, parser, adView.handler, Uri.parse(server.base() + "/creative/video.mp4"), adView, null, adView.getMessageHandler());
        adView.addView(layout);
        // Set false here, so that the last assert shows the icon click set it back.
        adView.canFetchAd = false;
        layout.start();
        XmlParser.IconParser icon = parser.getCompanions().get("Linear").icon;
        // The icon's loader gets a bitmap as a finished load would.
        new VpaidLayout.IconLoad(layout, icon.clickUrl, icon, icon.offset, icon.duration, icon.imageUrl).onResult(false, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        VideoView video = Host.find(layout, VideoView.class);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        assertEquals(View.VISIBLE, layout.iconView.getVisibility());
        // Icon duration in milliseconds.
        assertEquals(5000, layout.iconDuration);
        layout.iconView.performClick();
        Host.waitFor("the icon click tracker", () -> server.count("/track/vast-icon-click") == 1);
        assertEquals(Integer.valueOf(1), layout.trackingCounts.get("iconClick"));
        // An icon click removes the video layout, lets the banner fetch again and sets the refresh
        // time to 25.
        assertNull(Host.find(adView, VpaidLayout.class));
        assertTrue(adView.canFetchAd);
        assertEquals(25, adView.getAdRefreshTime());
    }
}
