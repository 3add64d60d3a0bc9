/*
 * Reads device identifiers and network state through TelephonyManager, ConnectivityManager and
 * Settings.Secure. The identifier getters turn null into an empty string. The two telephony
 * getters also catch any exception, such as a SecurityException without the phone permission, log
 * it and return an empty string.
 */
package com.prinodor.dxtraffic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息工具类，取不到(如无电话权限)时返回空值
 */
public class DeviceInfoUtils {

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetworkConnected(Context context) {
		// True only when an active network exists and reports itself connected.
		return getNetworkType(context) != -1;
	}

	public static String getImsi(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = manager.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			LogUtils.logError("获取imsi失败-" + e);
			return "";
		}
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = manager.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			LogUtils.logError("获取imei失败-" + e);
			return "";
		}
	}

	public static String getFactory() {
		// Returned as the platform reports it, with no null handling.
		return Build.MANUFACTURER;
	}

	/**
	 * 网络类型：-1 无网络，否则为 ConnectivityManager 的类型值(0 移动网络，1 wifi)
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Example: a connected wifi network gives ConnectivityManager.TYPE_WIFI (1); no active
		// network, or one not connected, gives -1.
		return (info != null && info.isConnected()) ? info.getType() : -1;
	}

	public static String getAndroidId(Context context) {
		// Not wrapped in a try, unlike the telephony getters; only a null result is turned into an
		// empty string.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId == null ? "" : androidId;
	}

}
