package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends HostedTest {
    @After
    public void noCaching() {
        // Caching is a static setting, so a test that turns it on would otherwise leave it on for
        // the next.
        AdConfig.setCachingEnabled(false);
    }

    /**
     * The next activity that the SDK starts and that matches, the others passed over. AdActivity's
     * actions are names the code hides: an ad's intent is told by what it carries.
     */
    static Intent nextStarted(Predicate<Intent> match) {
        // Intents that don't match are taken off the queue and can't be matched later. The match
        // itself is only peeked, then taken once the wait ends.
        Application app = RuntimeEnvironment.getApplication();
        Host.waitFor("the activity started", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && !match.test(next)) {
                shadowOf(app).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * These tell intents apart only by shape: a video has a data URI, a full-screen ad two extras,
     * the permission request one.
     */
    static final Predicate<Intent> FULL_SCREEN_AD = intent -> intent.getData() == null && intent.getExtras().size() == 2;
    static final Predicate<Intent> VIDEO = intent -> intent.getData() != null;
    static final Predicate<Intent> PERMISSIONS = intent -> intent.getData() == null && intent.getExtras().size() == 1;

    /**
     * Main.AdRequest reads the answer under names the code hides, which the stand-in can't give; the
     * answer is handed on from the step after that check, Main.parseAdJson.
     */
    @Test
    public void mainShowsAnInterstitialAndASmartwallInAdActivity() throws Exception {
        Main main = startMain();
        for (String answer : new String[] {"interstitial.json", "smartwall.json"}) {
            // Cleared per answer, so the order check and the waits see only this answer's calls.
            listener.calls.clear();
            main.parseAdJson(server.text(answer), Main.messageHandler);
            Intent intent = nextStarted(FULL_SCREEN_AD);
            ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, intent).setup();
            MraidView ad = Host.find(shown.get().getWindow().getDecorView(), MraidView.class);
            assertNotNull(answer, ad);
            Host.finishPage(ad);
            Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
            assertTrue(listener.calls.indexOf("onAdLoading") < listener.calls.indexOf("onAdLoaded"));

            ad.close();
            // close() only finishes the activity. Robolectric doesn't destroy it, so the test does
            // that before waiting for onAdClosed.
            Host.waitFor("the activity finishing", () -> shown.get().isFinishing());
            shown.destroy();
            Host.waitFor("onAdClosed", () -> listener.heard("onAdClosed"));
        }
    }

    /**
     * The first load's script fetch is held until the second load has started; each activity must
     * still be started for its own listener.
     */
    @Test
    public void twoLoadsStartTheirActivitiesForTheirOwnListeners() throws Exception {
        CountDownLatch scriptFetch = new CountDownLatch(1);
        // Every getSystemService call off the main looper blocks until the latch opens, which
        // holds the first loader's background work. Calls on the main looper pass, so the looper
        // that waitFor idles is never blocked.
        Context held = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        scriptFetch.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.getSystemService(name);
            }
        };
        JSONObject answer = new JSONObject(server.text("interstitial.json"));
        AdListenerWrapper first = new AdListenerWrapper(new Handler(Looper.getMainLooper()), listener);
        AdListenerWrapper second = new AdListenerWrapper(new Handler(Looper.getMainLooper()), new Host.Listener());
        // Made in this order so that the first is held while the second gets ahead of it.
        new AdLoader(held, answer, first);
        new AdLoader(RuntimeEnvironment.getApplication(), answer, second);
        // The second's cache entry must appear while the first is still held; only then is the
        // first let go.
        Host.waitFor("the second activity started", () -> Settings.getCache(second.getRequestId()) == second);
        scriptFetch.countDown();
        Host.waitFor("the first activity started", () -> Settings.getCache(first.getRequestId()) == first);
    }

    @Test
    public void anAdRequestReachesTheServerAndItsErrorAnswerReachesOnError() {
        server.answer("rmi", "error.json");
        startMain().loadAd(AdConfig.AdType.interstitial);
        Host.waitFor("the error", () -> listener.heard("onError INTERNAL"));
        String request = server.hits().stream().filter(h -> h.path.equals("/rmi")).findFirst().get().body;
        // The request body is matched as JSON text: a full-page placement, and cache 0 because
        // caching is off.
        assertTrue(request.contains("\"placement_type\":\"fullpage\"") && request.contains("\"cache\":0"));
    }

    @Test
    public void aFailedIntegrationCheckReachesOnError() {
        // Host.start granted INTERNET; denying it before Main is made makes the check fail.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.INTERNET);
        Main main = startMain();
        Host.waitFor("the failed check", () -> listener.count("onError INTEGRATION") == 1);
        // A load after a failed check gives a second INTEGRATION error and never reaches /rmi.
        main.loadAd(AdConfig.AdType.interstitial);
        Host.waitFor("the refused request", () -> listener.count("onError INTEGRATION") == 2);
        assertEquals(0, server.count("/rmi"));
    }

    @Test
    public void aRefusedPermissionReachesOnErrorAsPermissionDenied() {
        startMain();
        Intent intent = nextStarted(PERMISSIONS);
        AdActivity asking = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // The first permission is denied and the second granted. One denial must give exactly one
        // PERMISSION_DENIED and finish the asking activity.
        asking.onRequestPermissionsResult(111, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Host.waitFor("the refusal", () -> listener.heard("onError PERMISSION_DENIED"));
        assertEquals(1, listener.count("onError PERMISSION_DENIED"));
        assertTrue(asking.isFinishing());
    }

    @Test
    public void aCachedVideoIsReportedShownWhenAskedAndDeletedWhenAdActivityEnds() {
        // noCaching turns this off again after the test.
        AdConfig.setCachingEnabled(true);
        server.answer("video", "vast.xml");
        Main main = startMain();
        main.loadAd(AdConfig.AdType.video);
        Host.waitFor("onAdCached", () -> listener.heard("onAdCached video"));

        main.showCachedAd(AdConfig.AdType.video);
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, nextStarted(VIDEO)).setup();
        assertNotNull(Host.find(shown.get().getWindow().getDecorView(), VpaidLayout.class));
        shown.get().finish();
        shown.destroy();
        Host.waitFor("onAdClosed", () -> listener.heard("onAdClosed"));

        // Once the shown activity has ended nothing is left cached, so this ends in NO_FILL.
        main.showCachedAd(AdConfig.AdType.video);
        Host.waitFor("nothing cached", () -> listener.heard("onError NO_FILL"));
    }
}
