/*
 * Abstract FrameLayout base for ad views. It holds the placement type, banner type, test flag,
 * animation choice and requested size, and declares the load, parse, resize and refresh steps that
 * subclasses implement. Each setter checks its input against a fixed set of accepted strings; on a
 * mismatch it logs the rejected value and falls back to a default. createAnimation turns the
 * stored animation choice into an in or out Animation. The accepted values, defaults and log
 * prefixes are rebuilt at run time by decodeString from the encodedData table, so each comparison
 * rebuilds its string with the same three arguments.
 */
package com.dorderio.adchoice;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import org.json.JSONObject;

abstract class AdViewBase extends FrameLayout
{
	/**
	 * The setter stores only one of two accepted values and otherwise falls back to the same
	 * default the constructors set.
	 */
	protected String placementType;
	protected String bannerType;
	protected boolean isTestMode;
	/**
	 * Stays null until setBannerAnimation is called, and while it is null createAnimation returns
	 * null.
	 */
	protected String bannerAnimation;	
	/**
	 * Zero until setWidth is called, and setWidth stores any value unchecked.
	 */
	protected int cWidth;
	protected int cHeight;	
	
	/**
	 * All three constructors set the same two defaults and copy the test flag from AdConfig at
	 * construction time, so a later change in AdConfig does not reach an existing view.
	 */
	protected AdViewBase(Context context) {
		super(context);
		placementType = decodeString(AdViewBase.encodedData[48], AdViewBase.encodedData[88], AdViewBase.encodedData[6]);
		bannerType = decodeString(AdViewBase.encodedData[20], AdViewBase.encodedData[59], AdViewBase.encodedData[6]);
		isTestMode = AdConfig.isTestMode();
	}
	
	public AdViewBase(Activity activity) {
		super(activity);
		placementType = decodeString(AdViewBase.encodedData[48], AdViewBase.encodedData[88], AdViewBase.encodedData[6]);
		bannerType = decodeString(AdViewBase.encodedData[20], AdViewBase.encodedData[59], AdViewBase.encodedData[6]);
		isTestMode = AdConfig.isTestMode();
	}
	
	public AdViewBase(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		placementType = decodeString(AdViewBase.encodedData[48], AdViewBase.encodedData[88], AdViewBase.encodedData[6]);
		bannerType = decodeString(AdViewBase.encodedData[20], AdViewBase.encodedData[59], AdViewBase.encodedData[6]);
		isTestMode = AdConfig.isTestMode();
	}
	
	public abstract void loadAd();
	
	public abstract void stopAd();
	
	protected abstract int getAdWidth();
	
	protected abstract int getAdHeight();
	
	protected abstract void init() throws Exception;

	protected abstract void parseAd(JSONObject jsonobject, String s);
	
	protected abstract void loadRichMediaAd();
	
	protected abstract void loadBannerAd();
	
	protected abstract void getAd();	
	
	protected abstract void resizeBanner(int i, int j);
		
	protected abstract void updateTimer(int i);
	
	/**
	 * Accepts only three values. Null or anything else is logged and replaced by the first
	 * accepted value, which createAnimation turns into a fade.
	 */
	public void setBannerAnimation(String animationType) {
		// decodeString interns its result, but equals is used anyway, so a caller's own copy of an
		// accepted value still matches.
		if (animationType != null && (animationType.equals(decodeString(AdViewBase.encodedData[129], AdViewBase.encodedData[129] | 0x38, AdViewBase.encodedData[39])) 
				|| animationType.equals(decodeString(AdViewBase.encodedData[79], AdViewBase.encodedData[79] | 0xd0, AdViewBase.encodedData[79])) 
				|| animationType.equals(decodeString(AdViewBase.encodedData[50], AdViewBase.decodeSeed - 4, AdViewBase.encodedData[162])))) {
			bannerAnimation = animationType;
		} else {
			// The rejected argument is appended after the decoded prefix; a null argument shows up
			// as the text null.
			Log.logError((new StringBuilder()).append(decodeString(AdViewBase.encodedData[0] + 1, AdViewBase.encodedData[0] + 1 | 0x60, 45)).append(animationType).toString());
			bannerAnimation = decodeString(AdViewBase.encodedData[129], AdViewBase.encodedData[129] | 0x38, AdViewBase.encodedData[39]);
		}
	}
	
