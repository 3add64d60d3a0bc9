/*
 * Decides, per request, whether traffic goes through the proxy at
 * Constants.PROXY_ADDRESS/PROXY_PORT, and configures WebViews, Apache HttpClient requests,
 * HttpURLConnections, raw sockets and RTMP URLs to match. A call to init stores the app id and
 * context and starts the SecondLib and HttpClient setup; openProxy and closeProxy flip the shared
 * static mProxyStatus flag. Each routing method uses the proxy only when that flag is set and
 * SecondLib.checkNeedProxy() agrees, and then attaches an X-Meteorq value from SecondLib.
 * Otherwise it takes a direct path, and most such paths clear the JVM proxy system properties.
 * Status changes reach registered listeners through showTraffic, which dispatches on the main
 * thread.
 */
package com.prinodor.dxtraffic.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.prinodor.dxtraffic.model.ProxyConfig;
import com.prinodor.dxtraffic.model.RtmpAddress;
import com.prinodor.dxtraffic.model.SocketProxyEvent;
import com.prinodor.dxtraffic.model.TrafficEvent;
import com.prinodor.dxtraffic.model.UserCredentials;
import com.prinodor.dxtraffic.activity.WebActivity;
import com.prinodor.dxtraffic.utils.LogUtils;
import com.prinodor.dxtraffic.util.WebViewProxyUtil;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.http.HttpClient;
import com.prinodor.dxtraffic.listener.DistributeResultListener;
import com.prinodor.dxtraffic.listener.WebViewStatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 流量提供媒体主控类
 */
public class TrafficLib {

    //流量返回值-未知
    public static final int TRAFFIC_STATUS_UNKNOW = -1;
    //流量返回值-订单不可用
    public static final int TRAFFIC_STATUS_ORDER_NOTOK = -2;
    //流量返回值-系统繁忙
    public static final int TRAFFIC_STATUS_SYSTEM_BUSY = -3;
    //流量返回值-订单冻结
    public static final int TRAFFIC_STATUS_ORDER_FREEZE = -4;
    //流量返回值-订单id错误
    public static final int TRAFFIC_STATUS_ORDERID_ERROR = -5;
    //流量返回值-版本异常
    public static final int TRAFFIC_STATUS_VERSION_ERROR = -6;
    //流量返回值-处理异常
    public static final int TRAFFIC_STATUS_FAILED = -7;
    //流量返回值-订单超限
    public static final int TRAFFIC_STATUS_ORDERKET_OVERTIME = -8;
    //流量返回值-用户打开代理
    public static final int TRAFFIC_STATUS_PROXY_OPEN = 9;
    //流量返回值-用户关闭代理
    public static final int TRAFFIC_STATUS_PROXY_CLOSE = 10;
    //流量返回值-提示消息
    public static final int TRAFFIC_STATUS_SHOW_MSG = 12;
    //流量返回值-查询通知
    public static final int TRAFFIC_QUERY_NOTIFICATION = 13;
    //流量返回值-成功
    public static final int TRAFFIC_STATUS_SUCCESS = 0;
    //全局context
    public static Context mContext;
    //代理开关
    public static boolean mProxyStatus = false;
    //测试提示记录
    public static String TEST_MSG;

    //流量订包单例
    private static TrafficLib mTrafficLib;
    //广播监听队列
    private static List<DistributeResultListener> mDistributeResultList;
    //消息队列
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    //增加广播监听
    public void addBroadcastListener(DistributeResultListener distributeResultListener) {
        // A null listener is ignored. The list itself is created in getInstance together with the
        // singleton.
        if (distributeResultListener == null) {
            return;
        }
        // Duplicates are found by equals and skipped, so registering the same listener twice still
        // gives one onResult call per event.
        if (!mDistributeResultList.contains(distributeResultListener)) {
            mDistributeResultList.add(distributeResultListener);
        }
    }

