/*
 * Hosts several kinds of full-screen ad in one activity, chosen in onCreate from the intent action
 * and a type-name extra: a permission request, an MRAID interstitial in a WebView, an app wall, a
 * VPAID video or an overlay dialog. The listener is fetched from Settings' cache by a request id
 * extra, which launch stores before starting the activity. Views report back through the shared
 * handler: 0 marks the ad loaded, 5777 shows the overlay, -3 closes, and -4 closes with an
 * internal error. A 30 s timeout reports a network error unless 0 or 5777 cancels it first, and
 * onDestroy reports the close, clears stored ad data and config, and tears down the WebView.
 */
package com.dorderio.adchoice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdActivity
  extends Activity
{
  /**
   * Read from an intent extra, except on the video path, which overwrites it with a fixed name;
   * onUserLeaveHint and onBackPressed compare it to decide what to do.
   */
  private String adTypeName;
  private FrameLayout rootLayout;
  private WebView webView;
  private VpaidLayout vpaidLayout;
  private Intent intent;
  private Overlay overlayDialog;
  private ProgressDialog progressDialog;
  private AppWallDialog appWallHelper;
  private AdListenerWrapper adListener;
  /**
   * Static, so it holds whatever the most recent onCreate or onDestroy of any instance set; other
   * code reads it through isAdShowing.
   */
  private static boolean adShowing = false;
  /**
   * Set by timeoutRunnable; once true, a late 5777 message no longer shows the overlay.
   */
  private boolean timedOut = false;
  /**
   * Stays null on the permission path and on any path that falls through to finish, so onDestroy
   * then skips onAdClosed and deleteJson.
   */
  private AdConfig.AdType adType;
  int state = 0;
  Dialog dialog;
  /**
   * Created without a Looper, so it runs on the thread that builds the activity; MraidView,
   * VpaidLayout and Overlay receive it to post their results.
   */
  Handler handler = new Handler()
  {
    public final void handleMessage(Message msg)
    {
      try
      {
        switch (msg.what)
        {
        // Overlay ready: it is shown only if the timeout has not fired, and the timeout is then
        // cancelled.
        case 5777: 
          if (!AdActivity.this.timedOut)
          {
            if (AdActivity.this.overlayDialog != null) {
              AdActivity.this.overlayDialog.show();
            }
            AdActivity.this.handler.removeCallbacks(AdActivity.this.timeoutRunnable);
          }
          break;
        // Load failure: dialogs close, finish is requested, then the listener gets an internal
        // error; any exception here is swallowed.
        case -4: 
          try
          {
            if (AdActivity.this.dialog != null) {
              AdActivity.this.dialog.dismiss();
            }
            if (AdActivity.this.progressDialog != null) {
              AdActivity.this.progressDialog.dismiss();
            }
            AdActivity.this.finish();
            if (AdActivity.this.adListener != null) {
              AdActivity.this.adListener.onError(AdListener.ErrorType.INTERNAL, "Error occurred while loading ad.");
            }
          }
          catch (Exception e) {}
          break;
        // Plain close; finish still runs if dismissing a dialog throws.
        case -3: 
          try
          {
            if (AdActivity.this.dialog != null) {
              AdActivity.this.dialog.dismiss();
            }
            if (AdActivity.this.progressDialog != null) {
              AdActivity.this.progressDialog.dismiss();
            }
            AdActivity.this.finish();
          }
          catch (Exception e)
          {
            AdActivity.this.finish();
          }
          break;
        // Ad loaded: the spinner goes away, the listener is told, and the timeout is cancelled.
        case 0: 
          try
          {
            if (AdActivity.this.progressDialog != null) {
              AdActivity.this.progressDialog.dismiss();
            }
            if (AdActivity.this.adChoice != null) {
              // The icon was added as GONE and is only revealed once the ad has loaded.
              AdActivity.this.adChoice.setVisibility(View.VISIBLE);
            }
            if (AdActivity.this.adListener != null) {
              AdActivity.this.adListener.onAdLoaded();
            }
            // Called on the handler itself, since this code runs inside it.
            removeCallbacks(AdActivity.this.timeoutRunnable);
          }
          catch (Exception e)
          {
            AdActivity.this.finish();
          }
          break;
        }
      }
      catch (Exception e)
      {
        // Any message that throws outside its own try ends the activity.
        Log.logError("Exception in handler: " + e.getMessage());
        AdActivity.this.finish();
      }
    }
  };
  AdChoice adChoice;
  /**
   * Clicks on the info icon are only logged, and state changes are ignored.
   */
  private AdChoice.Listener adChoiceListener = new AdChoice.Listener()
  {
    @Override
    public final void onStateChanged(boolean checked) {}
    
    @Override
    public final void onClicked()
    {
      Log.logInfo("Info icon clicked");
    }
  };
  /**
   * Posted for 30 s by the interstitial and overlay paths, and cancelled by messages 0 and 5777
   * and at destroy.
   */
  Runnable timeoutRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Set before anything else so a 5777 message arriving later cannot show the overlay.
      AdActivity.this.timedOut = true;
      try
      {
        if ((AdActivity.this.progressDialog != null) && (AdActivity.this.progressDialog.isShowing())) {
          AdActivity.this.progressDialog.dismiss();
        }
        if ((AdActivity.this.overlayDialog != null) && (AdActivity.this.overlayDialog.isShowing())) {
          AdActivity.this.overlayDialog.dismiss();
        }
        if (AdActivity.this.adListener != null) {
          AdActivity.this.adListener.onError(AdListener.ErrorType.NETWORK, "Network timeout, loading canceled...");
        }
        // Finishing leads to onDestroy, which reports onAdClosed as well, because adType was set
        // on the paths that post this runnable.
        AdActivity.this.finish();
      }
      catch (Exception e)
      {
        Log.logError("Error occurred while removing ad", e);
      }
    }
  };
  
  /**
   * Branches are tried in order, and each one that succeeds returns. A non-matching action, an
   * exception (for example a null action, or a null type name on the interstitial path), or an
   * offline app wall falls through to the finish() at the end.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      // No title must be requested before setContentView, which each branch calls later.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      adShowing = true;
      this.intent = getIntent();
      String action = this.intent.getAction();
      this.adTypeName = this.intent.getStringExtra(decodeString(encodedStrings[26] + 1, 449, decodeKey & 0xB0));
      // If the cache yields no listener, the first onAdLoading call throws, the outer catch logs
      // it, and the activity finishes.
      this.adListener = Settings.getCache(this.intent.getStringExtra(decodeString(encodedStrings[26] - 1, 93, 43)));
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      if (action.equals(decodeString(-encodedStrings[353], 324, encodedStrings[26] + 1)))
      {
        AdActivity activity = this;
        // checkSelfPermission and requestPermissions exist only from API 23, so older devices
        // raise an exception that the outer catch turns into finish().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          throw new UnsupportedOperationException(decodeString(encodedStrings[17], encodedStrings[17] | 0x1D1, encodedStrings[455]) + Build.VERSION.SDK_INT);
        }
        // When granted already there is nothing to ask and the activity closes at once.
        if (activity.checkSelfPermission(decodeString(encodedStrings[65], encodedStrings[65] | 0x180, decodeKey & 0xB0)) != PackageManager.PERMISSION_GRANTED) {
          // Two permissions are requested, but only the first is checked. Request code 111 is
          // matched in onRequestPermissionsResult, which finishes the activity.
          activity.requestPermissions(new String[] { decodeString(encodedStrings[65], encodedStrings[65] | 0x180, decodeKey & 0xB0), decodeString(encodedStrings[77], 160, 32) }, 111);
        } else {
          activity.finish();
        }
        return;
      }
      if ((action.equals(decodeString(48, 454, 44))) && (this.adTypeName.equalsIgnoreCase(decodeString(-encodedStrings[128], 436, encodedStrings[77]))))
      {
        this.adType = AdConfig.AdType.interstitial;
        this.adListener.onAdLoading();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A full-screen mode value of 1 hides the status bar for the interstitial.
        if (AdLoader.getConfig().getFullScreenMode() == 1) {
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Stays up until the handler's message 0, -3 or -4 or the timeout dismisses it.
        this.progressDialog = ProgressDialog.show(this, null, decodeString(-encodedStrings[353], 438, encodedStrings[5]));
        this.rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout.setLayoutParams(layoutParams);
        // MraidView posts its load and close messages to this handler.
        this.webView = new MraidView(this, AdLoader.getConfig(), this.handler, this.adListener);
        // The same params object is also set on rootLayout, so it carries this gravity too.
        layoutParams.gravity = Gravity.CENTER;
        this.webView.setLayoutParams(layoutParams);
        this.rootLayout.addView(this.webView);
        AdActivity activity = this;
        try
        {
          // The icon is added only when AdChoiceIcon reports it loaded; if this throws, a warning
          // is logged and the ad goes on without it.
          if (AdChoiceIcon.getInstance(activity, activity.adChoiceListener).isLoaded())
          {
            activity.adChoice = new AdChoice(activity, activity.adChoiceListener);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.TOP | Gravity.LEFT;
            activity.adChoice.setLayoutParams(iconParams);
            activity.adChoice.setVisibility(View.GONE);
            activity.rootLayout.addView(activity.adChoice);
          }
        }
        catch (Exception e)
        {
          Log.logWarn(decodeString(encodedStrings[21], encodedStrings[4], encodedStrings[29]));
        }
        setContentView(this.rootLayout);
        // Armed after the content is set; message 0 or onDestroy cancels it.
        this.handler.postDelayed(this.timeoutRunnable, 30000L);
        return;
      }
      if ((action.equals(decodeString(44, 100, 32))) && (this.adTypeName.equalsIgnoreCase(decodeString(-encodedStrings[520], 335, encodedStrings[17]))))
      {
        // When offline this branch returns nothing, so control reaches finish() without
        // onAdLoading being called, and onDestroy reports no close.
        if (NetworkUtils.isOnline(this))
        {
          this.adType = AdConfig.AdType.appwall;
          this.adListener.onAdLoading();
          this.progressDialog = ProgressDialog.show(this, null, decodeString(decodeKey & 0xBF, 200, encodedStrings[5]));
          // AppWallDialog takes over the progress dialog and listener. No timeout is posted on
          // this path.
          this.appWallHelper = new AppWallDialog(this, this.progressDialog, this.adListener);
          return;
        }
      }
      else
      {
        // The video path checks only the action, not the type name.
        if (action.equals(decodeString(encodedStrings[26], 381, -encodedStrings[171])))
        {
          this.progressDialog = ProgressDialog.show(this, null, decodeString(-encodedStrings[353], 438, encodedStrings[5]));
          this.adType = AdConfig.AdType.video;
          // Lets onBackPressed recognise the video ad later.
          this.adTypeName = decodeString(-encodedStrings[128], decodeKey + 2, encodedStrings[4]);
          AdActivity activity = this;
          try
          {
            activity.adListener.onAdLoading();
            adShowing = true;
            activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Uri data = activity.intent.getData();
            // USER_LANDSCAPE, which still allows either landscape side, exists only from API 18;
            // older devices get fixed landscape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            XmlParser parser = VastAdLoader.getXmlParser();
            // The layout receives the parsed VAST data from VastAdLoader, the intent's data URI,
            // the handler and the progress dialog, and reports through them.
            activity.vpaidLayout = new VpaidLayout(activity, parser, activity.handler, data, null, activity.progressDialog, activity.adListener);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            activity.vpaidLayout.setLayoutParams(layoutParams);
            activity.setContentView(activity.vpaidLayout);
            // Started only after setContentView, so the layout is already attached.
            activity.vpaidLayout.start();
            return;
          }
          catch (Exception e)
          {
            // adType is already video here, so the onDestroy that follows this finish reports
            // onAdClosed.
            Log.logWarn(decodeString(encodedStrings[26] - 1, 458, encodedStrings[4]), e);
            activity.finish();
            return;
          }
        }
        // Accepts four overlay type names, the same set that onUserLeaveHint and onBackPressed
        // test.
        if ((action.equals(decodeString(44, 58, encodedStrings[26]))) && ((this.adTypeName.equals(decodeString(-encodedStrings[327], 517, encodedStrings[65]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 520, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 268, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 292, encodedStrings[74])))))
        {
          this.adListener.onAdLoading();
          this.adType = AdConfig.AdType.overlay;
          // Display mode 1 uses a full-screen no-title theme, and any other value a device-default
          // dialog theme.
          if (Overlay.getDisplayMode() == 1)
          {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // On a new instance the field is null, so an Overlay is built here. It is shown only
            // when its 5777 message arrives.
            if (this.overlayDialog == null) {
              this.overlayDialog = new Overlay(this, android.R.style.Theme_NoTitleBar_Fullscreen, this.adListener, this.handler);
            }
          }
          else if (this.overlayDialog == null)
          {
            this.overlayDialog = new Overlay(this, android.R.style.Theme_DeviceDefault_Dialog, this.adListener, this.handler);
          }
          this.handler.postDelayed(this.timeoutRunnable, 30000L);
          return;
        }
      }
    }
    catch (Exception e)
    {
      // Failures are logged at info level before the finish below.
      Log.logInfo(decodeString(-encodedStrings[353], 387, encodedStrings[17]), e);
    }
    finish();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Each registered video listener is told the ad activity started, with code 1; null entries
    // are skipped. onDestroy sends the matching event.
    for (IVast.VideoAdListener videoAdListener : AdView.getVideoAdListeners())
    {
      if (videoAdListener != null) {
        videoAdListener.onAdActivityStarted(1);
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    try
    {
      // Leaving the app ends an overlay ad; other ad types stay open.
      if ((this.adTypeName != null) && ((this.adTypeName.equals(decodeString(-encodedStrings[327], 517, encodedStrings[65]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 520, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 268, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 292, encodedStrings[74])))))
      {
        if (this.overlayDialog != null) {
          this.overlayDialog.dismiss();
        }
        finish();
      }
    }
    catch (Exception e)
    {
      finish();
    }
    super.onUserLeaveHint();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  protected void onPause()
  {
    // Runs on every pause, including just before onDestroy.
    super.onPause();
    try
    {
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
      }
      try
      {
        // If the layout has no parent, the cast call throws, and the inner catch logs it.
        if (this.vpaidLayout != null)
        {
          ((ViewGroup)this.vpaidLayout.getParent()).removeView(this.vpaidLayout);
          this.vpaidLayout.removeAllViews();
          Log.logInfo(decodeString(encodedStrings[68], encodedStrings[46], encodedStrings[73]));
        }
      }
      catch (Exception e)
      {
        Log.logError(decodeString(encodedStrings[360], decodeKey + 4, encodedStrings[73]), e);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * super is never called, so the back key does nothing for overlay, interstitial, video or an
   * unknown type. Only the app wall closes its dialogs and finishes.
   */
  @Override
  public void onBackPressed()
  {
    try
    {
      if ((this.adTypeName != null) && ((this.adTypeName.equals(decodeString(-encodedStrings[327], 517, encodedStrings[65]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 520, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 268, encodedStrings[74]))) || (this.adTypeName.equals(decodeString(-encodedStrings[128], 292, encodedStrings[74]))))) {}
      else if ((this.adTypeName != null) && (this.adTypeName.equals(decodeString(-encodedStrings[520], 335, encodedStrings[17]))))
      {
        if (this.progressDialog != null) {
          this.progressDialog.dismiss();
        }
        if (this.appWallHelper != null) {
          this.appWallHelper.dismiss();
        }
        finish();
      }
      else if ((this.adTypeName != null) && (this.adTypeName.equals(decodeString(-encodedStrings[128], 436, encodedStrings[77])))) {}
      else if ((this.adTypeName != null) && (this.adTypeName.equals(decodeString(-encodedStrings[128], decodeKey + 2, encodedStrings[4])))) {}
    }
    catch (Exception e)
    {
      Log.logInfo(decodeString(encodedStrings[340], 131, encodedStrings[29]), e);
    }
  }
  
  @Override
  protected void onDestroy()
  {
    try
    {
      // Cleared first so the flag is reset even if a later step throws.
      adShowing = false;
      for (IVast.VideoAdListener videoAdListener : AdView.getVideoAdListeners())
      {
        if (videoAdListener != null) {
          videoAdListener.onAdActivityDestroyed(1);
        }
      }
      // adType is null when onCreate never reached an ad branch, so no close is reported for it.
      if ((this.adType != null) && (this.adListener != null)) {
        this.adListener.onAdClosed();
      }
      Main main = Main.main;
      if ((main != null) && (this.adType != null))
      {
        // A pending smartwall ad has its data deleted in place of this activity's own type, and
        // the flag is reset.
        if (main.isSmartwallAd())
        {
          main.deleteJson(AdConfig.AdType.smartwall);
          main.setSmartWallAd(false);
        }
        else
        {
          main.deleteJson(this.adType);
        }
      }
      AdLoader.clearConfig(null);
      // Stops a pending timeout from firing after the activity is gone.
      this.handler.removeCallbacks(this.timeoutRunnable);
      if (this.webView != null)
      {
        // The WebView is detached from its parent before loading stops and it is destroyed; the
        // field is then nulled.
        ViewGroup parent = (ViewGroup)this.webView.getParent();
        if (parent != null) {
          parent.removeView(this.webView);
        }
        this.webView.stopLoading();
        this.webView.clearCache(true);
        this.webView.clearHistory();
        this.webView.pauseTimers();
        this.webView.removeAllViews();
        this.webView.destroy();
        this.webView = null;
      }
    }
    catch (Exception e)
    {
      Log.logError(decodeString(encodedStrings[360] - 1, 270, encodedStrings[29]), e);
    }
    catch (Throwable t)
    {
      Log.logError(decodeString(encodedStrings[360] - 1, encodedStrings[23], encodedStrings[34]), t);
    }
    super.onDestroy();
  }
  
  static boolean isAdShowing()
  {
    return adShowing;
  }
  
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 111 comes from this activity; others go to the default handling.
    switch (requestCode)
    {
    case 111: 
      // Each denied permission is reported separately with its name; granted ones are not
      // reported.
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && this.adListener != null)
        {
          this.adListener.onError(AdListener.ErrorType.PERMISSION_DENIED, permissions[i]);
        }
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Finishes whatever the outcome, ending the permission-only launch.
    finish();
  }
  
  /**
   * Asks for the permissions the ads use; the activity itself checks what is already granted, and
   * a refusal reaches the listener.
   */
  static void requestPermissions(Context context, AdListenerWrapper listener)
  {
    launch(context, decodeString(-encodedStrings[353], 324, encodedStrings[26] + 1), null, null, listener);
  }
  
  /**
   * Passes the first of the four overlay type names that onCreate accepts.
   */
  static void startOverlay(Context context, AdListenerWrapper listener)
  {
    launch(context, decodeString(44, 58, encodedStrings[26]), decodeString(-encodedStrings[327], 517, encodedStrings[65]), null, listener);
  }
  
  /**
   * The video URI travels as intent data and is read back on the video path.
   */
  static void startVideo(Context context, Uri video, AdListenerWrapper listener)
  {
    launch(context, decodeString(encodedStrings[26], 381, -encodedStrings[171]), null, video, listener);
  }
  
  /**
   * The listener is registered under its request id, which travels as an extra, as AdLoader does.
   */
  private static void launch(Context context, String action, String typeName, Uri data, AdListenerWrapper listener)
  {
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
    Intent intent = new Intent(context, AdActivity.class);
    intent.setAction(action);
    intent.setData(data);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (typeName != null) {
      intent.putExtra(decodeString(encodedStrings[26] + 1, 449, decodeKey & 0xB0), typeName);
    }
    // Stored before startActivity so onCreate can find the listener by the id extra.
    Settings.putCache(listener.getRequestId(), listener);
    intent.putExtra(decodeString(encodedStrings[26] - 1, 93, 43), listener.getRequestId());
    context.startActivity(intent);
  }
  
  /**
   * Signed steps read by decodeString. Some entries are also used directly as numeric arguments in
   * calls to it.
   */
  private static final byte[] encodedStrings = { 113, -104, -20, -97, 21, 11, -2, 9, -21, 2, 11, -6, -68, 74, 11, -82, 80, 0, -77, 37, 34, 15, 2, -1, -2, 11, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 88, -14, 2, 4, -6, -68, 66, 4, 1, 6, 6, -6, -70, 74, 6, -7, 10, -78, 74, -5, 13, 0, -63, 8, -16, 14, -5, -10, 25, -23, 4, 27, -11, 18, 3, -28, 11, 12, 1, -75, 55, 20, -4, 2, 11, -78, 34, 36, -67, 69, 2, 15, 2, -1, -2, 11, -19, 0, -2, 11, 2, -14, 10, -8, 14, 16, 1, 8, -21, 12, 1, -10, 4, -20, 21, 27, -11, 18, 3, 4, -21, 12, 1, 1, -21, 12, 19, 2, -50, 36, -67, 70, 14, 1, -2, 4, 46, 1, -2, 4, -81, 74, 6, -77, 34, 36, -34, 35, 18, -10, 14, -12, 12, 6, -88, 67, 0, 3, 9, -74, 81, 3, -12, 15, 1, 14, -9, 15, -2, -5, -4, -53, 67, -10, 14, -4, -3, 11, 1, -9, 7, 0, -63, 20, 3, 1, 3, 15, 1, 13, -27, 13, -13, 18, 2, -13, 27, -18, 4, -11, -1, 20, -10, 7, 0, 36, -13, 4, 6, 6, -6, -56, 1, 1, 1, 36, -67, 77, 4, -7, -70, 68, 6, -2, -1, 9, -74, 71, -4, 9, 4, 36, -34, 35, 18, -10, 14, -12, 12, 6, -62, -25, 87, -20, 12, -2, -4, -2, 20, -10, 6, -6, -70, 83, 4, -6, 7, -10, 5, -7, -68, 81, -10, 14, -4, -3, 11, 1, -9, 7, 0, 6, -68, 0, 1, 52, -20, 3, 12, 5, -10, 7, 0, -77, 74, 11, -82, 80, 0, -77, 37, 34, 15, 2, -1, -2, 11, 0, 11, 20, -4, 2, 11, -78, 77, -2, 11, 2, -14, 10, -8, 14, -55, -25, 36, -34, 35, 18, -10, 14, -1, 6, -62, -25, 86, -2, -5, -49, -25, -10, 14, -4, -3, 11, 1, -9, 7, 0, -14, 15, 23, 36, -34, 35, 18, -10, 14, -12, 12, 6, -88, 80, 0, -41, 34, 15, 2, -1, -2, 11, 31, -13, 14, -81, 73, -6, 19, -82, 72, 12, -16, 14, 7, -14, 0, -67, 66, 3, 1, 3, 15, 1, -82, 85, -4, -78, -20, 19, 2, -20, 3, 4, 36, -34, 35, 18, -10, 14, -12, 12, 6, -62, -25, 14, -9, 15, -2, -5, -4, -53, 67, -10, 14, -4, -3, 11, 1, -9, 7, 0, -63, 20, 3, 1, 3, 15, 1, 13, -24, 4, 6, -8, 27, -18, 4, -11, -1, 20, -10, 7, 0, -6, 11, 36, -13, 4, 6, 6, -6, -70, 15, 1, 1, 1, 4, 17, 6, -8, -10, -6, 11, -14, 4, 20, -4, 2, 11, -78, 66, 4, 36, -6, 7, -10, 5, -7, -68, 81, -10, 14, -4, -3, 11, 1, -9, 7, 0, -77, 74, 11, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -67, 80, 0, -77, 85, -11, 2, 11, -82, 87, -16, 14, 2, -9, 7, 0, -51, -25, -2, -10, 21, -2, 21 };
  /**
   * Not a table entry; callers combine it arithmetically into decodeString arguments.
   */
  private static int decodeKey = 106;
  
  // Rebuilds a string from the table: each following character is the previous one plus the next table entry, minus one.
  private static String decodeString(int lengthOffset, int index, int value)
  {
    byte[] data = encodedStrings;
    int pos = 0;
    // The first character is value plus 65, so a value of 10 gives 75.
    value += 65;
    // lengthOffset 48 yields 5 characters. Offsets of 53 or more produce an empty or negative
    // length, and the array code throws.
    int length = 53 - lengthOffset;
    // index is incremented before each read, so the first step comes from position index + 5.
    index += 4;
    byte[] out = new byte[length];
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null)
    {
      previous = value;
      delta = index;
      emit = false;
    }
    else
    {
      emit = true;
    }
    for (;;)
    {
      if (emit)
      {
        index++;
        out[(pos++)] = ((byte)value);
        if (pos == length) {
          // The hibyte constructor with 0 maps each byte to one char from 0 to 255, so negative
          // bytes become 128 to 255. intern makes equal results share one instance.
          return new String(out, 0).intern();
        }
        previous = value;
        delta = data[index];
        emit = false;
        continue;
      }
      // With a previous value of 75 and a step of 3, the next value is 77. Sums stay ints until
      // cast to a byte when stored.
      value = previous + delta - 1;
      emit = true;
    }
  }
}
