package com.dorderio.adchoice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An ad request run on its own thread: the targeting map goes to the server as a JSON body, after
 * the device's parameters in the query, and the answer reaches the callback's onResult.
 */
final class NetworkUtils implements Runnable {
    private final Context context;
    /**
     * onResult is called on this worker thread, not on the main thread.
     */
    private final LoadCallback callback;
    private final HashMap<String, Object> params;
    private final String url;
    private final long delay;
    private final boolean inline;

    /**
     * delay is waited out before the request, in ms; inline tells the server which placement the
     * request is for.
     */
    NetworkUtils(Context context, LoadCallback callback, HashMap<String, Object> params, String url, long delay, boolean inline) {
        this.context = context;
        this.callback = callback;
        this.params = params;
        this.url = url;
        this.delay = delay;
        this.inline = inline;
    }

    static boolean isOnline(Context context) {
        // A missing service or no active network both count as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public final void run() {
        String body;
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // A null value becomes JSONObject.NULL so the key stays in the body. Putting null
                // would remove the key instead.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
            // The parameter string begins with '?' when it is not empty, so url must not already
            // carry a query.
            body = request(url + Settings.getAllParameters(context, false, inline), json.toString(), Settings.getDeviceId());
        } catch (Exception e) {
            Log.logWarn("Ad request failed: " + url, e);
            callback.onResult(true, e.getMessage());
            return;
        }
        // Called outside the try, so an exception thrown by the callback is not reported as a
        // failed request.
        callback.onResult(false, body);
    }

    /**
     * GET, or POST of a JSON body when there is one, from the device with this id. A status other
     * than 200 throws with the status in its message.
     */
    static String request(String address, String jsonBody, String deviceId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 15 s each for connecting and for reading, so a stalled server fails after at most
            // about 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // With no id set, the header carries the text "null".
            connection.setRequestProperty("X-Device-Id", String.valueOf(deviceId));
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any other status, including other 2xx codes, throws without reading the error body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the non-200 throw.
            connection.disconnect();
        }
    }
}