	/**
	 * An invalid call does not keep an earlier valid value: it resets the field to the constructor
	 * default.
	 */
	public void setPlacementType(String placementType) {
		if (placementType != null && (placementType.equals(decodeString(AdViewBase.encodedData[48], AdViewBase.encodedData[88], AdViewBase.encodedData[6])) || placementType.equals(decodeString(encodedData[152], 150, encodedData[6])))) {
			this.placementType = placementType;
		} else {
			Log.logError((new StringBuilder()).append(decodeString(AdViewBase.encodedData[105], AdViewBase.encodedData[105] | 0x12, 45)).append(placementType).toString());
			this.placementType = decodeString(AdViewBase.encodedData[48], AdViewBase.encodedData[88], AdViewBase.encodedData[6]);
		}
	}
	
	/**
	 * Six comparisons. A match is logged at info level and stored; anything else is logged as an
	 * error and reset to the constructor default, discarding any earlier value.
	 */
	public void setBannerType(String bannerType) {
		if (bannerType != null && (bannerType.equals(decodeString(AdViewBase.encodedData[20], AdViewBase.encodedData[59], AdViewBase.encodedData[6])) 
				|| bannerType.equals(decodeString(AdViewBase.encodedData[6], 192, AdViewBase.encodedData[152])) 
				|| bannerType.equals(decodeString(AdViewBase.encodedData[88], AdViewBase.encodedData[39], AdViewBase.encodedData[20])) 
				|| bannerType.equals(decodeString(AdViewBase.encodedData[5], AdViewBase.encodedData[97], 53)) 
				|| bannerType.equals(decodeString(AdViewBase.encodedData[5], -(AdViewBase.encodedData[103]), 53)) || bannerType.equals(decodeString(AdViewBase.encodedData[162], AdViewBase.encodedData[190], AdViewBase.encodedData[5])))) {
			// decodeSeed >>> 2 is 143 >>> 2 = 35, passed here as keySeed.
			Log.logInfo((new StringBuilder()).append(decodeString(AdViewBase.encodedData[11], 170, AdViewBase.decodeSeed >>> 2)).append(bannerType).toString());
			this.bannerType = bannerType;
		} else {
			Log.logError((new StringBuilder()).append(decodeString(AdViewBase.encodedData[11], AdViewBase.encodedData[11] | 0x49, (AdViewBase.encodedData[11] | 0x49) >>> 1)).append(bannerType).toString());
			this.bannerType = decodeString(AdViewBase.encodedData[20], AdViewBase.encodedData[59], AdViewBase.encodedData[6]);
		}
	}
	
