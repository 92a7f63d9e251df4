package com.dorderio.adchoice;

import android.content.Context;

/**
 * State shared by every ad request: the application context, whether the SDK is enabled, and
 * when the last full-screen ad was asked for.
 */
class AdManagerBase {
    static Context context;
    private static boolean sdkEnabled;
    static long nextAdCallTime;

    static void enableSDK(Context appContext) {
        // The application context is kept, not the caller's, so no activity is held.
        context = appContext.getApplicationContext();
        Settings.setAppContext(context);
        sdkEnabled = true;
    }

    /**
     * The flag is static, so one enableSDK enables the SDK for every caller.
     */
    static boolean isSDKEnabled(Context appContext) {
        return sdkEnabled;
    }

    static void setNextAdCallTime(Context appContext) {
        // Stores the current time, not a future one.
        nextAdCallTime = System.currentTimeMillis();
    }
}
