package com.dorderio.adchoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorderio.adserver.AdServerStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part in the tests: the stand-in ad server as the app's server and the JVM's proxy,
 * the main looper run while the SDK's threads work, and a listener that records its calls.
 */
final class Host {
    /**
     * Also grants INTERNET, as a device does at install for a normal permission the manifest
     * declares.
     */
    static AdServerStandIn start() throws Exception {
        // INTERNET is granted before anything else runs; aFailedIntegrationCheckReachesOnError
        // shows that the integration check fails without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        resetStatics();
        AdServerStandIn server = new AdServerStandIn();
        server.proxyEverything();
        Settings.setServerUrl(server.base());
        return server;
    }

    /**
     * The SDK keeps its singletons in static fields, which outlive a test in Robolectric's
     * sandbox.
     */
    static void resetStatics() throws Exception {
        // The icon's singleton is reached by reflection on its field "instance", so renaming that
        // field fails every test here with NoSuchFieldException.
        java.lang.reflect.Field icon = AdChoiceIcon.class.getDeclaredField("instance");
        icon.setAccessible(true);
        icon.set(null, null);
        Settings.setMraidScript(null);
        VpaidLayout.isVpaidPlaying = false;
        AdView.isValidationInProgress = false;
        Main.main = null;
    }

    /**
     * Polls the condition on the test thread every 20 ms for at most 15 seconds, running the main
     * looper before each sleep. A timeout throws AssertionError naming what was awaited.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Listener calls reach the main looper through Handlers. Without this idle they would
            // never run, and every wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass, so that work posted as the condition turned true has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the looper for half a second, for work that ends without a sign: a load that fails.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        // Always waits the full half second, however little is queued.
        waitFor("half a second", () -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // The match is type::isInstance, so whatever is found is a T.
        return (T) find(root, type::isInstance);
    }

    static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        // Depth first, first match in child order. A WebView's own children are not searched, so a
        // view inside one is never found.
        if (root instanceof ViewGroup && !(root instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric's WebView loads nothing: the client hears that the page finished, as a device's
     * would.
     */
    static void finishPage(WebView page) {
        // The client gets the shadow's last loaded URL, and the idle then runs what the client
        // posted.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Listener implements AdListener {
        /**
         * Synchronized, since listener calls may come from other threads than the test's.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override public void onAdLoading() { calls.add("onAdLoading"); }
        @Override public void onAdLoaded() { calls.add("onAdLoaded"); }
        @Override public void onAdCached(AdConfig.AdType adType) { calls.add("onAdCached " + adType); }
        /**
         * The error id is dropped, so tests match on "onError " plus the type's name only.
         */
        @Override public void onError(ErrorType errorType, String errorId) { calls.add("onError " + errorType); }
        @Override public void onAdClicked() { calls.add("onAdClicked"); }
        @Override public void onAdExpanded() { calls.add("onAdExpanded"); }
        @Override public void onAdClosed() { calls.add("onAdClosed"); }

        boolean heard(String call) {
            synchronized (calls) {
                return calls.contains(call);
            }
        }

        int count(String call) {
            // Collections.frequency iterates the list, which a synchronized list needs its own
            // lock held for.
            synchronized (calls) {
                return Collections.frequency(calls, call);
            }
        }
    }
}
