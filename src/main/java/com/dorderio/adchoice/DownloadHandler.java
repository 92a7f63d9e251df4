package com.dorderio.adchoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Handles WebView downloads. When there is a mime type, the user confirms in a dialog before
 * DownloadManager takes the URL. When there is none, the URL is handed to another app through an
 * intent.
 */
final class DownloadHandler implements DownloadListener
{
	private final Activity activity;

	public DownloadHandler(BrowserActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDownloadStart(final String url, String userAgent,
			String contentDisposition, final String mimetype,
			long contentLength)
	{
		// The same guessed name appears in the dialog and becomes the destination file, so the two
		// always agree.
		final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
		System.out.println(decode(encodedStrings[7], 45, encodedStrings[6]) + mimetype);

		// The request is built before the dialog and enqueued only from the positive button.
		// Dismissing the dialog leaves nothing queued.
		final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(mimetype);
		final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(decode(encodedStrings[20], seed & 0x14e, -encodedStrings[86]));
		// A null mime type skips both the dialog and DownloadManager.
		if (mimetype != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(decode(encodedStrings[16], seed & 0x2e, (seed & 0x2e) | 0x11));
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(fileName + decode(-encodedStrings[89], encodedStrings[6], -encodedStrings[26]));
			builder.setPositiveButton(decode(encodedStrings[6], encodedStrings[6] | 0x2f, encodedStrings[93]), new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					File f = new File(Environment.getExternalStorageDirectory()
							+ "/Download", fileName);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationUri(Uri.fromFile(f));
					downloadManager.enqueue(request);
				}
			});
			builder.setNegativeButton(decode(encodedStrings[36], encodedStrings[36] | 0x22, (encodedStrings[36] | 0x22) - 5), new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			Uri uriUrl = Uri.parse(url);
			Intent intent = new Intent(decode(encodedStrings[92], -encodedStrings[12], -encodedStrings[50]), uriUrl);
			// setFlags replaces every flag, so it must come before addFlags.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			try
			{
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Log.logWarn("No app opens the download: " + url, e);
			}
		}
	}

	/**
	 * seed feeds the decode arguments above, so changing it changes the strings they produce.
	 */
	private static int seed = 245;

	// Decodes a string from encodedStrings: each byte is derived from the previous one.
	private static String decode(int x, int y, int z)
	{
		// Output length is 2 * x + 4, so x = 0 gives 4 bytes. The first byte read is at 90 - z,
		// and every index must stay inside encodedStrings.
		int value = y + 32;
		int lastIndex = 2 * x + 4;
		int sourceIndex = 89 - z;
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
			value = value - encodedStrings[sourceIndex] + 3;
		}
	}

	private static final byte[] encodedStrings = {
			0x6D, 0x22, 0x71, -0x50, -0x54, 0x11, 0x0, 0x3, 0x4F, -0x3F, 0x0, 0x48, -0x41,
			-0x8, -0x5, 0xC, 0x5, 0x0, 0x11, 0x0, 0x2, 0x4, 0x47, -0x51, 0x8, 0x52, -0x56,
			0xD, -0x3, 0x6, 0x55, -0x41, 0x2, -0xE, 0x10, 0x9, 0x1, -0x28, -0x5, 0xC, 0x5,
			0x0, 0x11, 0x0, -0x2, -0x2, 0xA, 0x3C, 0x3, 0x3, -0x19, 0xD, -0x15, -0x8, -0x5,
			0xC, 0x5, 0x0, 0x11, 0x0, -0x1B, -0xA, 0xE, 0x1, -0x4, -0xA, 0xD, -0xB, 0x6, 0x9,
			0x8, 0x39, -0x38, -0x2, -0x3, 0x12, -0x6, -0x3, 0x49, -0x30, 0x1, -0xE, 0xE, -0x3,
			0x4, 0x43, -0x25, 0x10, 0x7, -0xF, 0x7, -0x1, 0xB, 0x28, -0x31, -0x2, 0xC, 0xE, 0x28
	};
}
