package com.dorderio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.adchoice.AdConfig;
import com.dorderio.adchoice.AdListener;
import com.dorderio.adchoice.AdView;
import com.dorderio.adchoice.Main;

/**
 * A short app: a banner in its layout, and, once that is up, a full-screen video ad asked from
 * Main. It prints each call its listener hears.
 */
public class ExampleActivity extends Activity implements AdListener {
    private AdView banner;
    private Main main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set through AdView itself, before any banner exists, so the banner built
        // below reports to this activity from its first load.
        AdView.setAdListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example app");
        layout.addView(title);
        banner = new AdView(this, (AttributeSet) null);
        layout.addView(banner);
        setContentView(layout);
        banner.loadAd();
    }

    @Override
    protected void onDestroy() {
        // The banner is stopped before the activity's own teardown runs.
        banner.stopAd();
        super.onDestroy();
    }

    private void print(String call) {
        System.out.println("listener: " + call);
    }

    @Override public void onAdLoading() { print("onAdLoading"); }
    /**
     * Once the banner is up, asks Main for a full-screen video ad.
     */
    @Override
    public void onAdLoaded() {
        print("onAdLoaded");
        // Later onAdLoaded calls only print. Main is built, and asked for a video ad, once.
        if (main == null) {
            main = new Main(this, this);
            main.loadAd(AdConfig.AdType.video);
        }
    }
    @Override public void onAdCached(AdConfig.AdType adType) { print("onAdCached " + adType); }
    @Override public void onError(ErrorType errorType, String errorId) { print("onError " + errorType); }
    @Override public void onAdClicked() { print("onAdClicked"); }
    @Override public void onAdExpanded() { print("onAdExpanded"); }
    @Override public void onAdClosed() { print("onAdClosed"); }
}
