/*
 * Sends one banner ad request on a background thread and handles the reply. start builds
 * parameters from the AdView's banner type, sub type, size, placement and test flag, gets the
 * endpoint from Url and runs a NetworkUtils request with itself as the callback. onResult passes a
 * VAST reply to parseVastAd and an accepted JSON type to parseAd. Every other outcome is reported
 * as an error and followed by updateTimer with the refresh time. isAdRequestInProgress is set at
 * the top of start and cleared when onResult finishes.
 */
package com.dorderio.adchoice;

import java.util.HashMap;

import org.json.JSONObject;

final class BannerRequest implements LoadCallback
{
	final AdView adView;
	BannerRequest(AdView adView)
	{
		this.adView = adView;
	}
	
	@Override
	public final void start()
	{
		try {
			// This flag is cleared only in onResult's finally block.
			adView.isAdRequestInProgress = true;
			HashMap<String, Object> params = new HashMap<>();
			// onResult reads the returned type back from the JSON under this same decoded key.
			params.put(decodeString(encodedBytes[49], encodedBytes[32], encodedBytes[12]), adView.banner_type);
			// When banner_type equals this decoded value, the request carries sub_type and
			// possibly the size; any other banner_type sends the configured placement id instead.
			if (adView.banner_type.equals(decodeString(86, encodedBytes[21], encodedBytes[110]))) {
				if (!adView.bannerType.equals(decodeString(86, encodedBytes[21], encodedBytes[110]))) {
					params.put("sub_type", adView.bannerType);
				} else {
					// The key is still sent, with a null value, when bannerType equals the same
					// decoded string; HashMap accepts null values.
					params.put("sub_type", null);
				}
				if (adView.cWidth > 299 && adView.cHeight > 49) {
					params.put("cWidth", adView.cWidth);
					params.put("cHeight", adView.cHeight);
				}
			} else {
				params.put("placement_id", AdConfig.getPlacementId());
			}
			params.put("supports", Settings.getCapabilities(adView.getContext()));
			if (adView.isTestMode) {
				params.put("sdk_test", 1);
			}
			
			// Called only for its effect; its return value is dropped before the static getValue
			// lookup.
			Url.getInstance(adView.getContext());
			String url = Url.getValue(Url.UrlKey.abs, decodeString(encodedBytes[19], encodedBytes[102], -encodedBytes[46]));
			// Passes itself as the LoadCallback of the request.
			NetworkUtils request = new NetworkUtils(adView.getContext(), this, params, url, 0L, true);
			if (adView.isInlineAd()) {
				adView.adThread = new Thread(request,"banner360");
			} else {
				adView.adThread = new Thread(request,"inlineBanner360");
			}
			
			adView.adThread.start();
		} catch (Exception e) {
			Log.logError("Error in banner 360: ", e);
		}
	}
	
