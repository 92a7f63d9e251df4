package com.dorderio.adchoice;

import android.app.Activity;

import com.dorderio.adserver.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the SDK as an app runs it: the stand-in ad server up, an app Activity, and the
 * app's listener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    AdServerStandIn server;
    Activity activity;
    final Host.Listener listener = new Host.Listener();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        // setup() runs the Activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Main startMain() {
        Main main = new Main(activity, listener);
        // Waits only for the check to end, passed or failed. A failure reaches the listener as
        // onError INTEGRATION.
        Host.waitFor("the integration check", () -> !Main.isValidationInProgress);
        return main;
    }
}
