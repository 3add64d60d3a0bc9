/*
 * Carries one SDK event to a DistributeResultListener: a description plus the order status, order
 * balance, today's used flow and activity flow balance. Its toString is what the host example
 * prints for each event.
 */
package com.prinodor.dxtraffic.model;

/**
 * 流量事件：代理结果描述及运营商返回的余额信息
 */
public class TrafficEvent {
    //结果描述
    public String description;
    //订单状态
    public int orderStatus;
    //订单余额
    public int orderBalance;
    //今日已用流量
    public int todayUsedFlow;
    //活动流量余额
    public long activityFlowBalance;

    @Override
    public String toString() {
        return "TrafficEvent{description=" + description + ", orderStatus=" + orderStatus + ", orderBalance=" + orderBalance
                + ", todayUsedFlow=" + todayUsedFlow + ", activityFlowBalance=" + activityFlowBalance + "}";
    }
}
