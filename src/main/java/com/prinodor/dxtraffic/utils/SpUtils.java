/*
 * Saves and reads string values in the app-private SharedPreferences file "traffic_sp". Both
 * methods open that same file on every call.
 */
package com.prinodor.dxtraffic.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

	public static void putString(Context mContext, String key, String value) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("traffic_sp", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk when this returns.
		sharedPreferences.edit().putString(key, value).commit();
	}

	public static String getString(Context mContext, String key, String defaultValue) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("traffic_sp", Context.MODE_PRIVATE);
		// defaultValue is returned when the key has never been stored.
		return sharedPreferences.getString(key, defaultValue);
	}

}
