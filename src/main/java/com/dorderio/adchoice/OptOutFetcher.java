/*
 * Fetches a text page over HTTP on its own thread and stores it, with its lines joined, in the
 * icon's optOut field. The address is decoded from this class's encodedData; nothing is requested
 * while offline, and any failure is logged while optOut keeps its earlier value.
 */
package com.dorderio.adchoice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the opt-out page on a background thread.
 */
final class OptOutFetcher implements Runnable {
    final AdChoiceIcon icon;
    OptOutFetcher(AdChoiceIcon icon) { this.icon = icon; }

    private static int seed = 218;
    private static final byte[] encodedData = {96, -61, 18, -108, -20, -8, -4, 46, 3, -8, -60, -9, -18, 5, -23, 58,
            -59, -16, -17, -6, -13, -6, 3, 50, -61, -20, -6, 54, -58, -23, 57, -66, -13, 2, -9, -27, 66, -66, -20,
            -1, -7};

    // each next character = the previous one - encodedData[index] - 8
    private static String decode(int start, int length, int offset) {
        // The first byte is 104 - 3 * start and the result has 38 - 4 * length bytes; index
        // advances before each read, so deltas start at encodedData[offset + 5].
        int value = 104 - 3 * start;
        int index = offset + 4;
        byte[] out = new byte[38 - 4 * length];
        int last = out.length - 1;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos++ == last) {
                return new String(out, 0);
            }
            value = value - encodedData[index] - 8;
        }
    }

    @Override
    public final void run() {
        HttpURLConnection urLConnection = null;
        try {
            if (NetworkUtils.isOnline(icon.context)) {
                // encodedData[39] is -1, so urlSeed is 0 and decode returns 38 bytes using deltas
                // from encodedData[4] through the last entry, encodedData[40].
                int urlSeed = encodedData[39] + 1;
                URL url = new URL(decode(urlSeed, urlSeed, encodedData[39]).intern());
                urLConnection = (HttpURLConnection) url.openConnection();
                // Chunk length 0 asks HttpURLConnection for its default chunk size; both timeouts
                // are 7 seconds.
                urLConnection.setChunkedStreamingMode(0);
                urLConnection.setReadTimeout(7000); // ms
                urLConnection.setConnectTimeout(7000);
                urLConnection.connect();
                InputStream in = urLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                do {
                    // readLine drops line terminators, so the stored page has its lines run
                    // together.
                    line = reader.readLine();
                    if (line != null) sb.append(line);
                } while (line != null);
                // Set only after the whole body has been read, so a failure partway through leaves
                // optOut unchanged.
                icon.optOut = sb.toString();
            }
        } catch (Exception e) {
            Log.logError("Optout fetch exception: ", e);
        } finally {
            if (urLConnection != null) {
                // Runs on success and on failure, releasing the connection whenever one was
                // opened.
                urLConnection.disconnect();
            }
        }
    }
}
