/*
 * Shows a web page from a server-supplied address in a dialog hosted by an ad activity, and sends
 * tracking requests around it. handleResponse checks a JSON reply, saves the page address and the
 * tracking addresses in static fields, and starts AdActivity. The constructor later reads those
 * static fields, so handleResponse has to run first. The page loads inside the constructor, and
 * the dialog only appears once loading finishes; at that point click tracking is sent and the
 * listener hears onAdLoaded. Following a link opens it elsewhere, sends impression tracking and
 * closes; errors, cancel and the page's close call all dismiss the dialog and finish the activity.
 */
package com.dorderio.adchoice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shows the app wall in a web view.
 */
final class AppWallDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Static and shared by every instance: handleResponse writes it and the constructor loads it,
     * so a later response overwrites the address for any dialog built afterwards.
     */
    private static String url;
    /**
     * Batch tracking arrays; each is set to null right after it is sent, so a set fires once until
     * handleResponse stores new values.
     */
    private static String[] clickTrackUrls;
    private static String[] impressionTrackUrls;
    /**
     * Single tracking addresses; handleResponse stores "" when the key is null, and the send
     * checks skip empty values, so "" means nothing to send.
     */
    private static String clickTrackUrl;
    private static String impressionTrackUrl;

    /**
     * Told onAdLoaded on the first finished page load and onError when loading fails.
     */
    private AdListenerWrapper listener;
    private final AdActivity activity;
    private final ProgressDialog progressDialog;

    /**
     * Exposed to page script only on API 17 and up. closewin swallows a failing dismiss so that
     * finishing the activity still runs; triggerEvent ignores its argument.
     */
    Object jsBridge = new Object() {
        @JavascriptInterface
        public void closewin() {
            try {
                AppWallDialog.this.dismiss();
            } catch (Exception e) {/** swallow */}
            AppWallDialog.this.activity.finish();
        }

        @JavascriptInterface
        public void triggerEvent(String event) {/** do nothing*/}
    };

    /**
     * Set only when the icon container reports it is loaded, and added to the layout on the UI
     * thread after the first page finish.
     */
    AdChoice infoIcon;
    /**
     * Only logs clicks; state changes are ignored.
     */
    private AdChoice.Listener infoIconListener = new AdChoice.Listener() {

        @Override
        public void onStateChanged(boolean show) {
        }

        @Override
        public void onClicked() {
            Log.logDebug("Appwall Info icon clicked");
        }
    };

    /**
     * Dialog constructor
     */
    protected AppWallDialog(AdActivity activity, ProgressDialog progressDialog, AdListenerWrapper listener) throws NullPointerException {
        super(activity);

        // Fields are assigned before the argument checks below run.
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.listener = listener;

        // early exits
        if (activity == null) {
            throw new NullPointerException(decodeString(encodedStrings[397], 27, decodeKey | 0x14));
        }

        if (url == null && url.isEmpty()) {
            throw new NullPointerException(decodeString(encodedStrings[397], encodedStrings[397] >>> 1, 185));
        }

        // properties section
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the padded layout and the page are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCancelable(true);
        // The back key cancels through onCancel, but a touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this);
        setOnDismissListener(this);

        //** Get screen density
        final DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // A 7 dp margin in pixels, truncated by the int cast; for example density 1.5 gives 10.5,
        // stored as 10.
        final int densityPadding = (int) (7 * m.density);

        // start creating view hierarchy
        RelativeLayout dialogView = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(densityPadding, densityPadding, densityPadding, densityPadding);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        dialogView.setLayoutParams(params);


        //** Create web view ========================
        final WebView webView = new WebView(activity);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 a script bridge exposes every public method of the object to the page.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The bridge name comes from decodeString at run time; on older devices the page has
            // no closewin and can only leave by link, error or back key.
            webView.addJavascriptInterface(jsBridge, decodeString(encodedStrings[397], encodedStrings[251], 289));
        }
        // The page may not read local files; the next blocks also shut off content provider access
        // (API 11+) and cross-origin reads from file URLs (API 16+).
        webView.getSettings().setAllowFileAccess(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setAllowContentAccess(false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.setWebChromeClient(new WebChromeClient());
        // This client drives the dialog's life: the first finished load shows it, a load error
        // closes it, and any link the page follows closes it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                try {
                    // hide progress
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // show dialog if not visible
                    if (!AppWallDialog.this.isShowing()) {
                        AppWallDialog.this.show();

                        if(clickTrackUrl != null && !clickTrackUrl.isEmpty()) {
                            // A single address goes unbatched through the callback path, then is
                            // cleared so a later finish cannot resend it.
                            requestUrls(false, clickTrackUrl);
                            clickTrackUrl = null;
                        }

                        if(clickTrackUrls != null && clickTrackUrls.length > 0) {
                            requestUrls(true, clickTrackUrls);
                            clickTrackUrls = null;
                        }

                        // Posted to the UI thread; a failure here is only logged, so the dialog
                        // stays open without the icon.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AdChoiceIcon infoIconContainer = AdChoiceIcon.getInstance(activity, infoIconListener);
                                    if(infoIconContainer.isLoaded()) {
                                        infoIcon = new AdChoice(activity, infoIconListener);
                                        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                        infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                        infoIcon.setLayoutParams(infoParams);
                                        dialogView.addView(infoIcon);
                                    }
                                } catch (Exception e) {
                                    Log.logWarn(decodeString(encodedStrings[57], encodedStrings[381], encodedStrings[134]));
                                }
                            }
                        });
                        
                        // Called after show and after the tracking threads have been started, not
                        // after they complete.
                        listener.onAdLoaded();
                    }
                } catch (Exception e) {
                    // swallow exception due to impending dismiss
                    try {
                        // Any failure while showing closes the dialog and ends the activity, so no
                        // empty activity is left on screen.
                        AppWallDialog.this.dismiss();
                    } catch (Exception e1) {/** swallow */}
                    AppWallDialog.this.activity.finish();
                }
            }

            @Override
            public void onReceivedError(WebView webView, int code, String desc, String failingUrl) {
                try {
                    // hide progress
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // hide dialog and send error
                    AppWallDialog.this.dismiss();

                    Log.logError("Error occurred while loading AppWall: code " + code + ", desc: " + desc);
                    // The same value is passed as offset, start and length to decodeErrorString.
                    int errorKey = errorStrings[5] - 1;
                    listener.onError(AdListener.ErrorType.INTERNAL, decodeErrorString(errorKey, errorKey, errorKey).intern());
                } catch (Throwable t) {
                    Log.logError("Error occurred while loading AppWall: code " + code + ", desc: " + desc);
                }
                AppWallDialog.this.activity.finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                try {
                    // Every navigation the page starts goes to IntentLauncher instead of this web
                    // view; returning true keeps the web view from loading it.
                    IntentLauncher.openLink(AppWallDialog.this.activity.getApplicationContext(), url);

                    // send impression url
                    if(impressionTrackUrl != null && !impressionTrackUrl.isEmpty()) {
                        requestUrls(false, impressionTrackUrl);
                        impressionTrackUrl = null;
                    }
                    if(impressionTrackUrls != null && impressionTrackUrls.length > 0) {
                        requestUrls(true, impressionTrackUrls);
                        impressionTrackUrls = null;
                    }

                    try {
                        AppWallDialog.this.dismiss();
                    } catch (Exception e) {/** swallow */}
                    AppWallDialog.this.activity.finish();
                    return true;
                } catch (Exception e) {
                    Log.logDebug("error: " + url, e);
                    // If opening the link fails, returning false lets the web view load the
                    // address itself.
                    return false;
                }
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        dialogView.addView(webView);

        setContentView(dialogView);
        // The load starts here; the dialog is not shown until onPageFinished, while the caller's
        // progress dialog stays up.
        webView.loadUrl(url);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            // A failing dismiss is swallowed so that the host activity is always finished after a
            // cancel.
            dismiss();
        } catch (Exception e) {/** swallow */}

        activity.finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // As with cancel, the host activity is finished whenever the dialog goes away.
            dismiss();
        } catch (Exception e) {/** swallow */}

        activity.finish();
    }

    /**
     * Checks the JSON response, stores its fields and opens the ad activity
     */
    @SuppressWarnings("deprecation")
    protected static void handleResponse(final Context context, final JSONObject data, final AdListenerWrapper listener) {
        try {
            // read status and message
            final int status = data.isNull(decodeString(encodedStrings[20], encodedStrings[7], encodedStrings[7] | 0x123)) ? 0 : data.getInt(decodeString(encodedStrings[20], encodedStrings[7], encodedStrings[7] | 0x123));
            final String message = data.isNull(decodeString(encodedStrings[72], encodedStrings[251], 419)) ? "" : data.getString(decodeString(encodedStrings[72], encodedStrings[251], 419));

            // Success needs status 200 and a message equal to one fixed decoded string; any other
            // pair goes to handleError and nothing else is stored.
            if (status != 200 || !message.equals(decodeString(encodedStrings[56], encodedStrings[251], encodedStrings[31] - 1))) {
                // not a template, but some status message
                listener.handleError(status, message);
                return;
            }

            // success response, read URL and other fields
            url = data.getString(decodeString(encodedStrings[16], encodedStrings[5], encodedStrings[5] | 0x1a8));
            clickTrackUrls = Settings.getJsonStringArray(decodeString(encodedStrings[61], encodedStrings[72], encodedStrings[72] | 0x110), data);
            impressionTrackUrls = Settings.getJsonStringArray(decodeString(encodedStrings[135], encodedStrings[34], encodedStrings[140]), data);
            clickTrackUrl = data.isNull(decodeString(encodedStrings[61], encodedStrings[7], encodedStrings[7] | 0x13a)) ? "" : data.getString(decodeString(encodedStrings[61], encodedStrings[7], encodedStrings[7] | 0x13a));
            impressionTrackUrl = data.isNull(decodeString(encodedStrings[135], encodedStrings[122], 363)) ? "" : data.getString(decodeString(encodedStrings[135], encodedStrings[122], 363));

            // open activity if URL is ok
            if (url != null && !url.isEmpty()) {
                // set sync time
                AdManagerBase.setNextAdCallTime(context);

                // open activity with specified parameters
                Intent intent = new Intent(context, AdActivity.class);
                // NEW_TASK is needed because context may not be an Activity; CLEAR_TOP reuses an
                // existing AdActivity, and the activity stays out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setAction(decodeString(encodedStrings[302], encodedStrings[122], encodedStrings[24] - 1));
                intent.putExtra(decodeString(encodedStrings[302], encodedStrings[7], 371), decodeString(encodedStrings[397], encodedStrings[16], encodedStrings[16] | 0x117));

                // put request ID
                Settings.putCache(listener.getRequestId(), listener);
                intent.putExtra(decodeString(encodedStrings[87], encodedStrings[27], encodedStrings[381]), listener.getRequestId());

                // start activity
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.logError(AdActivity.class.getSimpleName() + decodeString(encodedStrings[386], encodedStrings[121], decodeKey | 0x30));
                    listener.onError(AdListener.ErrorType.INTERNAL, "Error occurred while loading ad.");
                }
            }

            // The verified flag is stored only when its key is present and not null.
            if (!data.isNull(decodeString(encodedStrings[27], encodedStrings[7], encodedStrings[7] | 0x1b3))) {
                Settings.storeVerified(context, data.getBoolean(decodeString(encodedStrings[27], encodedStrings[7], encodedStrings[7] | 0x1b3)));
            }
        } catch (JSONException e) {
            Log.logWarn(decodeString(encodedStrings[57], encodedStrings[276], encodedStrings[170] + 1), e);
            listener.onError(AdListener.ErrorType.INTERNAL, decodeString(44, encodedStrings[135], 340));
        } catch (Exception e) {
            Log.logWarn(decodeString(encodedStrings[57], -encodedStrings[69], 90), e);
        }
    }

    /**
     * Synchronized on the dialog. Nothing is sent in test mode, for an empty list or while
     * offline. Batch mode hands every address to one HttpFetchTask on a new thread; otherwise only
     * urls[0] is fetched, with a callback that logs the reply.
     */
    private synchronized void requestUrls(boolean batch, String... urls) {
        try {
            if (AdConfig.isTestMode()) {
                Log.logDebug(decodeString(encodedStrings[397], encodedStrings[364] + 1, 376));
                return;
            } else if (urls == null || urls.length == 0) {
                Log.logDebug(decodeString(encodedStrings[397], encodedStrings[2], 300));
                return;
            }

            if(batch) {
                if (NetworkUtils.isOnline(activity)) {
                    final HttpFetchTask httpGetTask = new HttpFetchTask(Settings.getDeviceId(), urls);
                    new Thread(httpGetTask, decodeString(encodedStrings[302], encodedStrings[87], 444)).start();
                } else {
                    Log.logError(decodeString(44, 28, 116));
                }
                return;
            }

            //** Fetch the first url with a callback

            LoadCallback callback = new LoadCallback() {
                @Override
                public void onResult(boolean error, Object result) {
                    // The result is cast to String and logged whether or not the error flag is
                    // set.
                    final String output = (String) result;
                    Log.logDebug("Appwall Result: " + output);
                }

                @Override
                public void start() {
                    // The callback passes itself to the task.
                    Thread thread = new Thread(new HttpFetchTask(Settings.getDeviceId(), urls[0], this),"appwall_imp");
                    thread.start();
                }
            };

            if (NetworkUtils.isOnline(activity)) {
                callback.start();
            } else {
                Log.logError(decodeString(44, 28, 116));
            }

        } catch (Exception e) {
            Log.logDebug(decodeString(encodedStrings[397], encodedStrings[42], encodedStrings[42] | 0x1a0), e);
        }
    }

    /**
     * Not final; it is combined with bit masks to form offset arguments for decodeString.
     */
    private static int decodeKey = 0xC0;

    /**
     * Delta table read by decodeString; each string is a run of entries starting at a given
     * offset.
     */
    private static final byte[] encodedStrings = new byte[] {99, 100, 17, -2, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88, -14, 2,
            4, -6, -68, 66, 4, 1, 6, 6, -6, -70, 74, 6, -7, 10, -78, 74, -5, 13, 0, -63, -2, 11, 2, -14, 10, -8, 14, 46,
            1, -2, 4, -81, 74, 6, -77, 34, 48, 1, -24, 11, 12, 1, -75, 75, 10, -3, 0, -51, -25, 16, 1, 8, -21, 12, 1,
            -10, 4, 35, -17, 1, 3, 15, 1, 10, -2, -5, 9, -11, 4, 4, -3, 3, 13, 0, 46, 1, -2, 4, -81, 74, 6, -77, 34, 48,
            1, -24, 11, 12, 1, -75, 83, -12, 15, -2, 0, 0, 6, -13, -42, -25, 38, 7, -14, 14, -3, -8, 16, -83, 68, 13, 0,
            1, -8, -1, 18, -10, 7, 0, -77, 79, 2, 6, -83, 71, 10, 7, -6, -9, -53, 10, -2, -5, 9, -74, 67, 4, -3, 3, 13,
            0, -77, 86, -2, -5, -75, 79, 8, -8, 1, 42, -2, -5, 9, -74, 67, 4, -3, 3, 13, 0, -77, 86, -2, -5, -75, 79, 8,
            -8, 1, 48, 1, -24, 11, 12, 1, -75, 86, -2, -5, -75, 68, -1, 14, -77, 79, 2, 6, -83, 67, 4, -68, 79, 8, -8,
            1, -61, 35, 18, -10, -5, 7, 12, 6, -88, 83, -12, 2, -69, 68, -1, 14, -77, 79, 2, 6, -83, 67, 4, -68, 79, 8,
            -8, 1, -61, 74, 11, -82, 83, -12, 13, 5, -11, 10, -12, 0, -55, -11, 81, -3, -6, -3, 19, -13, -68, 66, 4, 1,
            -67, 74, 12, -83, 74, 6, -77, 46, 21, 14, -4, -2, 0, 15, 2, -69, 23, 5, 4, -16, 4, 4, -3, 3, 13, 0, 48, 1,
            8, -21, 12, 1, 2, -18, 20, 2, -1, 48, 1, 8, -21, 12, 1, -75, 81, -14, 18, -16, 13, 7, -82, 79, 8, -8, 1, 5,
            4, 6, -2, -5, 37, 4, -13, 4, -3, 3, 13, 0, -77, 86, -2, -5, -75, 79, 8, -8, 1, 38, 9, -20, 12, -2, -4, -67,
            66, 4, -67, 83, -12, -1, 3, 5, 14, -16, 0, -53, 30, -5, -49, -25, 10, -2, -5, 9, -11, 23, -2, -5, 4, 17, 6,
            -8, -10, 36, -67, 74, 6, -77, 85, -14, 15, 2, -83, 78, 3, -10, 2, -54, -13, 52, 19, 10, -9, 6, 6, -6, -70,
            74, -1, 8, 2, 4, -12, 0, -41, 37, 4, -79, 86, -2, -5, -75, 79, 8, -8, 1, -7, 15, 1, -17, 7, -1, -2, -5, 48,
            1, 8, -21, 12, 1, -75, 70, 14, 1, -2, 4, 2, 5, -4, 7, 0, 16, 1, 8, -21, 12, 1, -12, 11, 5, 4};

    /**
     * Delta table read only by decodeErrorString.
     */
    private static final byte[] errorStrings = {109, 103, -25, -123, 30, 1, -28, 4, -10, -12, -75, 58, -4, -75, 75, -20,
            -9, -5, -3, 6, -24, -8, -61};

    // Each character is the previous one plus the next table delta minus one
    private static String decodeString(int start, int length, int offset) {
        // The result has length + 2 characters. For example, length 1 gives 3 characters: the
        // first is 117 minus start, and the next two add table entries offset + 5 and offset + 6,
        // each minus one.
        length += 2;
        offset += 4;
        byte[] data = encodedStrings;
        int value = 117 - start;
        int pos = 0;
        byte[] decrypted = new byte[length];
        while (true) {
            offset++;
            // The byte cast keeps only the low 8 bits of the running value.
            decrypted[pos] = (byte) value;
            if (++pos == length) {
                // With a high byte of 0, each byte becomes one character in the range 0 to 255.
                return new String(decrypted, 0).intern();
            }
            // offset was already moved past the four added above plus one, so the first delta
            // comes from offset + 5.
            value = value + data[offset] - 1;
        }
    }

    // Each character is the previous one plus the next table delta plus seven
    private static String decodeErrorString(int offset, int start, int length) {
        byte[] data = errorStrings;
        // The first delta read is at 4 - 3 * offset, since index is increased before each use.
        int index = 3 - 3 * offset;
        int pos = 0;
        // Character count is 20 - 4 * length; for example, length 2 gives 12 characters. At length
        // 5 the array is empty and the first write throws, so length must stay at most 4.
        int size = 20 - 4 * length;
        // The first character is 2 * start + 73, and each later one adds the next table entry plus
        // seven.
        int value = 2 * start + 73;
        byte[] decrypted = new byte[size];
        size--;
        while (true) {
            index++;
            decrypted[pos] = (byte) value;
            // size was decreased by one, so the loop returns after writing exactly 20 - 4 * length
            // characters.
            if (pos++ == size) {
                return new String(decrypted, 0);
            }
            value = value + data[index] + 7;
        }
    }

}
