/*
 * Callback without arguments; reportProxyStatus uses it to signal success or failure.
 */
package com.prinodor.dxtraffic.listener;

public interface HttpSimpleCallBackListener {
    void onSuccess();
    void onFailure();
}
