package com.dorderio.adchoice;

import android.os.AsyncTask;

/**
 * One GET off the main thread; the body, or the failure, reaches the callback on the main thread.
 */
final class NetworkTask extends AsyncTask<Void, Void, String> {
    private final LoadCallback<String> callback;
    private final String url;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs these one after the
     * other.
     */
    private boolean failed;

    NetworkTask(LoadCallback<String> callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected final String doInBackground(Void... params) {
        try {
            return NetworkUtils.request(url, null, Settings.getDeviceId());
        } catch (Exception e) {
            Log.logWarn("Request failed: " + url, e);
            failed = true;
            // On failure, the callback gets true and the exception's message, which may be null,
            // in place of a body.
            return e.getMessage();
        }
    }

    @Override
    protected final void onPostExecute(String body) {
        callback.onResult(failed, body);
    }
}
