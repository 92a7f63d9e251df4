package com.dorderio.adchoice;

/**
 * Fetches tracking or content URLs on its own thread. With a callback, the one URL's body (or the
 * failure) reaches onResult; without, every URL is fired and the answers are dropped.
 */
final class HttpFetchTask implements Runnable {
    private final String deviceId;
    private final String[] urls;
    private final LoadCallback callback;

    /**
     * Fire-and-forget form. Every URL is requested in order. A failing URL is logged and the loop
     * goes on to the next.
     */
    HttpFetchTask(String deviceId, String... urls) {
        this.deviceId = deviceId;
        this.urls = urls;
        this.callback = null;
    }

    HttpFetchTask(String deviceId, String url, LoadCallback callback) {
        this.deviceId = deviceId;
        this.urls = new String[] {url};
        this.callback = callback;
    }

    @Override
    public final void run() {
        for (String url : urls) {
            try {
                String body = NetworkUtils.request(url, null, deviceId);
                if (callback != null) {
                    // false marks success. On failure the exception message is passed instead, and
                    // it may be null.
                    callback.onResult(false, body);
                }
            } catch (Exception e) {
                Log.logWarn("Fetch failed: " + url, e);
                if (callback != null) {
                    callback.onResult(true, e.getMessage());
                }
            }
        }
    }
}
