/*
 * Callback that receives a result code together with the traffic event it applies to.
 */
package com.prinodor.dxtraffic.listener;

import com.prinodor.dxtraffic.model.TrafficEvent;

/**
 *  流量事件结果响应
 *
 */
public interface DistributeResultListener {

    void onResult(int result,TrafficEvent event);
}
