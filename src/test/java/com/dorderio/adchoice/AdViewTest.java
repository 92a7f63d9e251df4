package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.dorderio.adserver.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream() {
            StringBuilder line = new StringBuilder();
            public void write(int b) { if (b == '\n') { String l = line.toString(); if (l.contains("Invalid banner type") || l.contains("No banner type") || l.startsWith("\tat com.dorderio") || l.matches("^[a-z.]+\\.[A-Za-z]*(Exception|Error)\\b.*")) System.out.println("LOG " + l); line.setLength(0);} else line.append((char) b); }
        });
        server = Host.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bannerMadeInCodeShowsAnImageThenAnHtmlBanner() {
        server.answer("abs", "banner-image.json", "banner-html.json");
        Host.Listener listener = new Host.Listener();
        AdView adView = new AdView(activity, listener);
        activity.setContentView(adView);
        adView.loadAd();

        try { Host.waitFor("the image banner", () -> Host.find(adView, AbstractWebView.class) != null); } finally {
            System.out.println("CALLS " + listener.calls + " anyIssue=" + adView.isAnyIssue + " validating=" + AdView.isValidationInProgress + " start=" + adView.isStartAdCalled);
            try { System.out.println("CHECK " + Settings.hasActivity(activity, AdActivity.class) + " " + activity.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)); } catch (Exception e) { System.out.println("CHECK " + e); }
            for (AdServerStandIn.Hit h : server.hits()) System.out.println("HIT " + h.method + " " + h.path + " " + h.proxied);
        }
        AbstractWebView banner = Host.find(adView, AbstractWebView.class);
        Host.finishPage(banner);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        assertTrue(listener.calls.indexOf("onAdLoading") < listener.calls.indexOf("onAdLoaded"));
        Host.waitFor("the impression", () -> server.count("/track/banner-image-impression") == 1);

        Host.waitFor("the refreshed banner", () -> Host.find(adView, v -> v instanceof AbstractWebView && v != banner) != null);
        adView.stopAd();
    }
}