    //清除监听
    public void removeBroadList(DistributeResultListener distributeResultListener) {
        if (distributeResultListener == null) {
            return;
        }
        // Removal is by equals. Removing a listener that is not in the list changes nothing apart
        // from the first log line.
        if (mDistributeResultList != null) {
            LogUtils.logDebug("removeBroadList-1-" + mDistributeResultList.size());
            if (mDistributeResultList.contains(distributeResultListener)) {
                mDistributeResultList.remove(distributeResultListener);
                LogUtils.logDebug("removeBroadList-2-" + mDistributeResultList.size());
            }
        }


    }

    /**
     * 全局单例
     *
     * @return 流量单例
     */
    public static synchronized TrafficLib getInstance() {
        // The singleton is created lazily under the class lock, and the listener list is created
        // with it. Because the list is a CopyOnWriteArrayList, showTraffic can iterate it on the
        // main thread while other threads add or remove listeners.
        if (mTrafficLib == null) {
            mTrafficLib = new TrafficLib();
            mDistributeResultList = new CopyOnWriteArrayList<DistributeResultListener>();
        }
        return mTrafficLib;
    }

    /**
     * 初始化
     *
     * @param context       全局上下文
     * @param appId         媒体id
     * @param saveEnable    环境构建参数
     */

    public void init(Context context, String appId, boolean saveEnable, DistributeResultListener distributeResultListener) {
        // A null context or an empty appId returns before any state changes. APP_ID, mContext and
        // the listener list stay as they were, and no setup or network call starts.
        if (context == null) {
            LogUtils.logDebug("context为null");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            LogUtils.logDebug("appid为null");
            return;
        }
        // The app id and context are stored in static fields before the SecondLib and HttpClient
        // setup steps below run.
        Constants.APP_ID = appId;

        mContext = context;
        // This is the only difference from the three-argument overload. The listener is registered
        // first, so it is already in the list when the order check and notification query start; a
        // null listener is dropped by addBroadcastListener.
        addBroadcastListener(distributeResultListener);
        SecondLib.buildEnvirenment(saveEnable);
        HttpClient.initReport(context);
        SecondLib.initPath();
        // The setup runs in this order: environment built from saveEnable, reporting initialised
        // with the context, paths set, then the asynchronous order check and the notification
        // query.
        HttpClient.startCheckOrderAsync(true);
        HttpClient.queryNotification(context);
    }

    /**
     * 初始化
     *
     * @param context    全局上下文
     * @param appId      媒体id
     * @param saveEnable 环境构建参数
     */

    public void init(Context context, String appId, boolean saveEnable) {
        // Same checks and setup as the four-argument overload, but no listener is registered.
        if (context == null) {
            LogUtils.logDebug("context为null");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            LogUtils.logDebug("appid为null");
            return;
        }
        Constants.APP_ID = appId;

        mContext = context;
        SecondLib.buildEnvirenment(saveEnable);
        HttpClient.initReport(context);
        SecondLib.initPath();
        HttpClient.startCheckOrderAsync(true);
        HttpClient.queryNotification(context);
    }


