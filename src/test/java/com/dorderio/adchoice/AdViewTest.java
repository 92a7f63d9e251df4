package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.dorderio.adserver.AdServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AdViewTest extends HostedTest {
    /**
     * This returns only once a web view is attached, so callers can find and finish it at once.
     */
    private AdView showBanner(AdView adView) {
        activity.setContentView(adView);
        adView.loadAd();
        Host.waitFor("a banner", () -> Host.find(adView, AbstractWebView.class) != null);
        return adView;
    }

    @Test
    public void bannerMadeInCodeShowsAnImageThenAnHtmlBannerOnRefresh() {
        // Answers are handed out in order: the first request gets the image, the refresh gets the
        // HTML banner.
        server.answer("abs", "banner-image.json", "banner-html.json");
        AdView adView = new AdView(activity, listener);
        adView.setBannerType(AdViewBase.BANNER_TYPE_MEDIUM_RECTANGLE);
        adView.setWidth(300);
        adView.setHeight(250);
        showBanner(adView);

        AbstractWebView image = Host.find(adView, AbstractWebView.class);
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains(server.base() + "/creative/banner.png"));
        // onAdLoaded waits for the page to finish, so the test ends the load itself.
        Host.finishPage(image);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        assertTrue(listener.calls.indexOf("onAdLoading") < listener.calls.indexOf("onAdLoaded"));
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(adView.findViewById(adView.getCloseButtonId()));
        // Exactly one hit means the impression is not repeated for the same banner.
        Host.waitFor("the impression", () -> server.count("/track/banner-image-impression") == 1);
        AdServerStandIn.Hit request = server.hits().stream().filter(h -> h.path.equals("/abs")).findFirst().get();
        // The sizes set in code travel as cWidth and cHeight, and the banner type as sub_type.
        assertTrue(request.body.contains("\"sub_type\":\"medium_rectangle\"") && request.body.contains("\"cWidth\":300") && request.body.contains("\"cHeight\":250"));
        assertTrue(request.query.contains("placement=inline") && request.query.contains("package=com.dorderio.adchoice"));

        // The refresh puts a new web view in place, and matching one other than the first tells
        // the two apart.
        Host.waitFor("the refreshed banner", () -> Host.find(adView, v -> v instanceof AbstractWebView && v != image) != null);
        AbstractWebView html = (AbstractWebView) Host.find(adView, v -> v instanceof AbstractWebView && v != image);
        assertEquals(server.base() + "/creative/banner.html", shadowOf(html).getLastLoadedUrl());
        // This ends the refresh cycle before the test returns.
        adView.stopAd();
    }

    @Test
    public void bannerMadeAsALayoutMakesItShowsABannerAndStopAdClosesIt() {
        server.answer("abs", "banner-image.json");
        // A view built from attributes takes no listener argument, so the static one is set first.
        AdView.setAdListener(listener);
        AdView adView = showBanner(new AdView(activity, Robolectric.buildAttributeSet().build()));
        Host.finishPage(Host.find(adView, AbstractWebView.class));
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));

        adView.stopAd();
        Host.waitFor("onAdClosed", () -> listener.heard("onAdClosed"));
        assertNull(Host.find(adView, AbstractWebView.class));
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void tappingTheCloseControlRemovesTheBanner() {
        server.answer("abs", "banner-image.json");
        AdView adView = showBanner(new AdView(activity, listener));
        Host.finishPage(Host.find(adView, AbstractWebView.class));
        adView.findViewById(adView.getCloseButtonId()).performClick();
        Host.waitFor("the banner removed", () -> Host.find(adView, AbstractWebView.class) == null);
        assertNull(adView.findViewById(adView.getCloseButtonId()));
    }

    @Test
    public void anErrorAnswerAndAnUnknownBannerTypeReachOnError() {
        server.answer("abs", "error.json", "banner-unknown-type.json");
        // Nothing is shown here, so this helper does not wait for a web view.
        AdView first = showNothing(new AdView(activity, listener));
        Host.waitFor("the error answer", () -> listener.count("onError INTERNAL") == 1);
        first.stopAd();
        AdView second = showNothing(new AdView(activity, listener));
        // Counts add up across views: the second view's error brings the total to 2.
        Host.waitFor("the unknown type", () -> listener.count("onError INTERNAL") == 2);
        second.stopAd();
        // Neither answer gets as far as loading.
        assertFalse(listener.heard("onAdLoading"));
    }

    @Test
    public void offlineReachesOnErrorAsNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no request leaves, so the server sees no /abs hit.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdView offline = showNothing(new AdView(activity, listener));
        Host.waitFor("offline", () -> listener.heard("onError NETWORK"));
        offline.stopAd();
        assertEquals(0, server.count("/abs"));
    }

    private AdView showNothing(AdView adView) {
        activity.setContentView(adView);
        adView.loadAd();
        return adView;
    }

    @Test
    public void anUnreachableServerAndAnErrorStatusReachOnErrorAsNetwork() {
        // Nothing listens on port 9 here, so both the config and the banner requests fail, giving
        // two NETWORK errors.
        Settings.setServerUrl("http://127.0.0.1:9");
        AdView unreachable = showNothing(new AdView(activity, listener));
        Host.waitFor("the config and banner requests failing", () -> listener.count("onError NETWORK") == 2);
        unreachable.stopAd();

        Settings.setServerUrl(server.base() + "/missing");
        AdView refused = showNothing(new AdView(activity, listener));
        // A second view adds two more, reaching 4, while /missing/abs is hit only once.
        Host.waitFor("the 404 answers", () -> listener.count("onError NETWORK") == 4);
        refused.stopAd();
        assertEquals(1, server.count("/missing/abs"));
    }

    @Test
    public void adChoicesBadgeExpandsOpensTheInfoDialogAndCollapses() {
        server.answer("abs", "banner-image.json");
        AdView adView = new AdView(activity, listener);
        // The badge needs adChoicesHelper, which exists only after the integration check ends.
        Host.waitFor("the integration check", () -> !AdView.isValidationInProgress && adView.adChoicesHelper != null);
        Host.settle();
        // The icon's fixed address can't be had here: its loader gets a bitmap as a finished load.
        adView.adChoicesHelper.onResult(false, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        showBanner(adView);
        Host.finishPage(Host.find(adView, AbstractWebView.class));

        AdChoice badge = Host.find(adView, AdChoice.class);
        assertNotNull(badge);
        View icon = badge.getChildAt(0);
        View detail = badge.getChildAt(1);
        icon.performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        // Left alone, the expanded detail collapses within 8 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, detail.getVisibility());

        icon.performClick();
        // Tapping the detail collapses it and opens the info dialog.
        detail.performClick();
        assertEquals(View.GONE, detail.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdChoice.InfoDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        adView.stopAd();
    }

    /**
     * The rich-media answer's media type is a name the code hides and the stand-in can't give, so
     * the banner is taken from the step after that check: AdView's own fetchJS (MraidScriptFetch)
     * with the parsed answer.
     */
    @Test
    public void richMediaBannerFetchesTheScriptShowsMraidViewAndATapReachesHandleClick() throws Exception {
        AdView adView = new AdView(activity, listener);
        activity.setContentView(adView);
        Host.waitFor("the integration check", () -> !AdView.isValidationInProgress);
        BannerParser parser = new BannerParser(activity, new JSONObject(server.text("rich-media.json")));
        parser.parse();
        // The field and fetchJS are reached by name through reflection, so renaming either breaks
        // this test at run time, not at compile time.
        Field answer = AdView.class.getDeclaredField("banner360Parser");
        answer.setAccessible(true);
        answer.set(adView, parser);
        Method fetchJS = AdView.class.getDeclaredMethod("fetchJS");
        fetchJS.setAccessible(true);
        fetchJS.invoke(adView);

        Host.waitFor("the rich-media banner", () -> Host.find(adView, MraidView.class) != null);
        // The script's fixed address decodes to no URL here, so the fetch fails and the ad loads
        // anyway; the test stores the script as a finished fetch would.
        assertNull(Settings.getMraidScript());
        // This is set only after the assert above, which checks that the failed fetch stored
        // nothing.
        Settings.setMraidScript(server.text("mraid.js"));
        MraidView mraid = Host.find(adView, MraidView.class);
        assertEquals(server.base() + "/creative/rich.html", shadowOf(mraid).getLastLoadedUrl());
        Host.finishPage(mraid);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        // Once the page finishes loading, it is handed exactly the stored script.
        assertEquals(Settings.getMraidScript(), shadowOf(mraid).getLastEvaluatedJavascript());
        mraid.performClick();
        // A tap on the banner opens its link in BrowserActivity.
        assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        adView.stopAd();
    }
}
