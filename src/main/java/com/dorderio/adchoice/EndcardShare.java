/*
 * Runs after the endcard web view reports a Boolean result, which it ignores: it hands the subject
 * and body to IntentLauncher.share, then loads a script built from a byte table into the view. Any
 * exception is logged and the view shows its fallback, so a failed share skips the script.
 */
package com.dorderio.adchoice;

import android.webkit.ValueCallback;

final class EndcardShare implements ValueCallback<Boolean>
{
	private static final byte[] encodedData;
	
	private static int seed;
	final String subject;
	final String body;
	final VpaidLayout.EndcardWebView view;
	
	 EndcardShare(final VpaidLayout.EndcardWebView view, final String subject, final String body) {
		super();
		this.view = view;
		this.subject = subject;
		this.body = body;
	}
	
	@Override
	public final void onReceiveValue(final Boolean i) {
        try {
            IntentLauncher.share(this.view.getContext(), this.subject, this.body);
            final VpaidLayout.EndcardWebView view = this.view;
            // Decode the string passed to loadScript from encodedData
            int keyIndex = 4;
            int value = 101;
            int outIndex = 0;
            final byte[] encodedData = EndcardShare.encodedData;
            // The script is always ten bytes long, because the loop stops right after writing
            // index 9.
            final byte[] decoded = new byte[10];
            int previous = 0;
            byte step = 0;
            int emit;
            if (encodedData == null) {
                previous = 101;
                step = 4;
                emit = 0;
            }
            else {
                emit = 1;
            }
            // Starting from 101, each later byte is the previous byte plus the table entry at the
            // current index plus 4, with entries read from index 4 upward, one per byte.
            while (true) {
            	if (emit != 0) {
                	decoded[outIndex] = (byte)value;
                    if (outIndex++ == 9) {
                        break;
                    }
                    previous = value;
                    step = encodedData[keyIndex];
                    emit = 0;
                }
                else {
                	++keyIndex;
                    value = previous + step + 4;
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
        encodedData = new byte[] { 81, -51, 110, 21, 5, -14, -5, -6, 13, -18, -21, 22, 2 };
        EndcardShare.seed = 12;
    }
}
