/*
 * Sends JSON POST requests to endpoints under Constants.BASE_URL, all through one OkHttp client
 * that is created lazily and shared. The requests fetch an order key, report proxy status, send an
 * init report and query a notification. An accepted order-key reply fills the static proxy fields
 * in Constants (order id, key, package, address, port, phone) and then calls TrafficLib's
 * openProxy. A refused reply clears those fields instead. The asynchronous calls answer through
 * OkHttp callbacks, reportProxyStatus runs on its own thread, and queryNotification passes its
 * result on as a local broadcast.
 */
package com.prinodor.dxtraffic.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.prinodor.dxtraffic.utils.LogUtils;
import com.prinodor.dxtraffic.utils.JsonUtils;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.SecondLib;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.listener.HttpSimpleCallBackListener;
import com.prinodor.dxtraffic.model.QueryNotificationResp;
import com.prinodor.dxtraffic.model.QueryOrderKeyResp;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.fenberix.yunvaproxy.core.FenbeRixProxy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    /**
     * Shared by every request; each method creates it on first use with a 5000 ms connect timeout,
     * so any method may be called first.
     */
    private static OkHttpClient mOkHttpClient;

    private static boolean mFirstCheck =  true;
    /**
     * Allows a single automatic retry of startCheckOrderAsync after a non-200 reply; it is cleared
     * by that retry and also by any accepted result.
     */
    private  static  boolean mFirstCheckAsync = true;

    /**
     * 查询订单密钥，并根据结果开启代理
     */

    public  static  void startCheckOrderAsync(final  boolean init){
        if(mOkHttpClient == null){
            mOkHttpClient = new OkHttpClient.Builder().
                    connectTimeout(5000L, TimeUnit.MILLISECONDS).
                    build();
        }
        // The body is built from TrafficLib.mContext rather than from a parameter, the same as
        // queryNotification.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),JsonUtils.buildCheckJson(TrafficLib.mContext));
        Request request = new Request.Builder()
                .url(Constants.BASE_URL +"getOrderKey")
                .post(body)
                .build();

        Call call = mOkHttpClient.newCall(request);
        // The request runs on OkHttp's dispatcher threads, so the method returns at once, and the
        // callbacks below update Constants and call TrafficLib off the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                // A network failure is only printed; no field changes and no retry is made, unlike
                // a non-200 reply.
                e.printStackTrace();
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // The body is read once, before the status check, because string() consumes the
                // response body.
                String body = response.body().string();
                LogUtils.logDebug("startCheckOrderAsync-1-"+init+"-"+body);
                if (response.code() == 200) {
                    QueryOrderKeyResp orderKey = JsonUtils.parseOrder(body);
                    LogUtils.logDebug("startCheckOrderAsync-2-"+orderKey.toString());
                    TrafficLib.TEST_MSG = "代理状态："+orderKey.getMsg();

                    LogUtils.logDebug("startCheckOrderAsync-31-"+(orderKey.getResult()==0)+"-"+(!init?orderKey.getResult()==1:false));
                    // A result of 0 is always accepted, and 1 is accepted only when init is false;
                    // for example, result 1 with init true, or result 2 with either value, clears
                    // every proxy field, while result 1 with init false goes to the else branch.
                    if(orderKey.getResult()!=0 && (init || orderKey.getResult()!=1)){
                        LogUtils.logDebug("startCheckOrderAsync-5-");
                        // Clearing empties every proxy field, the phone included, before the
                        // status is shown.
                        Constants.PROXY_ORDER_ID = "";
                        Constants.PROXY_ORDER_KEY = "";
                        Constants.PROXY_PACKGE_NAME = "";
                        Constants.PROXY_ADDRESS = "";
                        Constants.PROXY_PORT = 0;
                        Constants.PROXY_PHONE = "";

                        TrafficLib.getInstance().showTraffic(TrafficLib.TRAFFIC_STATUS_SHOW_MSG,null);
                    }else{
                        // Any accepted result stops a later non-200 reply from triggering the
                        // retry below.
                        mFirstCheckAsync = false;
                        LogUtils.logDebug("startCheckOrderAsync-32-");
                        // An accepted result that lacks either the order key or the order id
                        // leaves the Constants fields, the proxy and the shown status untouched.
                        if (!TextUtils.isEmpty(orderKey.getOrderKey()) && !TextUtils.isEmpty(orderKey.getOrderId())) {
                            Constants.PROXY_ORDER_ID = orderKey.getOrderId();
                            Constants.PROXY_ORDER_KEY = orderKey.getOrderKey();
                            Constants.PROXY_PACKGE_NAME = orderKey.getAppPackage();
                            Constants.PROXY_ADDRESS = orderKey.getDomain();
                            Constants.PROXY_PHONE = orderKey.getPhone();

                            String port_temp = orderKey.getPort();
                            // openProxy runs on both branches; FenbeRixProxy.startProxy runs only
                            // when SecondLib.checkNeedProxy() is true.
                            if(SecondLib.checkNeedProxy()){
                                TrafficLib.TEST_MSG = "代理状态："+orderKey.getMsg()+" 代理地址:"+orderKey.getDomain()+"/"+orderKey.getPort()+"   本机号码:"+orderKey.getPhone();
                                TrafficLib.getInstance().openProxy();

                                FenbeRixProxy.getInstance().startProxy();
                            }else{
                                TrafficLib.getInstance().openProxy();
                                TrafficLib.TEST_MSG = "代理状态：未开启"+" 代理地址:"+orderKey.getDomain()+"/"+orderKey.getPort()+"   本机号码:"+orderKey.getPhone();
                            }
                            // The status is shown with the TEST_MSG just set by whichever branch
                            // ran.
                            TrafficLib.getInstance().showTraffic(TrafficLib.TRAFFIC_STATUS_SHOW_MSG,null);

                            // PROXY_PORT is updated only after openProxy and showTraffic have run,
                            // and only when the port string is non-empty and all digits, for
                            // example "8080" becomes 8080, while "" or "80a" keep the earlier
                            // value.
                            if (!TextUtils.isEmpty(port_temp) && TextUtils.isDigitsOnly(port_temp)) {
                                Constants.PROXY_PORT =  Integer.valueOf(port_temp);
                            }
                            LogUtils.logDebug("startCheckOrderAsync-4-" + orderKey.toString());
                        }
                    }

                }else{
                    LogUtils.logDebug("startCheckOrderAsync-6-");
                    // Only one retry: the flag is cleared before the recursive call, so a second
                    // non-200 reply stops here; the retry keeps the same init value.
                    if(mFirstCheckAsync){
                        LogUtils.logDebug("startCheckOrderAsync-7-");
                        mFirstCheckAsync = false;
                        startCheckOrderAsync(init);
                    }
                }
            }
        });
    }

    /**
     * 同步查询订单密钥，成功开启代理时返回 true
     */

    public  static  boolean startCheckOrder(){
        // Becomes true only once an order key and id have been stored and openProxy has been
        // called; any other outcome returns false.
        boolean isSuccess = false;

        if(mOkHttpClient == null){
            mOkHttpClient = new OkHttpClient.Builder().
                    connectTimeout(5000L, TimeUnit.MILLISECONDS).
                    build();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),JsonUtils.buildCheckJson(TrafficLib.mContext));
        Request request = new Request.Builder()
                .url(Constants.BASE_URL +"getOrderKey")
                .post(body)
                .build();

        Call call = mOkHttpClient.newCall(request);
        try {
            // execute() blocks until the reply arrives, so this method has to be called off the
            // Android main thread.
            Response response = call.execute();
            String body_s = response.body().string();
            LogUtils.logDebug("startCheckOrder-1-"+body_s);
            if (response.code() == 200) {
                QueryOrderKeyResp result =JsonUtils.parseOrder(body_s);
                LogUtils.logDebug("startCheckOrder-2-"+result.toString());
                // Unlike the asynchronous check, any result of zero or more is accepted, with no
                // init rule; a negative result clears the fields except PROXY_PHONE and shows no
                // status.
                if(result.getResult() >=0){
                    if (!TextUtils.isEmpty(result.getOrderKey()) && !TextUtils.isEmpty(result.getOrderId())) {
                        Constants.PROXY_ORDER_ID = result.getOrderId();
                        Constants.PROXY_ORDER_KEY = result.getOrderKey();
                        Constants.PROXY_PACKGE_NAME = result.getAppPackage();
                        Constants.PROXY_ADDRESS = result.getDomain();
                        Constants.PROXY_PHONE = result.getPhone();

                        String port_temp = result.getPort();

                        // Here the status text is only stored in TEST_MSG; showTraffic is not
                        // called.
                        TrafficLib.TEST_MSG = "代理地址:"+result.getDomain()+"/"+result.getPort()+"   本机号码:"+result.getPhone();
                        TrafficLib.getInstance().openProxy();

                        // Same port rule as the asynchronous check: it is set after openProxy, and
                        // only from a non-empty all-digit string.
                        if (!TextUtils.isEmpty(port_temp) && TextUtils.isDigitsOnly(port_temp)) {
                            Constants.PROXY_PORT =  Integer.valueOf(port_temp);
                        }
                        isSuccess = true;
                    }
                }else{
                    LogUtils.logDebug("startCheckOrder-3-"+result.toString());
                    Constants.PROXY_ORDER_ID = "";
                    Constants.PROXY_ORDER_KEY = "";
                    Constants.PROXY_PACKGE_NAME = "";
                    Constants.PROXY_ADDRESS = "";
                    Constants.PROXY_PORT = 0;
                }

            }
        } catch (IOException e) {
            // Network errors, like non-200 replies, return false without changing any Constants
            // field.
            e.printStackTrace();
        }

        return isSuccess;
    }


    /**
     * Posts the order id and type to stopService on a new thread and returns at once; a non-null
     * listener gets onSuccess only for a 200 reply whose parsed result is 0, and onFailure only
     * when an exception is thrown, so any other reply calls neither.
     */
    public static  void reportProxyStatus(final String orderid,final int type,final HttpSimpleCallBackListener listener){

        new Thread(){
            @Override
            public void run() {
                super.run();
                if(mOkHttpClient == null){
                    mOkHttpClient = new OkHttpClient.Builder().
                        connectTimeout(5000L, TimeUnit.MILLISECONDS).
                        build();
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),JsonUtils.buildOrderJson(orderid,type));
                Request request = new Request.Builder()
                        .url(Constants.BASE_URL +"stopService")
                        .post(body)
                        .build();

                Call call = mOkHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    String body_s = response.body().string();
                    LogUtils.logDebug("reportProxyStatus-"+body_s);
                    if (response.code() == 200) {
                        if(JsonUtils.parseResult(body_s).getResult() == 0){
                            /**
                             * 代理状态上报成功
                             */
                            if(listener!= null){
                                listener.onSuccess();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(listener!= null){
                        listener.onFailure();
                    }
                }
            }
        }.start();

    }

    /**
     * 初始化上报
     */
    public static  void initReport(final Context context){
        if(mOkHttpClient == null){
            mOkHttpClient = new OkHttpClient.Builder().
                    connectTimeout(5000L, TimeUnit.MILLISECONDS).
                    build();
        }
        // Unlike the order-key requests, this body is built from the context passed in.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),JsonUtils.buildInitReportJson(context));
        Request request = new Request.Builder()
                .url(Constants.BASE_URL +"app/init")
                .post(body)
                .build();

        Call call = mOkHttpClient.newCall(request);
        // The reply is only logged and a failure only printed, so the caller never learns the
        // outcome.
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                String body = response.body().string();
                LogUtils.logDebug("initReport-2-"+body);
            }
        });
    }

    /**
     * 订单查询，结果通过本地广播发出
     */
    public static  void queryNotification(final Context context){
        LogUtils.logDebug("queryNotification1");
        if(mOkHttpClient == null){
            mOkHttpClient = new OkHttpClient.Builder().
                    connectTimeout(5000L, TimeUnit.MILLISECONDS).
                    build();
        }
        // The request body uses TrafficLib.mContext; the context parameter serves only to get the
        // LocalBroadcastManager.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),JsonUtils.buildQueryNotificationJson(TrafficLib.mContext));
        Request request = new Request.Builder()
                .url(Constants.BASE_URL +"queryNotification")
                .post(body)
                .build();

        Call call = mOkHttpClient.newCall(request);
        LogUtils.logDebug("queryNotification2");
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                LogUtils.logDebug("queryNotification"+e.getMessage());
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                String body = response.body().string();
                LogUtils.logDebug("queryNotification-1-"+ "-"+body);
                if (response.code() == 200) {
                    QueryNotificationResp fs = JsonUtils.parseFlowStatus(body);
                    // Receivers registered locally for FenbeRixProxy.QUERY_RESULT_ACTION get the
                    // end time, status and flow balance as extras; a failure or a non-200 reply
                    // sends nothing.
                    Intent intent = new Intent(FenbeRixProxy.QUERY_RESULT_ACTION);
                    intent.putExtra(FenbeRixProxy.QUERY_RESULT_END_TIME_DATA,fs.getEndTime());
                    intent.putExtra(FenbeRixProxy.QUERY_RESULT_STATUS_DATA,fs.getStatus());
                    intent.putExtra(FenbeRixProxy.QUERY_RESULT_FLOW_BALANCE,fs.getFlowBalance());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    LogUtils.logDebug("queryNotification-2-"+fs.toString());
                }
            }
        });
    }

}
