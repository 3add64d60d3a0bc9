/*
 * Returns a per-install id: the stored TRAFFIC_UUID value, or else a new random UUID with its
 * dashes removed (32 hex characters), which is saved first and then reused on later calls.
 */
package com.prinodor.dxtraffic.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 本机安装的唯一标识，首次生成后保存在 sp 中
 */
public class UuidUtils {

	public static String getUuid(Context context) {
		String uuid = SpUtils.getString(context, "TRAFFIC_UUID", "");
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			SpUtils.putString(context, "TRAFFIC_UUID", uuid);
		}
		return uuid;
	}

}
