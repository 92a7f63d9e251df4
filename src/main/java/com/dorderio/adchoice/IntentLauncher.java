package com.dorderio.adchoice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Activities are started from a plain Context. Every intent therefore carries
 * FLAG_ACTIVITY_NEW_TASK, which Android requires outside an Activity.
 */
final class IntentLauncher
{
	/**
	 * For URLs with either prefix, two explicit targets are tried in turn, and each failure is
	 * only logged. The generic intent at the end is the last resort, and its exception reaches the
	 * caller.
	 */
	static final void openLink(Context context, String url) throws Exception
	{
		if (url.startsWith(decode(-encodedStrings[208], encodedStrings[12], encodedStrings[12] | 0x48)) || url.startsWith(decode(-encodedStrings[208], encodedStrings[31], 169)))
		{
			try
			{
				String packageName = decode(32, -encodedStrings[4], 210);
				String className = decode(32, 31, 176);
				Intent intent = new Intent(decode(30, -encodedStrings[109], 258), Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.addCategory(decode(30, 28, 88));
				intent.setClassName(packageName, className);
				context.startActivity(intent);
				return;
			}
			catch (Exception e)
			{
				Log.logWarn(decode(-encodedStrings[8], encodedStrings[1], encodedStrings[32]));
			}

			// Reached only when the first explicit launch threw.
			try
			{
				Intent intent = new Intent(decode(30, -encodedStrings[109], 258));
				intent.setComponent(ComponentName.unflattenFromString(decode(32, 50, encodedStrings[5])));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.addCategory(decode(30, 28, 88));
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				return;
			}
			catch (Exception e)
			{
				Log.logWarn(decode(encodedStrings[11], -encodedStrings[287], 228));
			}
		}
		// This is also the direct path when neither prefix matches.
		Intent intent = new Intent(decode(30, -encodedStrings[109], 258), Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	static void openWithScheme(Context context, String url) throws Exception
	{
		// url is appended as is, with no encoding.
		Uri uri = Uri.parse(new StringBuilder().append(decode(49, encodedStrings[11], encodedStrings[11] | 0x90)).append(url).toString());
		Intent intent1 = new Intent(decode(30, -encodedStrings[109], -encodedStrings[109] | 0x61), uri);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent1);
	}

	static void share(Context context, String message, String subject) throws Exception
	{
		// No chooser is wrapped around this intent.
		Intent sharingIntent = new Intent(decode(30, -encodedStrings[109], 258));
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType(decode(encodedStrings[14], -encodedStrings[63], -encodedStrings[63] | 0x80));
		sharingIntent.putExtra(decode(30, encodedStrings[12], 252), subject);
		sharingIntent.putExtra(decode(encodedStrings[151] + 1, encodedStrings[31], encodedStrings[73]), message);
		context.startActivity(sharingIntent);
	}

	private static int seed = 71;

	// Decodes a string from encodedStrings: each byte is derived from the previous one.
	private static String decode(int x, int y, int z)
	{
		// Output length is y + 4 and the first byte is x + 67. Reading starts at z + 5, and each
		// next byte is the previous one minus the source byte minus 3. For example, y = 28 gives
		// 32 bytes.
		int length = y + 4;
		int value = x + 67;
		int sourceIndex = z + 4;
		byte[] dest = new byte[length];
		int index = 0;
		while (true)
		{
			sourceIndex++;
			dest[index] = (byte) value;
			if (++index == length)
			{
				return new String(dest, 0).intern();
			}
			value = value - encodedStrings[sourceIndex] - 3;
		}
	}

	private static final byte[] encodedStrings = {
			95, 20, -123, -80, -15, -1, 60, -54, -16, 7, -17, 0, 3, 2, 51, -56, -8, -13, 0, -1,
			5, 51, -55, -15, -1, 60, -60, -11, -3, 5, -8, 4, 52, -54, -16, 7, -17, 0, 3, 2, 51, -54, -18, -3, -6, 66,
			-56, -8, -13, 0, -1, 5, 52, -34, -23, -11, -8, -36, 2, 9, -11, 72, -69, -19, 0, -11, 1, 11, -16, 79, -81,
			-4, -8, 81, -73, -12, -9, 4, 7, 51, -15, -3, 1, 51, 8, -3, 3, -9, 17, -6, -16, 8, -24, -16, 7, -17, 0, 3, 2,
			51, -62, -8, -9, 12, -12, -9, 67, -56, -1, -22, 12, -5, -11, -6, -10, 72, -33, 8, -23, 4, 8, -8, 0, -16,
			-16, 7, -17, 0, 3, 2, 51, -62, -8, -9, 12, -12, -9, 67, -54, -5, -20, 8, -9, -2, 61, -25, -8, 5, -14, 12,
			-10, 47, 5, 7, 51, -54, -16, 7, -17, 0, 3, 2, 52, -58, -8, -12, 64, -65, -3, -9, 67, -73, 3, -9, -15, -3, 1,
			-6, 54, 8, -3, -15, -1, 60, -54, -16, 7, -17, 0, 3, 2, 51, -55, -19, 0, -11, 1, 11, -16, 65, -23, -51, 0,
			-11, 1, 11, -16, 46, -37, -20, 8, -16, 10, -14, -8, -15, -1, 60, -54, -16, 7, -17, 0, 3, 2, 51, -55, -19, 0,
			-11, 1, 11, -16, -40, -13, 0, -1, 5, 66, -69, -19, 0, -11, 1, 11, -16, 79, -81, -4, -8, 81, -73, -12, -9, 4,
			7, 51, -6, -3, -17, 10, -17, -3, -16, 7, -17, 0, 3, 2, 51, -62, -8, -9, 12, -12, -9, 67, -54, -5, -20, 8,
			-9, -2, 61, -43, 10, 1, -21
	};
}
