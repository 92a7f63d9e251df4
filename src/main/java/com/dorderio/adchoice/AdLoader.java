package com.dorderio.adchoice;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * config is static, so each new AdLoader replaces the value seen by every earlier instance and by
 * getConfig; each loader launches with its own listener.
 */
final class AdLoader implements LoadCallback
{
	private Context context;
	private static AdConfig config;
	private AdListenerWrapper listener;

	public AdLoader(Context context, JSONObject configObject, AdListenerWrapper adListenerWrapper)
	{
		this.context = context;
		listener = adListenerWrapper;

		try
		{
			config = new AdConfig(context, configObject);
			config.load();

			// When MRAID is used but no script is cached, the script is fetched first and the
			// activity is launched from that thread. Otherwise the activity is launched at once.
			if (config.usesMraid() && (Settings.getMraidScript() == null || Settings.getMraidScript().isEmpty()))
				start();
			else
				launchAdActivity();
		}
		catch (IOException e)
		{
			Log.logInfo(new StringBuilder().append(decode(-encodedStrings[4], seed & 0x30, (seed & 0x30) - 5)).append(e.getMessage()).toString());
			// The error reaches the listener only when a config exists; otherwise it is only
			// logged.
			if (config != null)
				adListenerWrapper.handleError(config.getErrorCode(), config.getErrorMessage());
		}
		catch (Exception e)
		{
			adListenerWrapper.onError(AdListener.ErrorType.INTERNAL, decode(encodedStrings[8], 57, encodedStrings[47]));
		}
	}

