/*
 * Callback that reports whether a web view setup finished or failed.
 */
package com.prinodor.dxtraffic.listener;

/**
 * webview 设置状态回调
 *
 */

public interface WebViewStatusListener {
     void onSetComplete();
     void onSetFailed();
}
