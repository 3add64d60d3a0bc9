package com.fenberix.yunvaproxy.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.prinodor.dxtraffic.constants.Constants;

public class MLog {

	/**
	 * 自定义DEBUG日志打印
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		// Every level is gated by Constants.IS_LOG_ON, so when it is false nothing reaches logcat.
		if (Constants.IS_LOG_ON)
			Log.d(tag, msg);
	}

	/**
	 * 自定义INFO日志打印
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg) {
		if (Constants.IS_LOG_ON)
			Log.i(tag, msg);
	}

	/**
	 * 自定义ERROR日志打印
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		if (Constants.IS_LOG_ON)
			Log.e(tag, msg);
	}

	/**
	 * 自定义VERBOSE级别日志
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag, String msg) {
		if (Constants.IS_LOG_ON)
			Log.v(tag, msg);
	}

	/**
	 * 自定义WARN级别日志
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag, String msg) {
		if (Constants.IS_LOG_ON)
			Log.w(tag, msg);
	}

	/**
	 * 判断程序是否在调试（测试）模式
	 */
	public static boolean isApkDebugable(Context context) {
		// Reads the debuggable flag from the installed application info; any exception is
		// swallowed and reported as not debuggable.
		try {
			ApplicationInfo info = context.getApplicationInfo();
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {

		}
		return false;
	}
}
