package com.dorderio.adchoice;

/**
 * Every level logs under one tag, which is rebuilt on each call.
 */
final class Log
{
	static final void logInfo(String message)
	{
		android.util.Log.i(decode(0,0,0).intern(), message);
	}

	static final void logWarn(String message)
	{
		android.util.Log.w(decode(0,0,0).intern(), message);
	}

	static final void logError(String message)
	{
		android.util.Log.e(decode(0,0,0).intern(), message);
	}

	static final void logWarn(String message, Throwable throwable)
	{
		android.util.Log.w(decode(0,0,0).intern(), message, throwable);
	}

	static final void logError(String message, Throwable throwable)
	{
		android.util.Log.e(decode(0,0,0).intern(), message, throwable);
	}

	static final void logDebug(String message)
	{
		android.util.Log.d(decode(0,0,0).intern(), message);
	}

	static final void logDebug(String message, Throwable throwable)
	{
		android.util.Log.d(decode(0,0,0).intern(), message, throwable);
	}

	static final void logInfo(String message, Throwable throwable)
	{
		android.util.Log.i(decode(0,0,0).intern(), message, throwable);
	}

	// Decodes the log tag from encodedStrings; the arguments are not used.
	private static String decode(int x, int y, int z)
	{
		// Always produces 4 bytes, each the previous one plus the next source byte minus 4. new
		// String(bytes, 0) maps each byte to one char with a zero high byte.
		int value = 83;
		int sourceIndex = 4;
		byte[] dest = new byte[4];
		int index = 0;
		while (true)
		{
			dest[index] = (byte) value;
			if (index == 3)
			{
				return new String(dest, 0);
			}
			index++;
			// Source bytes are read from index 4 to 6, the last three entries of encodedStrings.
			value = value + encodedStrings[sourceIndex] - 4;
			sourceIndex++;
		}
	}

	private static int seed = 110;
	private static final byte[] encodedStrings = {
			2, -120, -113, -100, 4, -11, 11
	};
}
