/*
 * Runs after the endcard web view reports a Boolean result, which it ignores: it opens the stored
 * scheme through IntentLauncher, then builds a script string from a byte table and loads it into
 * the same view. If opening the scheme or anything after it throws, the warning is logged and the
 * view shows its fallback instead, so the script is not loaded.
 */
package com.dorderio.adchoice;

import android.webkit.ValueCallback;

final class EndcardOpenScheme implements ValueCallback<Boolean>
{
	private static final byte[] encodedData;
	
	private static int seed;
	final String scheme;
	final VpaidLayout.EndcardWebView view;
	
	 EndcardOpenScheme(final VpaidLayout.EndcardWebView view, final String scheme) {
		super();
		this.view = view;
		this.scheme = scheme;
	}
	
	@Override
	public final void onReceiveValue(final Boolean i) {
        try {
            IntentLauncher.openWithScheme(this.view.getContext(), this.scheme);
            final VpaidLayout.EndcardWebView view = this.view;
            // Decode the string passed to loadScript from encodedData
            final byte base = EndcardOpenScheme.encodedData[6];
            // The output length and the starting table index both come from one table entry, so
            // the table and these formulas must change together.
            int lastIndex = 3 * base + 11;
            int keyIndex = 4 - 3 * base;
            final byte[] encodedData = EndcardOpenScheme.encodedData;
            int outIndex = 0;
            int value = 101 - 2 * base;
            final byte[] decoded = new byte[lastIndex];
            lastIndex--;
            int previous = 0;
            int step = 0;
            int emit;
            if (encodedData == null) {
                previous = keyIndex;
                step = lastIndex;
                emit = 0;
            }
            else {
                emit = 1;
            }
            // Each round writes the current value, then advances the index and forms the next
            // value as the previous byte minus the table step minus 1.
            while (true) {
            	if (emit != 0) {
                	decoded[outIndex] = (byte)value;
                    if (outIndex == lastIndex) {
                        break;
                    }
                    previous = value;
                    outIndex++;
                    step = encodedData[keyIndex];
                    emit = 0;
                }
                else {
                    keyIndex++;
                    value = previous + -step - 1;
                    emit = 1;
                }
            }
            // Each byte becomes one char whose high byte is 0.
            VpaidLayout.EndcardWebView.loadScript(view, new String(decoded, 0).intern());
        }
        catch (Exception e) {
            Log.logWarn("Exception", e);
            this.view.showFallback();
        }
    }
	
	static {
        encodedData = new byte[] { 115, 121, -109, -95, -10, 9, 0, 1, -18, 13, 32, -31, -12, -1 };
        EndcardOpenScheme.seed = 95;
    }
}