	@Override
	public final void onResult(boolean hasError, Object result)
	{
		String rtbResponse = (String) result;
		try {
			// The fetch time is stamped before the error check, so failed requests also count as a
			// fetch.
			adView.lastAdFetchedTime = System.currentTimeMillis();
			if (hasError) {
				adView.messageHandler.onError(AdListener.ErrorType.NETWORK, "Network issue occurred.");
				adView.updateTimer(adView.adRefreshTime);
			} else {
				if (adView.isInlineAd) {
					Log.logInfo("Inline 360 json: " + rtbResponse);
				} else {
					Log.logInfo("360 json: " + rtbResponse);
				}
				
				// A plain substring test: any reply containing the VAST opening tag skips JSON
				// parsing. A null reply throws here and ends in the catch block.
				if (rtbResponse.contains("<VAST")) {
					adView.parseVastAd(rtbResponse);
				} else {
					JSONObject json = new JSONObject(rtbResponse);
					// A missing or JSON-null type becomes an empty string, which leads to the
					// error branch below.
					String bannerType = json.isNull(decodeString(encodedBytes[49], encodedBytes[32], encodedBytes[12])) ? "" : json.getString(decodeString(encodedBytes[49], encodedBytes[32], encodedBytes[12]));
					if (bannerType != null && !bannerType.equals("")) {
						// Only these decoded values pass; any other non-empty type is logged and
						// reported as an INTERNAL error.
						if (!(bannerType.equals(decodeString('T', -encodedBytes[50], encodedBytes[24]))  
								||bannerType.equals(decodeString('o', -encodedBytes[50], encodedBytes[24])) 
								||bannerType.equals(decodeString(encodedBytes[9], -encodedBytes[97], encodedBytes[24] - 1))
								|| bannerType.equals(decodeString(encodedBytes[32] - 1, encodedBytes[21], encodedBytes[22]))
								|| bannerType.equals(decodeString(encodedBytes[9], -encodedBytes[97], encodedBytes[24] - 1))
								|| bannerType.equals(decodeString(encodedBytes[16], encodedBytes[24] - 1, encodedBytes[6]))
								|| bannerType.equals(decodeString(119, encodedBytes[6], encodedBytes[5]))
								|| bannerType.equals(decodeString(encodedBytes[39], encodedBytes[28], encodedBytes[16])))) {
							Log.logInfo("Invalid banner type in 360 json: " + bannerType);
							adView.messageHandler.onError(AdListener.ErrorType.INTERNAL, decodeString('\\', -encodedBytes[34], encodedBytes[32]));
							adView.updateTimer(adView.adRefreshTime);
						} else {
							adView.parseAd(json, bannerType);
						}
					} else {
						Log.logInfo("No banner type present in response.");
						// A missing code defaults to 0 and a missing message to an empty string
						// before both go to handleError.
						int errorCode = json.isNull(decodeString('O', encodedBytes[24], encodedBytes[30])) ? 0 : json.getInt(decodeString('O', encodedBytes[24], encodedBytes[30]));
						String errorMessage = json.isNull(decodeString('q', encodedBytes[28], encodedBytes[110])) ? "" : json.getString(decodeString('q', encodedBytes[28], encodedBytes[110]));
						adView.messageHandler.handleError(errorCode,errorMessage);
						adView.updateTimer(adView.adRefreshTime);
					}
				}
			}
		} catch (Exception e) {
			// JSON parse errors and exceptions thrown by parseVastAd or parseAd all end here and
			// get the same INTERNAL error as an invalid type.
			Log.logError("Error occurred while parsing banner", e);
			adView.messageHandler.onError(AdListener.ErrorType.INTERNAL, decodeString('\\', -encodedBytes[34], encodedBytes[32]));
			adView.updateTimer(adView.adRefreshTime);
		} finally {
			adView.isAdRequestInProgress = false;
		}
	}
	
	private static int seed = 165;
	private static final byte[] encodedBytes = {				57, 100, -33, -75, 15, 8, 2, -5, 15, 21, -12, 20, 9, -10, 26, -6,
			14, 2, 14, 22, -12, 11, 3, 19, 1, 9, 27, -5, 7, 11, 4, 64, 18, 
			7, -43, -8, 14, 66, -44, -1, -2, 9, 2, 9, 18, 65, -46, -5, 9,
			69, -51, 2, 20, -8, 7, 22, 4, -8, 75, -51, 2, 20, -8, 7, 22, 4, 
			8, 9, -4, 7, 69, -59, 15, -1, 8, -6, 7, 16, -6, 26, -14, 2, 16,
			18, 6, 26, -12, 6, 9, 6, -3, 2, 20, -8, 7, 22, 4, -30, -1, 28, 
			-4, 10, 12, 75, -58, 4, 75, -75, 20, 9, 5, 3, -6, 24, 8, 61, 6, 
			-10, 15, -7, 7, 25, 1, 9, 16, 13, 2, 16, -7, 15, 8, 2, 15 };
			
	/**
	 * Builds length + 2 bytes. The first byte is 116 - value; each next byte is the previous one
	 * minus encodedBytes[k] plus 7, where k starts at index + 5 and rises by one per byte. Char
	 * literals count as their code numbers, so index 'O' (79) starts reading at encodedBytes[84].
	 */
	private static String decodeString(int index, int value, int length) {
		byte[] buffer = encodedBytes;
		length = length + 2;
		index = index + 4;
		value = 116 - value;
		int pos = -1;
		byte[] encodedString = new byte[length];
		int maxLength = length - 1;
		if (buffer == null) {
			value = value - index + 7;
		}
		while (true) {
			index++;
			pos++;
			encodedString[pos] = ((byte) value);
			if (pos == maxLength) {
				break;
			}
			value = value - buffer[index] + 7;
		}
		return new String(encodedString, 0).intern();
	}
}
