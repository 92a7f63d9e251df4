package com.dorderio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dorderio.adchoice.AdActivity;
import com.dorderio.adchoice.AdListener;
import com.dorderio.adchoice.AdView;
import com.dorderio.adchoice.Settings;
import com.dorderio.adserver.AdServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example app under Robolectric, which does the host's part and no more: it starts the
 * ad server stand-in, launches the Activity and each activity the SDK starts, runs the looper,
 * tells each WebView's client that its page finished, plays each VideoView through, and prints
 * the views on screen; it grants the permissions the SDK asks for and taps the full-screen ad's
 * close control, as its user. The app prints its listener's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Views already served, compared by identity. Each page is finished once and each video is
     * played once. A close control is added here once it has been tapped, so it is tapped only
     * once.
     */
    private final Set<View> finished = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Activities whose permission request has been answered, so each one is granted once.
     */
    private final Set<Activity> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The example activity and each started AdActivity, kept until that AdActivity finishes.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any SDK code runs.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        AdServerStandIn server = new AdServerStandIn();
        server.proxyEverything();
        Settings.setServerUrl(server.base());
        // Two banner answers. The loop waits until two distinct banner pages have finished.
        server.answer("abs", "banner-image.json", "banner-html.json");
        server.answer("video", "vast.xml");

        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class).setup();
        shown.add(example);
        AdView banner = find(example.get().getWindow().getDecorView(), AdView.class);
        Set<View> banners = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean adClosed = false;
        // Capped at 30 s of wall time, so the run ends even if it never sees two banners and a
        // closed ad.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (banners.size() < 2 || !adClosed)) {
            host(app);
            WebView page = find(banner, WebView.class);
            // A page counts once it has been served. banners.add is false when the same WebView
            // comes up again.
            if (page != null && finished.contains(page) && banners.add(page)) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("screen: " + describe(example.get().getWindow().getDecorView()));
            }
            // Iterates a copy because the removal below changes shown.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(shown)) {
                Activity activity = controller.get();
                // The close control is looked up by that fixed id, and only in an AdActivity.
                View close = activity instanceof AdActivity ? activity.findViewById(439759797) : null;
                WebView endCard = find(activity.getWindow().getDecorView(), WebView.class);
                // Tapped only after the end card page has finished and only when the close comes
                // later in its parent's children than the page. finished.add makes it a single
                // tap.
                if (close != null && finished.contains(endCard) && indexOf(close) > indexOf(endCard) && finished.add(close)) {
                    System.out.println("screen: " + describe(activity.getWindow().getDecorView()));
                    System.out.println("user: taps the close control");
                    close.performClick();
                }
                // A finishing AdActivity is taken through its teardown and dropped, which marks
                // the ad as closed.
                if (activity instanceof AdActivity && activity.isFinishing()) {
                    controller.pause().stop().destroy();
                    shown.remove(controller);
                    adClosed = true;
                }
            }
        }
        System.out.println("screen: " + describe(example.get().getWindow().getDecorView()));
        // The looper is idled after destroy so callbacks posted during teardown run before the
        // trackers are read.
        example.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted so the printed list does not depend on tracker thread timing.
        System.out.println("trackers the stand-in saw: " + server.hits().stream().filter(h -> h.path.startsWith("/track/")).map(h -> h.path).sorted().toList());
        server.stop();
    }

    /**
     * One turn of the host: start the activities the SDK started, answer a permission request as
     * a user who grants it, run the looper, finish pages, play videos.
     */
    private void host(Application app) throws InterruptedException {
        Intent started;
        // Drains every started intent. Only AdActivity intents are launched, and the rest are
        // dropped.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && AdActivity.class.getName().equals(started.getComponent().getClassName())) {
                shown.add(Robolectric.buildActivity(AdActivity.class, started).setup());
            }
        }
        for (ActivityController<? extends Activity> controller : shown) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Only each activity's last request is answered, and only once.
            if (request != null && answered.add(activity)) {
                System.out.println("user: grants the permissions asked for");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all PackageManager.PERMISSION_GRANTED (0), one entry per
                // permission.
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
        // Idled before serving so views that come from posted work exist when the tree is walked.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : shown) {
            serve(controller.get().getWindow().getDecorView());
        }
        // Gives the SDK's network threads time between turns.
        Thread.sleep(20);
    }

    /**
     * A WebView is marked even when it has no client, so it is never retried. The children of a
     * WebView are not walked.
     */
    private void serve(View view) {
        if (view instanceof WebView && finished.add(view) && shadowOf((WebView) view).getWebViewClient() != null) {
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof VideoView && finished.add(view)) {
            // Passes a null MediaPlayer. A VideoView with no prepared or completion listener
            // throws here.
            shadowOf((VideoView) view).getOnPreparedListener().onPrepared(null);
            shadowOf((VideoView) view).getOnCompletionListener().onCompletion(null);
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                serve(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Gives Name(detail) [children] for visible views, for example LinearLayout [TextView("Example
     * app"), AdView]. An invisible view gives "", which drops its whole subtree.
     */
    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // Uses the loaded URL if there is one, else the data given to loadDataWithBaseURL,
            // else nothing.
            name += url != null ? "(" + url + ")" : shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null ? "(" + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data + ")" : "";
        } else if (view instanceof VideoView) {
            name += "(" + shadowOf((VideoView) view).getVideoURIString() + ")";
        } else if (view instanceof android.widget.TextView) {
            name += "(\"" + ((android.widget.TextView) view).getText() + "\")";
        }
        if (view instanceof ViewGroup && !(view instanceof WebView) && ((ViewGroup) view).getChildCount() > 0) {
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = describe(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    children.append(children.length() == 0 ? "" : ", ").append(child);
                }
            }
            name += children.length() == 0 ? "" : " [" + children + "]";
        }
        return name;
    }

    private static int indexOf(View view) {
        // The view must have a ViewGroup parent.
        return ((ViewGroup) view.getParent()).indexOfChild(view);
    }

    /**
     * Depth-first search that includes view itself. It returns the first match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
