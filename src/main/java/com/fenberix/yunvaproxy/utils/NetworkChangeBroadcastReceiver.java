/*
 * Turns the system connectivity broadcast into an app-local broadcast carrying a network-type
 * code, on Android versions below 7.0. onReceive returns at once on 7.0 and up; otherwise, for
 * CONNECTIVITY_ACTION, it gets -1, 0 or 1 from getNetWorkState and sends it as an int extra
 * through LocalBroadcastManager, so only receivers in this process get it. getNetWorkState can
 * also be called directly and logs through MLog.
 */
package com.fenberix.yunvaproxy.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

/** 
 * @描述: 针对android版本7.0以下的，发送感应网络改变状态的广播。
 * @包名: com.fenberix.yunvaproxy.utils 
 * @类名: NetworkChangeBroadcastReceiver 
 */ 
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver{

	public static final String TAG = "NetworkChangeBroadcastReceiver";
	public static final String NETWORK_CHANGE_ACTION = "network.change.action";
	public static final String NETWORK_CHANGE_DATA = "network.change.action";
	/**
	 * Codes returned by getNetWorkState; a connected network of another type, such as ethernet,
	 * also maps to NETWORK_NONE.
	 */
	public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// From API 24 up this receiver does nothing, so those versions need another source of
		// change events.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    return;
        }
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int networkState = getNetWorkState(context);
            Intent networkIntent = new Intent(NETWORK_CHANGE_ACTION);
            networkIntent.putExtra(NETWORK_CHANGE_DATA,networkState);
            //发送本地广播，只允许应用内相互广播
            LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent);
        }
	}
	
	/**
     * 检测当前用户设备网络是否是无网络，移动网络，WIFI类型网络
     */
    public static int getNetWorkState(Context context) {
        //得到连接管理器对象
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network and one that is not yet connected both yield NETWORK_NONE.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == (ConnectivityManager.TYPE_WIFI)) {                         //如果WIFI连接
                MLog.i(TAG,"收到系统广播网络改变:WIFI");
                return NETWORK_WIFI;
            } else if (activeNetworkInfo.getType() == (ConnectivityManager.TYPE_MOBILE)) {                // 如果是移动网络
                MLog.i(TAG,"收到系统广播网络改变:移动网络");
                return NETWORK_MOBILE;
            } else {
                MLog.i(TAG,"收到系统广播网络改变:无网络");
                return NETWORK_NONE;
            }
        } else {
            MLog.i(TAG,"收到系统广播网络改变:无网络");
            return NETWORK_NONE;
        }
    }

}
