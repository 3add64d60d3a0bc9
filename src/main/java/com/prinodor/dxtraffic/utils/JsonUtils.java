/*
 * Builds request JSON bodies from the app id, device uuid and device details, and parses server
 * replies into model objects. Each method catches its own exceptions. A builder that fails returns
 * an empty string. A parser returns its model with the fields read before the first missing or
 * mistyped key set and the rest left at their defaults.
 */
package com.prinodor.dxtraffic.utils;

import android.content.Context;

import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.model.CommentResp;
import com.prinodor.dxtraffic.model.QueryNotificationResp;
import com.prinodor.dxtraffic.model.QueryOrderKeyResp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json格式数据的构建与解析工具类
 * 
 */
public class JsonUtils {

	/**
	 * Keys are read in order and all but keyEffectiveDuration are required. If "port" is missing,
	 * getString throws, so port, msg, phone and result stay unset while orderId, appPackage,
	 * orderKey and domain are kept. keyEffectiveDuration is optional: when it is absent or null,
	 * the default is kept.
	 */
	public static QueryOrderKeyResp parseOrder(String str) {
		QueryOrderKeyResp queryOrderKeyResp = new QueryOrderKeyResp();
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			queryOrderKeyResp.setOrderId(jo.getString("orderId"));
			queryOrderKeyResp.setAppPackage(jo.getString("appPackage"));
			queryOrderKeyResp.setOrderKey(jo.getString("orderKey"));
			queryOrderKeyResp.setDomain(jo.getString("domain"));
			queryOrderKeyResp.setPort(jo.getString("port"));
			queryOrderKeyResp.setMsg(jo.getString("msg"));
			queryOrderKeyResp.setPhone(jo.getString("phone"));
			queryOrderKeyResp.setResult(jo.getLong("result"));
			if (!jo.isNull("keyEffectiveDuration")) {
				queryOrderKeyResp.setKeyEffectiveDuration(jo.getLong("keyEffectiveDuration"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return queryOrderKeyResp;
	}

	/**
	 * Produces {"appId":…,"uuid":…}. buildQueryNotificationJson below builds the same two fields.
	 */
	public static String buildCheckJson(Context context) {
		String jsonStr = "";
		JSONObject jo = new JSONObject();

		try {
			jo.put("appId", Constants.APP_ID);
			jo.put("uuid", UuidUtils.getUuid(context));
			jsonStr = jo.toString();
			LogUtils.logDebug("creatCheckJson-1-" + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	public static String buildQueryNotificationJson(Context context) {
		String jsonStr = "";
		JSONObject jo = new JSONObject();

		try {
			jo.put("appId", Constants.APP_ID);
			jo.put("uuid", UuidUtils.getUuid(context));

			jsonStr = jo.toString();
			LogUtils.logDebug("creatCheckJson-1-" + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * orderStatus is written under the key "type". The uuid comes from TrafficLib.mContext, so
	 * that must be set before this is called.
	 */
	public static String buildOrderJson(String orderId, int orderStatus) {
		String jsonStr = "";
		JSONObject jo = new JSONObject();

		try {
			jo.put("appId", Constants.APP_ID);
			jo.put("uuid", UuidUtils.getUuid(TrafficLib.mContext));
			jo.put("type", orderStatus);
			jo.put("orderId", orderId);
			jsonStr = jo.toString();
			LogUtils.logDebug("creatCheckJson-1-" + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * result is read before msg, so a reply without "result" leaves both unset.
	 */
	public static CommentResp parseResult(String str) {
		CommentResp commentResp = new CommentResp();
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			commentResp.setResult(jo.getLong("result"));
			commentResp.setMsg(jo.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commentResp;
	}

	/**
	 * channelId, mac, model and idfa are sent as empty strings, and osType and appVersion as fixed
	 * values. networkType is turned into a string by concatenation, so 4 becomes "4".
	 */
	public static String buildInitReportJson(Context context) {
		String jsonStr = "";
		JSONObject jo = new JSONObject();

		try {
			jo.put("appId", Constants.APP_ID);
			jo.put("uuid", UuidUtils.getUuid(context));
			jo.put("channelId", "");
			jo.put("mac", "");
			jo.put("imsi", DeviceInfoUtils.getImsi(context));
			jo.put("imei", DeviceInfoUtils.getImei(context));
			jo.put("osType", "1");
			jo.put("appVersion", "1.0.0");
			jo.put("factory", DeviceInfoUtils.getFactory());
			jo.put("model", "");
			jo.put("networkType", DeviceInfoUtils.getNetworkType(context) + "");
			jo.put("androidId", DeviceInfoUtils.getAndroidId(context));
			jo.put("idfa", "");

			jsonStr = jo.toString();
			LogUtils.logDebug("initReport-1-" + jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * flowBalance is read as an int, so a value that is not an integer stops parsing there, after
	 * status and endTime are set.
	 */
	public static QueryNotificationResp parseFlowStatus(String str) {
		QueryNotificationResp queryNotificationResp = new QueryNotificationResp();
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			queryNotificationResp.setStatus(jo.getInt("status"));
			queryNotificationResp.setEndTime(jo.getString("endTime"));
			queryNotificationResp.setFlowBalance(jo.getInt("flowBalance"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return queryNotificationResp;
	}

}