    /**
     * 启动代理浏览器
     *
     * @param context
     */
    public void startProxyWeb(Context context) {
        // Launches WebActivity with the caller's context; a null context does nothing.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, WebActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开代理
     */
    public void openProxy() {
        //防止重复打开及关闭
        if (!mProxyStatus) {
            // The event is sent only on a closed-to-open change, so repeated openProxy calls
            // notify listeners once. The flag is then set to true in every case.
            TrafficEvent trafficEvent = new TrafficEvent();
            trafficEvent.description = "代理开关打开";
            getInstance().showTraffic(TRAFFIC_STATUS_PROXY_OPEN, trafficEvent);
        }
        mProxyStatus = true;
    }

    /**
     * 关闭代理
     */
    public void closeProxy() {
        // Works like openProxy in reverse: listeners get TRAFFIC_STATUS_PROXY_CLOSE only when the
        // flag was true. The flag is cleared and the JVM proxy properties are reset on every call,
        // though.
        if (mProxyStatus) {
            TrafficEvent trafficEvent = new TrafficEvent();
            trafficEvent.description = "代理关闭";
            getInstance().showTraffic(TRAFFIC_STATUS_PROXY_CLOSE, trafficEvent);
        }
        mProxyStatus = false;

        getInstance().resetSystemProperty();
    }

    /**
     * 设置代理WebView
     *
     * @param webView 内容
     * @param listener  监听
     */
    public void startProxyWebView(final WebView webView, final WebViewStatusListener listener) {
        // Both conditions must hold: the user switch mProxyStatus and SecondLib.checkNeedProxy().
        // Otherwise the WebView is reset and onSetFailed is called synchronously on the caller's
        // thread.
        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            LogUtils.logDebug("startProxyWebView-1-");
            try {
                // WebView settings are changed on the main looper. This method therefore returns
                // before the proxy is applied, and onSetComplete arrives later on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebViewProxyUtil.setProxy(webView, Constants.PROXY_ADDRESS, Constants.PROXY_PORT);
                        // After the proxy host and port are set, SecondLib.switchUaString rewrites
                        // the user agent, using the current UA string and a value from
                        // creatUaMeteorq.
                        webView.getSettings().setUserAgentString(SecondLib.switchUaString(webView.getSettings().getUserAgentString(), SecondLib.creatUaMeteorq()));
                        LogUtils.logDebug("startProxyWebView-2-");
                        if (listener != null) {
                            listener.onSetComplete();
                        }
                    }
                });

            } catch (Exception e) {
                // This catch covers only the posting step. It resets the WebView proxy and reports
                // onSetFailed.
                LogUtils.logDebug("startProxyWebView-3-");
                e.printStackTrace();
                resetWebView(webView);
                if (listener != null) {
                    listener.onSetFailed();
                }
            }
        } else {
            LogUtils.logDebug("startProxyWebView-4-" + mProxyStatus);
            resetWebView(webView);
            if (listener != null) {
                listener.onSetFailed();
            }
        }
    }

    /**
     * 重置代理WebView
     *
     * @param webView
     */

    public void resetWebView(WebView webView) {
        // A null WebView is ignored. Otherwise setProxy receives an empty host and port 0, the
        // same values the failure paths above use to take the WebView off the proxy.
        if (webView == null) {
            return;
        }
        WebViewProxyUtil.setProxy(webView, "", 0);
    }

    /**
     * 为HttpClient设置代理
     *
     * @param httpClient
     * @param httpPost
     */
    public void startProxyHttpClient(org.apache.http.client.HttpClient httpClient, HttpPost httpPost) {
        // A request with no URI returns here without touching the client's params, so any route
        // proxy set by an earlier call stays on the client.
        URI uri = httpPost.getURI();
        if (uri == null) {
            LogUtils.logDebug("startProxyHttpClient-请求地址为空");
            return;
        }
        String host = uri.getHost();
        int port = uri.getPort() == -1 ? 80 : uri.getPort();

        // "http.route.default-proxy" is the Apache HttpClient default-proxy route parameter.
        // Setting it on the client's params routes every later request of this client through the
        // proxy, not just this one.
        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            HttpHost httpHost = new HttpHost(Constants.PROXY_ADDRESS, Constants.PROXY_PORT);
            //需要代理 放置host
            httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
            // SecondLib builds the X-Meteorq header value from the request host.
            httpPost.setHeader("X-Meteorq", SecondLib.creatHttpMeteorq(host));
            LogUtils.logDebug("startProxyHttpClient-" + host + "-" + port);
        } else {
            LogUtils.logDebug("-不做代理-" + mProxyStatus);
            // Removing the parameter puts the client back on direct routing, and
            // resetSystemProperty also clears the JVM-wide proxy settings.
            httpClient.getParams().removeParameter("http.route.default-proxy");
            resetSystemProperty();
        }
    }

    /**
     * 为HttpClient设置代理
     *
     * @param httpClient
     * @param httpGet
     */
    public void startProxyHttpClient(org.apache.http.client.HttpClient httpClient, HttpGet httpGet) {
        // Same as the HttpPost overload, applied to an HttpGet.
        URI uri = httpGet.getURI();
        if (uri == null) {
            LogUtils.logDebug("startProxyHttpClient-请求地址为空");
            return;
        }
        String host = uri.getHost();
        int port = uri.getPort() == -1 ? 80 : uri.getPort();

        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            HttpHost httpHost = new HttpHost(Constants.PROXY_ADDRESS, Constants.PROXY_PORT);
            //需要代理 放置host
            httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
            httpGet.setHeader("X-Meteorq", SecondLib.creatHttpMeteorq(host));
            LogUtils.logDebug("startProxyHttpClient-" + host + "-" + port);
        } else {
            LogUtils.logDebug("-不做代理-" + mProxyStatus);
            httpClient.getParams().removeParameter("http.route.default-proxy");
            resetSystemProperty();
        }
    }

    /**
     * 获取http代理参数
     *
     * @param requestHost
     * @return
     */
    public String[] getHttpProxy(String requestHost) {
        // Returns null when no proxy is used, so callers must check for null before indexing.
        String[] properties = null;
        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            properties = new String[4];
            properties[0] = Constants.PROXY_ADDRESS;
            properties[1] = String.valueOf(Constants.PROXY_PORT);
            properties[2] = "X-Meteorq";
            // Array layout: [0] proxy host, [1] proxy port as text (for example, 8080 becomes
            // "8080"), [2] header name, [3] header value that SecondLib builds for requestHost.
            properties[3] = SecondLib.creatHttpMeteorq(requestHost);
        } else {
            LogUtils.logDebug("-不做代理-" + mProxyStatus);
            resetSystemProperty();
        }
        return properties;
    }

    /**
     * 判断当前代理是否打开
     *
     * @return
     */
    public static boolean isProxyOpen() {
        return mProxyStatus;
    }


    /***
     * 获取代理的Socket
     *
     * @param ip      ip
     * @param port    端口
     * @param timeout 超时
     * @return Socket的 socket套接字
     */
    public static Socket getProxySocket(String ip, int port, int timeout) {
        // Unlike getIpSocketProxy, this falls back to a direct socket from
        // SecondLib.getCommenSocket when the proxy is off or not needed, when the handshake gives
        // no socket, or when a step throws.
        Socket proxySocket = null;
        try {
            if (mProxyStatus && SecondLib.checkNeedProxy()) {
                //需要代理的步骤
                proxySocket = new Socket();
                //1.打开代理
                proxySocket.connect(new InetSocketAddress(Constants.PROXY_ADDRESS, Constants.PROXY_PORT), timeout);
                LogUtils.logDebug("getProxySocket-开启代理");
                //创建验证消息
                UserCredentials userCredentials = SecondLib.creatTupleEvent(ip);
                //协商验证码
                int step;
                // Handshake order: connect to the proxy within timeout, build credentials for the
                // target ip, and let getProxyResult exchange them over the socket streams into
                // this 1024-byte buffer. handleStepResult then turns the step code and buffer into
                // a socket for ip:port, or null.
                byte[] result = new byte[1024];
                InputStream input = proxySocket.getInputStream();
                OutputStream output = proxySocket.getOutputStream();
                //验证流程
                TrafficEvent trafficEvent = new TrafficEvent();
                step = SecondLib.getProxyResult(result, userCredentials, input, output, trafficEvent);
                LogUtils.logDebug("getProxySocket-" + trafficEvent.toString());
                // This is the first use of the target port. A null result means the proxy did not
                // provide the connection, which triggers the direct fallback below.
                proxySocket = SecondLib.handleStepResult(step, result, ip, port, proxySocket, trafficEvent);
                //代理失败时使用普通连接
                if (proxySocket == null) {
                    proxySocket = SecondLib.getCommenSocket(ip, port, timeout);
                }
            } else {
                proxySocket = SecondLib.getCommenSocket(ip, port, timeout);
            }
        } catch (IOException e) {
            // If any step throws IOException, the partly set-up proxy socket is closed before the
            // direct attempt.
            e.printStackTrace();
            try {
                if (proxySocket != null) {
                    proxySocket.close();
                }
                // Any IOException during the proxy handshake also falls back to a direct
                // connection, after the proxy socket is closed. Null is returned only when that
                // direct attempt fails too.
                proxySocket = SecondLib.getCommenSocket(ip, port, timeout);
            } catch (IOException e1) {
                e1.printStackTrace();
                proxySocket = null;
                Log.e("", "Proxy Socket failed");
            }
        } finally {
            // Runs on every path, including the fallbacks, and logs the switch state.
            LogUtils.logDebug("getProxySocket-" + mProxyStatus);
        }
        return proxySocket;
    }

    /**
     * 获取代理Socket及验证结果
     *
     * @param ip      ip
     * @param port    端口号
     * @param timeout 链接超时
     * @return 代理结果，不需要代理或失败时为null
     */
    public SocketProxyEvent getIpSocketProxy(String ip, int port, int timeout) {
        // Returns null in three cases: the switch is off or no proxy is needed, any IOException
        // during connect or handshake, or a null from handleProxyResult. There is no
        // direct-connection fallback.
        SocketProxyEvent socketProxyEvent = null;
        Socket proxySocket = null;
        try {
            if (mProxyStatus && SecondLib.checkNeedProxy()) {
                //需要代理的步骤
                proxySocket = new Socket();
                //1.打开代理
                proxySocket.connect(new InetSocketAddress(Constants.PROXY_ADDRESS, Constants.PROXY_PORT), timeout);
                LogUtils.logDebug("getProxySocket-开启代理");
                //创建验证消息
                UserCredentials userCredentials = SecondLib.creatTupleEvent(ip);
                //协商验证码
                int step;
                byte[] result = new byte[1024];
                InputStream input = proxySocket.getInputStream();
                OutputStream output = proxySocket.getOutputStream();
                //验证流程
                TrafficEvent trafficEvent = new TrafficEvent();
                step = SecondLib.getProxyResult(result, userCredentials, input, output, trafficEvent);
                LogUtils.logDebug("getProxySocket-" + trafficEvent.toString());
                // SecondLib.handleProxyResult receives the step code, response buffer, target and
                // event, and builds the SocketProxyEvent returned to the caller.
                socketProxyEvent = SecondLib.handleProxyResult(step, result, ip, port, proxySocket, trafficEvent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the proxy socket is closed to release its connection, and
            // socketProxyEvent stays null.
            if (proxySocket != null) {
                try {
                    proxySocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            LogUtils.logDebug("getProxySocket-" + mProxyStatus);
        }
        return socketProxyEvent;
    }


    /**
     * 重置系统代理
     */
    public void resetSystemProperty() {
        try {
            // These are process-wide JVM properties, so clearing them affects every
            // HttpURLConnection in the app, not only ones made here. Most non-proxy branches in
            // this class call this.
            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "" + 0);
            System.setProperty("https.proxyHost", "");
            System.setProperty("https.proxyPort", "" + 0);
            LogUtils.logDebug("注销代理系统属性");
        } catch (Exception e) {
            // Any exception from setProperty, such as a SecurityException, is logged and
            // swallowed, so callers never see it.
            LogUtils.logError("清理系统代理属性异常-" + e.getMessage());
        }
    }

    /**
     * 生成一个代理的HttpUrlConnection
     *
     * @param downloadUrlString 下载链接
     * @return HttpUrlConnect
     */
    public HttpURLConnection getProxyHttpConnection(String downloadUrlString) throws Exception {
        // Null or empty input throws a plain Exception. A malformed URL throws
        // MalformedURLException from the URL constructor.
        if (TextUtils.isEmpty(downloadUrlString)) {
            throw new Exception("downloadUrlString==null");
        }
        HttpURLConnection httpConnection = null;

        URL url = new URL(downloadUrlString);
        String host = url.getHost();
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        LogUtils.logDebug("getProxyHttpURLConnection-1-" + host + "-" + port);
        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            // The connection is opened through an HTTP-type Proxy but is not connected yet. The
            // caller still sets the method and timeouts and then connects.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Constants.PROXY_ADDRESS, Constants.PROXY_PORT));
            httpConnection = (HttpURLConnection) url.openConnection(proxy);
            httpConnection.setRequestProperty("X-Meteorq", SecondLib.creatHttpMeteorq(host));
            LogUtils.logDebug("getProxyHttpURLConnection-2-代理流程");
        } else {
            LogUtils.logDebug("getProxyHttpURLConnection-3-普通流程-" + mProxyStatus);
            // The direct branch parses the URL again and opens a plain connection.
            // resetSystemProperty then clears the JVM proxy properties.
            URL httpUrl = new URL(downloadUrlString);
            httpConnection = (HttpURLConnection) httpUrl.openConnection();
            resetSystemProperty();
        }
        return httpConnection;
    }

    /**
     * 根据请求地址判断是否需要代理
     *
     * @param ip   ip地址
     * @param port 端口
     * @return 需要代理时返回代理配置，否则返回null
     */
    public ProxyConfig checkHttpProxyProperty(String ip, int port) {
        // Returns a ProxyConfig only when the switch is on and SecondLib wants a proxy. The port
        // is only logged, and name carries the X-Meteorq value for ip.
        LogUtils.logDebug("checkHttpProxyProperty-1-" + ip + "-" + port);
        if (mProxyStatus && SecondLib.checkNeedProxy()) {
            LogUtils.logDebug("checkHttpProxyProperty-2-代理流程");
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.address = Constants.PROXY_ADDRESS;
            proxyConfig.port = Constants.PROXY_PORT;
            proxyConfig.name = SecondLib.creatHttpMeteorq(ip);
            return proxyConfig;
        } else {
            LogUtils.logDebug("checkHttpProxyProperty-3-普通流程-" + mProxyStatus);
            resetSystemProperty();
            // Null tells the caller to connect directly; the JVM proxy properties are cleared
            // first.
            return null;
        }
    }

    /**
     * 通知流量使用情况
     *
     * @param traffic_event 代理状态值
     * @param trafficEvent  代理返回事件
     */
    public void showTraffic(final int traffic_event, final TrafficEvent trafficEvent) {
        // A null event is logged as an empty string but is still passed to listeners as null.
        LogUtils.logDebug("流量情况-" + traffic_event + "-" + ((trafficEvent == null) ? "" : trafficEvent.toString()));
        if (mHandler != null) {
            // Dispatch happens later on the main thread. Listeners therefore run on the UI thread,
            // never inside the caller's call stack.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDistributeResultList != null && mDistributeResultList.size() >= 0) {

                        // Iterating the copy-on-write list walks a snapshot, so a listener that
                        // removes itself inside onResult does not disturb this loop. Null entries
                        // are skipped.
                        for (DistributeResultListener callback : mDistributeResultList) {
                            if (callback != null) {
                                callback.onResult(traffic_event, trafficEvent);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 查询通知
     *
     * @param context 全局
     */
    public void queryNotification(Context context) {
        // Delegates to the same HttpClient.queryNotification call that init makes.
        HttpClient.queryNotification(context);
    }

    /**
     * 生成代理的rtmp地址
     *
     * @param rtmp_address 直播地址
     * @param rtmp_token   直播token
     * @param rtmp_type    直播类型
     */
    public String startProxyRTMP(String rtmp_address, String rtmp_token, String rtmp_type) {
        // The RTMP URL is built whatever mProxyStatus is. It combines the proxy address with the
        // stream address, token and type, plus a value from SecondLib.creatRtmpMeteorq().
        RtmpAddress rtmpAddress = new RtmpAddress(Constants.PROXY_ADDRESS, rtmp_address, rtmp_token, rtmp_type, SecondLib.creatRtmpMeteorq());
        LogUtils.logDebug("RTMP:" + rtmpAddress.getUrl());
        return rtmpAddress.getUrl();
    }

}
