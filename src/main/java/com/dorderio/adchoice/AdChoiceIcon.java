/*
 * Keeps one shared ad choice icon: the first getInstance call builds it with that call's context
 * and listener, turns fixed dp sizes into pixels and at once starts loading the bitmap. start
 * either reports a bitmap it already holds or, when online, hands an ImageLoadTask this object as
 * its callback. onResult stores the bitmap, tells the listener whether loading worked, then starts
 * an OptOutFetcher thread that fills optOut unless it is already set. The label, tag, log messages
 * and image address are built at run time by decode from the static seed and encodedData.
 */
package com.dorderio.adchoice;

import android.content.Context;
import android.graphics.Bitmap;

final class AdChoiceIcon implements LoadCallback {
    final String label, tag;
    String optOut; // the opt-out page, loaded in the background
    final int padding;
    final float opacity;
    private final int smallSize, largeSize, width, height, margin, borderWidth,
            gap, spacing, inset;
    private final int paddingSmall, hairline;
    private Bitmap bitmap;
    private boolean loaded;
    private final float density;
    private AdChoice.Listener listener;
    Context context;
    private static AdChoiceIcon instance;

    /**
     * Returns null for a null context; otherwise the first call creates the instance, and later
     * calls get that same object with their own context and listener ignored.
     */
    public static AdChoiceIcon getInstance(Context context, AdChoice.Listener listener) {
        if (context == null) return null;
        if (instance == null) {
            instance = new AdChoiceIcon(context, listener);
        }
        return instance;
    }

    private AdChoiceIcon(Context context, AdChoice.Listener listener) {
        // 252 & 0x30 is 48, so the label is decoded with offset 48 and start 46.
        int labelSeed = seed & 0x30;
        label = decode(labelSeed, labelSeed - 2, encodedData[4]);
        tag = decode(encodedData[24], encodedData[84], encodedData[84]);
        padding = 11;
        opacity = 0.7f;
        loaded = false;
        this.context = context;
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density; // px/dp
        // Each size is dp times density, truncated by the cast; at density 1.5, 12 dp gives 18 px
        // and 13 dp gives 19 px, not 19.5.
        smallSize  = (int) (12 * density);
        largeSize  = (int) (13 * density);
        width      = (int) (16 * density);
        height     = (int) (77 * density);
        margin     = (int) (15 * density);
        borderWidth = (int) ( 3 * density);
        gap        = (int)  (5 * density);
        spacing    = (int)  (4 * density);
        paddingSmall = (int) (2 * density);
        hairline   = (int)  (1 * density);
        inset      = (int)  (8 * density);

        loaded = false;
        // start runs from the constructor, so creating the first instance may already begin a
        // download or call the listener.
        start();
    }

    /**
     * Downloads the icon on a background thread.
     */
    @Override
    public final void start() {
        // A bitmap already held is reported as loaded without downloading again; otherwise the
        // listener hears the outcome later through onResult, or right here when offline.
        if (bitmap == null) {
            if (NetworkUtils.isOnline(context)) {
                // 252 & 0x2a is 40, the offset used to decode the image address.
                ImageLoadTask loadIcon = new ImageLoadTask(decode(seed & 0x2a, encodedData[84], encodedData[25]), this);
                loadIcon.execute();
            } else {
                loaded = false;
                Log.logWarn(decode(143, 38, -encodedData[88]));
                if (listener != null)
                    listener.onStateChanged(false);
            }
        } else {
            loaded = true;
            if (listener != null)
                listener.onStateChanged(true);
        }
    }

    /**
     * big picks the 13 dp size, otherwise the 12 dp size.
     */
    public final int getSize(boolean big) {
        if (big) { return largeSize; }
        else { return smallSize; }
    }
    public final int getWidth()     { return width; }
    public final int getHeight()    { return height; }
    public final int getMargin()    { return margin; }
    public final Bitmap getBitmap() { return bitmap; }
    public final boolean isLoaded() { return loaded; }

    public final int getPaddingSmall() { return paddingSmall; }
    public final int getHairline()     { return hairline; }
    public final int getInset()        { return inset; }

    public final int getGap()          { return gap; }
    public final int getSpacing()      { return spacing; }
    public final int getBorderWidth()  { return borderWidth; }

    public final String getOptOut() { return optOut; }

    /**
     * Takes the loaded icon.
     */
    @Override
    public final void onResult(boolean error, Object result) {
        Bitmap icon = (Bitmap) result;
        // On error any earlier bitmap stays in place, but loaded is cleared.
        if (!error) {
            loaded = true;
            bitmap = icon;
            if (listener != null)
                listener.onStateChanged(true);
        } else {
            loaded = false;
            Log.logWarn(decode(93, encodedData[40] - 1, encodedData[24]));
            if (listener != null)
                listener.onStateChanged(false);
        }
        // loads the opt-out page on a background thread
        if (optOut == null || optOut.isEmpty()) {
            // The fetch starts after every result, success or error, while optOut is null or
            // empty, so each later result can start another fetcher until one succeeds.
            new Thread(new OptOutFetcher(this),
                    decode(encodedData[113], encodedData[24], encodedData[24] | 0x2b)).start();
        }
    }

    private static int seed = 252;
    /**
     * Signed deltas read by decode; every decoded string in this class shares the table, each call
     * choosing its own starting point.
     */
    private static final byte[] encodedData = {57, 88, -56, -113, 36, 5, -16, 12, -5, -10, 14, -85, 66, 11, -2, -1,
            -10, -3, 16, -12, 5, -2, -79, 77, 0, 4, -85, 69, 8, 5, -8, -11, -55, 36, 4, -11, -6, 0, -70, 32, 34, -34,
            36, 6, -7, -7, 1, 13, -44, 28, 6, 3, -12, 12, 22, 14, 2, -9, 2, -8, -76, 72, 9, -1, 1, -17, -70, 78, -13,
            -1, 17, -4, -1, -14, -2, -69, 86, -16, 0, 2, -8, -70, 67, 10, 7, -10, -3, 2, -15, 2, 4, 4, -8, -72, 72,
            -7, 11, -2, 0, 34, -34, 36, 6, -7, -7, 1, 13, 11, -1, -5, -55, -12, -1, 49, 14, -1, -2, 2, 1, -20, 10,
            -63, 50, 7, 8, -3, 4, -3, -12, -59, 52, 11, -3, -63, 49, 2, -2, 4, 6, -7, -7, 1, 13, -70, 59, 5, -10, 11,
            -1, -5, -55, -12, -1, 51, 0, 9, -14, 14, -67, 50, 7, 8, -3, 4, -3, -12, -59, 52, 11, -3, -63, 49, 14, -66,
            57, 4, -11, 0, 18, -75, 57, 11, -8, -2};

    // each next character = the previous one + encodedData[index] + 1
    private static String decode(int offset, int start, int length) {
        // index advances before each read, so the first delta comes from encodedData[147 -
        // offset]; the result has 45 - length bytes and its first byte is 111 - start.
        int index = 146 - offset;
        int value = 111 - start;
        byte[] out = new byte[45 - length];
        int last = out.length - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            index++;
            if (pos == last) {
                // With high byte 0 this constructor maps each byte b to the char b & 0xff; intern
                // returns the shared copy of the string.
                return new String(out, 0).intern();
            }
            pos++;
            value = value + encodedData[index] + 1;
        }
    }
}
