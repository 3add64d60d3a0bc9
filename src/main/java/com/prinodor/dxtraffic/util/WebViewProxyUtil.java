/*
 * Sets or clears the http and https proxy system properties for the whole process, in one pass
 * over both schemes.
 */
package com.prinodor.dxtraffic.util;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * WebView 代理设置：WebView 的网络栈读取进程的 http/https 代理属性，空地址清除代理
 */
public class WebViewProxyUtil {

    public static void setProxy(WebView webView, String host, int port) {
        for (String scheme : new String[]{"http", "https"}) {
            // An empty or null host clears both properties of the scheme, and the port is then
            // ignored; otherwise the port is stored as its decimal text.
            if (TextUtils.isEmpty(host)) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            } else {
                System.setProperty(scheme + ".proxyHost", host);
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
        }
    }
}
