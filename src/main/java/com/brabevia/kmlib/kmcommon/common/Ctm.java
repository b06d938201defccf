/*
 * Collects device, package and telephony identifiers into static fields and exposes them through
 * static getters, alongside a login flag. init must run first: it stores the Context that
 * getPhoneInfo and getIccid read, then fills the build and version fields and the IMEI and IMSI
 * values, with fallbacks for each. getPhoneInfo queries the TelephonyManager once and caches imei,
 * imsi, iccid, phone and Provider, so the telephony getters return those cached values. getIMEI
 * picks one of three lookup paths by SDK level, and getTransform folds the resulting map into a
 * single string.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Ctm {
	/**
	 * Reset to false by clearLoginInfo, which clearSession calls.
	 */
	public static boolean isHasLogin;
	public static double RATE = 0.35;
	public static String SDK_LEVEL = "";
	public static String SDK_RELEASE = "";
	public static String BRAND = "";
	public static String MODEL = "";
	/**
	 * Holds this default until init replaces it with the package versionName.
	 */
	public static String SYSTEM_VERSION_NAME = "1.0";
	public static int SYSTEM_VERSION_CODE = 0;
	public static String CHANNEL = "";
	public static String NETWORK = "";
	public static String uCookie = "";
	public static String tCookie = "";
	public static String bCookie;
	public static String minVersion;
	public static String curVersion;
	public static long sessionTimeout = 30000;

	/**
	 * Runs once: a non-null m_context makes later calls return at once, so a second Context is
	 * ignored.
	 */
	public static final void init(Context context) {
		if (m_context != null) {
			return;
		}
		// Must be set before getimei and getimsi run, because getPhoneInfo does nothing while
		// m_context is null.
		m_context = context;
		MODEL = getModel();
		BRAND = getBrand();
		SDK_LEVEL = getSDKLevel();
		SDK_RELEASE = getSDKRelease();
		SYSTEM_VERSION_NAME = getSystemVersionName(m_context) ;
		SYSTEM_VERSION_CODE = getSystemVersionCode(m_context);

		// The first of these two calls triggers the single TelephonyManager query; getimsi then
		// reads the cached value.
		imei = getimei();
		imsi = getimsi();

		// Falls back to a fixed string when the device id is null, empty or not readable.
		if (TextUtils.isEmpty(imei)) {
			imei = "23230866365000567780";
		}
		// Without an IMSI, the MD5 hex of ANDROID_ID plus Build.SERIAL is used instead.
		if (TextUtils.isEmpty(imsi)) {
			imsi = getIccid();
		}
		Clog.v("版本号:" + SYSTEM_VERSION_NAME + "-" +  SYSTEM_VERSION_CODE);
		Clog.v("序列号:" + imei + "-" + imsi + "-" + iccid);
		String kC3D = "";
		try {
			// Needs an imei of at least 12 characters; a shorter one throws
			// StringIndexOutOfBoundsException, which is caught and logged.
			kC3D = imei.substring(1, 8) + imei.substring(4, 12) + imei.substring(5, 10);
		} catch (Exception e) {
			Clog.v("set KEY_CA_3DES exception, " + e.getMessage());
		}
	}

	public static void clearSession() {
		clearLoginInfo();
	}

	public static void clearLoginInfo() {
		isHasLogin = false;
	}

	/**
	 * Only tests whether one fixed file path exists; any exception is logged and treated as false.
	 */
	public static final boolean isRoot() {
		try {
			File test = new File("/system/app/Superuser.apk");
			if (test.exists()) {
				return true;
			}
		} catch (Exception e) {
			Clog.v("isRoot , false");
		}
		return false;
	}

	public static final boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		// True only for the mounted state; read-only mounts and all other states give false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	public static String getSDKLevel() {
		return android.os.Build.VERSION.SDK;
	}

	public static String getSDKRelease() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getBrand() {
		return android.os.Build.BRAND;
	}

	public static String getModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getSystemVersionCode(Context context) {
		int versionCode = 0;

		try {
			versionCode = context
					.getPackageManager()
					.getPackageInfo(
							context.getApplicationInfo().packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
			localNameNotFoundException.printStackTrace();
		}
		return versionCode;
	}

	public static String getSystemVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context
					.getPackageManager()
					.getPackageInfo(
							context.getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
			localNameNotFoundException.printStackTrace();
		}
		return versionName;
	}

	private static String iccid = "";

	/**
	 * Like the other telephony getters, returns the value cached by the first getPhoneInfo run
	 * after init.
	 */
	public static String geticcid() {
		getPhoneInfo();
		return iccid;
	}

	private static String imsi = "";

	public static String getimsi() {
		getPhoneInfo();
		if (imsi == null) {
			return "";
		}
		return imsi;
	}

	private static String Provider;

	/**
	 * Returns the label set in getPhoneInfo; it stays null when none of the branches there
	 * matched.
	 */
	public static String getIMSIType(Context context) {
		getPhoneInfo();
		return Provider;
	}

	private static String phone;

	public static String gettel() {
		getPhoneInfo();
		return phone;
	}

	private static String imei = "";

	public static String getimei() {
		getPhoneInfo();
		if (imei == null) {
			return "";
		}
		return imei;
	}

	private static Context m_context;

	private static TelephonyManager telephonyManager;

	/**
	 * The body runs at most once after init: telephonyManager is assigned before the queries, so a
	 * SecurityException part way through is not retried and keeps whatever fields were already
	 * set.
	 */
	@SuppressLint("MissingPermission")
	private static void getPhoneInfo() {
		if (telephonyManager != null) {
			return;
		}
		if (m_context == null) {
			return;
		}
		telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imei = telephonyManager.getDeviceId();
			imsi = telephonyManager.getSubscriberId();
			iccid = telephonyManager.getSimSerialNumber();
			phone = telephonyManager.getLine1Number();
		} catch (SecurityException ex) {

		}
		if (iccid == null) {
			iccid = "";
		}

		// 不足15位时用"E"补齐
		int len = iccid.length();
		// Pads to 15 characters: an empty iccid becomes fifteen 'E's, a 10-character one gets five
		// more, and 15 or more are left as they are.
		for (int i = len; i < 15; i++) {
			iccid += "E";
		}

		// Provider is chosen from the IMSI prefix; with no IMSI it gets the no-card label and imsi
		// is replaced by the getIccid hash. If no prefix matches and the SIM is not ready,
		// Provider keeps its previous value.
		if (imsi == null ) {
			Provider = "未装卡";
			imsi = getIccid();
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
			Provider = "中国移动";
		} else if (imsi.startsWith("46001")) {
			Provider = "中国联通";
		} else if (imsi.startsWith("46003")) {
			Provider = "中国电信";
		} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			Provider = telephonyManager.getSimOperatorName();
		}

		// Turns null results into empty strings, so callers of getimei and gettel get an empty
		// string rather than null after a query.
		if (imei == null) {
			imei = "";
		}
		if (phone == null) {
			phone = "";
		}
	}

	public static String getLocalMacAddress() {
		String Mac = null;
		try {
			// Reads the wlan0 address file, falling back to eth0; a missing eth0 file, an empty
			// read or any other exception yields an empty string.
			if (new File("sys/class/net/wlan0/address").exists()) {
				FileInputStream fis_name = new FileInputStream("sys/class/net/wlan0/address");
				// Only the first read of up to 8192 bytes is used.
				byte[] buffer_name = new byte[8192];
				int byteCount_name = fis_name.read(buffer_name);
				if (byteCount_name > 0) {
					Mac = new String(buffer_name, 0, byteCount_name, "utf-8");
				}
				fis_name.close();
			}

			if (Mac == null || Mac.length() == 0) {
				FileInputStream fis_name = new FileInputStream("sys/class/net/eth0/address");
				byte[] buffer_name = new byte[8192];
				int byteCount_name = fis_name.read(buffer_name);
				if (byteCount_name > 0) {
					Mac = new String(buffer_name, 0, byteCount_name, "utf-8");
				}
				fis_name.close();
			}
			if (Mac == null || Mac.length() == 0) {
				return "";
			}
		} catch (Exception io) {
			return "";
		}

		// trim removes surrounding whitespace such as a trailing line break.
		return Mac.trim();
	}
	
	
	@SuppressLint("HardwareIds")
	public static String getIccid() {
		// Hashes ANDROID_ID concatenated with Build.SERIAL; m_context must already be set by init.
		String androidid = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID) 
				+ Build.SERIAL;
		try {
			return toMD5(androidid);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Returned unhashed only if MD5 is unavailable.
		return androidid;
	}


	/**
	 * Builds lowercase hex, two characters per byte and 32 in all; the input is encoded with the
	 * platform default charset.
	 */
	private static String toMD5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] result = digest.digest(text.getBytes());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < result.length; i++) {
			int val = result[i] & 0xff;
			// Pads one-digit values: byte 0x0A gives 10, so '0' and then 'a' are appended.
			if (val < 16) {
				sb.append(0);
			}
			sb.append(Integer.toHexString(val));
		}
		return sb.toString();
	}

	public static String getSystemVersion() {
		return Build.DISPLAY;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}


	/**
	 * Reads the ro.serialno system property through reflection on the hidden SystemProperties
	 * class; any failure returns null.
	 */
	public static String getSn(Context context) {
		String serial = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");

		} catch (Exception e) {

		}
		return serial;

	}

	/**
	 * 获取手机IMEI/MEID 序列号
	 */
	public static String getImeiOrMeid(Context context) {
		// Returns null when the telephony service is missing or the phone permission is denied.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		if (telephonyManager != null) {
			try {
				imei = telephonyManager.getDeviceId();
			} catch (SecurityException ex) {
				imei = null;
			}

		}
		return imei;

	}

	/**
	 * Reads the ril.gsm.imei and ril.cdma.meid system properties, defaulting to empty, and splits
	 * the IMEI property on commas; missing parts are asked of TelephonyManager by slot 0 or 1. The
	 * map keys are meid, imei1 and imei2; after a caught exception it holds only what was put
	 * before it.
	 */
	@TargetApi(23)
	public static Map getImeiAndMeid(Context context) {
		Map map = new HashMap();
		String imei1 = null;
		String imei2 = null;
		String meid = null;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// MEID只支持API(23)及以上
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// 默认值，当没有找到选项时，返回默认值。
			String imei = (String) get.invoke(c, "ril.gsm.imei", "");
			meid = (String) get.invoke(c, "ril.cdma.meid", "");
			map.put("meid", meid);
			if (!TextUtils.isEmpty(imei)) {
				String[] imeiArray = imei.split(",");
				// A value made only of commas splits into an empty array and takes the slot lookup
				// below.
				if (imeiArray != null && imeiArray.length > 0) {
					imei1 = imeiArray[0];
					map.put("imei1", imei1);

					if (imeiArray.length > 1) {
						imei2 = imeiArray[1];
					} else {
						// A comma-free value gives imei1 from the property and imei2 from slot 1.
						imei2 = telephonyManager.getDeviceId(1);
					}
					map.put("imei2", imei2);

				} else {
					imei1 = telephonyManager.getDeviceId(0);
					map.put("imei1", imei1);

					imei2 = telephonyManager.getDeviceId(1);
					map.put("imei2", imei2);

				}

			} else {
				imei1 = telephonyManager.getDeviceId(0);
				map.put("imei1", imei1);
				imei2 = telephonyManager.getDeviceId(1);
				map.put("imei2", imei2);

			}

		} catch (SecurityException ex) {

			ex.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return map;

	}

	/**
	 * Asks slots 0 and 1 for their IMEI; when both are empty it stores the MEID under imei1 alone,
	 * and a SecurityException leaves the map empty.
	 */
	@TargetApi(26)
	public static Map getIMEIforO(Context context) {
		Map map = new HashMap();
		String imei1 = null;
		String imei2 = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {


			imei1 = telephonyManager.getImei(0);
			imei2 = telephonyManager.getImei(1);

			// 两个IMEI都为空时改用MEID
			if (TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imei2)) {
				String mei = telephonyManager.getMeid();
				map.put("imei1", mei);
			} else {
				map.put("imei1", imei1);
				map.put("imei2", imei2);
			}

		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Same lookup as getSystemVersionCode but through context.getPackageName; 0 on failure.
	 */
	public static int getVerCode(Context context) {
		int verCode = 0;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}catch (PackageManager.NameNotFoundException exception){

			exception.printStackTrace();
		}
		return verCode;
	}


	/**
	 * 获取手机设备MEID  IMEI1|IMEI2  序列号该方法只适用手机
	 */
	public static String getIMEI() {
		// Picks a path by API level: below 23 the single raw device id, which may be null; 23 to
		// 25 the property and slot lookup; 26 and up the getImei calls. All need init to have set
		// m_context.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return getImeiOrMeid(m_context);
		} else if (Build.VERSION.SDK_INT < 26) {
			return getTransform(getImeiAndMeid(m_context));
		} else {
			return getTransform(getIMEIforO(m_context));
		}
	}

	/**
	 * Turns the imei1/imei2 map into one string: empty when imei1 is missing, otherwise imei1,
	 * both joined with ';' in numeric order, or imei2 alone.
	 */
	private static String getTransform(Map map) {

		String result = "";
		if (map != null) {

			String imei1 = (String) map.get("imei1");

			if(TextUtils.isEmpty(imei1)){
				return "";
			}else {
				result = imei1;
			}

			String result_number2 = (String) map.get("imei2");
			if (result_number2 != null) {

				// 两个都是15位时按数值从小到大拼接
				if (imei1.trim().length() == 15 && result_number2.trim().length() == 15) {
					// Example: imei1 "222222222222222" and imei2 "111111111111111" give
					// "111111111111111;222222222222222". Values are compared trimmed but joined as
					// stored; a 15-character value with a non-digit makes parseLong throw
					// NumberFormatException, which is not caught here.
					long imei1_value = Long.parseLong(imei1.trim());
					long imei2_value = Long.parseLong(result_number2.trim());
					if (imei1_value > imei2_value) {
						result = result_number2 + ";" + imei1;
					} else {
						result = imei1 + ";" + result_number2;
					}
				} else if (imei1.trim().length() != 15 && result_number2.trim().length() == 15) {

					// Used when imei1 is not 15 characters but imei2 is; if neither is 15, result
					// stays imei1.
					result = result_number2;


				}

			} else {
				result = imei1;
			}
		}
		return result;
	}
}