	@Override
	public final void start()
	{
		try
		{
			// Whatever happens in run(), launchAdActivity is called exactly once. On success that
			// happens just before returning, and on every other path at the end.
			Thread thread = new Thread(new Runnable()
			{
				private static final byte[] encodedStrings = {
						5, 48, -102, 104, 1, 18, 15, 3, -1, -51, -8, 3, 53, 18, 3, 2, 6, 5, -16, 14,
						-59, 54, 11, 12, 1, 8, 1, -8, -55, 56, 15, 1, -59, 65, 8,
						-14, 11, -2, 21, -65, -1, 63, 12
				};
				private static int seed = 65;

				@Override
				public final void run()
				{
					HttpURLConnection connection = null;
					try
					{
						if (NetworkUtils.isOnline(context))
						{
							Log.logInfo("Getting mraid>>>>");
							URL url = new URL(Settings.decodeBase64(decode(encodedStrings[4], encodedStrings[4], encodedStrings[4] - 1).intern()));
							connection = (HttpURLConnection)url.openConnection();
							connection.setRequestMethod(decode(encodedStrings[4] - 1, encodedStrings[8], encodedStrings[4]).intern());
							connection.setConnectTimeout(15000);
							connection.setReadTimeout(15000);
							connection.setUseCaches(false);
							connection.setDefaultUseCaches(false);
							connection.connect();
							if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
							{
								InputStream is = connection.getInputStream();
								BufferedReader reader = new BufferedReader(new InputStreamReader(is));
								StringBuilder builder = new StringBuilder();
								String line;
								while ((line = reader.readLine()) != null)
								{
									// readLine drops line ends, so one newline is put back per
									// line. Any non-empty response therefore ends with a newline.
									builder.append(line).append("\n");
								}
								reader.close();
								is.close();
								String result = builder.toString();
								if (result == null || result.isEmpty())
								{
									Log.logWarn("Invalid js file.");
								}
								else
								{
									// The script is stored before launching, so the check in the
									// constructor finds it on the next load.
									Settings.setMraidScript(result);
									launchAdActivity();
									return;
								}
							}
							else
							{
								Log.logInfo("Status Code: " + connection.getResponseCode());
								Log.logInfo("HTTP Reason: " + connection.getResponseMessage());
							}
						}
					}
					catch (Exception e)
					{
						Log.logWarn("Error in native mraid: ", e);
					}
					finally
					{
						if (connection != null)
						{
							connection.disconnect();
						}
					}
					launchAdActivity();
				}

				// Decodes a string from encodedStrings: each byte is derived from the previous one.
				private static String decode(int x, int y, int z)
				{
					int sourceIndex = y + 4;
					int value = 104 - 33 * z;
					// Output length is 35 * x + 3, so x = 1 gives 38 bytes. Unlike the outer
					// decode, the result is not interned, so callers intern it.
					int lastIndex = 35 * x + 3;
					byte[] dest = new byte[lastIndex];
					lastIndex--;
					int index = 0;
					while (true)
					{
						dest[index] = (byte) value;
						if (index == lastIndex)
						{
							return new String(dest, 0);
						}
						sourceIndex++;
						index++;
						value = value + encodedStrings[sourceIndex] - 3;
					}
				}
			}, decode(encodedStrings[42], 53, encodedStrings[75]));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
		catch (Exception e)
		{
			// If the thread cannot be created or started, the activity is launched directly, so a
			// launch still happens.
			Log.logWarn(decode(encodedStrings[75], encodedStrings[33], seed & 0x3e), e);
			launchAdActivity();
		}
	}

	public final void launchAdActivity()
	{
		try
		{
			// The next ad time is recorded before startActivity, so it is set even when the launch
			// fails.
			Main.setNextAdCallTime(context);
			Intent intent = new Intent(context, AdActivity.class);
			intent.setAction(decode(encodedStrings[42], encodedStrings[42] | 0x48, encodedStrings[75]));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(decode(encodedStrings[37], 89, encodedStrings[24] - 1), decode(24, encodedStrings[30] + 1, seed & 0x30));
			// The listener is registered under the request id before the activity starts, and the
			// same id travels as an extra.
			Settings.putCache(listener.getRequestId(), listener);
			intent.putExtra(decode(-encodedStrings[32], encodedStrings[6], encodedStrings[14]), listener.getRequestId());
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			// Launch failures are logged, not rethrown, so callers on any thread never see them.
			Log.logWarn(decode(encodedStrings[53], -encodedStrings[51], seed & 0x3e), e);
		}
	}

	static AdConfig getConfig()
	{
		return config;
	}

	/**
	 * The argument is ignored, and the static config is always cleared.
	 */
	static void clearConfig(AdConfig adConfig)
	{
		config = null;
	}

	@Override
	public final void onResult(boolean error, Object obj)
	{
		launchAdActivity();
	}

	private static int seed = 232;

	// Decodes a string from encodedStrings: each byte is derived from the previous one.
	private static String decode(int x, int y, int z)
	{
		int value = 109 - z;
		int sourceIndex = y + 4;
		// Output length is 27 - x, so x = 24 gives 3 bytes. Reading starts at y + 5.
		int lastIndex = 27 - x;
		byte[] dest = new byte[lastIndex];
		lastIndex--;
		int index = 0;
		while (true)
		{
			sourceIndex++;
			dest[index] = (byte) value;
			if (index == lastIndex)
			{
				return new String(dest, 0).intern();
			}
			index++;
			value = value + encodedStrings[sourceIndex] + 2;
		}
	}

	private static final byte[] encodedStrings = {
			44, -52, -101, 125, -5, 8, -1, -17, 7, -11, 11, 43,
			-2, -5, 1, -84, 85, -17, -1, 1, -9, -71, 69, -4, 13, -2,
			-13, 3, -9, -73, 75, 3, -19, 6, -7, -44, -28, 21, -8, 3,
			-74, 43, 22, -3, 3, -10, -67, 36, 45, -11, -2, -78, 46, 15,
			4, -4, -45, -28, 3, -19, 6, -7, 35, 6, -23, 9, -5, -7, -70,
			63, 1, -70, 80, -15, -4, 0, 2, 11, -19, -3, -56, -9, 8, 43,
			-2, -5, 1, -84, 71, 3, -80, 48, -7, -6, 1, 14, 3, -11, -13,
			-9, 8, -17, 1
	};
}
