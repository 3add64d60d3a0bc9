/*
 * Holds the result code and message of a generic backend reply; the code is readable through its
 * getter, and both fields are filled through setters.
 */
package com.prinodor.dxtraffic.model;

/**
 * 通用接口返回
 */
public class CommentResp {
    private long result;
    private String msg;

    public long getResult() {
        return result;
    }

    public void setResult(long result) {
        this.result = result;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
