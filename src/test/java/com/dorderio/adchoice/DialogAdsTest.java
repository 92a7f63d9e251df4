package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogAdsTest extends HostedTest {
    /**
     * Private AdActivity fields are read by name, so a rename fails here at run time, not at
     * compile time.
     */
    private static Field field(String name) throws Exception {
        Field field = AdActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void mainShowsAnOverlayThatClosesWithItsControl() throws Exception {
        Main main = startMain();
        main.parseAdJson(server.text("overlay.json"), Main.messageHandler);
        // This starts AdActivity with the intent Main sent for the full-screen ad.
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, MainTest.nextStarted(MainTest.FULL_SCREEN_AD)).setup();
        Dialog overlay = (Dialog) field("overlayDialog").get(shown.get());
        assertTrue(overlay instanceof Overlay);
        WebView page = Host.find(overlay.getWindow().getDecorView(), WebView.class);
        Host.finishPage(page);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        assertTrue(overlay.isShowing());
        Host.find(overlay.getWindow().getDecorView(), Button.class).performClick();
        Host.waitFor("the activity finishing", () -> shown.get().isFinishing());
        // The activity is destroyed before onAdClosed is awaited.
        shown.destroy();
        Host.waitFor("onAdClosed", () -> listener.heard("onAdClosed"));

        // Left before it is ready, the overlay ends without a timeout error.
        main.parseAdJson(server.text("overlay.json"), Main.messageHandler);
        ActivityController<AdActivity> left = Robolectric.buildActivity(AdActivity.class, MainTest.nextStarted(MainTest.FULL_SCREEN_AD)).setup();
        // The page is never finished here, so the overlay is left while it is still loading.
        left.userLeaving().pause().stop().destroy();
        // Idling 31 seconds lets any pending timeout fire, and the closes add up to 2, one per
        // overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, listener.count("onAdClosed"));
        assertFalse(listener.heard("onError NETWORK"));
    }

    @Test
    public void mainShowsAnAppWallWhoseLinkOpensOutside() throws Exception {
        startMain().parseAdJson(server.text("appwall.json"), Main.messageHandler);
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, MainTest.nextStarted(MainTest.FULL_SCREEN_AD)).setup();
        Dialog appWall = (Dialog) field("appWallHelper").get(shown.get());
        WebView wall = Host.find(appWall.getWindow().getDecorView(), WebView.class);
        assertEquals(server.base() + "/creative/appwall.html", shadowOf(wall).getLastLoadedUrl());
        Host.finishPage(wall);
        Host.waitFor("onAdLoaded", () -> listener.heard("onAdLoaded"));
        assertTrue(appWall.isShowing());

        String link = server.base() + "/creative/landing.html";
        // Returning true means the wall handles the link itself: it opens a VIEW intent and
        // finishes the activity.
        assertTrue(shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, link));
        Intent opened = MainTest.nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(link, opened.getDataString());
        assertTrue(shown.get().isFinishing());
    }

    @Test
    public void aDownloadInTheBrowserAsksToConfirmThenQueuesAndOneWithoutMimeTypeGoesToAnotherApp() throws Exception {
        String file = server.base() + "/creative/app.apk";
        Intent link = new Intent(activity, BrowserActivity.class).setData(Uri.parse(server.base() + "/creative/landing.html"));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, link).setup().get();
        WebView page = Host.find(browser.getWindow().getDecorView(), WebView.class);
        assertEquals(link.getDataString(), shadowOf(page).getLastLoadedUrl());

        // A download with a MIME type asks first, and nothing is queued until the positive button
        // is pressed.
        shadowOf(page).getDownloadListener().onDownloadStart(file, "", "", "application/vnd.android.package-archive", 10);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This lets the queueing run before the count is read.
        Host.settle();
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // With no MIME type the file's URL goes to another activity, and the download count stays
        // at 1.
        shadowOf(page).getDownloadListener().onDownloadStart(file, "", "", null, 10);
        assertEquals(file, shadowOf(browser).getNextStartedActivity().getDataString());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
