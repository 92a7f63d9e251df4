/*
 * Downloads a script over HTTP on a worker thread and stores it with Settings.setMraidScript. It
 * then posts RichMediaLoad to the AdView's handler, so the rich media ad loads on that handler's
 * thread. When the device is offline, the status is not 200, the body is empty or an exception
 * occurs, nothing is stored and RichMediaLoad is still posted.
 */
package com.dorderio.adchoice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class MraidScriptDownload implements Runnable
{
	final MraidScriptFetch fetch;
	
	MraidScriptDownload(MraidScriptFetch fetch)
	{
		this.fetch = fetch;
	}
	
	@Override
	public final void run()
	{
		HttpURLConnection connection = null;
		try
		{
			if (NetworkUtils.isOnline(fetch.adView.getContext())) {
				Log.logInfo("Getting mraid>>>>");
				// The address comes from decodeString and is then base64-decoded by
				// Settings.decodeBase64 before use.
				URL url = new URL(Settings.decodeBase64(decodeString(encodedBytes[4] - 1, encodedBytes[4], encodedBytes[4] - 1).intern()));
				connection = (HttpURLConnection) url.openConnection();
				
				connection.setRequestMethod(decodeString(encodedBytes[4], encodedBytes[4] - 1, encodedBytes[4]).intern());
				// Connecting and reading each wait at most 15 seconds; a timeout throws and leads
				// to the fallback post at the end.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setUseCaches(false);
				connection.setDefaultUseCaches(false);
				
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream input = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder builder = new StringBuilder();
					String string = null;
					
					while ((string = reader.readLine()) != null) {
						builder.append(string);
						// readLine strips line endings, so each line gets a newline added back.
						builder.append("\n");
					}
					
					reader.close();
					input.close();
					string = builder.toString();
					if (string == null || string.isEmpty()) {
						Log.logWarn("Invalid js file.");
					} else {
						// Stored before the post so it is already set when RichMediaLoad runs.
						Settings.setMraidScript(string);
						fetch.adView.handler.post(new RichMediaLoad(fetch));
						// Returning here skips the fallback post after the try; finally still
						// disconnects.
						return;
					}
				} else {
					Log.logInfo("Status Code: " + connection.getResponseCode());
					Log.logInfo("HTTP Reason: " + connection.getResponseMessage());
				}
			}
			
		} catch (Exception exception) {
			Log.logError("Error in native mraid: ", exception);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// offline, failed or empty download: load the rich media ad anyway
		fetch.adView.handler.post(new RichMediaLoad(fetch));
	}
	
	private static int seed = 251;
	private static final byte[] encodedBytes = {	63, -72, -121, 61, 1, 18, 15, 3, -1, -51, -8, 3, 53, 18, 3, 2, 6, 5, 
			-16, 14, -59, 54, 11, 12, 1, 8, 1, -8, -55, 56, 15, 1, -59, 65, 8, 
			-14, 11, -2, 21, -65, -1, 63, 12 };
			
	/**
	 * Output length is 38 - 35 * len, so len 0 gives 38 bytes and len 1 gives 3. The first byte is
	 * seed * 33 + 71, and each next byte adds key[start] - 3. start begins at 5 - 2 * start and is
	 * incremented before each read. Unlike the other decoders, the result is not interned here.
	 */
	private static String decodeString(int len, int seed, int start) {
		byte[] key = encodedBytes;
		int length = 38 - 35 * len;
		seed = seed * 33 + 71;
		start = 5 - 2 * start;
		byte[] buffer = new byte[length];
		int last = length - 1;
		int i = 0;
		if (key == null) {
			seed = seed + start - 3;
		}
		while (true) {
			buffer[i] = ((byte) seed);
			start++;
			if (i++ == last) {
				break;
			}
			seed = seed + key[start] - 3;
		}
		return new String(buffer, 0);
	}
}
