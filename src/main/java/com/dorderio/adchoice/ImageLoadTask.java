package com.dorderio.adchoice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one bitmap off the main thread and hands it to the callback on the main thread. The
 * callback's flag is true on any failure.
 */
final class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
{
	final String url;
	final LoadCallback<Bitmap> callback;

	public ImageLoadTask(String url, LoadCallback<Bitmap> callback)
	{
		this.url = url;
		this.callback = callback;
	}

	private Bitmap downloadBitmap()
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(this.url);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(decode(encodedStrings[0] - 1, encodedStrings[17], -encodedStrings[52]));
			connection.setChunkedStreamingMode(0);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.connect();
			int responseCode = connection.getResponseCode();
			// Only 200 yields a bitmap. Any other code is logged, and null is returned after the
			// finally block.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream in = connection.getInputStream();
				// decodeStream gives null for data it cannot decode, and that reaches the callback
				// as an error.
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			}
			else
			{
				Log.logWarn(new StringBuilder()
						.append(decode(-encodedStrings[67], encodedStrings[26], encodedStrings[26] | 0x25))
						.append(responseCode)
						.append(decode(-encodedStrings[39], encodedStrings[36], encodedStrings[26]))
						.append(connection.getResponseMessage()).toString());
			}
		}
		catch (Exception e)
		{
			// i is computed once, so the second and third arguments stay two apart.
			final int i = encodedStrings[26] | 0x1d;
			Log.logError(decode(encodedStrings[26], i, i + 2), e);
			return null;
		}
		finally
		{
			// Runs on every path, including the returns above.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return null;
	}

	private static int seed = 65;

	@Override
	protected final Bitmap doInBackground(Void... params)
	{
		return downloadBitmap();
	}

	@Override
	protected final void onPostExecute(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			callback.onResult(false, bitmap);
		}
		else
		{
			callback.onResult(true, null);
		}
	}

	// Decodes a string from encodedStrings: each byte is derived from the previous one.
	private static String decode(int x, int y, int z)
	{
		// Length is 39 - 2 * x, so x must stay below 20; x = 0 gives 39 bytes. Reading starts at
		// 62 - 2 * y.
		final int length = 39 - 2 * x;
		int value = 109 - z;
		int sourceIndex = 62 - 2 * y;
		byte[] dest = new byte[length];
		int index = 0;
		while (true)
		{
			dest[index++] = (byte) value;
			if (index == length)
			{
				return new String(dest, 0).intern();
			}
			value = value - encodedStrings[sourceIndex] - 2;
			sourceIndex++;
		}
	}

	private static final byte[] encodedStrings = {
			19, -25, -24, 17, -25, -17, -5, 6, -5, 5,
			73, -39, -47, -2, 1, -5, 68, 10, -82, 2, 5,
			2, -20, 12, 67, -86, 0, -9, 87, -67, -8, 4, -10,
			-7, 76, -78, 9, -21, 13, -15, 54, 24, 0, -17, 6,
			-16, -2, 16, -8, 0, 41, 24, -38, 10, -8, 0, 67, -55,
			1, 4, 16, 24, -46, -2, 2, 78, -69, -14, 9, -3,
			41, 24
	};
}
