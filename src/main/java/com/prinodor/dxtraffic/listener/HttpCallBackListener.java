/*
 * Callback for an HTTP outcome, passing the response text and a status code.
 */
package com.prinodor.dxtraffic.listener;

public interface HttpCallBackListener {
    void onSuccess(String response,int status);
    void onFailure(String response,int status);
}
