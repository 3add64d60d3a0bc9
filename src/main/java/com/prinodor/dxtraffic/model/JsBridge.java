/*
 * Connects the query page's JavaScript to native code: each @JavascriptInterface method forwards
 * to the ProxyListener given to setListener. A method does nothing while no listener is set.
 * WebView calls these methods on a background thread, not the UI thread, so the listener has to
 * handle that.
 */
package com.prinodor.dxtraffic.model;

import android.webkit.JavascriptInterface;

/**
 * 流量查询页面的 js 接口，注册名为 "JavaScriptEvent"，每个调用交给监听者
 */
public class JsBridge {

    public interface ProxyListener {
        //关闭页面
        void onFinish();

        //开启(true)或暂停(false)代理
        void onstartProxy(boolean isStartState);

        //自动激活，轮询订单
        void onAutoActive();
    }

    private ProxyListener mListener;

    public void setListener(ProxyListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void onFinish() {
        if (mListener != null) {
            mListener.onFinish();
        }
    }

    @JavascriptInterface
    public void onstartProxy(boolean isStartState) {
        if (mListener != null) {
            mListener.onstartProxy(isStartState);
        }
    }

    @JavascriptInterface
    public void onAutoActive() {
        if (mListener != null) {
            mListener.onAutoActive();
        }
    }
}
