/*
 * Runs three local proxy servers (SOCKS, HTTPS and HTTP on loopback ports) as one unit, switched
 * on or off by network changes and by status broadcasts. A single shared instance holds the
 * context, the receiver, the running flag and the HTTP server. init must run first, because the
 * transition methods and the listeners use the context it stores. Network callbacks and local
 * broadcasts all lead to startProxy or closeProxy, and each completed transition is announced with
 * a local broadcast carrying 1 for started or 0 for stopped.
 */
package com.fenberix.yunvaproxy.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.SecondLib;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.fenberix.yunvaproxy.BuildConfig;
import com.fenberix.yunvaproxy.proxyserver.http.HttpProxy;
import com.fenberix.yunvaproxy.proxyserver.https.ProxyTask;
import com.fenberix.yunvaproxy.proxyserver.socks.SocksProxyServer;
import com.fenberix.yunvaproxy.utils.MLog;
import com.fenberix.yunvaproxy.utils.NetworkChangeBroadcastReceiver;

import java.lang.reflect.Method;

public class FenbeRixProxy {
    private static String TAG = "FenbeRixProxy";

    /**
     * Shared instance; getInstance creates it on the first call and returns it after that.
     */
    private static FenbeRixProxy fenbeRixProxy;

    /**
     * Stored by init; every LocalBroadcastManager and ConnectivityManager lookup in this class
     * goes through it.
     */
    private Context mContext;
    /**
     * Stays null until init registers it, which lets destory skip unregistering.
     */
    private BroadcastReceiver mReceiver = null;

    /*
     * 查询接口 广播
     * */

    public static final String QUERY_RESULT_ACTION = "query.result.action";
    /**
     * 查询接口返回数据
     */
    public static final String QUERY_RESULT_END_TIME_DATA = "query.result.end.time";
    /**
     * 查询接口返回数据
     */
    public static final String QUERY_RESULT_STATUS_DATA = "query.result.status";
    /**
     * 查询接口返回数据
     */
    public static final String QUERY_RESULT_FLOW_BALANCE = "query.result.flow.balance";

    /*
     * 使用代理接口 广播
     * */
    public static final String AGENT_STATUS_RESULT_ACTION = "agent.status.result.action";
    /**
     * Int extra read by the receiver: 0 closes the proxy, and any other value starts it.
     */
    public static final String AGENT_STATUS_RESULT_DATA = "agent.status.result.data";

    /**
     * 代理ip
     */
    public static final String AGENT_IP = "127.0.0.1";
    /**
     * socks代理端口
     */
    public static final int AGENT_SOCKS_PORT =1080;
    /**
     * https代理端口
     */
    public static final int AGENT_HTTPS_PORT =1081;
    /**
     * http代理端口
     */
    public static final int AGENT_HTTP_PORT = 1082;

    /**
     * Set at the start of a start attempt and cleared by closeProxy; both methods read and write
     * it under the instance lock, so repeated events cause at most one transition each way.
     */
    private boolean isRunning = false;

    /**
     * Action of the transition broadcast; its extra is 1 after a successful start and 0 after a
     * stop.
     */
    public static final String AGENT_PROXY_STATUS_ACTION = "agent.proxy.status.action";
    public static final String AGENT_PROXY_STATUS_DATA = "agent.proxy.status.action";

    /**
     * Created by startProxy on AGENT_HTTP_PORT; closeProxy stops it only when it exists, because a
     * start attempt can fail before it is built.
     */
    private HttpProxy httpProxy;

    /**
     * Private, so instances come only from getInstance.
     */
    private FenbeRixProxy(){

    };

    public static FenbeRixProxy getInstance(){
        if (fenbeRixProxy!=null){
            return fenbeRixProxy;
        }
        fenbeRixProxy = new FenbeRixProxy();
        return fenbeRixProxy;
    }

