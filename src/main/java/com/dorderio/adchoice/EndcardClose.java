/*
 * Ends the endcard as a task: it stops the web view loading, sets the count for a key built from a
 * byte table to 1 in the layout's tracking counts, and asks the layout to schedule a refresh using
 * the configured close refresh time. Any exception ends the task silently and skips the refresh.
 */
package com.dorderio.adchoice;

import java.util.HashMap;

final class EndcardClose implements Runnable
{
	private static final byte[] encodedData;
	
	private static int seed;
	final VpaidLayout.EndcardWebView view;
	
	 EndcardClose(final VpaidLayout.EndcardWebView view) {
		super();
		this.view = view;
	}
	
	@Override
	public final void run() {
        try {
            this.view.stopLoading();
            final HashMap<String, Integer> counts = this.view.layout.trackingCounts;
            // Decode the tracking key from encodedData
            final byte base = EndcardClose.encodedData[13];
            // The output length and the starting table index both come from one table entry, so
            // the table and these formulas must change together.
            int keyIndex = 3 - 2 * base;
            int outIndex = 0;
            final byte[] encodedData = EndcardClose.encodedData;
            int lastIndex = 12 - 4 * base;
            int value = 4 * base;
            value += 101;
            final byte[] decoded = new byte[lastIndex];
            lastIndex--;
            int previous = 0;
            int step = 0;
            int emit;
            if (encodedData == null) {
                previous = value;
                step = lastIndex;
                emit = 0;
            }
            else {
                emit = 1;
            }
            // Alternates two phases: one writes the current value as the next byte and stops once
            // the last slot is filled, the other forms the next value as the previous byte plus
            // the table step plus 4.
            while (true) {
                if (emit != 0) {
                    keyIndex++;
                    decoded[outIndex] = (byte)value;
                    if (outIndex++ == lastIndex) {
                        break;
                    }
                    previous = value;
                    step = encodedData[keyIndex];
                    emit = 0;
                }
                else {
                    value = previous + step + 4;
                    emit = 1;
                }
            }
            // The String(byte[], int) constructor with high byte 0 maps each byte to one char, and
            // put replaces any earlier count for the key with 1.
            counts.put(new String(decoded, 0).intern(), 1);
            this.view.layout.scheduleRefresh(this.view, this.view.layout.config.getCloseRefreshTime());
        }
        catch (Exception e) {
        }
    }
	
	static {
        encodedData = new byte[] { 28, -20, 110, -36, 5, -14, -5, -6, 13, -18, -37, 37, -1, 0, -18 };
        EndcardClose.seed = 170;
    }
}