	/**
	 * Returns null when no animation is set or it matches none of the three types, so callers must
	 * check for null. Offsets RELATIVE_TO_PARENT are fractions of the parent's size.
	 */
	protected Animation createAnimation(boolean isOutAnimation) {
		Animation animation;
		if (isOutAnimation) {

			// Each branch repeats the null check and rebuilds its compared string; the first match
			// returns, so later branches are not reached.
			if (bannerAnimation != null) {				
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[129], AdViewBase.encodedData[129] | 0x38, AdViewBase.encodedData[39]))) {
					// Fading out takes 700 ms, from fully opaque to transparent, shorter than the
					// 1200 ms fade in below.
					animation = new AlphaAnimation(1.0F, 0.0F);
					animation.setDuration(700L);
					return animation;	
				}
			}
			if (bannerAnimation != null) {
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[79], AdViewBase.encodedData[79] | 0xd0, AdViewBase.encodedData[79]))) {
					// Slides right by one full parent width (X from 0 to 1, Y fixed), speeding up
					// over 900 ms.
					animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);			
					animation.setDuration(900L);			
					animation.setInterpolator(new AccelerateInterpolator());
					return animation;	
				}
			}
			if (bannerAnimation != null) {
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[50], AdViewBase.decodeSeed - 4, AdViewBase.encodedData[162]))) {
					// Slides down by one full parent height (Y from 0 to 1).
					animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 1.0F);			
					animation.setDuration(900L);			
					animation.setInterpolator(new AccelerateInterpolator());	
					return animation;
				}
			}
				
		} else {			
			if (bannerAnimation != null) {				
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[129], AdViewBase.encodedData[129] | 0x38, AdViewBase.encodedData[39]))) {
					// Fading in takes 1200 ms, from transparent to fully opaque.
					animation = new AlphaAnimation(0.0F, 1.0F);
					animation.setDuration(1200L);
					return animation;	
				}
			}
			if (bannerAnimation != null) {
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[79], AdViewBase.encodedData[79] | 0xd0, AdViewBase.encodedData[79]))) {
					// Mirrors the out slide: starts one parent width to the left (-1) and ends at
					// its resting place.
					animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);			
					animation.setDuration(900L);			
					animation.setInterpolator(new AccelerateInterpolator());
					return animation;	
				}
			}
			if (bannerAnimation != null) {
				if (bannerAnimation.equals(decodeString(AdViewBase.encodedData[50], AdViewBase.decodeSeed - 4, AdViewBase.encodedData[162]))) {
					// Starts one parent height above (-1) and drops into place.
					animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 0.0F);			
					animation.setDuration(900L);			
					animation.setInterpolator(new AccelerateInterpolator());	
					return animation;
				}
			}		
		}
		animation = null;
		return animation;
	}
	
	/**
	 * There is no range check here. BannerRequest sends the size only when the width is over 299 and
	 * the height is over 49.
	 */
	public void setWidth(int adWidth) {
		Log.logInfo((new StringBuilder()).append(decodeString(AdViewBase.encodedData[41], AdViewBase.encodedData[41] | 0xc2, AdViewBase.decodeSeed >>> 2)).append(adWidth).toString());
		cWidth = adWidth;
	}
	
	public void setHeight(int adHeight)
	{
		// decodeSeed & 0x3f4 is 0x8F & 0x3F4 = 0x84 = 132, so decodeString starts reading at
		// encodedData[222 - 132] = encodedData[90].
		Log.logInfo((new StringBuilder()).append(decodeString(AdViewBase.encodedData[6], AdViewBase.decodeSeed & 0x3f4, AdViewBase.decodeSeed >>> 2)).append(adHeight).toString());
		cHeight = adHeight;
	}
	
	protected static final String BANNER_TYPE_IMAGE = "image";
	public static final String BANNER_TYPE_VIDEO = "video";
	static final String AD_TYPE_BAU = "BAU";
	static final String AD_TYPE_BACC = "BACC";
	static final String AD_TYPE_BACM = "BACM";
	static final int REFRESH_AD = 30;
	static final int TEXT_COLOR_DEFAULT = -1;
	static final int BACKGROUND_COLOR_DEFAULT = 0;
	public static final String PLACEMENT_TYPE_INLINE = "inline";
	public static final String PLACEMENT_TYPE_INTERSTITIAL = "interstitial";
	protected static final String BANNER_TYPE_TEXT = "text";
	public static final String BANNER_TYPE_RICH_MEDIA = "rich_media";
	public static final String BANNER_TYPE_IN_APP_AD = "inappad";
	public static final String BANNER_TYPE_ABSTRACT_LARGE = "ABL";
	public static final String BANNER_TYPE_ABSTRACT_SMALL = "ABS";
	static final int BANNER_WIDTH_TABLET = 728;
	static final int BANNER_WIDTH_MOBILE = 320;
	static final int BANNER_HEIGHT_TABLET = 90;
	static final int BANNER_HEIGHT_MOBILE = 50;
	static final int BANNER_MEDIUM_RECTANGLE_WIDTH = 300;
	static final int BANNER_MEDIUM_RECTANGLE_HEIGHT = 250;
	protected static final int EVENT_BANNER_IMPRESSION = 14;
	protected static final int EVENT_BANNER_CLICK = 13;
	protected static final int EVENT_BANNER_ERROR = 89;
	public static final String BANNER_TYPE_MEDIUM_RECTANGLE = "medium_rectangle";
	public static final String ANIMATION_TYPE_LEFT_TO_RIGHT = "left_to_right";
	public static final String ANIMATION_TYPE_TOP_DOWN = "top_down";
	public static final String ANIMATION_TYPE_FADE = "fade";
	
	interface Action
	{
		void execute();
	}

	/**
	 * Only read, in argument arithmetic such as 143 - 4 = 139 and 143 >>> 2 = 35; nothing in this
	 * class writes it.
	 */
	private static int decodeSeed = 143;
	/**
	 * Each entry is not a character but a step: decodeString adds the entry plus one to the
	 * previous byte.
	 */
	private static final byte[] encodedData = { 20, -97, -110, 27, -8, 0, 13, -22, 
			20, -6, -17, 18, -10, -3, 0, 11, 17, 14, -1, -12, 4, -8, -72, 86, -15, 
			-6, 15, -13, -47, -27, -9, -2, 4, 11, -9, -15, 18, -14, -3, 16, -20, 12, 
			-8, 4, -8, -16, 18, -5, 3, -13, 5, -3, 17, 14, -1, -12, 4, -8, -72, 65, 
			-2, 12, -1, -10, 12, -83, 83, 4, -10, -12, -44, -27, 4, 5, -16, 12, 0, 0, 
			-12, 10, -12, -9, 10, -6, 0, -18, 4, 10, 7, -10, 17, 14, -1, -12, 4, -8, 
			-72, 71, -4, 3, -3, 0, 11, -59, -27, 36, 7, -22, 10, -4, -6, -69, 64, 12, 
			-6, 3, -13, 18, -12, 5, -2, -79, 83, 4, -10, -12, -44, -27, -2, 1, -1, 36, 
			7, -22, 10, -4, -6, -69, 65, -2, 12, -1, -10, 12, -83, 83, 4, -10, -12, 
			-44, -27, 0, 9, -14, -6, 0, 9, 4, -14, 14, -1, -16, 2, 0, 16, -6, 2, 0, 36,
			7, -22, 10, -4, -6, -69, 79, -5, -12, 1, 1, 7, -9, 8, 5, -85, 83, 4, -10, 
			-12, -70, 69, 8, 2, -83, 81, -10, -7, 4, -73, 76, -9, -2, 4, -9, -40, -27, 
			-10, -7, 4, -10, 13, -9, -2, 4, -9, 4, -3, -4, 4, -10, -2, 19, -2, 1, 9 };
			
	/**
	 * Builds lengthSeed + 3 bytes. The first byte is 118 - keySeed; each next byte is the previous
	 * one plus encodedData[index] + 1, where index starts at 222 - indexSeed and rises by one per
	 * byte. For example, lengthSeed 2 with indexSeed 222 builds five bytes and reads
	 * encodedData[0] through [3]. Arguments must keep every read inside the table, or the loop
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(int lengthSeed, int indexSeed, int keySeed) {
		byte[] encryptedKey = encodedData;
		int pos = 0;
		int length = lengthSeed + 3;
		int index = 222 - indexSeed;
		int value = 118 - keySeed;
		byte[] encodedString = new byte[length];
		int maxLength = length - 1;
		if (encryptedKey == null) {
			value = index + value + 1;
			index++;
		}
		while (true) {
			// The cast keeps only the low eight bits, so sums outside -128..127 wrap around.
			encodedString[pos] = ((byte) value);
			if (pos == maxLength) {
				break;
			}
			pos++;
			value = value + encryptedKey[index] + 1;
			index++;
		}
		// The hibyte constructor with 0 gives each char the byte's unsigned value. intern returns
		// one shared instance for equal content.
		return new String(encodedString, 0).intern();
	}
}