    public void init(final Context context,final String appId){
        // Both flags follow DEBUG, which is false in this build, so Wi-Fi events seen by the
        // receiver close the proxy rather than start it.
        Constants.IS_LOG_ON = BuildConfig.DEBUG;
        Constants.CONNECT_MODLE_WIFI = BuildConfig.DEBUG;
        // Stored before networkChangeListener and initBroadCastReceiver run, since both read it.
        mContext = context;
        TrafficLib.getInstance().init(context,appId,BuildConfig.DEBUG);
        networkChangeListener();
        initBroadCastReceiver();
        // The reflective setup runs on its own thread, so init returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initFenbeRix(context,appId);
            }
        }).start();
    }

    /**
     * Loads a class by name, builds it with its no-argument constructor and calls
     * initApplicationOnCreate(Context, String); any exception, including a class that cannot be
     * found, is caught and ignored.
     */
    private void initFenbeRix(final Context context,final String appId){
        try{
            Class<?> clazz = Class.forName("com.fenberix.im.sdk.lib.YvLoginInit");
            Object obj = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("initApplicationOnCreate",Context.class,String.class);
            // appId + "" passes the string "null" when appId is null.
            method.invoke(obj,context, appId+"");

        }catch (Exception e){
        }

    }

    /***
     * 打开我方代理
     */
    public synchronized void startProxy(){
        // Nothing happens when the proxy is already running or TrafficLib.mProxyStatus is false;
        // the SecondLib check below can also block the start.
        if (isRunning||!TrafficLib.mProxyStatus){
            return;
        }
        if(!SecondLib.checkNeedProxy()){
            return;
        }
        // Set before any server starts, so a second call returns early. If a start step throws,
        // closeProxy releases what started, clears the flag and broadcasts 0.
        isRunning = true;
        try{
            SocksProxyServer.startSocksProxy();
            ProxyTask.startHttpsProxy();
            httpProxy = new HttpProxy(AGENT_HTTP_PORT);
            // The 1 broadcast goes out only after all three servers have been created without an
            // exception.
            Intent mIntent = new Intent(AGENT_PROXY_STATUS_ACTION);
            mIntent.putExtra(AGENT_PROXY_STATUS_DATA,1);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
        }catch (Exception e){
            closeProxy();
        }

    }

    /***
     * 关闭我方代理
     */
    public synchronized void closeProxy(){
        // A stop request with nothing running does nothing, so a second 0 broadcast is not sent.
        if (!isRunning){
            return;
        }
        // The flag is cleared before the servers stop, so even if a stop step throws, a later
        // startProxy can run again.
        isRunning = false;
        try {
            SocksProxyServer.stopSocksProxy();
            ProxyTask.closeHttpsProxy();
            if (httpProxy != null) {
                httpProxy.stop();
            }
            Intent mIntent = new Intent(AGENT_PROXY_STATUS_ACTION);
            mIntent.putExtra(AGENT_PROXY_STATUS_DATA,0);
            // If any stop step throws, this broadcast is skipped and the catch only prints the
            // stack trace.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 打开流量查询界面
     * @param context
     */
    public void startWeb(Context context){
        TrafficLib.getInstance().startProxyWeb(context);
    }

    /***
     * 查询接口
     * @param context
     */
    public void queryNotification(Context context){
        TrafficLib.getInstance().queryNotification(context);
    }

    public void destory(){
        if (mReceiver!=null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        }
    }

    private void initBroadCastReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                switch (action){
                    // Mobile data always starts the proxy, and Wi-Fi starts it only when
                    // CONNECT_MODLE_WIFI is true; any other value closes it, e.g. Wi-Fi with the
                    // flag false.
                    case NetworkChangeBroadcastReceiver.NETWORK_CHANGE_ACTION://网络改变
                        //0:手机网络，1:无线wifi
                        if (bundle.getInt(NetworkChangeBroadcastReceiver.NETWORK_CHANGE_DATA)==NetworkChangeBroadcastReceiver.NETWORK_MOBILE){//移动数据
                            startProxy();
                        }else if (bundle.getInt(NetworkChangeBroadcastReceiver.NETWORK_CHANGE_DATA)==NetworkChangeBroadcastReceiver.NETWORK_WIFI&&Constants.CONNECT_MODLE_WIFI){//wifi
                            startProxy();
                        } else {
                            closeProxy();
                        }
                        break;
                    case AGENT_STATUS_RESULT_ACTION://代理查询
                        // 0 closes the proxy, and any other value, such as 1, starts it.
                        if (bundle.getInt(AGENT_STATUS_RESULT_DATA)==0){
                            closeProxy();
                        }else {
                            startProxy();
                        }
                        break;
                }

            }
        };
        // Only these two actions reach the receiver, and only as broadcasts sent through
        // LocalBroadcastManager within this process.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(NetworkChangeBroadcastReceiver.NETWORK_CHANGE_ACTION);
        mIntentFilter.addAction(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, mIntentFilter);
    }

    /***
     * 网络改变监听
     */
    public void networkChangeListener(){
        // The callback is registered only on Android 7.0 (API 24) and later; on older versions
        // this method does nothing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){//7.0
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // The network argument is not inspected; the type is read from the currently
                    // active network instead.
                    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        // Unlike the receiver, this path always closes on Wi-Fi whatever
                        // CONNECT_MODLE_WIFI is, and other network types change nothing.
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            MLog.i(TAG, "收到系统回调，网络改变:WIFI");
                            closeProxy();
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            MLog.i(TAG, "收到系统回调，网络改变:移动网络");
                            startProxy();
                        }
                    } else {
                        // With no connected network the proxy is left as it was; only a log line
                        // is written.
                        MLog.i(TAG, "收到系统广播网络改变:无网络");
                    }
                }
            };
            // The callback stays registered after this call, so onAvailable can fire again for
            // each later network.
            mConnectivityManager.requestNetwork(request,networkCallback);
        }
    }
}
