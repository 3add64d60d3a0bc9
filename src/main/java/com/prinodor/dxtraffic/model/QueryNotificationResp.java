/*
 * Carries the queryNotification reply: an order status, an end time kept as a string and a flow
 * balance. The fields are filled through setters and read back through getters.
 */
package com.prinodor.dxtraffic.model;

/**
 * queryNotification 接口返回
 */
public class QueryNotificationResp {
    private int status;
    private String endTime;
    private int flowBalance;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getFlowBalance() {
        return flowBalance;
    }

    public void setFlowBalance(int flowBalance) {
        this.flowBalance = flowBalance;
    }
}
