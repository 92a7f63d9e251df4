/*
 * Holds the process-wide static state of the ad code: the token and its verification flag, device
 * ids and keys, coordinates, host, server URL, scale, a script string and a keyed cache of
 * listener wrappers. It also supplies device, network, screen and locale readings taken from a
 * Context. Most literal strings are rebuilt by decodeString from the byte table, so the field
 * initializers run it while the class loads. getAllParameters joins several readings into a URL
 * query, and readVerified and storeVerified keep the verification flag and token in
 * SharedPreferences. Nothing is synchronized, and all state lives as long as the process.
 */
package com.dorderio.adchoice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Settings {

	/**
	 * Delta table read only by decodeString. Some entries are also passed as numeric arguments to
	 * decodeString, so editing any entry can change both decoded text and the starting points of
	 * other calls. It is declared first so it is already filled when the later static initializers
	 * call decodeString.
	 */
	private static final byte encodedData [] = { 40, -46, 70, -72, 1, -43, -5, 8, -5, 3, -6, 64, 27, -11, 2, 1, 10, 3, -16, 12, -12, 14, 
	-10, -4, -44, 1, 4, -2, 83, -86, 16, 0, -2, 8, 70, -70, 3, -14, 1, 12, -4, 8, 72, -67, 4, 1, 66, -78, 0, -3, 6, -5, 2, -4, -4, 0, 20, 
	-10, 1, 14, -14, 0, 2, 16, -13, 13, -16, 8, 7, -14, 22, -1, -14, 1, -2, 16, -6, -76, 8, 4, -2, 0, -7, 10, 70, -34, -17, 18, -12, -1, 
	12, -9, 15, -12, 83, -72, 6, 69, -66, -4, 8, -12, 8, 3, 2, 69, -69, -8, -2, 83, -67, 4, 1, -33, -34, 5, -1, -11, 2, 53, 27, 9, -6, 2, 
	10, -2, -10, 0, -3, -44, 1, 4, -2, 83, -86, 16, 0, -2, 8, 70, -82, 19, -20, 14, -4, 8, 72, -67, 4, 1, 66, -78, 0, -3, 85, -78, -5, 2, 
	73, 13, 15, 4, -2, -12, 11, -13, 4, 7, 6, 55, -58, -4, -5, 16, -8, -5, 71, -50, -1, -16, 12, -5, 2, 65, -22, 2, -4, -10, -11, 2, 1, 10, 
	3, -16, 16, 2, 37, -53, 14, 9, 34, -54, 15, 4, -2, 7, -5, -12, 1, 4, -2, 83, -72, -4, 79, -82, 4, 81, -73, -8, 5, 2, 3, -10, 8, -8, 11, 
	4, -16, -10, -2, 2, -69, 10, 16, 12, 8, 21, -3, 4, -13, 0, -3, 6, -5, 2, -34, 5, -1, -11, 2, 79, -79, 16, -16, 0, 15, 44, 27, 2, 15, 
	26, -10, -4, 3, 4, -4, 10, 16, -18, 6, 0, -9, -2, -17, 0, 6, -2, 14, 22, -24, 7, -16, 0, 4, 14, -13, -44, 1, 4, -2, 83, -78, 13, 1, -17, 
	4, 14, 2, 69, -86, 16, 0, -2, 8, 70, -70, 3, -8, 10, -12, 18, -18, 12, -4, 8, 72, -82, 15, -13, 1, 11, -5, 2, 79, -72, 6, 55, -34, 1, 
	1, 1, 1, 1, 12, -1, 0, 1, 1, 1, 77, -31, 1, 33, -54, 1, 69, -39, 1, 15, -50, 1, 52, -56, 1, -13, -20, 14, -4, 8, 72, -67, 4, 66, -78, 0, 
	-3, 72, -65, -5, 2, 59, 27, 15, -4, 11, -10, -7, -12, 1, 1, 1, 1, 1 };  private static int salt;
	private static String deviceId;
	/**
	 * Set only through setTokenVerified; nothing in this class derives it from the stored
	 * preferences that readVerified reads.
	 */
	private static boolean tokenVerified = false; private static String token;
	  /**
	   * Combined into several decodeString offsets with OR or subtraction, so changing it changes
	   * every one of those decoded strings.
	   */
	  private static int seedOffset = 193;
	  
	/**
	 * Both coordinates start with the same decoded value. getCountryName2 treats that value as
	 * "not set", so the setters must store a different numeric string before a lookup will happen.
	 */
	private static String longitude = decodeString(265, encodedData[31], encodedData[30]); private static String latitude = decodeString(265, encodedData[31], encodedData[30]);
	  private static String deviceKey;
	  private static String hostName;
	  private static float scaleFactor;
	  private static String serverUrl;
	  private static String prefix = "";
	  private static Context appContext;
	  private static boolean enabled;
	  private static String secret = decodeString(encodedData[31], encodedData[50], encodedData[9]);
	  
	private static String fallbackTag = decodeString(-encodedData[177], encodedData[50], encodedData[9]);
	  
	  private static float offsetX = 0.0F;
	  private static float offsetY = 0.0F;
	  
	  private static long lastUpdateTime = 0L;
	  private static String mraidScript;
	  /**
	   * Starts at the same decoded default as the coordinates and changes only when
	   * refreshHashedTimestamp runs.
	   */
	  private static String hashedTimestamp = decodeString(265, encodedData[31], encodedData[30]);
	  
	  /**
	   * A plain HashMap with no locking. putCache with an existing key replaces the old wrapper,
	   * and getCache returns null for an unknown key.
	   */
	  private static HashMap<String, AdListenerWrapper> cache = new HashMap<String, AdListenerWrapper>();
	  private static String countryName;
	  
	  static boolean isTokenVerified() { return tokenVerified; }
	  
	  static String getToken() {
	    return token;
	  }
	  
	  static void setToken(String token) { Settings.token = token; }
	  
	  static void setTokenVerified(boolean tokenVerified) {
	    Settings.tokenVerified = tokenVerified;
	  }
	  
	  /**
	   * decodeString interns its result, so every call returns the same String instance.
	   */
	  static String buildSeed() { return decodeString(encodedData[257], encodedData[9], encodedData[261] - 1);
	  }
	  
	  /**
	   * Hashes the salt's decimal text followed by getTimestampInfo; a salt of 7 puts "7" in
	   * front. digestFormatted catches its own failures and returns "", so a failed digest stores
	   * an empty hash instead of reaching the log branch.
	   */
	  static void refreshHashedTimestamp() {
	    try {
	      hashedTimestamp = digestFormatted(String.valueOf(salt) + getTimestampInfo());
	    } catch (Exception ex) {
	      Log.logError(decodeString(91, encodedData[0] + 1, encodedData[196]));
	    }
	  }
	  
	  static String getHashedTimestamp() {
	    return hashedTimestamp;
	  }
	  
	  public static void setEnabled(final boolean enabled) {
	    Settings.enabled = enabled;
	  }
	  
	  /**
	   * Converts raw pixels to dp by dividing by density, and both sides must reach 600. For
	   * example, 1200x1920 px at density 2.0 gives 600x960 dp and returns true, while 1080x1920 at
	   * 3.0 gives 360x640 and returns false.
	   */
	  static boolean isTablet(Context context) {
	    DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
	    Display display = ((WindowManager)context.getSystemService(decodeString(encodedData[115], encodedData[115], encodedData[115] | 0x52))).getDefaultDisplay();
	    final int width = display.getWidth();
	    final int height = display.getHeight();
	    float screen_width_dp = width / metrics.density;
	    float screen_height_dp = height / metrics.density;
	    if (screen_width_dp >= 600.0F && screen_height_dp >= 600.0F)
	    return true;
	    return false;
	  }

	  static void setAppContext(Context context)
	  {
	    appContext = context;
	  }
	  
	  static String getDeviceKey() {
	    return deviceKey;
	  }
	  
	  static void setDeviceKey(String deviceKey) {
	    Settings.deviceKey = deviceKey;
	  }
	  
	  static int getSalt() { return salt;
	  }
	  
	  static void setSalt(int salt) {
	    Settings.salt = salt;
	  }
	  
	  static void setDeviceId(String newDeviceId) {
	    deviceId = newDeviceId;
	  }
	  
	  static String getDeviceId()
	  {
	    return deviceId;
	  }
	  
	  static String getLatitude()
	  {
	    return latitude;
	  }
	  
	  static void setLatitude(String value)
	  {
	    latitude = value;
	  }
	  
	  static String getLongitude()
	  {
	    return longitude;
	  }
	  
	  static void setLongitude(String value) {
	    longitude = value;
	  }
	  
	  public static String getHostName()
	  {
	    return hostName;
	  }
	  
	  public static void setHostName(String hostName) {
	    Settings.hostName = hostName;
	  }
	  
	  public static float getScaleFactor() {
	    return scaleFactor;
	  }
	  
	  public static void setScaleFactor(float scaleFactor) {
	    Settings.scaleFactor = scaleFactor;
	  }
	  
	  public static void setServerUrl(String url) {
	    serverUrl = url;
	  }
	  
	  public static String getServerUrl() {
	    return serverUrl;
	  }
	  
	  /**
	   * Formats the current date with a decoded pattern, then appends the time zone's long display
	   * name, its ID and its short name, each preceded by the same decoded separator. Any
	   * exception, such as a pattern the formatter rejects, returns a fixed decoded fallback
	   * instead.
	   */
	  static String getTimestampInfo() {
	    try {
	      SimpleDateFormat sdf = new SimpleDateFormat(decodeString(encodedData[0] + 1, encodedData[87], 89));
	      return sdf.format(new Date()) + decodeString(156, encodedData[31], encodedData[31] | 0x3f) + sdf.getTimeZone().getDisplayName() + decodeString(156, encodedData[31], encodedData[31] | 0x3f) + sdf.getTimeZone().getID() + decodeString(156, encodedData[31], encodedData[31] | 0x3f) + sdf.getTimeZone().getDisplayName(false, TimeZone.SHORT);
	    }
	    catch (Exception ex) {
	    }
	    return decodeString(374, encodedData[4], encodedData[30]);
	  }
	  
	  static String getDeviceModel() {
	    return android.os.Build.MODEL;
	  }
	  
	  static String getSdkVersion() {
	    return String.valueOf(android.os.Build.VERSION.SDK_INT);
	  }
	  
	  /**
	   * A null context throws inside the try, so it yields "" rather than an exception.
	   */
	  static String getAppPackageName(Context context) {
	    try {
	      return context.getPackageName();
	    } catch (Exception ex) {}
	    return "";
	  }
	  
	  static String getSimOperator(Context context)
	  {
	    if (context == null) {
	      return "";
	    }
	    TelephonyManager tMgr = (TelephonyManager)context.getSystemService(decodeString(257, encodedData[26], encodedData[217] - 1));
	    // Unless the SIM is ready, the operator name is not read.
	    if ((tMgr != null) && (tMgr.getSimState() == TelephonyManager.SIM_STATE_READY))
	      return tMgr.getSimOperatorName();
	    return "";
	  }
	  
	  /**
	   * Only a GSM phone type reports the operator name; CDMA or no radio gives "".
	   */
	  static String getNetworkOperator(Context context)
	  {
	    if (context == null) {
	      return "";
	    }
	    TelephonyManager tMgr = (TelephonyManager)context.getSystemService(decodeString(257, encodedData[26], encodedData[217] - 1));
	    if ((tMgr != null) && 
	      (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
	      return tMgr.getNetworkOperatorName();
	    }
	    return "";
	  }
	  
	  static String getManufacturer()
	  {
	    return android.os.Build.MANUFACTURER;
	  }
	  
	  /**
	   * Returns 1 or 0 rather than a boolean. 1 requires a connected active network whose type
	   * name equals the decoded name, so a disconnected or absent network gives 0.
	   */
	  static int isWifiConnected(Context context)
	  {
	    if (context == null) {
	      return 0;
	    }
	    ConnectivityManager cm = 
	      (ConnectivityManager)context.getSystemService(decodeString(365, encodedData[164], -encodedData[43]));
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if ((netInfo != null) && (netInfo.isConnected())) {
	      String netType = netInfo.getTypeName();
	      if (netType.equals(decodeString(218, encodedData[9], encodedData[169])))
	        return 1;
	    }
	    return 0;
	  }
	  
	  /**
	   * Returns "" for the same network type name that isWifiConnected reports as 1; any other
	   * connected network returns its subtype name.
	   */
	  static String getNetworkSubtype(Context context) {
	    if (context == null) {
	      return "";
	    }
	    ConnectivityManager cm = 
	      (ConnectivityManager)context.getSystemService(decodeString(365, encodedData[164], -encodedData[43]));
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if ((netInfo != null) && (netInfo.isConnected())) {
	      String netType = netInfo.getTypeName();
	      if (netType.equals(decodeString(218, encodedData[9], encodedData[169]))) {
	        return "";
	      }
	      return netInfo.getSubtypeName();
	    }
	    return "";
	  }
	  
	  static boolean isCellularDataFast(Context context)
	  {
	    if (context == null) {
	      return false;
	    }
	    try
	    {
	      ConnectivityManager cm = 
	        (ConnectivityManager)context.getSystemService(decodeString(365, encodedData[164], -encodedData[43]));
	      NetworkInfo netInfo = cm.getActiveNetworkInfo();
	      if ((netInfo != null) && (netInfo.isConnected()))
	      {
	        // Wi-Fi always counts as fast, mobile data by its network type, and anything else as
	        // slow.
	        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	          System.out.println(decodeString(seedOffset - 3, -encodedData[86], encodedData[200] + 1));
	          return true;
	        }
	        if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
	          return false;
	        }
	        // Unlisted or newer network types fall through to false.
	        switch (netInfo.getSubtype())
	        {
	        case TelephonyManager.NETWORK_TYPE_GPRS: 
	          return false;
	        case TelephonyManager.NETWORK_TYPE_EDGE: 
	          return false;
	        
	        case TelephonyManager.NETWORK_TYPE_CDMA: 
	          return false;
	        case TelephonyManager.NETWORK_TYPE_1xRTT: 
	          return false;
	        case TelephonyManager.NETWORK_TYPE_IDEN: 
	          return false;
	        
	        case TelephonyManager.NETWORK_TYPE_EHRPD: 
	          return true;
	        case TelephonyManager.NETWORK_TYPE_UMTS: 
	          return true;
	        case TelephonyManager.NETWORK_TYPE_EVDO_0: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_EVDO_A: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_HSDPA: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_HSUPA: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_HSPA: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_EVDO_B: 
	          return true;
	        
	        case TelephonyManager.NETWORK_TYPE_LTE: 
	          return true;
	        case TelephonyManager.NETWORK_TYPE_HSPAP: 
	          return true;
	        }
	        
	      }
	      return false;
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return false;
	  }
	  
	  /**
	   * On API 13 and later the size comes from Display.getSize, and earlier the raw width and
	   * height are read. Both are joined with the separator that getTimestampInfo uses.
	   */
	  static String getScreenSize(Context context)
	  {
	    String screenDimensions = "";
	    if (context == null) {
	      return screenDimensions;
	    }
	    Display display = ((WindowManager)context.getSystemService(decodeString(encodedData[115], encodedData[115], encodedData[115] | 0x52))).getDefaultDisplay();
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	      Point size = new Point();
	      display.getSize(size);
	      int screenWidth = size.x;
	      int screenHeight = size.y;
	      screenDimensions = String.valueOf(screenWidth) + decodeString(156, encodedData[31], encodedData[31] | 0x3f) + String.valueOf(screenHeight);
	    } else {
	      screenDimensions = String.valueOf(display.getWidth()) + decodeString(156, encodedData[31], encodedData[31] | 0x3f) + String.valueOf(display.getHeight());
	    }
	    return screenDimensions;
	  }
	  
	  /**
	   * The first non-empty country is cached and returned from then on. While either coordinate
	   * is null or still the default, the cached value is returned, which is null before any
	   * success. A non-numeric coordinate throws in parseDouble and is swallowed, and Geocoder
	   * blocks the caller during its lookup.
	   */
	  static String getCountryName2(Context context) {
	    try {
	      if ((countryName != null) && (!countryName.isEmpty()))
	        return countryName;
	      Geocoder gcd = new Geocoder(context);
	      if ((latitude == null) || (latitude.equals(decodeString(265, encodedData[31], encodedData[30]))) || (longitude == null) || (longitude.equals(decodeString(265, encodedData[31], encodedData[30]))))
	        return countryName;
	      List<Address> addresses = gcd.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
	      if (!addresses.isEmpty()) {
	        countryName = addresses.get(0).getCountryName();
	      }
	    } catch (IOException ex) {
	    } catch (Exception ex) {
	    }
	    catch (Throwable e) {
	      e.printStackTrace();
	    }
	    return countryName;
	  }
	  
	  /**
	   * Gives the language name in the default locale, for example "English" rather than "en".
	   */
	  static String getLanguage() {
	    Locale locale = Locale.getDefault();
	    return locale.getDisplayLanguage();
	  }
	  
	  /**
	   * The float density as text, for example "2.0"; getDensityDpi gives the integer bucket, such
	   * as "320".
	   */
	  static String getDensity(Context context) {
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    return dm.density + "";
	  }
	  
	  static String getDensityDpi(Context context) {
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    return dm.densityDpi + "";
	  }
	  
	  /**
	   * Uses the package manager's label when the package's own info resolves, and a decoded
	   * fallback when it does not. Any other exception, including one from the String cast, prints
	   * and returns "".
	   */
	  static String getAppLabel(Context context) {
	    try {
	      PackageManager packageManager = context.getPackageManager();
	      ApplicationInfo applicationInfo;
	      try {
	    	  applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
	      }
	      catch (android.content.pm.PackageManager.NameNotFoundException e) {
	    	  applicationInfo = null;
	      }
	      String applicationName = (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : decodeString(301, encodedData[7], encodedData[7]));
	      
	      return applicationName;
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    return "";
	  }
	  
	  /**
	   * On exception it returns the same decoded default that the coordinates start with.
	   */
	  static String getAndroidId(Context context)
	  {
	    try {
	      String androidId;
	      // Every level reads the key through Settings.Secure, where the id lives; a null setting is
	      // returned as null.
	      androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), decodeString(325, encodedData[70], encodedData[158]));
	      return androidId;
	    } catch (Exception ex) {}
	    return decodeString(265, encodedData[31], encodedData[30]);
	  }
	  

	  /**
	   * Uses the algorithm named by a decoded string and renders the digest, read as a positive
	   * BigInteger, through a decoded format pattern. It hashes the first str.length() bytes of
	   * the default-charset encoding. Any failure prints and returns "".
	   */
	  static final String digestFormatted(String str)
	  {
	    String messageDesc = "";
	    try
	    {
	      MessageDigest m = MessageDigest.getInstance(decodeString(145, encodedData[14], encodedData[257] + 1));
	      m.update(str.getBytes(), 0, str.length());
	      messageDesc = String.format(decodeString(149, encodedData[26], encodedData[115]), new BigInteger(1, m.digest()));
	    } catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return messageDesc;
	  }
	  
	  /**
	   * BigInteger.toString(16) drops leading zeros, so the length varies. A digest whose first
	   * byte is 0x0f yields text that starts with "f" and is one character shorter than the full
	   * width.
	   */
	  static final String digestHex(String str)
	  {
	    String messageDesc = "";
	    try
	    {
	      MessageDigest m = MessageDigest.getInstance(decodeString(143, encodedData[26], encodedData[352] - 1));
	      m.update(str.getBytes(), 0, str.length());
	      messageDesc = new BigInteger(1, m.digest()).toString(16);
	    } catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return messageDesc;
	  }
	  
	  
	  
	  /**
	   * Builds an explicit intent for klass and returns true when the package manager finds at
	   * least one activity for it with MATCH_DEFAULT_ONLY.
	   */
	  static boolean hasActivity(Context context, Class<?> klass) throws NullPointerException, Exception { PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(context, klass);
	    List<ResolveInfo> resolveList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (resolveList.size() > 0)
	      return true;
	    return false;
	  }
	  
	  /**
	   * telephony and hasSim are set together, only when the SIM is ready, so they always match.
	   * The action check runs only above API 7, apiLevelAbove10 means API 11 or later, and the
	   * fourth key is always true. Any exception is logged and null is returned.
	   */
	  public static JSONObject getCapabilities(Context context) {
	    try {
	      boolean telephony = false;boolean hasSim = false;
	      boolean apiLevelAbove10 = false;
	      boolean actionSupported = false;
	      
	      TelephonyManager tMgr = (TelephonyManager)context.getSystemService(decodeString(257, encodedData[26], encodedData[217] - 1));
	      if ((tMgr != null) && (tMgr.getSimState() == TelephonyManager.SIM_STATE_READY)) {
	        telephony = true;
	        hasSim = true;
	      }
	      
	      JSONObject capabilities = null;
	      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
	        Intent intent = new Intent(decodeString(seedOffset | 0x16, encodedData[261] - 1, encodedData[183]));
	        actionSupported = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	      }
	      
	      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
	        apiLevelAbove10 = true;
	      }
	      
	      capabilities = new JSONObject();
	      capabilities.put(decodeString(173, encodedData[14], encodedData[28]), telephony);
	      capabilities.put(decodeString(303, encodedData[14], encodedData[154] - 1), hasSim);
	      capabilities.put(decodeString(156, encodedData[68], -encodedData[43]), actionSupported);
	      capabilities.put(decodeString(103, encodedData[19], encodedData[28]), true);
	      capabilities.put(decodeString(115, encodedData[16], encodedData[158]), apiLevelAbove10);
	      return capabilities;
	    } catch (Exception ex) {
	      Log.logError(decodeString(171, encodedData[92], encodedData[97]), ex);
	    }
	    return null;
	  }
	  
	  /**
	   * Scales by densityDpi/160. For example, 10 dp at 320 dpi gives 20 px, and pxToDp turns 20
	   * px at 320 dpi back into 10 dp.
	   */
	  public static float dpToPx(float dp, Context context)
	    throws Exception
	  {
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160.0F);
	    return px;
	  }
	  
	  public static float pxToDp(float px, Context context)
	    throws Exception
	  {
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160.0F);
	    return dp;
	  }
	  
	  public static void setMraidScript(String script) {
	    mraidScript = script;
	  }
	  
	  public static String getMraidScript() {
	    return mraidScript;
	  }
	  
	  /**
	   * The charset is named by a decoded string. Invalid Base64 or an unknown charset propagates
	   * to the caller.
	   */
	  static final String decodeBase64(String encodedString) throws Exception {
	    byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
	    return new String(bytes, decodeString(119, encodedData[26], encodedData[119]));
	  }
	  
	  /**
	   * Returns null when the key is absent, the value is not an array, or any element is rejected
	   * by getString, so a partly filled array is never returned.
	   */
	  static final String[] getJsonStringArray(String paramName, JSONObject json) 
	  {
	    String[] paramArray = null;
	    try {
	      JSONArray jsonArray = json.getJSONArray(paramName);
	      paramArray = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++) {
	        paramArray[i] = jsonArray.getString(i);
	      }
	    }
	    catch (JSONException e)
	    {
	        paramArray = null;
	    }
	    return paramArray;
	  }
	  
	  /**
	   * Children go first because a directory must be empty before File.delete can succeed.
	   * Failures on children are ignored, and only the top item's delete result is returned.
	   */
	  static boolean deleteRecursively(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	      for (File child : fileOrDirectory.listFiles())
	        deleteRecursively(child);
	    }
	    return fileOrDirectory.delete();
	  }
	  
	  static AdListenerWrapper getCache(String key)
	  {
	    return cache.get(key);
	  }
	  
	  static void putCache(String key, AdListenerWrapper value) {
	    cache.put(key, value);
	  }
	  
	  /**
	   * Reads the display size through Display.getSize, the same call the newer branch of
	   * getScreenSize uses.
	   */
	  public static int getScreenHeight(Context context) {
	    Display display = ((WindowManager)context.getSystemService(decodeString(encodedData[115], encodedData[115], encodedData[115] | 0x52))).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size.y;
	  }
	  
	  public static int getScreenWidth(Context context) {
	    Display display = ((WindowManager)context.getSystemService(decodeString(encodedData[115], encodedData[115], encodedData[115] | 0x52))).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size.x;
	  }
	  
	  /**
	   * Returns one of three results. It gives null when the flag key was never stored or reading
	   * fails. It gives true only when the stored flag is true and the stored token equals the
	   * current token, ignoring case. Otherwise it gives false, so setToken must run first for
	   * true to be possible.
	   */
	  public static Boolean readVerified(Context context) {
	    try {
	      SharedPreferences settings = 
	        context.getSharedPreferences(decodeString(139, encodedData[68], encodedData[97] - 1), Context.MODE_PRIVATE);
	      if (!settings.contains(decodeString(seedOffset | 0x3c, encodedData[26], encodedData[183])))
	        return null;
	      boolean verified = settings.getBoolean(decodeString(seedOffset | 0x3c, encodedData[26], encodedData[183]), false);
	      if (verified) {
	        String verifiedToken = settings.getString(decodeString(105, encodedData[14], encodedData[183]), null);
	        if ((verifiedToken != null) && (token != null) && 
	          (verifiedToken.equalsIgnoreCase(token))) {
	          return true;
	        }
	        return false;
	      }
	      return false;
	    } catch (Exception ex) {
	      Log.logError(decodeString(354, 29, encodedData[196]) + ex.getMessage());
	    }
	    return null;
	  }
	  
	  /**
	   * Writes the flag and the current token in one synchronous commit and returns commit's
	   * success. It must use the same decoded preference name and keys as readVerified, or the two
	   * will not find each other's data.
	   */
	  public static boolean storeVerified(Context context, boolean verified){
	    try {
	      SharedPreferences settings = context.getSharedPreferences(decodeString(139, encodedData[68], encodedData[97] - 1), Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(decodeString(seedOffset | 0x3c, encodedData[26], encodedData[183]), verified);
	      editor.putString(decodeString(105, encodedData[14], encodedData[183]), token);
	      return editor.commit();
	    } catch (Exception ex) {
	      Log.logError(decodeString(seedOffset | 0x38, -encodedData[341], encodedData[196]) + ex.getMessage());
	      return false;
	    }
	  }
	  
	  /**
	   * The device's parameters as a query string to append to a URL: "?name=value&...".
	   * Coordinates are sent only when asked for.
	   */
	  static String getAllParameters(Context context, boolean withLocation, boolean inline) {
	    StringBuilder query = new StringBuilder();
	    appendParameter(query, "device_id", getDeviceId());
	    appendParameter(query, "model", getDeviceModel());
	    appendParameter(query, "sdk", getSdkVersion());
	    appendParameter(query, "package", getAppPackageName(context));
	    appendParameter(query, "screen", getScreenSize(context));
	    appendParameter(query, "language", getLanguage());
	    appendParameter(query, "placement", inline ? AdViewBase.PLACEMENT_TYPE_INLINE : AdViewBase.PLACEMENT_TYPE_INTERSTITIAL);
	    if (withLocation) {
	      appendParameter(query, "lat", latitude);
	      appendParameter(query, "lon", longitude);
	    }
	    return query.toString();
	  }

	  /**
	   * The separator depends on the builder's length, so the builder must start empty. A builder
	   * that already holds a base URL would get "&" first instead of "?". UTF-8 is a charset every
	   * Java platform must support, so the catch is only a guard.
	   */
	  private static void appendParameter(StringBuilder query, String name, String value) {
	    if (value == null) {
	      return;
	    }
	    try {
	      query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(java.net.URLEncoder.encode(value, "UTF-8"));
	    } catch (java.io.UnsupportedEncodingException e) {
	      Log.logError("Parameter not encoded: " + name, e);
	    }
	  }

	  /**
	   * Any exception, including text that is not a JSON object, is logged and gives null.
	   */
	  static JSONObject parseJSONObject(String json) {
	    try {
	      return new JSONObject(json);
	    } catch (Exception e) {
	      Log.logError("Not a JSON object", e);
	      return null;
	    }
	  }

	  // Rebuilds a string from the delta-encoded table: each next char is the previous one minus the table entry plus one.
	  private static String decodeString(int offset, int length, int value) {
			int index = -1;
			// Entries are read forward from index 378 - offset, one entry for each character after
			// the first.
			int position = 378 - offset;
			// The array gets length + 1 slots and length is restored, so the loop stops once index
			// reaches length, after length + 1 characters.
			length++;
			byte[] data = encodedData;
			// The first character code is value + 32. If value is 33, the first character is 65
			// ('A'), and an entry of 0 then makes the next one 'B'.
			value += 32;
			byte[] out = new byte[length];
			length--;
			int previous = 0;
			int delta = 0;
			boolean emit;
			if (data == null) {
				previous = length;
				delta = position;
				emit = false;
			} else {
				emit = true;
			}
			while (true) {
				if (emit) {
					index++;
					// The cast keeps only the low 8 bits of each computed code.
					out[index] = (byte) value;
					if (index == length)
						return new String(out, 0).intern();
					previous = value;
					delta = data[position];
					emit = false;
					continue;
				}
				value = previous + -delta + 1;
				position++;
				emit = true;
			}
		}

}
